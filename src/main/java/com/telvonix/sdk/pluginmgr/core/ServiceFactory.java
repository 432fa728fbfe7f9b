/*
 * Creates an instance of the requested class for ServiceLocator when none is cached.
 */
package com.telvonix.sdk.pluginmgr.core;

public interface ServiceFactory {
    <T> T get(Class<T> modelClass);
}
