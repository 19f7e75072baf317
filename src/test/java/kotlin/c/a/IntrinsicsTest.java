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
            assertFalse(frame.toString(), c.class.getName().equals(frame.getClassName()));
        }
    }

    @Test
    public void helpersThrowWithTheirFramesTrimmed() {
        try {
            c.a();
            fail();
        } catch (KotlinNullPointerException e) {
            assertTrimmed(e);
        }
        c.a("value", "x");
        try {
            c.a((Object) null, "x");
            fail();
        } catch (IllegalStateException e) {
            assertEquals("x must not be null", e.getMessage());
            assertTrimmed(e);
        }
        c.b("value", "name");
        try {
            c.b(null, "name");
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("Parameter specified as non-null is null: method " + IntrinsicsTest.class.getName()
                    + ".helpersThrowWithTheirFramesTrimmed, parameter name", e.getMessage());
            assertTrimmed(e);
        }
    }

    @Test
    public void equalityIsNullSafe() {
        assertTrue(c.a((Object) null, (Object) null));
        assertFalse(c.a((Object) null, (Object) "a"));
        assertFalse(c.a("a", (Object) null));
        assertTrue(c.a("a", (Object) new String("a")));
    }

    @Test
    public void traceWithoutTheClassIsKept() {
        Exception e = new Exception();
        int size = e.getStackTrace().length;
        assertEquals(size, c.a(e, "no.such.Class").getStackTrace().length);
    }
}
