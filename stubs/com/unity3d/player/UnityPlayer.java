// Stand-in for the Unity engine's player view: a plain FrameLayout; messages to the game are printed to standard output.
package com.unity3d.player;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.InputEvent;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {

    public UnityPlayer(Context context) {
        super(context);
    }

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        System.out.println("UnitySendMessage " + gameObject + "." + methodName + "(" + message + ")");
    }

    public void newIntent(Intent intent) {
    }

    public void pause() {
    }

    public void resume() {
    }

    public void lowMemory() {
    }

    public void destroy() {
    }

    public void configurationChanged(Configuration config) {
    }

    public void windowFocusChanged(boolean hasFocus) {
    }

    /** No engine runs here, so no input event is consumed. */
    public boolean injectEvent(InputEvent event) {
        return false;
    }
}
