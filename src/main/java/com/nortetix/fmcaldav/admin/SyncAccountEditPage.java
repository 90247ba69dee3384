/*
 * An admin-only Wicket page for editing one sync account: its account credentials, its Google
 * accounts with per-account calendar and contact flags, adding a Google account through an OAuth
 * redirect, and saving or removing the account. The account reaches the page in one of three ways:
 * a "uuid" page parameter looked up in the stored AccountsList, a model passed by a caller, or the
 * session attributes "account" and "newaccount". The authenticate button writes those two
 * attributes, binds the session and redirects to Google. The no-arg constructor reads them back,
 * appends the new Google account to the stored SyncAccount and clears the session. Save and remove
 * each reload the AccountsList from the context path, change it and write it back.
 */
package com.nortetix.fmcaldav.admin;

import com.nortetix.fmcaldav.AccountsList;
import com.nortetix.fmcaldav.SyncAccount;
import com.nortetix.google.Account;
import com.nortetix.google.GoogleOAuth;
import com.nortetix.servlet.ServletUtil;

import java.io.IOException;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContext;

import org.apache.wicket.Session;
import org.apache.wicket.authroles.authorization.strategies.role.annotations.AuthorizeInstantiation;
import org.apache.wicket.markup.head.CssHeaderItem;
import org.apache.wicket.markup.head.IHeaderResponse;
import org.apache.wicket.markup.html.WebPage;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.form.Button;
import org.apache.wicket.markup.html.form.CheckBox;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.form.TextField;
import org.apache.wicket.markup.html.pages.RedirectPage;
import org.apache.wicket.markup.html.panel.FeedbackPanel;
import org.apache.wicket.markup.repeater.Item;
import org.apache.wicket.markup.repeater.RefreshingView;
import org.apache.wicket.markup.repeater.util.ModelIteratorAdapter;
import org.apache.wicket.model.CompoundPropertyModel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;
import org.apache.wicket.model.PropertyModel;
import org.apache.wicket.protocol.http.WebApplication;
import org.apache.wicket.protocol.http.servlet.ServletWebRequest;
import org.apache.wicket.request.Url;
import org.apache.wicket.request.cycle.RequestCycle;
import org.apache.wicket.request.mapper.parameter.PageParameters;
import org.apache.wicket.request.resource.CssResourceReference;

/**
 * Wicket's role authorization refuses to construct this page for a user without the ADMIN role.
 */
@AuthorizeInstantiation("ADMIN")
public class SyncAccountEditPage extends WebPage {

    private static final Logger log =
            Logger.getLogger(SyncAccountEditPage.class.getName());
    /**
     * Target of save, cancel and remove; two constructors create a fresh SyncAdminPage, the third
     * takes it from the caller.
     */
    private final WebPage returnPage;
    /**
     * Field initializers run before any constructor body, so this requires the current request to
     * be a ServletWebRequest at construction; the value is used both as the AccountsList storage
     * location and as the path part of the OAuth base URL.
     */
    private final String contextPath
            = ((ServletWebRequest) RequestCycle.get().getRequest()).getContainerRequest().getContextPath();
    private FeedbackPanel feedbackPanel;

    /**
     * Reads the attributes the authenticate button stored in the session before redirecting to
     * Google.
     */
    public SyncAccountEditPage() {
        this.returnPage = new SyncAdminPage();
        SyncAccount account = (SyncAccount) getSession().getAttribute("account");
        if (account == null) {
            // this will happen if they type in this page's URL.
            log.warning("page accessed directly, this shouldn't happen.");
            // No components are added on this branch; the response goes straight to the admin
            // page.
            setResponsePage(this.returnPage);
        } else {
            String newaccount = (String) getSession().getAttribute("newaccount");
            if (newaccount != null) {
                log.info("Saving google auth token.");
                saveGoogleToken(account, newaccount);
                // Runs only after the token is saved, so the SyncAccount passed to initComponents
                // below already holds the new Google account.
                getSession().clear();
            }
            initComponents(new Model(account));
        }
    }

    /**
     * A malformed "uuid" makes UUID.fromString throw IllegalArgumentException, and a well-formed
     * but unknown one throws the same exception type with the value in its message.
     */
    public SyncAccountEditPage(PageParameters parameters) {
        super(parameters);
        AccountsList list = AccountsList.load(contextPath);
        String uuid = parameters.get("uuid").toString();
        SyncAccount syncAccount = list.getSyncAccounts().get(UUID.fromString(uuid));
        if (syncAccount == null) {
            throw new IllegalArgumentException("Unknown SyncAccount UUID '" + uuid + "'");
        }
        this.returnPage = new SyncAdminPage();
        initComponents(new Model(syncAccount));
    }

