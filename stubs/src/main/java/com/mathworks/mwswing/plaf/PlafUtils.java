package com.mathworks.mwswing.plaf;

import javax.swing.UIManager;

/**
 * Stand-in for the host application's look-and-feel setup: the system look and feel.
 */
public class PlafUtils
{
    public static void setLookAndFeel()
    {
        try
        {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        }
        catch (Exception e)
        {
            System.err.println("Error setting the system look and feel: " + e);
        }
    }
}
