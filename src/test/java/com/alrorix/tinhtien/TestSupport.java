package com.alrorix.tinhtien;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.util.Base64;

import com.google.android.gms.tasks.Task;

import java.io.ByteArrayOutputStream;
import java.util.function.BooleanSupplier;

/** Waiting helpers for tests that run on Robolectric's main thread, and a test image. */
final class TestSupport {

    private TestSupport() {
    }

    /** Lets the main looper run (listeners, broadcasts) until the condition holds. */
    static void waitFor(String what, long timeoutMs, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            // Runs the main looper's pending tasks, where listener events are posted; the test
            // holds that thread, so nothing else would run them.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // fail throws, so this ends the loop; the condition is checked first, so one met at
            // the deadline still passes.
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    static <T> T await(Task<T> task) throws InterruptedException {
        waitFor("task", 5000, task::isComplete);
        // A failed task throws a RuntimeExecutionException here, so its error reaches the test.
        return task.getResult();
    }

    /** A PNG whose top half is black and bottom half white. */
    static String halfBlackPng(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint black = new Paint();
        black.setColor(Color.BLACK);
        canvas.drawRect(0, 0, width, height / 2f, black);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        // NO_WRAP keeps the Base64 on one line, with no line breaks.
        return Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
    }

    /** A port on this machine that no printer listens on. */
    static int closedPort() throws java.io.IOException {
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Index of the first occurrence of pattern in data, or -1. */
    static int indexOf(byte[] data, byte[] pattern) {
        outer:
        for (int i = 0; i + pattern.length <= data.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
