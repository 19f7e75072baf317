package kotlin.c.a;

import java.util.Arrays;
import java.util.List;

import kotlin.KotlinNullPointerException;

/**
 * Null-check helpers whose thrown exceptions have this class's frames trimmed from their stack
 * traces.
 */
public class c {
    private c() {
    }

    public static void a() {
        throw a(new KotlinNullPointerException());
    }

    /**
     * Message "x" produces "x must not be null".
     */
    public static void a(Object object, String message) {
        if(object == null) {
            throw a(new IllegalStateException(message + " must not be null"));
        }
    }

    public static void b(Object object, String parameter) {
        if(object == null) {
            a(parameter);
        }
    }

    private static void a(String parameter) {
        // frame 3 is the method that called b()
        StackTraceElement caller = Thread.currentThread().getStackTrace()[3];
        // The frame index is correct only when this method is reached through b.
        String className = caller.getClassName();
        String methodName = caller.getMethodName();
        throw a(new IllegalArgumentException("Parameter specified as non-null is null: method " + className + "." + methodName + ", parameter " + parameter));
    }

    /**
     * Null-safe equality: two nulls are equal, and a null first argument never equals a non-null
     * second one.
     */
    public static boolean a(Object first, Object second) {
        return first == null?second == null:first.equals(second);
    }

    private static <T extends Throwable> T a(T throwable) {
        return a(throwable, c.class.getName());
    }

    // drops every frame up to and including the last one of the given class
    static <T extends Throwable> T a(T throwable, String classNameToDrop) {
        StackTraceElement[] stackTrace = throwable.getStackTrace();
        int size = stackTrace.length;
        int lastIntrinsic = -1;

        // Scans every frame, so the last match wins. With no match, lastIntrinsic stays -1 and the
        // whole trace is kept.
        for(int elementsToSkip = 0; elementsToSkip < size; ++elementsToSkip) {
            if(classNameToDrop.equals(stackTrace[elementsToSkip].getClassName())) {
                lastIntrinsic = elementsToSkip;
            }
        }

        List frames = Arrays.asList(stackTrace);
        // For example, 6 frames with the last match at index 1 keep indices 2 to 5, four frames in
        // all.
        int firstKept = lastIntrinsic + 1;
        int keptCount = size - firstKept;
        List trimmedStackTrace = frames.subList(firstKept, size);
        throwable.setStackTrace((StackTraceElement[])trimmedStackTrace.toArray(new StackTraceElement[keptCount]));
        return throwable;
    }
}