    @Override
    public void renderHead(IHeaderResponse response) {
        // The stylesheet is resolved relative to SyncAdminPage's package, so both pages share it.
        response.render(CssHeaderItem.forReference(new CssResourceReference(SyncAdminPage.class, "images/zulu.css")));
        super.renderHead(response);
    }

    /**
     * Used by the authenticate button to redisplay the same in-memory account with the same return
     * page.
     */
    public SyncAccountEditPage(IModel<SyncAccount> model, WebPage returnPage) {
        this.returnPage = returnPage;
        initComponents(model);
    }

    private void initComponents(IModel<SyncAccount> model) {
        feedbackPanel = new FeedbackPanel("feedbackPanel");
        feedbackPanel.setOutputMarkupId(true);
        add(feedbackPanel);
        // The CompoundPropertyModel lets form children without their own model bind to SyncAccount
        // properties named by their component ids.
        add(new SyncAccountForm("form", new CompoundPropertyModel(model)));
    }

    /**
     * New entries start with calendar on and contacts off; a duplicate, as decided by the list's
     * contains and so by Account equality, is logged and shown as a page warning instead. Both
     * branches end with clearService, and the method returns false in every case.
     */
    private boolean saveGoogleToken(SyncAccount account, String nickname) {
        GoogleOAuth auth = GoogleOAuth.getSharedInstance();
        // The account's own list is changed in place; nothing reaches storage until the save
        // button runs.
        List<Account> accountList = account.googleAccounts;
        Account newAccount = new Account(nickname, auth.getCurrentTokenStore());
        if (!accountList.contains(newAccount)) {
            newAccount.setCalendar(true);
            newAccount.setContact(false);
            accountList.add(newAccount);
        } else {
            String msg = "account with this nickname: " + nickname + " has already been added.";
            log.warning(msg);
            warn(msg);
        }
        auth.clearService();
        return false;
    }

    private class SyncAccountForm extends Form<SyncAccount> {

        /**
         * Bound to the "newAccountName" text field through a PropertyModel on this form and read
         * by the authenticate button.
         */
        public String newUsername;
        public String newPassword;

