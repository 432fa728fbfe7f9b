/*
 * A per-class registry of single instances. get returns the object cached for a class; if there is
 * none, it asks the factory for one, caches it and returns it, so later calls share that object.
 * add checks the instance's type, which keeps the unchecked cast in get valid.
 */
package com.telvonix.sdk.pluginmgr.core;

import java.security.InvalidParameterException;
import java.util.HashMap;
import java.util.Map;

public class ServiceLocator {

    private final Map<Class, Object> mServiceContainer = new HashMap<>();
    private ServiceFactory mFactory;

    public ServiceLocator(ServiceFactory factory) {
        mFactory = factory;
    }

    public ServiceLocator() {
        this(new NewInstanceServiceFactory());
    }

    public <T> void add(Class<T> modelClass, Object instance) {
        if (!modelClass.isInstance(instance)) {
            throw new InvalidParameterException(instance.getClass() + " is not an instance of " + modelClass);
        }
        mServiceContainer.put(modelClass, instance);
    }

    public <T> T get(Class<T> modelClass) {
        T obj = null;
        if (mServiceContainer.containsKey(modelClass)) {
            obj = (T) mServiceContainer.get(modelClass);
        } else {
            if (mFactory != null) {
                // A null from the factory fails add, and the exception it throws is caught below,
                // so get returns null, caches nothing, and the next call tries the factory again.
                try {
                    T created = mFactory.get(modelClass);
                    add(modelClass, created);
                    obj = created;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return obj;
    }

}
