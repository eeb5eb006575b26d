/*
 * Test waits that idle the Robolectric main looper so posted plugin work runs, then check for
 * messages sent to Dart or for a filled reply. Each loop stops after 300 rounds with 10 ms sleeps
 * and returns what it has, so callers assert the result themselves.
 */
package com.example.glucose;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import io.flutter.embedding.engine.dart.DartExecutor;

import java.util.List;

/** Test helper: waits, running the main looper, for what the plugins send to Dart. */
public final class Dart {
    private Dart() {}

    public static List<DartExecutor.Message> awaitSent(DartExecutor dart, int count) throws InterruptedException {
        List<DartExecutor.Message> sent = new java.util.ArrayList<>();
        for (int i = 0; i < 300 && sent.size() < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            sent.addAll(dart.takeSent());
            if (sent.size() < count) {
                Thread.sleep(10);
            }
        }
        return sent;
    }

    public static DartExecutor.Reply awaitReply(DartExecutor.Reply reply) throws InterruptedException {
        // The wait ends once kind is set. A null kind after the loop means no reply arrived in
        // time.
        for (int i = 0; i < 300 && reply.kind == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return reply;
    }
}
