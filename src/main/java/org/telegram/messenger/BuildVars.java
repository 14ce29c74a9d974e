/*
 * A fixed version string and a mutable, process-wide logging switch.
 */
package org.telegram.messenger;

public class BuildVars {
    public static final String BUILD_VERSION_STRING = "1.0";
    public static boolean LOGS_ENABLED = true;
}
