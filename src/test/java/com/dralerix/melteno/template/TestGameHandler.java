package com.dralerix.melteno.template;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Proxy;

/** Test helper: the game handler as the host activity serves it, posting the work handed to it to the main looper. */
public class TestGameHandler {
    public static void register() {
        Handler handler = new Handler(Looper.getMainLooper());
        PubShareService.getInstance().setGameHandler((GameHandlerInterface) Proxy.newProxyInstance(
                GameHandlerInterface.class.getClassLoader(), new Class<?>[]{GameHandlerInterface.class},
                (proxy, method, args) -> {
                    // Only loadHandlerPostMethod is served. Any other call throws, so a test
                    // notices the unexpected use.
                    if (!method.getName().equals("loadHandlerPostMethod")) {
                        throw new UnsupportedOperationException(method.getName());
                    }
                    // The work runs when the test idles the main looper, not at once.
                    handler.post((Runnable) args[0]);
                    return null;
                }));
    }
}
