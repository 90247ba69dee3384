/*
 * A Wicket page that either hosts the new-configuration wizard or only redirects. The no-argument
 * constructor reads a page stored in the session under "webPage", removes it and redirects there;
 * when nothing is stored, it goes to the admin page. The two-argument constructor wraps the given
 * configuration in a compound model and adds the wizard, starting at the welcome step. A helper
 * adds a Google account, built from a nickname and the current OAuth token store, to a sync
 * account's list.
 */
package com.nortetix.fmcaldav.admin;

import com.nortetix.fmcaldav.SyncAccount;
import com.nortetix.fmcaldav.admin.wizard.NewConfigurationWizard;
import com.nortetix.fmcaldav.admin.wizard.WizardModel;
import com.nortetix.fmcaldav.admin.wizard.steps.WelcomeStep;
import com.nortetix.google.Account;
import com.nortetix.google.GoogleOAuth;
import com.nortetix.mirror.model.MirrorConfig;

import java.util.List;
import java.util.logging.Logger;

import org.apache.wicket.extensions.wizard.Wizard;
import org.apache.wicket.markup.head.CssHeaderItem;
import org.apache.wicket.markup.head.IHeaderResponse;
import org.apache.wicket.markup.html.WebPage;
import org.apache.wicket.model.CompoundPropertyModel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.protocol.http.servlet.ServletWebRequest;
import org.apache.wicket.request.cycle.RequestCycle;
import org.apache.wicket.request.resource.CssResourceReference;

public class CreateSyncConfigurationPage extends WebPage {

  private static final Logger log = Logger.getLogger(CreateSyncConfigurationPage.class.getName());

  /**
   * Read when the page is constructed, so a servlet request must be current in the request cycle.
   */
  private final String contextPath = ((ServletWebRequest) RequestCycle.get().getRequest()).getContainerRequest().getContextPath();

  private WebPage returnPage;

  public CreateSyncConfigurationPage() {
    WebPage destination = (WebPage) getSession().getAttribute("webPage");
    if (destination == null) {
      log.warning("page accessed directly, this shouldn't happen");
      setResponsePage(SyncAdminPage.class);
      return;
    }
    // Removing the attribute makes a later visit without one go to the admin page.
    getSession().removeAttribute("webPage");

    initComponents(destination);
  }

  public CreateSyncConfigurationPage(IModel<MirrorConfig> model, WebPage returnPage) {
    this.returnPage = returnPage;
    initComponents(model);
  }

  /**
   * Adds the zulu.css stylesheet to the page header.
   */
  @Override
  public void renderHead(IHeaderResponse response) {
    response.render(CssHeaderItem.forReference(new CssResourceReference(SyncAdminPage.class,
        "images/zulu.css")));
    super.renderHead(response);
  }

  /**
   * Sends the response to the given destination page.
   */
  private void initComponents(WebPage destination) {
    setResponsePage(destination);
  }

  private void initComponents(IModel<MirrorConfig> model) {
    // Wizard steps bind their components to the configuration's properties through this compound
    // model.
    CompoundPropertyModel<MirrorConfig> cpm = new CompoundPropertyModel<MirrorConfig>(
        model);
    final Wizard configWizard = new NewConfigurationWizard("configwizard",
        new WizardModel(new WelcomeStep(cpm), model
            .getObject()), true);
    add(configWizard);
  }

  private boolean saveGoogleToken(SyncAccount account, String nickname) {
    GoogleOAuth auth = GoogleOAuth.getSharedInstance();
    List<Account> accountList = account.googleAccounts;

    Account newAccount = new Account(nickname, auth.getCurrentTokenStore());
    // The duplicate check relies on Account equality; a duplicate is logged and shown as a
    // warning, and the list is left unchanged.
    if (!accountList.contains(newAccount)) {
      newAccount.setCalendar(true);
      newAccount.setContact(false);
      accountList.add(newAccount);
    } else {
      String msg = "account with this nickname: " + nickname + " has already been added.";
      log.warning(msg);
      warn(msg);
    }

    // The OAuth service is cleared whether or not the account was added.
    auth.clearService();
    return false;
  }
}
