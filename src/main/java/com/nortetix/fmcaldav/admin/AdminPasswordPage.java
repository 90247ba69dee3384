/*
 * Lets a user in the ADMIN role change the admin login. The form takes a username, prefilled from
 * the application, and a password typed twice. On save the password is hashed, both values are
 * written to .zulu_properties in the data directory, the application reloads its admin
 * credentials, and the user returns to SyncAdminPage. Cancel goes back there without validating or
 * writing anything.
 */
package com.nortetix.fmcaldav.admin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.Properties;

import org.apache.wicket.authroles.authorization.strategies.role.annotations.AuthorizeInstantiation;
import org.apache.wicket.markup.head.CssHeaderItem;
import org.apache.wicket.markup.head.IHeaderResponse;
import org.apache.wicket.markup.html.WebPage;
import org.apache.wicket.markup.html.form.Button;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.form.PasswordTextField;
import org.apache.wicket.markup.html.form.TextField;
import org.apache.wicket.markup.html.form.validation.EqualPasswordInputValidator;
import org.apache.wicket.markup.html.panel.FeedbackPanel;
import org.apache.wicket.model.Model;
import org.apache.wicket.request.resource.CssResourceReference;

import java.util.Base64;

@AuthorizeInstantiation("ADMIN")
public class AdminPasswordPage extends WebPage {
    private static final Logger log = Logger.getLogger(AdminPasswordPage.class.getName());
    private TextField<String> adminUsername;
    private PasswordTextField adminPassword;
    private PasswordTextField adminPasswordVerify;

    public AdminPasswordPage() {
        initComponents();
    }

    @Override
    public void renderHead(final IHeaderResponse response)
    {
        // The stylesheet is resolved relative to the SyncAdminPage class, so both pages share it.
        response.render(CssHeaderItem.forReference(new CssResourceReference(SyncAdminPage.class, "images/zulu.css")));

        super.renderHead(response);
    }

    private void initComponents() {
        add(new FeedbackPanel("feedbackPanel"));

        final Form form = new Form("changePasswordForm");
        add(form);

        form.add(adminUsername = new TextField<String>("adminUsername", new Model<String>(myApp().username)));
        // Wicket's PasswordTextField is required by default and does not echo its value back, so
        // both password fields must be filled even though only the username is marked required
        // here.
        form.add(adminPassword = new PasswordTextField("adminPassword", new Model<String>()));
        form.add(adminPasswordVerify = new PasswordTextField("adminPasswordVerify", new Model<String>()));

        adminUsername.setRequired(true);

        // Runs after field validation; if the two passwords differ, the form shows an error and
        // the save button's onSubmit is never reached.
        form.add(new EqualPasswordInputValidator(adminPassword, adminPasswordVerify));

        form.add(new Button("save") {
            @Override
            public void onSubmit() {
                try {
                    AdminPasswordPage.this.save();
                } catch (Exception e) {
                    String msg = "Could not save username/password: " + e.toString();
                    log.log(Level.SEVERE, msg, e);
                    getSession().error(msg);
                }
            }
        });

        form.add(
                new Button("cancel") {
                    @Override
                    public void onSubmit() {
                        // Returns without touching the properties file.
                        setResponsePage(SyncAdminPage.class);
                    }
                }.setDefaultFormProcessing(false)); // no validation of form on
        // submit
    }

    private void save() throws NoSuchAlgorithmException, IOException {
        String username = adminUsername.getModelObject();
        String password = adminPassword.getModelObject();

        // written where Application.loadAdminCredentials reads it, as the installer writes it
        Properties prefs = new Properties();
        log.log(Level.INFO, "Saving admin login info to .zulu_properties");
        prefs.put("adminusername", username);

        // The MD5 digest of the UTF-8 bytes is 16 bytes, and Base64 turns it into a 24-character
        // string ending in "==", which is the form stored.
        MessageDigest digest = java.security.MessageDigest.getInstance( "MD5" );
        digest.update( password.getBytes( "utf-8" ));
        byte[] hash = digest.digest();
        String hashedString = Base64.getEncoder().encodeToString(hash);
        prefs.put("adminpassword", hashedString);
        // The Properties object holds only these two keys, so the file is rewritten with just
        // adminusername and adminpassword.
        OutputStream out = new FileOutputStream(new File(Application.locateDataDir(), ".zulu_properties"));
        try {
            prefs.store(out, null);
        } finally {
            // Closed even when store fails.
            out.close();
        }

        // Rereads the file so the new login takes effect without a restart.
        myApp().loadAdminCredentials();

        getSession().info("The admin password has been updated.");
        setResponsePage(SyncAdminPage.class);
    }

    public Application myApp() {
        // The cast assumes the running application is this package's Application; any other type
        // throws ClassCastException.
        return (Application) getApplication();
    }

}
