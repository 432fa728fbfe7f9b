/*
 * Packs a result code, and optionally more fields, into an android.os.Message. The int overload
 * wraps the code in a one-entry map and defers to the map overload. That overload serialises the
 * map with JsonUtils and derives what from its ErrorCode entry.
 */
package com.telvonix.sdk.pluginmgr.common;

import android.os.Message;

import com.telvonix.sdk.pluginmgr.model.TPFMessageKey;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds the messages handed to the plugin manager's Handler.Callback: obj is a JSON object string
 * holding at least "ErrorCode" (the code as a decimal string), what is the same code.
 */
public final class MessageHelper {

    private MessageHelper() {
    }

    /**
     * obj = {"ErrorCode":"&lt;code&gt;"}, what = code.
     */
    public static Message generateMsg(int code) {
        Map<String, Object> map = new HashMap<>();
        map.put(TPFMessageKey.ERR_CODE.getKey(), Integer.toString(code));
        return generateMsg(map);
    }

    /**
     * obj = the map as JSON; what = the map's "ErrorCode" when it is a number, else 0.
     */
    public static Message generateMsg(Map<String, Object> map) {
        Message msg = new Message();
        Object code = map.get(TPFMessageKey.ERR_CODE.getKey());
        // what stays 0 when the map has no ErrorCode. A value of "12" or the Integer 12 both give
        // 12, while "abc" or "1.5" fail parseInt and leave 0.
        if (code != null) {
            try {
                msg.what = Integer.parseInt(code.toString());
            } catch (NumberFormatException e) {
                msg.what = 0;
            }
        }
        msg.obj = JsonUtils.toJson(map);
        return msg;
    }
}
