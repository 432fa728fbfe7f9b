/*
 * Default factory behind ServiceLocator's no-argument constructor: it builds any class by its
 * no-argument constructor, returning null for a null class or when construction throws.
 */
package com.telvonix.sdk.pluginmgr.core;

public class NewInstanceServiceFactory implements ServiceFactory {
    @Override
    public <T> T get(Class<T> modelClass) {
        T obj = null;
        if (modelClass != null) {
            try {
                obj = modelClass.newInstance();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return obj;
    }
}