        public SyncAccountForm(String id, CompoundPropertyModel<SyncAccount> cpm) {
            super(id);
            setModel(cpm);
            // A non-empty fmAccount username selects the display/change panel, otherwise the
            // username/password entry panel; both get a sub-model on fmAccount.
            if ((getModel().getObject().fmAccount.getUsername() != null) && (!getModel().getObject().fmAccount.getUsername().equals(""))) {
                add(new UsernameDisplayChangePanel("fmAccountDetails", new CompoundPropertyModel(new PropertyModel(cpm, "fmAccount"))));
            } else {
                add(new UsernamePasswordPanel("fmAccountDetails", new CompoundPropertyModel(new PropertyModel(cpm, "fmAccount"))));
            }

            // A RefreshingView rebuilds its rows from the current googleAccounts list on every
            // render, so additions and deletions appear on the next render.
            add(new RefreshingView<Account>("googleAccountList") {
                @Override
                protected Iterator<IModel<Account>> getItemModels() {
                    return new ModelIteratorAdapter<Account>(getSyncAccount().googleAccounts.iterator()) {

                        @Override
                        protected IModel<Account> model(Account object) {
                            // Each row's compound model lets "username", "calendar" and "contact"
                            // bind to the Account's properties by id.
                            return new CompoundPropertyModel(object);
                        }
                    };
                }

                @Override
                protected void populateItem(final Item<Account> accountItem) {
                    accountItem.add(new Label("username"));
                    CheckBox calendar = new CheckBox("calendar") {
                        protected void onSelectionChanged(Object newSelection) {
                            accountItem.getModelObject().setCalendar((Boolean) newSelection);
                        }
                    };

                    CheckBox contact = new CheckBox("contact") {
                        public void onSelectionChanged(Object newSelection) {
                            accountItem.getModelObject().setContact((Boolean) newSelection);
                        }
                    };
                    accountItem.add(calendar);
                    accountItem.add(contact);

                    accountItem.add(new Button("deleteGoogleAccount") {
                        @Override
                        public void onSubmit() {
                            // Every entry whose username equals this row's is removed, so
                            // duplicates by username all go; removing through the iterator avoids
                            // a ConcurrentModificationException.
                            ListIterator<Account> iterator = getSyncAccount().googleAccounts.listIterator();
                            while (iterator.hasNext()) {
                                Account eachAccount = iterator.next();
                                if (eachAccount.getUsername().equals(accountItem.getModelObject().getUsername())) {
                                    iterator.remove();
                                }
                            }

                        }
                    });
                }
            });

            Button authGoogleButton = new Button("authenticateNewGoogleAccountButton") {
                @Override
                public void onSubmit() {
                    // Without a nickname there is nothing to key the new account on. A fresh edit
                    // page for the same account is shown instead, with the warning kept in the
                    // session so that page shows it.
                    if (newUsername == null || "".equals(newUsername)) {
                        final String msg
                                = "Account nickname is required, please fill it in and try authenticating again.";
                        getSession().warn(msg);
                        setResponsePage(new SyncAccountEditPage(new Model(getSyncAccount()), returnPage));
                        return;
                    }
                    Session session = getSession();
                    if (session.isTemporary()) {
                        log.info("Probably should call session.bind();");
                    }
                    // Binding is done unconditionally so the session and its two attributes
                    // survive the round trip to Google.
                    session.bind();
                    session.setAttribute("account", SyncAccountForm.this.getModelObject());
                    session.setAttribute("newaccount", newUsername);
                    Url baseUrl = RequestCycle.get().getUrlRenderer().getBaseUrl();
                    String base = baseUrl.getProtocol() + "://" + baseUrl.getHost() + ":" + baseUrl.getPort() + contextPath + "/";
                    log.info("BASE-URL: " + base);

                    GoogleOAuth oAuth = GoogleOAuth.getSharedInstance();
                    URL authenticationURL = oAuth.getAuthenticationURL(base);
                    setResponsePage(new RedirectPage(authenticationURL.toString()));
                }
            };
            add(authGoogleButton);
            // Left optional so other buttons can submit with an empty nickname; the authenticate
            // button checks it itself.
            add(new TextField("newAccountName", new PropertyModel(this, "newUsername")).setRequired(false));

            // These form-level checkboxes have their own models, initialized to true, rather than
            // binding to the SyncAccount.
            CheckBox calendar = new CheckBox("calendar", new Model(true));
            add(calendar);
            CheckBox contact = new CheckBox("contact", new Model(true));
            add(contact);

            add(new Button("save") {
                @Override
                public void onSubmit() {

                    try {
                        AccountsList accountsList = AccountsList.load(contextPath);
                        ServletContext context = ((WebApplication) getApplication()).getServletContext();
                        String dbHost = ServletUtil.configValueForKey(context, "jdbc.host");
                        boolean dbSsl = Boolean.valueOf(ServletUtil.configValueForKey(context, "jdbc.ssl"));
                        // if google account is marked for calendar or contacts then validate accordingly
                        boolean testCalendar = false, testContacts = false;
                        // Stops early once both flags are found; e.g. with one calendar-only and
                        // one contacts-only account, both are true after the second and the loop
                        // breaks.
                        for (Account googleAccount : getSyncAccount().googleAccounts) {
                            if (googleAccount.getCalendar()) {
                                testCalendar = true;
                            }
                            if (googleAccount.getContact()) {
                                testContacts = true;
                            }
                            if (testCalendar && testContacts) {
                                break;
                            }
                        }

                        // Caught below, so the message becomes a session error and the page stays
                        // open without saving.
                        if (!testCalendar && !testContacts) {
                            throw new IllegalStateException("You must enable either contacts or calendars for at least one Google account");
                        }
                        // Validation runs once per needed database, against the calendar and/or
                        // contact database named by the AccountsList.
                        if (testCalendar) {
                            getSyncAccount().validate(dbHost, dbSsl, accountsList.getCalendarDatabaseName());
                        }
                        if (testContacts) {
                            getSyncAccount().validate(dbHost, dbSsl, accountsList.getContactDatabaseName());
                        }
                        // Replaces any stored entry for this account, then writes the list; the
                        // page changes only if both succeed.
                        accountsList.addOrReplace(getSyncAccount());
                        accountsList.save(contextPath);
                        setResponsePage(returnPage);
                    } catch (IllegalStateException e) {
                        log.log(Level.WARNING, "Could not save " + getSyncAccount(), e);
                        getSession().error(e.getMessage());
                    } catch (IOException e) {
                        log.log(Level.WARNING, "Could not save " + getSyncAccount(), e);
                        getSession().error("Could not save changes: " + e.toString());
                    }
                }
            });

            // Default processing is off, so cancel skips form validation and model updates.
            add(new Button("cancel") {
                @Override
                public void onSubmit() {
                    setResponsePage(returnPage);
                }
            }.setDefaultFormProcessing(false));

            // Runs with default form processing, so the form must validate before the account is
            // removed from a freshly loaded list and the list is saved.
            add(new Button("removeAccountButton") {
                @Override
                public void onSubmit() {
                    try {
                        AccountsList accountsList = AccountsList.load(contextPath);
                        accountsList.remove(getSyncAccount());
                        accountsList.save(contextPath);
                        setResponsePage(returnPage);
                    } catch (IOException e) {
                        getSession().error("Could not save changes: " + e.toString());
                    }
                }
            });
        }

        private SyncAccount getSyncAccount() {
            return getModelObject();
        }
    }
}
