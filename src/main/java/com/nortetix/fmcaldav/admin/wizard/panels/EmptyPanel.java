/*
 * Panel with no child components of its own that only carries the given model.
 */
package com.nortetix.fmcaldav.admin.wizard.panels;

import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;

public class EmptyPanel extends Panel {

	public EmptyPanel(String id, IModel<?> model) {
		super(id, model);
	}

}
