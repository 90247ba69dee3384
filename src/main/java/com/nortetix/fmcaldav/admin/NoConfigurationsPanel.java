package com.nortetix.fmcaldav.admin;

import com.nortetix.mirror.config.server.SyncServer;

import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.CompoundPropertyModel;

/**
 * Panel displayed when there are no sync server configurations.
 */
public class NoConfigurationsPanel extends Panel {

	/**
	 * The model is ignored; only the id reaches the superclass.
	 */
	public NoConfigurationsPanel(String id, CompoundPropertyModel<SyncServer> cpm) {
		super(id);
	}
}
