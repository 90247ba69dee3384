/*
 * Lays out a form with a prompt line, a username field, a password field, and a right-aligned row
 * holding Cancel and Set Password. The panel adds no listeners and does no checking itself. The
 * caller reads the fields and wires the buttons through the getters. The fields are created once,
 * with the panel, so every getter call returns the same component.
 */
package com.nortetix.caldav.installer;

import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * Asks for the admin username and password of the web application.
 */
public class PasswordSelectionPanel extends JPanel {
    private final JTextField usernameField = new JTextField(20);
    private final JPasswordField passwordField = new JPasswordField(20);
    private final JButton setPasswordButton = new JButton("Set Password");
    private final JButton cancelButton = new JButton("Cancel");

    public PasswordSelectionPanel() {
        super(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        // These insets and the west anchor carry over to every cell added below, because the one
        // constraints object is reused and only the changed fields are set.
        c.insets = new Insets(4, 4, 4, 4);
        c.anchor = GridBagConstraints.WEST;

        c.gridx = 0; c.gridy = 0; c.gridwidth = 2;
        add(new JLabel("Choose the username and password for the admin pages:"), c);

        c.gridwidth = 1; c.gridy = 1;
        add(new JLabel("Username:"), c);
        // Only the field column stretches when the panel widens. fill and weightx are reset before
        // each label so that labels keep their natural width.
        c.gridx = 1; c.fill = GridBagConstraints.HORIZONTAL; c.weightx = 1;
        add(usernameField, c);

        c.gridx = 0; c.gridy = 2; c.fill = GridBagConstraints.NONE; c.weightx = 0;
        add(new JLabel("Password:"), c);
        c.gridx = 1; c.fill = GridBagConstraints.HORIZONTAL; c.weightx = 1;
        add(passwordField, c);

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 0));
        buttons.add(cancelButton);
        buttons.add(setPasswordButton);
        // The button row spans both columns and is anchored east without fill, so Cancel and Set
        // Password sit flush against the right edge of the form.
        c.gridx = 0; c.gridy = 3; c.gridwidth = 2; c.anchor = GridBagConstraints.EAST; c.fill = GridBagConstraints.NONE;
        add(buttons, c);
    }

    public JTextField getUsernameField() {
        return usernameField;
    }

    public JPasswordField getPasswordField() {
        return passwordField;
    }

    public JButton getSetPasswordButton() {
        return setPasswordButton;
    }

    public JButton getCancelButton() {
        return cancelButton;
    }
}
