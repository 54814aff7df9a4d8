package com.mathworks.mwswing;

import javax.swing.AbstractButton;

/**
 * Stand-in for the host application's Swing utilities: mnemonics marked with '&' in a text.
 */
public class MJUtilities
{
    public static String exciseMnemonic(String text)
    {
        final int index = text.indexOf('&');
        return index < 0 ? text : text.substring(0, index) + text.substring(index + 1);
    }

    public static void setMnemonicFromText(AbstractButton button, String text)
    {
        final int index = text.indexOf('&');
        button.setMnemonic(index >= 0 && index + 1 < text.length() ? text.charAt(index + 1) : 0);
    }
}
