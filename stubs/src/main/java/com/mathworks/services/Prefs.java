/*
 * Reads and writes preferences in one java.util.prefs node, flushing after each write so values
 * outlive the process.
 */
package com.mathworks.services;

import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * Stand-in for the host application's preference service: user preferences that outlive the
 * process, kept in java.util.prefs.
 */
public class Prefs
{
    private static final Preferences NODE = Preferences.userNodeForPackage(Prefs.class);

    public static boolean getBooleanPref(String key, boolean defaultValue)
    {
        return NODE.getBoolean(key, defaultValue);
    }

    public static void setBooleanPref(String key, boolean value)
    {
        NODE.putBoolean(key, value);
        flush();
    }

    public static String getStringPref(String key, String defaultValue)
    {
        return NODE.get(key, defaultValue);
    }

    public static void setStringPref(String key, String value)
    {
        NODE.put(key, value);
        flush();
    }

    private static void flush()
    {
        try
        {
            NODE.flush();
        }
        catch (BackingStoreException e)
        {
            e.printStackTrace();
        }
    }
}
