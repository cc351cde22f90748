package com.syvolin.helpers.ui;

import java.awt.Component;

import javax.swing.JTextPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

import com.syvolin.helpers.Misc;

/**
 * Text pane with the font and colours of its dialog, that text can be appended to.
 */
public class GameTextPane extends JTextPane
{
	private static final long serialVersionUID = 1L;
	
	public GameTextPane(String text, Component parent)
	{
		setText(text);
		Misc.doDefaults(this, parent);
	}
	
	/**
	 * Adds text at the end.
	 */
	public void append(String text)
	{
		Document doc = getDocument();
		try
		{
			doc.insertString(doc.getLength(), text, null);
		}
		catch (BadLocationException e)
		{
		}
	}
}
