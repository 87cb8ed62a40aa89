/*
 * Checks NullChecksKt's two null checks: the exception message each builds and that the top stack
 * frame is the caller rather than the helper itself. requireNonNull names the value it was given,
 * and requireNonNullParam names the calling method with its class and the parameter.
 */
package kotlin.checks;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

public class NullChecksKtTest {

    private static void takesParameter(Object parameter) {
        NullChecksKt.requireNonNullParam(parameter, "parameter");
    }

    @Test
    public void requireNonNullNamesTheValueFromTheCaller() {
        NullChecksKt.requireNonNull("set", "value");
        NullPointerException e = assertThrows(NullPointerException.class, () -> NullChecksKt.requireNonNull(null, "value"));
        assertEquals("value must not be null", e.getMessage());
        // Dropping any "$..." suffix lets a frame from a nested or synthetic class of the test
        // still match the test class.
        assertEquals(NullChecksKtTest.class.getName(), e.getStackTrace()[0].getClassName().replaceAll("\\$.*", ""));
    }

    @Test
    public void requireNonNullParamNamesTheMethod() {
        takesParameter("set");
        NullPointerException e = assertThrows(NullPointerException.class, () -> takesParameter(null));
        assertEquals("Parameter specified as non-null is null: method kotlin.checks.NullChecksKtTest.takesParameter, parameter parameter",
                e.getMessage());
        assertEquals("takesParameter", e.getStackTrace()[0].getMethodName());
    }
}
