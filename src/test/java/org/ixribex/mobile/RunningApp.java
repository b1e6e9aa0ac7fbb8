package org.ixribex.mobile;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

/** Starts MainActivity as the phone would and destroys it after each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class RunningApp {
    ActivityController<MainActivity> phone;

    @Before
    public void resetEngine() {
        StandInEngine.reset();
    }

    /** Starts the app and runs it until the engine renders a frame. */
    MainActivity start() {
        int frames = StandInEngine.callsOf("nativeRenderFrame").size();
        phone = Robolectric.buildActivity(MainActivity.class).setup();
        runUntil(() -> StandInEngine.callsOf("nativeRenderFrame").size() > frames);
        return phone.get();
    }

    @After
    public void destroy() {
        if (phone != null && !phone.get().isDestroyed()) {
            phone.pause().stop().destroy();
        }
        phone = null;
    }

    /** Runs the main looper, which plays the GL thread too, while the worker works. */
    static void runUntil(BooleanSupplier condition) {
        for (int step = 0; step < 1000 && !condition.getAsBoolean(); step++) {
            try {
                Thread.sleep(2);
            } catch (InterruptedException exception) {
                throw new AssertionError(exception);
            }
            advance(Duration.ofMillis(16));
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Waits on the real clock, for the app's own threads, without running the main looper. */
    static void await(BooleanSupplier condition) {
        for (int step = 0; step < 300 && !condition.getAsBoolean(); step++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException exception) {
                throw new AssertionError(exception);
            }
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Advances the clock one display frame at a time, so that each frame gets its vsync. */
    static void advance(Duration time) {
        Duration frame = ShadowChoreographer.getFrameDelay();
        for (Duration passed = Duration.ZERO; passed.compareTo(time) < 0; passed = passed.plus(frame)) {
            shadowOf(Looper.getMainLooper()).idleFor(frame);
        }
    }
}
