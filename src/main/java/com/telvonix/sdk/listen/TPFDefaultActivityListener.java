/*
 * Base class with an empty body for each activity hook. A subclass added through
 * TPFSdk.setActivityListener overrides only the hooks it needs, and the rest do nothing.
 */
package com.telvonix.sdk.listen;

import android.content.Intent;
import android.content.res.Configuration;

/**
 * Activity lifecycle hooks that TPFSdk passes on to every listener added with
 * TPFSdk.setActivityListener. Every hook is empty; a listener overrides the ones it needs.
 */
public class TPFDefaultActivityListener {

    public void onCreate() {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onRestart() {
    }

    /**
     * The last call a listener gets, since TPFSdk clears its list right after this.
     */
    public void onDestroy() {
    }

    public void onNewIntent(Intent intent) {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    public void onConfigurationChanged(Configuration newConfig) {
    }
}
