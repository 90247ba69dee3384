/*
 * Shows either a Google sign-in button or an "Authenticated!" label and image, depending on
 * whether the first spoke database properties in the config model already hold an Account.
 * Clicking the button binds the session, stores the current page in the session and redirects the
 * browser to the sign-in URL from the shared GoogleOAuth instance. A half-second AJAX timer then
 * polls. Once the shared instance holds a token store, the timer attaches a new Account to the
 * properties. On a later tick isAuthenticated sees it, so the timer stops, swaps visibility and
 * re-renders the page. Only the two-argument constructor builds these components.
 */
package com.nortetix.fmcaldav.admin.wizard.panels;

import com.nortetix.google.Account;
import com.nortetix.google.GoogleOAuth;
import com.nortetix.google.GoogleProperties;
import com.nortetix.mirror.model.MirrorConfig;

import java.net.URL;
import java.util.logging.Logger;

import org.apache.wicket.Session;
import org.apache.wicket.ajax.AbstractAjaxTimerBehavior;
import org.apache.wicket.ajax.AjaxEventBehavior;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.form.Button;
import org.apache.wicket.markup.html.image.Image;
import org.apache.wicket.markup.html.pages.RedirectPage;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.CompoundPropertyModel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;
import org.apache.wicket.protocol.http.WebApplication;
import org.apache.wicket.request.Url;
import org.apache.wicket.request.cycle.RequestCycle;
import org.apache.wicket.request.resource.PackageResourceReference;
import org.apache.wicket.request.resource.ResourceReference;
import org.apache.wicket.util.time.Duration;

/**
 * Create special panel for Google authentication 
 *
 */
public class GoogleAuthPanel extends Panel {

	private static final Logger log = Logger.getLogger(GoogleAuthPanel.class.getName());
	/**
	 * Set only by the two-argument constructor and read by the timer and isAuthenticated; the
	 * one-argument constructor adds no children and leaves it unset.
	 */
	private CompoundPropertyModel<MirrorConfig> configModel;

	public GoogleAuthPanel(String id, IModel<?> model) {
		super(id, model);
		// Unchecked cast: the model must wrap a MirrorConfig whose first spoke properties are
		// GoogleProperties, because isAuthenticated and the timer cast to that type.
		configModel = (CompoundPropertyModel<MirrorConfig>) model;
		initComponents();
	}

	public GoogleAuthPanel(String wicketId) {
		super(wicketId);
	}

	private void initComponents() {
		Label authLabel = new Label("authenticated", new Model("Authenticated!"));
		ResourceReference okImage = new PackageResourceReference(GoogleAuthPanel.class, "../../images/ok.png");
		ResourceReference loadingImage = new PackageResourceReference(GoogleAuthPanel.class, "../../images/loader.gif");
		Image loadingGraphic = new Image("loadingGraphic", loadingImage);
		Image authImage = new Image("authImage", okImage);
		Button authGoogleButton = new Button("authenticateGoogle");
		// Fires every 0.5 seconds while running; started at the end of initComponents and
		// restarted on each button click.
		final AbstractAjaxTimerBehavior timer = new AbstractAjaxTimerBehavior(Duration.seconds(0.5)) {

			@Override
			protected void onTimer(AjaxRequestTarget target) {
				if (isAuthenticated()) {
					stop(target);
					// Here we authenticated, so hide button and show label...
					authGoogleButton.setVisible(false);
					authLabel.setVisible(true);
					authImage.setVisible(true);
					// Responding with the same page re-renders it whole, so the new visibility of
					// the button, label and image takes effect without adding them to the AJAX
					// target.
					getWebPage().setResponsePage(getWebPage());
				} else {
					// be sure we have a token store by looking it up in the "shared" instance
					// where it is stored after successful authentication:
					if (GoogleOAuth.getSharedInstance().hasCurrentTokenStore()) {
						// Calls a makeVisible function that the page markup must define.
						target.appendJavaScript("makeVisible()");
						// Setting the Account here is what makes isAuthenticated return true on
						// the next tick, which then stops the timer.
						GoogleOAuth auth = GoogleOAuth.getSharedInstance();
						((GoogleProperties) configModel.getObject().getSpokesDatabasePropertiesFirst()).setAccount(new Account(configModel.getObject()
								.getNickname(), auth.getCurrentTokenStore()));
					}
				}
			}

		};

		authGoogleButton.add(new AjaxEventBehavior("onclick") {
			@Override
			protected void onEvent(final AjaxRequestTarget target) {
				// The timer is restarted before the redirect so polling is running again when the
				// page is next shown.
				timer.restart(target);
				Session session = getSession();
				if (session.isTemporary()) {
					log.info("Probably should call session.bind();");
				}
				// A temporary Wicket session is not kept between requests, so binding is needed
				// for the "webPage" attribute to survive the round trip through the external
				// sign-in page.
				session.bind();
				session.setAttribute("webPage", getWebPage());
				Url baseUrl = RequestCycle.get().getUrlRenderer().getBaseUrl();
				String base = baseUrl.getProtocol() + "://" + baseUrl.getHost() + ":" + baseUrl.getPort()
						+ WebApplication.get().getServletContext().getContextPath() + "/";
				log.info("BASE-URL: " + base);
				GoogleOAuth oAuth = GoogleOAuth.getSharedInstance();
				URL authenticationURL = oAuth.getAuthenticationURL(base);
				setResponsePage(new RedirectPage(authenticationURL.toString()));
			}
		});

		// Sets the starting state: an existing Account hides the button; otherwise the label and
		// image start hidden.
		if (isAuthenticated()) {
			authGoogleButton.setVisible(false);
		} else {
			authLabel.setVisible(false);
			authImage.setVisible(false);
		}
		add(authLabel);
		add(authImage);
		add(authGoogleButton);
		add(loadingGraphic);
		add(timer);
		// A null target starts the timer during construction, when there is no AJAX request yet.
		timer.restart(null);

	}

	/**
	 * True exactly when the first spoke GoogleProperties holds a non-null Account; no token is
	 * checked.
	 */
	public boolean isAuthenticated() {
		Account acct = ((GoogleProperties) configModel.getObject().getSpokesDatabasePropertiesFirst()).getAccount();
		if (acct == null) {
			return false;
		}
		return true;
	}

}
