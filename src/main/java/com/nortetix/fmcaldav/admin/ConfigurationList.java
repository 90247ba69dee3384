/*
 * Renders one row per sync configuration held by the sync server, each with its nickname, its
 * paired hub and spoke tables, and buttons to edit, remove, reset or sync the configuration at
 * once. The row list is read from the server again on every render, and each row builds its own
 * images, models and Ajax behaviors around its configuration. Auto-sync state comes from a
 * schedule map that is read in the constructor and read again after each schedule change. The
 * checkbox and the interval field write the server's schedules and switch between showing the
 * interval field and the sync button, using jQuery fades on the row's status images.
 */
package com.nortetix.fmcaldav.admin;

import com.nortetix.caldav.CalDAVRegistration;
import com.nortetix.exchange.ExchangeDatabase;
import com.nortetix.exchange.ExchangeProperties;
import com.nortetix.fmcaldav.CalDAVResourceManager;
import com.nortetix.fmcaldav.admin.wizard.WizardModel;
import com.nortetix.google.GoogleCalendar;
import com.nortetix.google.GoogleDatabase;
import com.nortetix.google.GoogleProperties;
import com.nortetix.license.client.InvalidLicenseException;
import com.nortetix.mirror.config.server.MirrorSyncDatabase;
import com.nortetix.mirror.config.server.SyncResult;
import com.nortetix.mirror.config.server.SyncServer;
import com.nortetix.mirror.config.server.UserInfo;
import com.nortetix.mirror.model.MirrorConfig;
import com.nortetix.mirror.model.TableConfig;
import com.nortetix.sync.ConflictResolver;
import com.nortetix.sync.DefaultConflictResolver;
import com.nortetix.sync.InitialSyncMode;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.logging.Logger;

import org.apache.wicket.ajax.AjaxEventBehavior;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.form.AjaxFormComponentUpdatingBehavior;
import org.apache.wicket.ajax.form.AjaxFormSubmitBehavior;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.form.Button;
import org.apache.wicket.markup.html.form.CheckBox;
import org.apache.wicket.markup.html.form.TextField;
import org.apache.wicket.markup.html.image.Image;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.markup.repeater.Item;
import org.apache.wicket.markup.repeater.RefreshingView;
import org.apache.wicket.markup.repeater.util.ModelIteratorAdapter;
import org.apache.wicket.model.CompoundPropertyModel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;
import org.apache.wicket.protocol.http.WebApplication;
import org.apache.wicket.request.resource.PackageResourceReference;
import org.apache.wicket.request.resource.ResourceReference;

public class ConfigurationList extends Panel {

  private static final Logger log = Logger.getLogger(ConfigurationList.class.getName());

  /**
   * Maps a configuration id to its interval in milliseconds, or to -1 for no automatic sync; rows
   * read it while they are built, and the Ajax handlers replace it after a schedule change.
   */
  private Map<UUID, Integer> scheduleMap;

  private final Map<Item<MirrorConfig>, Long> lastUpdated = new HashMap<Item<MirrorConfig>, Long>();

