/*
 * Edits the username and password of FMServerProperties; the panel carries the compound model, so
 * each field binds by its id to the property of the same name, and only the username is required.
 */
package com.nortetix.fmcaldav.admin;

import com.nortetix.mirror.model.FMServerProperties;

import org.apache.wicket.markup.html.form.PasswordTextField;
import org.apache.wicket.markup.html.form.TextField;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.CompoundPropertyModel;

public class UsernamePasswordPanel extends Panel {
	
	public UsernamePasswordPanel(String id, CompoundPropertyModel<FMServerProperties> cpm) {
		// Passing cpm to super lets TextField and PasswordTextField, which have no model of their
		// own, inherit the bindings for username and password.
		super(id, cpm);
		add( new TextField("username").setRequired(true) );
		PasswordTextField fmAccountPassword = new PasswordTextField("password");
		fmAccountPassword.setRequired(false);
		fmAccountPassword.setResetPassword(false); // don't erase password value after form submit
		add( fmAccountPassword );
	}

}
