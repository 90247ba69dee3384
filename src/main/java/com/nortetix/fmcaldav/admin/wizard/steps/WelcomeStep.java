/*
 * Opening page of a Wicket dynamic wizard: it asks for a required nickname and always leads on to
 * the account setup step.
 */
package com.nortetix.fmcaldav.admin.wizard.steps;

import com.nortetix.mirror.model.MirrorConfig;

import org.apache.wicket.extensions.wizard.dynamic.DynamicWizardStep;
import org.apache.wicket.extensions.wizard.dynamic.IDynamicWizardStep;
import org.apache.wicket.markup.html.form.TextField;
import org.apache.wicket.model.CompoundPropertyModel;
import org.apache.wicket.model.IModel;

public class WelcomeStep extends DynamicWizardStep
{

	CompoundPropertyModel<MirrorConfig> configModel;

	public WelcomeStep(IModel<?> configModel)
	{
		super(null, "Zulu 2 Configurator", "Create a new Zulu configuration",
				configModel);
		// The cast requires a CompoundPropertyModel of MirrorConfig; any other model type throws
		// ClassCastException here.
		this.configModel = (CompoundPropertyModel<MirrorConfig>) configModel;
		initComponents();
	}

	private void initComponents()
	{
		// Binds through the compound model to the config's nickname property; being required, an
		// empty value fails validation.
		TextField nickname = new TextField("nickname");
		nickname.setRequired(true);
		add(nickname);
	}

	public boolean isLastStep()
	{
		return false;
	}

	public IDynamicWizardStep next()
	{
		return new AccountSetupStep(this, "FileMaker Account",
				"Please specify the username/password combination you would "
						+ "like to use for this configuration.", configModel);
	}
}
