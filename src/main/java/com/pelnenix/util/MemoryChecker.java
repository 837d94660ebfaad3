package com.pelnenix.util;

/**
 * Checks whether the heap has room for a large allocation before it is made, so a caller can
 * skip it instead of running out of memory.
 */
public class MemoryChecker {

    /**
     * Thrown when an allocation would not fit in the memory left to the app.
     */
    public static class MemoryCheckError extends Exception {

        public MemoryCheckError(String message) {
            super(message);
        }
    }

    /**
     * Checks that a copy of the string (two bytes a character) fits in the heap still available.
     *
     * @throws MemoryCheckError when it does not fit
     */
    public static void canAllocateString(String string) throws MemoryCheckError {
        if (string == null) {
            return;
        }
        // 2L keeps the product a long, so very long strings cannot overflow an int.
        long needed = 2L * string.length();
        Runtime runtime = Runtime.getRuntime();
        // Heap in use is total minus free; the rest up to maxMemory may still be claimed. For
        // example, max 256 MB, total 100 MB and free 20 MB leave 176 MB.
        long available = runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory());
        if (needed > available) {
            throw new MemoryCheckError(String.format("cannot allocate a string of %s bytes, %s bytes available",
                    needed, available));
        }
    }
}
