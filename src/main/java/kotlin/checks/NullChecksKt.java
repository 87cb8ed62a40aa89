/*
 * Null checks that throw a NullPointerException naming the value or parameter, with this class's
 * frames trimmed so the trace starts at the caller.
 */
package kotlin.checks;

import java.util.Arrays;

public class NullChecksKt {
    /**
     * Private, so the static-only class is never instantiated.
     */
    private NullChecksKt() {
    }

    public static void requireNonNull(Object value, String message) {
        if (value == null) {
            // E.g. message "view" gives "view must not be null".
            NullPointerException npe = new NullPointerException(message + " must not be null");
            throw trimOwnFrames(npe);
        }
    }

    public static void requireNonNullParam(Object value, String message) {
        if (value == null) {
            throwParamNull(message);
        }
    }

    private static void throwParamNull(String message) {
        NullPointerException npe = new NullPointerException(buildParamNullMessage(message));
        throw trimOwnFrames(npe);
    }

    private static <T extends Throwable> T trimOwnFrames(T throwable) {
        return trimStackTrace(throwable, NullChecksKt.class.getName());
    }

    // Drops every frame up to and including the last one belonging to the given class.
    static <T extends Throwable> T trimStackTrace(T throwable, String removeClassInclusive) {
        StackTraceElement[] stackTrace = throwable.getStackTrace();
        int last = stackTrace.length;
        // Stays -1 if nothing matches, so the whole trace is kept; the last match wins, e.g.
        // [NullChecksKt, NullChecksKt, Caller] leaves [Caller].
        int remove = -1;
        for (int i = 0; i < last; ++i) {
            if (removeClassInclusive.equals(stackTrace[i].getClassName())) {
                remove = i;
            }
        }
        throwable.setStackTrace(Arrays.copyOfRange(stackTrace, remove + 1, last));
        return throwable;
    }

    private static String buildParamNullMessage(String value) {
        // Frame of the method whose parameter was null
        int stackTraceIdx = 4;
        // The fixed index depends on the call depth through throwParamNull and
        // requireNonNullParam, so adding or removing a call there changes which frame is named.
        StackTraceElement element = Thread.currentThread().getStackTrace()[stackTraceIdx];
        return "Parameter specified as non-null is null: method " + element.getClassName() +
                "." + element.getMethodName() + ", parameter " + value;
    }
}
