/*
 * Stand-in for Unity's player view (com.unity3d.player.UnityPlayer), which the real game build
 * supplies. This is not Unity's code: it is written from the calls this app makes. It is a plain
 * FrameLayout that keeps the hosting Activity, tracks its lifecycle state and records every
 * message the app sends to the game.
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.res.Configuration;
import android.view.InputEvent;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer extends FrameLayout {

    /** The Activity the last player was made with. */
    public static Activity currentActivity;

    /** Every message sent to the game, each as {gameObject, method, message}. */
    public static final List<String[]> sentMessages = Collections.synchronizedList(new ArrayList<String[]>());

    /** "created", "paused", "resumed" or "quit". */
    public String state;

    public UnityPlayer(Activity activity) {
        super(activity);
        currentActivity = activity;
        state = "created";
    }

    /** Records a message for the game object and prints it on one line. */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        sentMessages.add(new String[] {gameObject, method, message});
        System.out.println("UnitySendMessage " + gameObject + "." + method + ": " + message);
    }

    /**
     * An empty body in this stub, whereas Unity's player passes the new configuration on to the
     * running game.
     */
    public void configurationChanged(Configuration newConfig) {
    }

    public void pause() {
        if (!"quit".equals(state)) {
            state = "paused";
        }
    }

    public void resume() {
        if (!"quit".equals(state)) {
            state = "resumed";
        }
    }

    public void quit() {
        state = "quit";
    }

    /**
     * Ignored here; Unity's player passes focus changes on to the game.
     */
    public void windowFocusChanged(boolean hasFocus) {
    }

    /** Takes key and motion events while the player runs; none after quit. */
    public boolean injectEvent(InputEvent event) {
        return event != null && !"quit".equals(state);
    }
}
