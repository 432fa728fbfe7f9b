/*
 * Null-guarded invokers for Action0 to Action3. Each overload passes its arguments to doAction
 * only when the callback is non-null, and otherwise does nothing. Exceptions thrown by the
 * callback still reach the caller.
 */
package com.telvonix.sdk.pluginmgr.common.action;

public final class ActionUtils {

    public static void safeInvoke(Action0 act) {
        if (act != null) {
            act.doAction();
        }
    }


    public static <T> void safeInvoke(Action1<T> act, T param) {
        if (act != null) {
            act.doAction(param);
        }
    }

    public static <T1, T2> void safeInvoke(Action2<T1, T2> act, T1 t1, T2 t2) {
        if (act != null) {
            act.doAction(t1, t2);
        }
    }

    public static <T1, T2, T3> void safeInvoke(Action3<T1, T2, T3> act, T1 t1, T2 t2, T3 t3) {
        if (act != null) {
            act.doAction(t1, t2, t3);
        }
    }

}
