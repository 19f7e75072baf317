/*
 * Tests the Intrinsics helpers: the null checks throw the expected exception types and messages,
 * areEqual handles null on either side, and sanitizeStackTrace leaves a trace alone when the named
 * class is absent. assertTrimmed requires that a thrown exception's top frame is this test class
 * and that no frame at all belongs to Intrinsics.
 */
package kotlin.c.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import kotlin.KotlinNullPointerException;
import org.junit.Test;

public class IntrinsicsTest {

    private static void assertTrimmed(Throwable thrown) {
        StackTraceElement top = thrown.getStackTrace()[0];
        assertEquals(IntrinsicsTest.class.getName(), top.getClassName());
        for (StackTraceElement frame : thrown.getStackTrace()) {
            assertFalse(frame.toString(), Intrinsics.class.getName().equals(frame.getClassName()));
        }
    }

    @Test
    public void helpersThrowWithTheirFramesTrimmed() {
        try {
            Intrinsics.throwNpe();
            fail();
        } catch (KotlinNullPointerException e) {
            assertTrimmed(e);
        }
        // A non-null value must pass without throwing.
        Intrinsics.checkExpressionValueIsNotNull("value", "x");
        try {
            Intrinsics.checkExpressionValueIsNotNull(null, "x");
            fail();
        } catch (IllegalStateException e) {
            assertEquals("x must not be null", e.getMessage());
            assertTrimmed(e);
        }
        Intrinsics.checkParameterIsNotNull("value", "name");
        try {
            Intrinsics.checkParameterIsNotNull(null, "name");
            fail();
        } catch (IllegalArgumentException e) {
            // The message must name the calling test method in full, followed by the parameter
            // name.
            assertEquals("Parameter specified as non-null is null: method " + IntrinsicsTest.class.getName()
                    + ".helpersThrowWithTheirFramesTrimmed, parameter name", e.getMessage());
            assertTrimmed(e);
        }
    }

    @Test
    public void equalityIsNullSafe() {
        assertTrue(Intrinsics.areEqual(null, null));
        assertFalse(Intrinsics.areEqual(null, "a"));
        assertFalse(Intrinsics.areEqual("a", null));
        // new String makes a distinct instance, so this passes only if areEqual compares with
        // equals rather than identity.
        assertTrue(Intrinsics.areEqual("a", new String("a")));
    }

    @Test
    public void traceWithoutTheClassIsKept() {
        Exception e = new Exception();
        int size = e.getStackTrace().length;
        assertEquals(size, Intrinsics.sanitizeStackTrace(e, "no.such.Class").getStackTrace().length);
    }
}
