package com.syvolin.helpers.ui;

import java.awt.Component;

import javax.swing.JTextField;

import com.syvolin.helpers.Misc;

/**
 * One line text field, placed at the given bounds with the font and colours of its dialog.
 */
public class GameText extends JTextField
{
	private static final long serialVersionUID = 1L;
	
	public GameText(int x, int y, int w, int h, String text, String name, Component parent)
	{
		super(text);
		setName(name);
		Misc.doDefaults(this, parent);
		setBounds(x, y, w, h);
	}
}
