/*
 * Manual Exchange sign-in form for username, password, server host and SSL, all writing into the
 * ExchangeAccount from the panel's model. The constructor's initial check and each Ajax submit
 * both go through isAuthenticated. It gets a service from ExchangeNode.getCachedService, with a
 * callable that builds one at an explicit EWS URL or by autodiscover, and then confirms access by
 * listing tables through ExchangeCalendarInfo. Success hides the inputs and shows the
 * authenticated indicator via Ajax, while failure leaves an error message and re-renders the page.
 * A failed probe clears the cached service, so a later attempt builds a fresh one.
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
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.form.CheckBox;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.form.TextField;
import org.apache.wicket.markup.html.image.Image;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;
import org.apache.wicket.model.PropertyModel;
import org.apache.wicket.request.resource.PackageResourceReference;
import org.apache.wicket.request.resource.ResourceReference;

public class ExchangeManualAuthPanel extends Panel {
	/**
	 * Logs under ExchangeAuthPanel's logger name, so both panels write to one logger.
	 */
	private static final Logger log = Logger.getLogger(ExchangeAuthPanel.class.getName());
	/**
	 * Used during a submit only to report the service URL, then cleared; the authentication
	 * decision comes from isAuthenticated.
	 */
	private ExchangeService authenticatedService;
	private ExchangeAccount account;
	private boolean useSSL = false;

	/**
	 * The model object must be an ExchangeAccount, or the cast throws. Building the components
	 * runs isAuthenticated(true), which contacts Exchange.
	 */
	public ExchangeManualAuthPanel(String id, IModel<?> model) {
		super(id, model);
		this.account = (ExchangeAccount) model.getObject();
		initComponents();
	}

	private void initComponents() {
		Form exchangeAuthForm = new Form("exchangeAuthForm");
		Label authLabel = new Label("authenticated", new Model("Authenticated!"));
		Label usernameLabel = new Label("usernameLabel", new Model("Username:"));
		Label passwordLabel = new Label("passwordLabel", new Model("Password:"));
		Label hostLabel = new Label("hostLabel", new Model("Exchange Server: "));
		Label sslLabel = new Label("sslLabel", new Model("SSL"));
		ResourceReference okImage = new PackageResourceReference(ExchangeAuthPanel.class, "../../images/ok.png");
		ResourceReference loadingImage = new PackageResourceReference(ExchangeAuthPanel.class, "../../images/loader.gif");
		Image authImage = new Image("authImage", okImage);
		Image loadingGraphic = new Image("loadingGraphic", loadingImage);
		// Without models of their own, these fields bind by id to username, password and host
		// through an inherited compound model.
		TextField usernameField = new TextField("username");
		TextField passwordField = new TextField("password");
		TextField hostField = new TextField("host");
		// Unlike the text fields, the checkbox is bound explicitly to the account's ssl property,
		// which decides https or http for an explicit host.
		CheckBox isSSL = new CheckBox("isSSL", new PropertyModel(account, "ssl"));
		AttributeModifier mod = new AttributeModifier("type", "password"); 
		passwordField.add(mod);
		
		WebMarkupContainer container = new WebMarkupContainer("formContainer");
		container.setOutputMarkupId(true);
		AjaxButton authExchangeButton = new AjaxButton("authenticateExchange") {
			protected void onSubmit(AjaxRequestTarget target, Form<?> form) {
				// Unlike the callable in isAuthenticated, this one does not catch
				// AutodiscoverLocalException, so that failure propagates out of call().
				authenticatedService = ExchangeNode.getCachedService(ExchangeService.class, account, new Callable<ExchangeService>() {
					@Override
					public ExchangeService call() throws Exception {
						ExchangeService newService = new ExchangeService(ExchangeVersion.Exchange2010_SP2);
						ExchangeCredentials credentials = new WebCredentials(account.getUsername(), account.getPassword());
						newService.setCredentials(credentials);
						if (account.getHost() != null) {
							newService.setUrl(new URI(((account.isSsl())?"https://":"http://") + account.getHost() + "/EWS/Exchange.asmx"));
						} else {
							newService.autodiscoverUrl(account.getUsername(), new IAutodiscoverRedirectionUrl() {
								public boolean autodiscoverRedirectionUrlValidationCallback(String redirectionUrl) throws AutodiscoverLocalException	{
									log.info("Redirect requested for " + redirectionUrl);
									return redirectionUrl.startsWith("https://");
								}
							});				
						}
						log.info("Exchange Service URL: " + newService.getUrl());
						return newService;
					}
				});	
				if (authenticatedService != null) {
					info("Exhange authenticated URL: " + authenticatedService.getUrl().toString());
				}
				// Cleared on every path so no service reference stays on the panel after the
				// submit.
				authenticatedService =  null;
				// Passing false makes a missing service report the credentials message; on
				// success, setVisible(false) hides the button itself, since this is the
				// AjaxButton.
				if (isAuthenticated(false)) { 
					setVisible(false);
					usernameLabel.setVisible(false);
					passwordLabel.setVisible(false);
					usernameField.setVisible(false);
					passwordField.setVisible(false);
					hostField.setVisible(false);
					authLabel.setVisible(true);
					authImage.setVisible(true);
					loadingGraphic.setVisible(false);
					hostLabel.setVisible(false);
					sslLabel.setVisible(false);
					isSSL.setVisible(false);
				} else {
					// On failure the whole page is rendered as a normal response carrying the
					// error feedback; the container is still added to the target below.
					setResponsePage(getWebPage());
				}
				target.add(container);
			}
		};		
		
		// Hide the credential fields if the account already authenticates
		if (isAuthenticated(true)) {
			authExchangeButton.setVisible(false);
			usernameLabel.setVisible(false);
			passwordLabel.setVisible(false);
			usernameField.setVisible(false);
			passwordField.setVisible(false);
			hostField.setVisible(false);
			hostLabel.setVisible(false);
			loadingGraphic.setVisible(false);	
			sslLabel.setVisible(false);
			isSSL.setVisible(false);
		} else {
			authLabel.setVisible(false);
			authImage.setVisible(false);			
		}
		
		exchangeAuthForm.add(authLabel);
		exchangeAuthForm.add(authImage);
		exchangeAuthForm.add(usernameLabel);
		exchangeAuthForm.add(hostLabel);
		exchangeAuthForm.add(sslLabel);
		exchangeAuthForm.add(passwordLabel);
		exchangeAuthForm.add(usernameField);
		exchangeAuthForm.add(passwordField);
		exchangeAuthForm.add(hostField);
		exchangeAuthForm.add(isSSL);
		exchangeAuthForm.add(authExchangeButton);
		exchangeAuthForm.add(loadingGraphic);
		container.add(exchangeAuthForm);
		add(container);
	}

	/**
	 * Check in two stages: first obtain a service for the account through the cache or the
	 * callable, then probe access by listing tables; any false result leaves a feedback error on
	 * this panel.
	 */
	public boolean isAuthenticated(boolean onLoad) {
		ExchangeService testService = 
				ExchangeNode.getCachedService(ExchangeService.class, account, 
						new Callable<ExchangeService>() {
							@Override
							public ExchangeService call() throws Exception {
								ExchangeService newService = new ExchangeService(ExchangeVersion.Exchange2010_SP2);
								ExchangeCredentials credentials = new WebCredentials(account.getUsername(), account.getPassword());
								newService.setCredentials(credentials);
								// An explicit host wins over autodiscover; without one, the
								// endpoint is discovered from the username.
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
										// A local autodiscover failure becomes a null service,
										// handled by the branches below.
										return null;
									}
								}
								log.info("Exchange Service URL: " + newService.getUrl());
								return newService;
							}
						});	
		// Without a service, a submit fails with the credentials message and an on-load call with
		// the autodetect message; with one, the table probe below decides.
		if ((testService == null) && (!onLoad)) {
			error("Exchange authentication failed, please check credentials and try again.");
			return false;
		} else if (testService == null) {
			error("An error occurred autodetecting Exchange capabilities. Please enter the Exchange Entrypoint host.");
			return false;
		}

		// The probe builds ExchangeCalendarInfo from the account alone; testService is only
		// checked for null.
		ExchangeProperties props = new ExchangeProperties();
		props.setAccount(account);
		ExchangeCalendarInfo eInfo = new ExchangeCalendarInfo(props);
		try {
			eInfo.getTableNames();
			return true;
		} catch (SQLException e) {
			error(e.getMessage());
			// Evicting the cached service makes the next call rebuild it from the account's
			// current fields, such as a newly entered host.
			ExchangeNode.clearCachedService(ExchangeService.class, account);
			return false;
		}
	}
}
