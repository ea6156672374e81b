/*
 * Checks two small helpers. ThrowableSuppressor attaches the second throwable to the first one's
 * suppressed list and throws for a null first argument. NamedThreadFactory refuses a null name
 * when it is built, and gives each new thread the name it was built with before running the
 * runnable.
 */
package threading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import compat.ThrowableSuppressor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PlatformHelpersTest {
    @Test
    public void suppressorAttachesTheException() {
        Throwable cause = new IllegalStateException("first");
        Throwable exception = new RuntimeException("second");
        new ThrowableSuppressor().addSuppressed(cause, exception);
        assertSame(exception, cause.getSuppressed()[0]);
    }

    @Test(expected = NullPointerException.class)
    public void suppressorRefusesANullCause() {
        new ThrowableSuppressor().addSuppressed(null, new RuntimeException());
    }

    @Test
    public void threadsCarryTheNameAndRunTheRunnable() throws Exception {
        CountDownLatch ran = new CountDownLatch(1);
        // A one-element array lets the lambda hand back the name it saw.
        String[] seenName = new String[1];
        Thread thread = new NamedThreadFactory("dispatch-worker").newThread(() -> {
            seenName[0] = Thread.currentThread().getName();
            ran.countDown();
        });
        thread.start();
        // Awaiting the latch makes the thread's write to seenName visible here, and the
        // five-second bound keeps a thread that never runs from hanging the test.
        assertEquals(true, ran.await(5, TimeUnit.SECONDS));
        assertEquals("dispatch-worker", seenName[0]);
    }

    @Test(expected = NullPointerException.class)
    public void factoryRefusesANullName() {
        new NamedThreadFactory(null);
    }
}
