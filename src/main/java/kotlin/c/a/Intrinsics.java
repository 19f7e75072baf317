/*
 * Null-check and equality helpers that throw NullPointerException, IllegalStateException or
 * IllegalArgumentException. Before they are thrown, sanitizeStackTrace removes every frame
 * belonging to this class, so each stack trace starts at the code that called the check.
 */
package kotlin.c.a;

import java.util.Arrays;
import java.util.List;

import kotlin.KotlinNullPointerException;

public class Intrinsics {
    private Intrinsics() {
    }

    public static void throwNpe() {
        throw sanitizeStackTrace(new KotlinNullPointerException());
    }

    /**
     * Example: object null with message "foo" throws IllegalStateException with the text "foo must
     * not be null".
     */
    public static void checkExpressionValueIsNotNull(Object object, String message) {
        if(object == null) {
            throw sanitizeStackTrace(new IllegalStateException(message + " must not be null"));
        }
    }

    public static void checkParameterIsNotNull(Object object, String parameter) {
        if(object == null) {
            throwParameterIsNullException(parameter);
        }
    }

    private static void throwParameterIsNullException(String parameter) {
        // frame 3 is the method that called checkParameterIsNotNull()
        StackTraceElement caller = Thread.currentThread().getStackTrace()[3];
        // The frame index is correct only when this method is reached through checkParameterIsNotNull.
        String className = caller.getClassName();
        String methodName = caller.getMethodName();
        throw sanitizeStackTrace(new IllegalArgumentException("Parameter specified as non-null is null: method " + className + "." + methodName + ", parameter " + parameter));
    }

    /**
     * Null-safe equality: two nulls are equal, a null and a non-null are not, and otherwise
     * first.equals(second) decides.
     */
    public static boolean areEqual(Object first, Object second) {
        return first == null?second == null:first.equals(second);
    }

    private static <T extends Throwable> T sanitizeStackTrace(T throwable) {
        return sanitizeStackTrace(throwable, Intrinsics.class.getName());
    }

    // drops every frame up to and including the last one of the given class
    static <T extends Throwable> T sanitizeStackTrace(T throwable, String classNameToDrop) {
        StackTraceElement[] stackTrace = throwable.getStackTrace();
        int size = stackTrace.length;
        // Stays -1 when no frame matches, so firstKept becomes 0 and the whole trace is kept.
        int lastIntrinsic = -1;

        // Scans every frame and keeps the last match rather than the first, so nested calls inside
        // this class are all removed.
        for(int elementsToSkip = 0; elementsToSkip < size; ++elementsToSkip) {
            if(classNameToDrop.equals(stackTrace[elementsToSkip].getClassName())) {
                lastIntrinsic = elementsToSkip;
            }
        }

        List frames = Arrays.asList(stackTrace);
        int firstKept = lastIntrinsic + 1;
        // Example: frames [Intrinsics, Intrinsics, Caller, Main] give lastIntrinsic 1, firstKept 2
        // and keptCount 2, leaving [Caller, Main].
        int keptCount = size - firstKept;
        List trimmedStackTrace = frames.subList(firstKept, size);
        // The target array is sized to exactly keptCount, which matches the length of the sublist.
        throwable.setStackTrace((StackTraceElement[])trimmedStackTrace.toArray(new StackTraceElement[keptCount]));
        return throwable;
    }
}
