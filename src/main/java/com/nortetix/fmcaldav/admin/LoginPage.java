/*
 * Presents the admin login form. On submit, the entered username and password go to
 * ZuluAdminSession.signIn. Success redirects to the application's home page. Failure adds a
 * session error, shown by the feedback panel, and leaves the user on this page.
 */
package com.nortetix.fmcaldav.admin;

import org.apache.wicket.markup.head.CssHeaderItem;
import org.apache.wicket.markup.head.IHeaderResponse;
import org.apache.wicket.markup.html.WebPage;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.form.PasswordTextField;
import org.apache.wicket.markup.html.form.TextField;
import org.apache.wicket.markup.html.panel.FeedbackPanel;
import org.apache.wicket.model.Model;
import org.apache.wicket.request.resource.CssResourceReference;

public class 

LoginPage extends WebPage {
	
	public LoginPage() {
		add(new FeedbackPanel("feedback"));
		
		final TextField username = new TextField("username", new Model());
		// Wicket's PasswordTextField is required by default and clears its value when re-rendered,
		// so a failed login shows an empty password box.
		final PasswordTextField password = new PasswordTextField("password", new Model());
		Form form = new Form("loginform") {
			@SuppressWarnings("synthetic-access")
			@Override
			protected void onSubmit()
			{
				// get session and try to sign in
				boolean loginSucceeded = ((ZuluAdminSession)getSession()).signIn(username.getDefaultModelObjectAsString(), password.getDefaultModelObjectAsString());

				// if login has failed
				if (!loginSucceeded)
				{
					// No response page is set, so the same login page renders again with this
					// error.
					getSession().error("Invalid username and/or password");
					// keep user on the login page
				}
				else {
					// go to the home page
					setResponsePage(getApplication().getHomePage());
				}
			}
		};
		// An empty username fails validation before onSubmit runs, so signIn is never called with
		// it.
		form.add(username.setRequired(true));
		form.add(password);
		add(form);
	}

	@Override
	public void renderHead(IHeaderResponse response) {
		// The stylesheet comes from SyncAdminPage's package, shared with the other admin pages.
		response.render(CssHeaderItem.forReference(new CssResourceReference(SyncAdminPage.class, "images/zulu.css")));
		super.renderHead(response);
	}
}
