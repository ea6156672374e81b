package platform;

import java.lang.reflect.Method;

/**
 * Attaches suppressed exceptions. This base is the fallback for old runtimes: it attaches the exception
 * where the runtime's Throwable can, and drops it where it can't.
 */
public class ThrowableStrategy {
    public void addSuppressed(Throwable cause, Throwable exception) {
        try {
            Method addSuppressed = Throwable.class.getMethod("addSuppressed", Throwable.class);
            addSuppressed.invoke(cause, exception);
        } catch (Exception e) {
            // this runtime's Throwable has no addSuppressed
        }
    }
}
