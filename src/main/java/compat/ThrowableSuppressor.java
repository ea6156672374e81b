/*
 * Attaches one throwable to another as suppressed. It uses Throwable.addSuppressed when the
 * detected API level is 19 or higher, or is unknown. Otherwise it defers to the ThrowableStrategy
 * base implementation. Both arguments are checked for null first.
 */
package compat;

import platform.ThrowableStrategy;
import runtime.ParameterChecks;

public class ThrowableSuppressor extends ThrowableStrategy {
    private final boolean isSdkAtLeast(int minVersion) {
        Integer sdkVersion = SdkVersionHolder.sdkVersion;
        // A null version, as on a plain JVM without the Build class, counts as new enough. In that
        // case the built-in addSuppressed is used.
        return sdkVersion == null || sdkVersion.intValue() >= minVersion;
    }

    @Override
    public void addSuppressed(Throwable cause, Throwable exception) {
        ParameterChecks.checkNotNullParameter(cause, "cause");
        ParameterChecks.checkNotNullParameter(exception, "exception");
        if (isSdkAtLeast(19)) {
            cause.addSuppressed(exception);
        } else {
            super.addSuppressed(cause, exception);
        }
    }



    /**
     * Holder class whose static initializer runs on first access only, so the reflective lookup
     * happens once and lazily.
     */
    private static final class SdkVersionHolder {
        public static final Integer sdkVersion;

        // Reads Build.VERSION.SDK_INT by reflection; stays null when it is missing or not positive.
        static {
            Integer version;
            Integer result = null;
            try {
                Object value = Class.forName("android.os.Build$VERSION").getField("SDK_INT").get(null);
                if (value instanceof Integer) {
                    version = (Integer) value;
                } else {
                    version = null;
                }
            } catch (Throwable e) {
                version = null;
            }
            if (version != null) {
                if (version.intValue() > 0) {
                    result = version;
                }
            }
            sdkVersion = result;
        }
    }
}
