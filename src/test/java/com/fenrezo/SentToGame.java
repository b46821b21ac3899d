package com.fenrezo;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.rules.ExternalResource;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/**
 * Test rule: captures standard output, where the Unity player stand-in prints each message that
 * reaches the game.
 */
public class SentToGame extends ExternalResource {
    private final ByteArrayOutputStream mOut = new ByteArrayOutputStream();
    private PrintStream mStdout;

    @Override
    protected void before() {
        mStdout = System.out;
        // Autoflush, so each line is in the buffer when sent() reads it.
        System.setOut(new PrintStream(mOut, true));
    }

    @Override
    protected void after() {
        // Puts the real output back even when the test fails.
        System.setOut(mStdout);
    }

    /** Runs the work posted to the main looper, then gives the messages sent since the last call, e.g. "UnityMessenger.onAppQuit()\n". */
    public String sent() {
        shadowOf(Looper.getMainLooper()).idle();
        StringBuilder sent = new StringBuilder();
        for (String line : mOut.toString().split("\n")) {
            // Other printed lines are ignored, and only the prefix is stripped.
            if (line.startsWith("UnitySendMessage ")) {
                sent.append(line.substring("UnitySendMessage ".length())).append('\n');
            }
        }
        // Reset so the next call returns only newer messages.
        mOut.reset();
        return sent.toString();
    }
}
