/*
 * Static holder of one shared ServiceLocator. init must run before addModule or getModule, which
 * throw NullPointerException until then. Calling init again replaces the locator and drops every
 * module registered before.
 */
package com.telvonix.sdk.pluginmgr.core;

public class ModuleProvider {
    private static ServiceLocator serviceLocator;

    public static void init(ServiceFactory serviceFactory) {
        serviceLocator = new ServiceLocator(serviceFactory);
    }

    public static <T> void addModule(Class<T> modelClass, Object instance) {
        if (serviceLocator == null) {
            throw new NullPointerException("serviceLocator");
        }
        serviceLocator.add(modelClass, instance);
    }

    public static <T> T getModule(Class<T> modelClass) {
        if (serviceLocator == null) {
            throw new NullPointerException("serviceLocator");
        }
        return serviceLocator.get(modelClass);
    }

}
