/*
 * Wicket wizard that installs the caller's step model at construction and sends the user back to
 * SyncAdminPage whether the wizard is finished or cancelled.
 */
package com.nortetix.fmcaldav.admin.wizard;

import com.nortetix.fmcaldav.admin.SyncAdminPage;

import org.apache.wicket.extensions.wizard.IWizardModel;
import org.apache.wicket.extensions.wizard.Wizard;

public class NewConfigurationWizard extends Wizard {
	public NewConfigurationWizard(String id, IWizardModel wizardModel, boolean addDefaultCssStyle) {
		super(id, addDefaultCssStyle);
		init(wizardModel);
	}

	@Override
	public void onFinish() {
		setResponsePage(SyncAdminPage.class);		
	}

	@Override
	public void onCancel() {
		setResponsePage(SyncAdminPage.class);		
	}

}