  public ConfigurationList(String id) {
    super(id);

    // Read here so the first render has a schedule to look up for each row.
    scheduleMap = SyncServer.getInstance().getSchedules();

    RefreshingView<MirrorConfig> configurationsView = new RefreshingView<MirrorConfig>(
        "configList") {

      @Override
      protected Iterator<IModel<MirrorConfig>> getItemModels() {
        // Fetched again on every render, so added or removed configurations appear without
        // rebuilding the panel.
        List<MirrorConfig> configList = SyncServer.getInstance().getConfigurations();
        return new ModelIteratorAdapter<MirrorConfig>(configList.iterator()) {
          @Override
          protected IModel<MirrorConfig> model(MirrorConfig object) {
            return new CompoundPropertyModel<MirrorConfig>(object);
          }
        };
      }

      @Override
      protected void populateItem(final Item<MirrorConfig> mirrorConfigItem) {
        // Gives the row a DOM id for the domready Ajax behavior attached to it below.
        mirrorConfigItem.setOutputMarkupId(true);

        ResourceReference loadingImage = new PackageResourceReference(ConfigurationList.class, "images/loader.gif");
        ResourceReference okImage = new PackageResourceReference(ConfigurationList.class, "images/ok.png");
        ResourceReference exImage = new PackageResourceReference(ConfigurationList.class, "images/ex.png");

        final Image successImage = new Image("successImage", okImage);
        final Image failureImage = new Image("failureImage", exImage);
        final Image loadingGraphic = new Image("loadingGraphic", loadingImage);

        // The Ajax handlers below find these images by DOM id in jQuery selectors, so each one
        // must write its id into the markup.
        loadingGraphic.setOutputMarkupId(true);
        successImage.setOutputMarkupId(true);
        failureImage.setOutputMarkupId(true);

        final MirrorConfig config = mirrorConfigItem.getModelObject();
        mirrorConfigItem.add(loadingGraphic);
        mirrorConfigItem.add(successImage);
        mirrorConfigItem.add(failureImage);

        // The label holds the nickname as it was when the row was built.
        mirrorConfigItem.add(new Label("nickname", new Model<String>(config.getNickname())));
        mirrorConfigItem.add(new Button("edit") {

          @Override
          public void onSubmit() {
            //forward to configuration page
            setResponsePage(new CreateSyncConfigurationPage(new Model<MirrorConfig>(config), getWebPage()));
          }
        });

        mirrorConfigItem.add(new Button("remove") {

          @Override
          public void onSubmit() {
            SyncServer.getInstance().removeConfiguration(config.getId(), true);
            // Redirecting to the page class builds a fresh list, so the removed configuration no
            // longer shows.
            setResponsePage(SyncAdminPage.class);
          }
        });

        mirrorConfigItem.add(new Button("reset") {

          @Override
          public void onSubmit() {
            try {
              // The id is passed as text; on an IOException only the nickname is reported, not the
              // exception's message.
              SyncServer.getInstance().removeSyncData(config.getId().toString());
              getSession().info(
                  "Successfully reset sync data for configuration: " + config.getNickname());
            } catch (IOException e) {
              getSession().error("Unable to reset sync data for configuration: " +
                  config.getNickname());
            }
          }
        });

        mirrorConfigItem.add(new RefreshingView<TableConfig>("fmAccounts") {

          List<TableConfig> fmCalendarList;
          List<TableConfig> gCalendarList;

          @Override
          protected Iterator<IModel<TableConfig>> getItemModels() {
            // Both lists are read here, before any populateItem call, so populateItem can find the
            // spoke partner of each hub table.
            fmCalendarList = config.getHubTables();
            gCalendarList = config.getSpokeTables();
            return new ModelIteratorAdapter<TableConfig>(fmCalendarList.iterator()) {
              @Override
              protected IModel<TableConfig> model(TableConfig object) {
                return new CompoundPropertyModel<TableConfig>(object);
              }
            };
          }

          @Override
          protected void populateItem(final Item<TableConfig> item) {
            TableConfig fmTable = item.getModelObject();
            // hub and spoke tables are paired by position
            TableConfig gTable = gCalendarList.get(fmCalendarList.indexOf(fmTable));
            ResourceReference syncDirectionRef = WizardModel.imageForSyncDirection(
                ConfigurationList.class, "", fmTable.getSyncDirection());
            ResourceReference resourceRef = new PackageResourceReference(SyncAdminPage.class,
                "images/filemaker_small.png");
            // A GoogleCalendar spoke type gets the Google icon, and any other type gets the
            // Exchange icon.
            ResourceReference gResourceRef = new PackageResourceReference(SyncAdminPage.class,
                config.getSpokesDatabasePropertiesFirst().getType() instanceof GoogleCalendar ?
                    "images/google_small.png" : "images/exchange_small.png");

            item.add(new Image("fmIcon", resourceRef));
            // The label has no model of its own, so the compound model supplies the tableName
            // property of this hub table.
            item.add(new Label("tableName"));
            item.add(new Image("dirIcon", syncDirectionRef));
            item.add(new Image("gIcon", gResourceRef));
            item.add(new Label("gTableName", new Model<String>(gTable.getTableName())));
          }
        });

        Button syncNowButton = new Button("syncNowButton") {

          @Override
          public void onSubmit() {
            String version = CalDAVResourceManager.VERSION;
            String contextPath = WebApplication.get().getServletContext().getContextPath();
            CalDAVRegistration registration = CalDAVRegistration.sharedInstance(contextPath);
            int calendarLimit = registration.getLicenseLimit();

            try {
              registration.checkLicense();
              // All configurations on the server are counted, not just this one: with a limit of 5
              // and 7 configurations, the check throws with tooMany = 2.
              int numOfConfigs = SyncServer.getInstance().getConfigurations().size();
              if (numOfConfigs > calendarLimit) {
                int tooMany = numOfConfigs - calendarLimit;
                throw new InvalidLicenseException("You have surpassed your 5 configuration limit for " +
                    "Workgroup license. " +
                    "Please upgrade your license or remove " + tooMany + " configurations.",
                    registration.getLicenseKey());
              }

              MirrorSyncDatabase database;
              // Google spoke properties get a GoogleDatabase; any other type is cast to
              // ExchangeProperties and throws ClassCastException if it is something else.
              if (mirrorConfigItem.getModelObject().getSpokesDatabasePropertiesFirst()
                  instanceof GoogleProperties) {
                database = new GoogleDatabase(
                    (GoogleProperties) mirrorConfigItem.getModelObject()
                        .getSpokesDatabasePropertiesFirst());
              } else {
                database = new ExchangeDatabase(
                    (ExchangeProperties) mirrorConfigItem.getModelObject()
                        .getSpokesDatabasePropertiesFirst());
              }

              ConflictResolver resolver = new DefaultConflictResolver();
              // Starts a sync of this row's configuration with the default conflict resolver and
              // merged records on the first sync; the other arguments are left null, false or -1.
              Future<SyncResult> resultFuture = SyncServer.getInstance().triggerSync(
                  mirrorConfigItem.getModelObject(), false, null, -1,
                  database, resolver, null,
                  InitialSyncMode.mergeRecords, null,
                  false, null, new UserInfo());
              try {
                // get blocks this request until the sync ends, so the page waits for the whole
                // sync.
                SyncResult result = resultFuture.get();
                String feedback = result.getMessage() == null ?
                    "Sync Complete" :
                    result.getMessage();
                getWebPage().info("SyncComplete");
                String errors = "";
                feedback += "\n";
                feedback +=
                    (result.getSummary() == null ?
                        "Sync Complete, but summary was null" :
                        result
                            .getSummary().getSummary())
                            + "<br>";

                // Without a summary, a placeholder message is shown instead.
                getWebPage().info(result.getSummary() == null ?
                    "Sync Complete, but summary was null" :
                    result.getSummary().getSummary());

                // Each warning becomes a separate error message under a heading line.
                if (result.getSummary() != null && result.getSummary().getSyncWarnings().size() > 0) {
                  getWebPage().error("Sync encountered warnings or errors:");
                  for (Exception e : result.getSummary().getSyncWarnings()) {
                    getWebPage().error(e.getMessage());
                  }
                }
              } catch (InterruptedException e) {
                getWebPage().error(e);
              } catch (ExecutionException e) {
                getWebPage().error(e);
              }
            } catch (InvalidLicenseException e) {
              // A license failure skips the sync completely and reports the message through the
              // session.
              getSession().error(e.getMessage());
            }

            super.onSubmit();
            // Rendering the current page again shows the feedback added above.
            setResponsePage(getWebPage());
          }
        };

        mirrorConfigItem.add(syncNowButton);

        // schedules are stored in milliseconds, -1 meaning no automatic sync
        String intervalInSeconds = String.valueOf(scheduleMap.get(mirrorConfigItem
            .getModelObject().getId()) / 1000);

        String interval = String.valueOf(scheduleMap.get(mirrorConfigItem.getModelObject().getId()));

        Model<Boolean> autoSyncStatus;
        Model<String> autoSyncInterval;

        // The text form of the interval is compared, so only a stored -1 counts as unscheduled.
        if (!interval.equals("-1")) {
          autoSyncStatus = new Model<Boolean>(true);
          autoSyncInterval = new Model<String>(intervalInSeconds);
        } else {
          autoSyncStatus = new Model<Boolean>(false);
          autoSyncInterval = new Model<String>(null);
        }

        final TextField<String> autoSyncSeconds = new TextField<String>("autoSyncSeconds", autoSyncInterval);

        autoSyncSeconds.setOutputMarkupId(true);
        syncNowButton.setOutputMarkupId(true);

        // On each keystroke, both status marks are hidden and the loader appears while the value
        // is still being edited.
        AjaxFormComponentUpdatingBehavior autoSyncListener = new AjaxFormComponentUpdatingBehavior(
            "onkeydown") {

          @Override
          protected void onUpdate(AjaxRequestTarget target) {
            // The notify| prefix makes Wicket wait for the fade's callback before it runs the next
            // queued script.
            target.prependJavaScript("notify|jQuery('#" + successImage.getMarkupId()
                    + "').fadeOut(100, notify);");
            target.prependJavaScript("notify|jQuery('#" + failureImage.getMarkupId()
                    + "').fadeOut(100, notify);");
            target.appendJavaScript("jQuery('#" + loadingGraphic.getMarkupId()
                    + "').fadeIn(200);");
          }
        };

        AjaxFormComponentUpdatingBehavior autoSyncCommitter = new AjaxFormComponentUpdatingBehavior(
            "onchange") {

          @Override
          protected void onUpdate(AjaxRequestTarget target) {
            // Only plain digits are accepted, up to the 2147483 seconds whose milliseconds fit in an
            // int, so signs, decimals, blank input and longer intervals show the failure mark.
            String regex = "\\d{1,7}";

            // The loader fades out before the success or failure mark appears.
            target.prependJavaScript("notify|jQuery('#" + loadingGraphic.getMarkupId()
                    + "').fadeOut(500, notify);");

            // The null check and the regex come before Integer.valueOf, so it never parses
            // non-digit text, and seven digits always fit in an int.
            if (autoSyncInterval.getObject() != null && autoSyncInterval.getObject().matches(regex)
                && Integer.valueOf(autoSyncInterval.getObject()) <= Integer.MAX_VALUE / 1000) {
              target.appendJavaScript("jQuery('#" + successImage.getMarkupId()
                      + "').fadeIn(500);");

              // Seconds become milliseconds in int arithmetic: 90 gives 90000.
              SyncServer.getInstance().scheduleConfiguration(mirrorConfigItem.getModelObject().getId(),
                      (Integer.valueOf(autoSyncInterval.getObject())) * 1000
                  );

              // The refreshed map is what the page-load choice reads when the rows are next built.
              scheduleMap = SyncServer.getInstance().getSchedules();
            } else {
              target.appendJavaScript("jQuery('#" + failureImage.getMarkupId()
                      + "').fadeIn(500);");
            }
          }
        };

        autoSyncSeconds.add(autoSyncListener);
        autoSyncSeconds.add(autoSyncCommitter);

        CheckBox autoSyncBox = new CheckBox("autoSyncBox", autoSyncStatus);

        // Submitting the form updates the checkbox model before onSubmit reads it.
        autoSyncBox.add(new AjaxFormSubmitBehavior("onchange") {

          @Override
          protected void onSubmit(AjaxRequestTarget target) {
            super.onSubmit(target);

            // Unchecking hides the marks and the field, shows the sync button, drops the server
            // schedule and clears the field's text.
            if (autoSyncStatus.getObject() == Boolean.FALSE) {
              target.prependJavaScript("notify|jQuery('#" + successImage.getMarkupId()
                      + "').fadeOut(100, notify);");
              target.prependJavaScript("notify|jQuery('#" + failureImage.getMarkupId()
                      + "').fadeOut(100, notify);");
              target.appendJavaScript("jQuery('#" + autoSyncSeconds.getMarkupId()
                      + "').fadeOut(500);");
              target.appendJavaScript("jQuery('#" + syncNowButton.getMarkupId()
                      + "').fadeIn(500);");

              SyncServer.getInstance().removeScheduleSync(
                  mirrorConfigItem.getModelObject().getId());
              scheduleMap = SyncServer.getInstance().getSchedules();
              autoSyncInterval.setObject("");
              // Adding the field to the target renders it again so the cleared text shows.
              target.add(autoSyncSeconds);
            } else {
              // Checking the box only swaps which control is visible; no schedule is stored until
              // the interval field commits a valid value.
              target.appendJavaScript("jQuery('#" + syncNowButton.getMarkupId()
                      + "').fadeOut(500);");
              target.appendJavaScript("jQuery('#" + autoSyncSeconds.getMarkupId()
                      + "').fadeIn(500);");
            }
          }
        });

        // show either the interval field or the sync button once the page has loaded
        if (scheduleMap.get(mirrorConfigItem.getModelObject().getId()) != -1) {
          // The behavior is attached to the row, so it goes with the row when the list is rebuilt,
          // and runs once the page's DOM is ready.
          mirrorConfigItem.add(new AjaxEventBehavior("domready") {

            @Override
            protected void onEvent(AjaxRequestTarget target) {
              // Scheduled rows start with the interval field showing and the sync button hidden.
              target.appendJavaScript("jQuery('#" + syncNowButton.getMarkupId()
                      + "').fadeOut(100);");
              target.appendJavaScript("jQuery('#" + autoSyncSeconds.getMarkupId()
                      + "').fadeIn(100);");
            }
          });
        } else {
          mirrorConfigItem.add(new AjaxEventBehavior("domready") {

            @Override
            protected void onEvent(AjaxRequestTarget target) {
              // Unscheduled rows keep the sync button and hide the interval field.
              target.appendJavaScript("jQuery('#" + autoSyncSeconds.getMarkupId()
                  + "').fadeOut(100);");
            }
          });
        }

        mirrorConfigItem.add(autoSyncSeconds);
        mirrorConfigItem.add(autoSyncBox);

      }

    };

    // Gives the list a DOM id that Ajax updates can target.
    configurationsView.setOutputMarkupId(true);
    add(configurationsView);
  }
}
