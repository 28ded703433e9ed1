package com.lorroVio;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.atomic.AtomicReference;

/** Waits, with a time limit, for a value that a background task hands back on the main looper. */
final class Await {

    private Await() {
    }

    static <T> T value(AtomicReference<T> ref) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (ref.get() == null && System.currentTimeMillis() < end) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
        return ref.get();
    }
}
