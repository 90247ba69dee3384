/*
 * Shows the FileMaker account name from the model next to a change button that clears the stored
 * password and swaps this panel for an editable UsernamePasswordPanel bound to the same model.
 */
package com.nortetix.fmcaldav.admin;

import com.nortetix.mirror.model.FMServerProperties;

import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.form.Button;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.CompoundPropertyModel;

public class UsernameDisplayChangePanel extends Panel {
    
    public UsernameDisplayChangePanel(String id, final CompoundPropertyModel<FMServerProperties> cpm) {
        super(id);
        
        // The label text is built once, at construction, so a later change to the username is not
        // shown here.
        add( new Label("displayText", "FM User Account: " + cpm.bind("username").getObject()) );
        add( new Button("changeButton") {
			@Override
			public void onSubmit() {
				cpm.bind("password").setObject("");
				// getParent() is this panel, and the replacement is given the id fmAccountDetails,
				// so this panel must have been added under that id for the swap to work.
				getParent().replaceWith( new UsernamePasswordPanel("fmAccountDetails", cpm) );
			}
        });
    };
    
}
