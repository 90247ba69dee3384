/*
 * Wizard step where the user picks Google or Exchange as the sync destination and authenticates in
 * a panel that Ajax swaps into a container. Choosing a radio replaces the config's spokes
 * properties with one new entry of that kind and installs the matching auth panel. On
 * construction, the panel and the selected type are instead rebuilt from the first existing spokes
 * entry. next() checks that this first entry holds an account; for Exchange the account must also
 * have a username and password and yield a service from ExchangeNode.getCachedService before
 * CalendarMappingStep opens.
 */
package com.nortetix.fmcaldav.admin.wizard.steps;

import com.nortetix.exchange.ExchangeAccount;
import com.nortetix.exchange.ExchangeCalendar;
import com.nortetix.exchange.ExchangeNode;
import com.nortetix.exchange.ExchangeProperties;
import com.nortetix.fmcaldav.admin.wizard.panels.EmptyPanel;
import com.nortetix.fmcaldav.admin.wizard.panels.ExchangeAuthPanel;
import com.nortetix.fmcaldav.admin.wizard.panels.GoogleAuthPanel;
import com.nortetix.google.GoogleCalendar;
import com.nortetix.google.GoogleProperties;
import com.nortetix.google.ZuluSyncType;
import com.nortetix.mirror.model.MirrorConfig;

import edu.emory.mathcs.backport.java.util.Collections;

import java.net.URI;
import java.util.UUID;
import java.util.concurrent.Callable;

import microsoft.exchange.webservices.data.autodiscover.IAutodiscoverRedirectionUrl;
import microsoft.exchange.webservices.data.autodiscover.exception.AutodiscoverLocalException;
import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.enumeration.misc.ExchangeVersion;
import microsoft.exchange.webservices.data.credential.ExchangeCredentials;
import microsoft.exchange.webservices.data.credential.WebCredentials;

import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.form.AjaxFormSubmitBehavior;
import org.apache.wicket.extensions.wizard.dynamic.DynamicWizardStep;
import org.apache.wicket.extensions.wizard.dynamic.IDynamicWizardStep;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.form.Radio;
import org.apache.wicket.markup.html.form.RadioGroup;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.CompoundPropertyModel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;
import org.apache.wicket.model.PropertyModel;

public class SyncTypeStep extends DynamicWizardStep {

	private RadioGroup<ZuluSyncType> syncTypeRadio;
	private CompoundPropertyModel<MirrorConfig> configModel;
	private Panel authPanel;
	private GoogleAuthPanel googleAuthPanel;
	private ExchangeAuthPanel exchangeAuthPanel;
	/**
	 * Bound to the radio group by property name. It starts UNDEFINED and is set from the restored
	 * panel at the end of initComponents.
	 */
	private ZuluSyncType type;

	public SyncTypeStep(IDynamicWizardStep previousStep, String title, String summary, IModel<?> model) {
		super(previousStep, title, summary, model);
		configModel = (CompoundPropertyModel<MirrorConfig>) model;
		type = ZuluSyncType.UNDEFINED;

		initComponents((CompoundPropertyModel<MirrorConfig>) model);

	}
	
