/*
 * Contract for a sink of log entries, each given as a priority, a tag and a message object.
 */
package com.telvonix.sdk.facade;

/**
 * Plugin-log facade: receives every entry that TPFLog writes.
 */
public interface IPluginLog {

    void writeLog(int priority, String tag, Object msg);

    boolean isSupportMethod(String methodName);
}
