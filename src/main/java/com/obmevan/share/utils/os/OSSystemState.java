package com.obmevan.share.utils.os;

import java.util.Locale;

/**
 * The operating system and JVM, as the JVM's system properties tell them.
 */
public final class OSSystemState {

    private final static String OS_NAME = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);

    public static String getOSTempDir() {
        return System.getProperty("java.io.tmpdir");
    }

    public static boolean isWindows() {
        return OS_NAME.startsWith("windows");
    }

    public static boolean isMac() {
        return OS_NAME.startsWith("mac") || OS_NAME.startsWith("darwin");
    }

    /**
     * True for a 64-bit JVM (amd64, x86_64, aarch64, ...).
     */
    public static boolean isJVMArch64() {
        String dataModel = System.getProperty("sun.arch.data.model");
        return dataModel != null ? dataModel.equals("64") : System.getProperty("os.arch", "").contains("64");
    }
}
