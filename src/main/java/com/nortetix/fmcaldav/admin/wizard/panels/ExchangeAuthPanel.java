/*
 * Exchange sign-in step that first tries autodiscovery from an email and password held in an
 * ExchangeAccount. On each Ajax submit it asks ExchangeNode.getCachedService for a service,
 * passing a callable that builds one at an explicit EWS URL or by autodiscover, and then confirms
 * access with isAuthenticated, which lists tables through ExchangeCalendarInfo. Success swaps the
 * inputs for the authenticated indicator. When no service is obtained, the panel replaces itself
 * with ExchangeManualAuthPanel on the same account and re-renders the stored page. The same check
 * also runs during construction to choose the initial view.
 */
package com.nortetix.fmcaldav.admin.wizard.panels;

import com.nortetix.exchange.ExchangeAccount;
import com.nortetix.exchange.ExchangeCalendarInfo;
import com.nortetix.exchange.ExchangeNode;
import com.nortetix.exchange.ExchangeProperties;

import java.net.URI;
import java.sql.SQLException;
import java.util.concurrent.Callable;
import java.util.logging.Logger;

import microsoft.exchange.webservices.data.autodiscover.IAutodiscoverRedirectionUrl;
import microsoft.exchange.webservices.data.autodiscover.exception.AutodiscoverLocalException;
import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.enumeration.misc.ExchangeVersion;
import microsoft.exchange.webservices.data.credential.ExchangeCredentials;
import microsoft.exchange.webservices.data.credential.WebCredentials;

import org.apache.wicket.AttributeModifier;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.markup.html.form.AjaxButton;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.WebPage;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.form.TextField;
import org.apache.wicket.markup.html.image.Image;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.CompoundPropertyModel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;
import org.apache.wicket.request.resource.PackageResourceReference;
import org.apache.wicket.request.resource.ResourceReference;

public class ExchangeAuthPanel extends Panel {
	private static final Logger log = Logger.getLogger(ExchangeAuthPanel.class.getName());
	/**
	 * Set only within a submit and nulled right after the success message, so no service reference
	 * outlives the request.
	 */
	private ExchangeService authenticatedService;
	private ExchangeAccount account;
	/**
	 * The anonymous button needs this to reach the panel, because inside it "this" is the button;
	 * the markup id makes the panel addressable by Ajax.
	 */
	private ExchangeAuthPanel selfReference;
	/**
	 * Page rendered after the panel is swapped for the manual form.
	 */
	private WebPage page;

	/**
	 * The model object must be an ExchangeAccount, or the cast throws; components are built
	 * immediately against it.
	 */
	public ExchangeAuthPanel(String id, IModel<?> model, WebPage page) {
		super(id, model);
		this.account = (ExchangeAccount) model.getObject();
		selfReference = this;
		selfReference.setOutputMarkupId(true);
		this.page = page;
		initComponents();
	}

	/**
	 * Builds no child components and leaves account and page null.
	 */
	public ExchangeAuthPanel(String id) {
		super(id);
	}

