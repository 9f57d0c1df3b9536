package com.zendavel.qmusic.common;

/**
 * Memory figures of this process, shown by the debug toasts of the older screens.
 */
public class MemoryManager {

    /**
     * Heap in use by the VM, in whole megabytes.
     */
    public static long getUsedMemory() {
        Runtime runtime = Runtime.getRuntime();
        return (runtime.totalMemory() - runtime.freeMemory()) / (1024 * 1024);
    }
}