	private void initComponents(CompoundPropertyModel<MirrorConfig> model){
		final Panel currentPanel = (Panel) this.get("panelContainer:authPanel");
		
		// Marked required, so submitting without either radio chosen fails form validation.
		syncTypeRadio = new RadioGroup<ZuluSyncType>("syncType", new PropertyModel<ZuluSyncType>(this, "type"));
		syncTypeRadio.setRequired(true);

		this.add(syncTypeRadio);

		/* Create Choices */
		Radio<ZuluSyncType> googleChoice = new Radio<ZuluSyncType>("googleChoice", new Model(ZuluSyncType.GOOGLE));
		Radio<ZuluSyncType> exchangeChoice = new Radio<ZuluSyncType>("exchangeChoice", new Model(ZuluSyncType.EXCHANGE));
		
		
		final WebMarkupContainer panelContainer = new WebMarkupContainer("panelContainer");
		panelContainer.setOutputMarkupId(true);
		// Each choice submits the form on change, drops the other kind's panel, writes a fresh
		// one-entry spokes list with a random UUID and swaps the new panel in. authPanel is then
		// repointed because replaceWith leaves the field holding the detached old panel, and the
		// next swap must start from the one on the page.
		googleChoice.add(new AjaxFormSubmitBehavior("onchange"){
			@Override
			protected void onSubmit(AjaxRequestTarget target) {
				super.onSubmit(target);
				exchangeAuthPanel = null;
				GoogleProperties gProps = new GoogleProperties(new GoogleCalendar(), UUID
						.randomUUID());
				// Any spokes settings entered before are replaced, including an account already
				// authenticated, so switching choices back and forth starts authentication over.
				configModel.getObject().setSpokesDatabaseProperties(
						Collections.singletonList(gProps));
				googleAuthPanel = new GoogleAuthPanel("authPanel", configModel);
				authPanel.replaceWith(googleAuthPanel);
				authPanel = googleAuthPanel;
				target.add(panelContainer);
				
			}	
		});
		
		exchangeChoice.add(new AjaxFormSubmitBehavior("onchange"){
			@Override
			protected void onSubmit(AjaxRequestTarget target) {
				super.onSubmit(target);
				googleAuthPanel = null;
				ExchangeProperties eProps = new ExchangeProperties(new ExchangeCalendar(), UUID.randomUUID()); 
				configModel.getObject().setSpokesDatabaseProperties(
						Collections.singletonList(eProps));
				
				ExchangeAccount account = new ExchangeAccount();
				// The empty account is attached before the panel is built, so the object the panel
				// edits through accountModel is the same one next() later reads from the spokes
				// entry.
				eProps.setAccount(account);
				CompoundPropertyModel<ExchangeAccount> accountModel = new CompoundPropertyModel<ExchangeAccount>(
						new Model<ExchangeAccount>(account));
				exchangeAuthPanel = new ExchangeAuthPanel("authPanel", accountModel, getWebPage());
				authPanel.replaceWith(exchangeAuthPanel);
				authPanel = exchangeAuthPanel;
				target.add(panelContainer);
			}
		});
		

		syncTypeRadio.add(googleChoice);
		syncTypeRadio.add(exchangeChoice);

		/*
		 * if the user has already input this information, load the information
		 * accordingly
		 */
		if (configModel.getObject().getSpokesDatabaseProperties().size() > 0
				&& configModel.getObject().getSpokesDatabasePropertiesFirst().getType() instanceof GoogleCalendar)
			authPanel = new GoogleAuthPanel("authPanel", configModel);

		else if (configModel.getObject().getSpokesDatabaseProperties().size() > 0
				&& configModel.getObject().getSpokesDatabasePropertiesFirst().getType() instanceof ExchangeCalendar){
			// Returning to this step rebuilds the panel for the first spokes entry, reusing the
			// account already stored there. This step is not on a page yet: the page is the previous step's.
			ExchangeProperties eProps = (ExchangeProperties) configModel.getObject().getSpokesDatabasePropertiesFirst();
			CompoundPropertyModel<ExchangeAccount> accountModel = new CompoundPropertyModel<ExchangeAccount>(
					new Model<ExchangeAccount>(eProps.getAccount()));
			authPanel = new ExchangeAuthPanel("authPanel", accountModel, ((Panel) previous()).getWebPage());
		}

		else
			authPanel = new EmptyPanel("authPanel", configModel);
		
		// Exactly one of the three panels is added here under the id authPanel, the id the Ajax
		// handlers replace.
		panelContainer.add(authPanel);
		this.add(panelContainer);
		
		// type follows the restored panel, so the matching radio is preselected on return to this
		// step; an EmptyPanel leaves it UNDEFINED.
		if (this.get("panelContainer:authPanel") instanceof GoogleAuthPanel)
			type = ZuluSyncType.GOOGLE;
		if (this.get("panelContainer:authPanel") instanceof ExchangeAuthPanel)
			type = ZuluSyncType.EXCHANGE;
		
	}

	@Override
	public boolean isLastStep() {

		return false;
	}

	@Override
	public IDynamicWizardStep next() {

		// Only the first spokes entry is checked. A Google destination needs a non-null account on
		// it, or the step stays here with an error.
		if (configModel.getObject().getSpokesDatabasePropertiesFirst().getType() instanceof GoogleCalendar
				&& ((GoogleProperties) configModel.getObject().getSpokesDatabasePropertiesFirst()).getAccount() == null) {

			this.error("You must authenticate your Google account before you may continue.");
			return this;

		}
		if (configModel.getObject().getSpokesDatabasePropertiesFirst().getType() instanceof ExchangeCalendar) {

			ExchangeAccount account = ((ExchangeProperties) configModel.getObject().getSpokesDatabasePropertiesFirst()).getAccount();
			if (account == null || account.getUsername() == null || account.getPassword() == null) {
				this.error("You must authenticate your Exchange account before you may continue.");
				return this;
			}
			
			ExchangeService service = ExchangeNode.getCachedService(ExchangeService.class, account, new Callable<ExchangeService>() {
				@Override
				public ExchangeService call() throws Exception {
					
					final ExchangeService newService = new ExchangeService(ExchangeVersion.Exchange2010_SP2);
					final ExchangeCredentials credentials = new WebCredentials(account.getUsername(), account.getPassword());
					newService.setCredentials(credentials);
				
					if (account.getHost() != null)
						newService.setUrl(new URI((account.isSsl() ? "https://" : "http://") + account.getHost() + "/EWS/Exchange.asmx"));
					else {
						newService.autodiscoverUrl(account.getUsername(), new IAutodiscoverRedirectionUrl() {
	
							@Override
							public boolean autodiscoverRedirectionUrlValidationCallback(String redirectionUrl) throws AutodiscoverLocalException {
								return redirectionUrl.startsWith("https://");
							}
	
						});
					}
					
					return newService;
					
				}
				
			});
			// This step treats a null service, rather than an exception, as not yet authenticated.
			if(service == null){
				this.error("Please press the 'Authenticate' button before continuing");
				return this;
			}
			
		}

		return new CalendarMappingStep(this, "Calendar Mapping", "Please choose which Google Calendars you would like to sync with", configModel);
	}

}
