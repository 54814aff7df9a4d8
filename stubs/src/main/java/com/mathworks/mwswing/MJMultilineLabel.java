package com.mathworks.mwswing;

import javax.swing.JTextArea;
import javax.swing.UIManager;

/**
 * Stand-in for the host application's multi-line label: read-only text over several lines.
 */
public class MJMultilineLabel extends JTextArea
{
    public MJMultilineLabel(String text, boolean wrapAtWords)
    {
        super(text);
        setEditable(false);
        setFocusable(false);
        setOpaque(false);
        setLineWrap(true);
        setWrapStyleWord(wrapAtWords);
        setFont(UIManager.getFont("Label.font"));
    }
}
