package com.velronia.commons.util;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JPasswordField;

/**
 * Gives the focus to a password field when the listened component is shown.
 */
public class PasswordFieldFocusListener extends ComponentAdapter {
	private JPasswordField field;

	public PasswordFieldFocusListener(JPasswordField field) {
		this.field = field;
	}

	@Override
	public void componentShown(ComponentEvent e) {
		field.requestFocusInWindow();
	}
}
