package com.ixnotia.admediation.common;

import android.app.Activity;

import androidx.annotation.NonNull;

/**
 *
 * Activity defaultActivity = new Activity() {
 *
 *      @Override protected void onCreate(Bundle savedInstanceState) {
 *          DGAdLifecycleManager.getInstance().onCreate(this);
 *          super.onCreate(savedInstanceState);
 *      }
 *
 *      @Override protected void onDestroy() {
 *          super.onDestroy();
 *          DGAdLifecycleManager.getInstance().onDestroy(this);
 *      }
 *
 *      @Override protected void onPause() {
 *          DGAdLifecycleManager.getInstance().onPause(this);
 *          super.onPause();
 *      }
 *
 *      @Override protected void onResume() {
 *          DGAdLifecycleManager.getInstance().onResume(this);
 *          super.onResume();
 *      }
 *
 *      @Override protected void onStart() {
 *          DGAdLifecycleManager.getInstance().onStart(this);
 *          super.onStart();
 *      }
 *
 *      @Override protected void onStop() {
 *          super.onStop();
 *          DGAdLifecycleManager.getInstance().onStop(this);
 *      }
 *
 *      @Override public void onRestart() {
 *          DGAdLifecycleManager.getInstance().onRestart(this);
 *          super.onRestart();
 *      }
 *
 *      @Override public void onBackPressed() {
 *          if (!DGAdLifecycleManager.getInstance().onBackPressed(this)) {
 *              super.onBackPressed();
 *          }
 *      }
 *
 * };
 *
 */

public class DGAdLifecycleListenerDef implements DGAdLifecycleManager.DGAdLifecycleListener {
    /**
     * Every callback does nothing, so subclasses override only the events they need.
     */
    @Override
    public void onCreate(@NonNull Activity activity) {

    }

    @Override
    public void onStart(@NonNull Activity activity) {

    }

    @Override
    public void onPause(@NonNull Activity activity) {

    }

    @Override
    public void onResume(@NonNull Activity activity) {

    }

    @Override
    public void onRestart(@NonNull Activity activity) {

    }

    @Override
    public void onStop(@NonNull Activity activity) {

    }

    @Override
    public void onDestroy(@NonNull Activity activity) {

    }

    @Override
    public boolean onBackPressed(@NonNull Activity activity) {
        // Returning false leaves the back press unconsumed, so later listeners and the activity
        // still handle it.
        return false;
    }
}
