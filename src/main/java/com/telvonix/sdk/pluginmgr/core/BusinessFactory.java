/*
 * A ServiceFactory that creates objects only for the classes registered in its constructor, using
 * a map from requested class to implementation class. get builds a new instance by reflection on
 * every call, so nothing is shared between calls. An unregistered class or a failed construction
 * gives null.
 */
package com.telvonix.sdk.pluginmgr.core;

import com.telvonix.sdk.pluginmgr.download.PluginResMgr;
import com.telvonix.sdk.util.TPFLog;

import java.util.HashMap;
import java.util.Map;

public class BusinessFactory implements ServiceFactory {

    private static final String LOG_TAG = BusinessFactory.class.getName();
    /**
     * Filled only by the constructor, so the set of types this factory can create is fixed once it
     * is built.
     */
    private final Map<Class, Class> mTypeMap = new HashMap<>();

    /**
     * 在此处注册插件管理的module
     */
    public BusinessFactory() {
        // Each class maps to itself, so get calls that class's accessible no-argument constructor;
        // a class without one makes newInstance throw, and get returns null.
        map(PluginResMgr.class, PluginResMgr.class);
        map(PluginInventoryMgr.class, PluginInventoryMgr.class);
    }

    @Override
    public <T> T get(Class<T> fromClass) {
        T instance = null;
        if (mTypeMap.containsKey(fromClass)) {
            try {
                instance = (T) mTypeMap.get(fromClass).newInstance();
            } catch (InstantiationException e) {
                TPFLog.e(LOG_TAG, "[BusinessFactory.get]" + e.getMessage());
            } catch (IllegalAccessException e) {
                TPFLog.e(LOG_TAG, "[BusinessFactory.get]" + e.getMessage());
            }
        }
        return instance;
    }

    /**
     * The bound ToT extends FromT makes the compiler reject a mapping to a non-subtype, which
     * keeps the unchecked cast in get valid.
     */
    private <FromT, ToT extends FromT> void map(Class<FromT> fromClass, Class<ToT> toClass) {
        mTypeMap.put(fromClass, toClass);
    }
}