	/**
	 * Runs from the constructor, so building the panel already contacts Exchange whenever the
	 * account has a username.
	 */
	private void initComponents() {
		Form exchangeAuthForm = new Form("exchangeAuthForm");
		Label authLabel = new Label("authenticated", new Model("Authenticated!"));
		Label emailLabel = new Label("emailLabel", new Model("Email:"));
		Label passwordLabel = new Label("passwordLabel", new Model("Password:"));
		ResourceReference okImage = new PackageResourceReference(ExchangeAuthPanel.class, "../../images/ok.png");
		ResourceReference loadingImage = new PackageResourceReference(ExchangeAuthPanel.class, "../../images/loader.gif");
		Image authImage = new Image("authImage", okImage);
		Image loadingGraphic = new Image("loadingGraphic", loadingImage);
		// These fields have no model of their own, so Wicket resolves an inherited compound model
		// and binds them by id to username and password.
		TextField usernameField = new TextField("username");
		TextField passwordField = new TextField("password");
		
		// Adding type=password masks the input while the component stays a plain TextField.
		AttributeModifier mod = new AttributeModifier("type", "password"); 
		passwordField.add(mod);
		
		WebMarkupContainer container = new WebMarkupContainer("formContainer");
		container.setOutputMarkupId(true);
		AjaxButton authExchangeButton = new AjaxButton("authenticateExchange") {
			protected void onSubmit(AjaxRequestTarget target, Form<?> form) {
				// Check Exchange presence first
				authenticatedService = ExchangeNode.getCachedService(ExchangeService.class, account, new Callable<ExchangeService>() {
					@Override
					public ExchangeService call() throws Exception {
						ExchangeService newService = new ExchangeService(ExchangeVersion.Exchange2010_SP2);
						ExchangeCredentials credentials = new WebCredentials(account.getUsername(), account.getPassword());
						newService.setCredentials(credentials);
						if (account.getHost() != null) {
							newService.setUrl(new URI(((account.isSsl())?"https://":"http://") + account.getHost() + "/EWS/Exchange.asmx"));
						} else {
							try {
								newService.autodiscoverUrl(account.getUsername(), new IAutodiscoverRedirectionUrl() {
									public boolean autodiscoverRedirectionUrlValidationCallback(String redirectionUrl) throws AutodiscoverLocalException	{
										log.info("Redirect requested for " + redirectionUrl);
										return redirectionUrl.startsWith("https://");
									}
								});
							} catch (AutodiscoverLocalException e) {
								return null;
							}
						}
						log.info("Exchange Service URL: " + newService.getUrl());
						return newService;
					}
				});	
				if (authenticatedService != null) {
					info("Exhange authenticated URL: " + authenticatedService.getUrl().toString());
					authenticatedService =  null;
					// Having a service is not enough: the table probe must also succeed;
					// setVisible(false) here hides the button itself, since this is the
					// AjaxButton.
					if (isAuthenticated()) { 
						setVisible(false);
						emailLabel.setVisible(false);
						passwordLabel.setVisible(false);
						usernameField.setVisible(false);
						passwordField.setVisible(false);
						authLabel.setVisible(true);
						authImage.setVisible(true);
						loadingGraphic.setVisible(false);
					}
					// Re-renders the whole container, which carries the output markup id, so
					// visibility changes and feedback messages show.
					target.add(container);
				} else {
					// Wicket's replaceWith needs the replacement's id to equal this panel's id, so
					// this panel must be mounted as authPanel; the page is then rendered fully
					// instead of by Ajax.
					selfReference.replaceWith(new ExchangeManualAuthPanel("authPanel",new CompoundPropertyModel(account)));
					setResponsePage(page);
				}
			}
		};		
		
		// Hide the credential fields if the account already authenticates
		if (isAuthenticated()) {
			authExchangeButton.setVisible(false);
			emailLabel.setVisible(false);
			passwordLabel.setVisible(false);
			usernameField.setVisible(false);
			passwordField.setVisible(false);
			loadingGraphic.setVisible(false);	
		} else {
			// Not yet authenticated, so only the success indicator is hidden and the inputs stay
			// visible.
			authLabel.setVisible(false);
			authImage.setVisible(false);			
		}
		
		exchangeAuthForm.add(authLabel);
		exchangeAuthForm.add(authImage);
		exchangeAuthForm.add(emailLabel);
		exchangeAuthForm.add(passwordLabel);
		exchangeAuthForm.add(usernameField);
		exchangeAuthForm.add(passwordField);
		exchangeAuthForm.add(authExchangeButton);
		exchangeAuthForm.add(loadingGraphic);
		container.add(exchangeAuthForm);
		add(container);
	}
	
	/**
	 * Returns false at once without a username. Otherwise it lists table names, and an
	 * SQLException counts as failure: its message becomes a feedback error and the cached service
	 * is evicted so the next attempt rebuilds it.
	 */
	public boolean isAuthenticated() {
		if (account.getUsername() == null) return false;
		
		ExchangeProperties props = new ExchangeProperties();
		props.setAccount(account);
		ExchangeCalendarInfo eInfo = new ExchangeCalendarInfo(props);
		try {
			eInfo.getTableNames();
			return true;
		} catch (SQLException e) {
			error(e.getMessage());
			ExchangeNode.clearCachedService(ExchangeService.class, account);
			return false;
		}
	}
}
