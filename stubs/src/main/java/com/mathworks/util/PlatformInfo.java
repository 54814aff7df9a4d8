package com.mathworks.util;

/**
 * Stand-in for the host application's platform queries, read from the os.name system property.
 */
public class PlatformInfo
{
    public static boolean isMacintosh()
    {
        return System.getProperty("os.name", "").startsWith("Mac");
    }

    public static boolean isWindows()
    {
        return System.getProperty("os.name", "").startsWith("Windows");
    }
}
