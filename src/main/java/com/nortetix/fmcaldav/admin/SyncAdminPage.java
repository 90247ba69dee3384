/*
 * Builds an admin-only Wicket page that shows where sync data is stored, lists the inserts,
 * updates and deletions of the last sync for each destination node, and offers links for a
 * connection test, the email log, the admin password, sync-data deletion and logout. It also holds
 * a form that either lists the sync configurations or offers to create the first one. The sync
 * server is reached through a detachable model that reloads the singleton on each request, and the
 * change log re-reads the application's last sync operations every time it renders. The static
 * getBaseDir resolves the data folder from a system property or a per-platform default, and
 * getAllDatabaseNames caches database names fetched from the server's XML interface.
 */
package com.nortetix.fmcaldav.admin;

import com.nortetix.Platform;
import com.nortetix.fmcaldav.AccountsList;
import com.nortetix.fmcaldav.CalendarsCollectionResource;
import com.nortetix.fmcaldav.Config;
import com.nortetix.fmcaldav.EventsCollectionResource;
import com.nortetix.fmpjdbc.FmRecord;
import com.nortetix.fmpjdbc.FmXmlRequest;
import com.nortetix.google.CalendarEventInterface;
import com.nortetix.google.GoogleCalendarNode;
import com.nortetix.google.GoogleEventNode;
import com.nortetix.google.SyncCalendar;
import com.nortetix.mirror.config.server.ConfigServerServlet;
import com.nortetix.mirror.config.server.MirrorSyncDatabase;
import com.nortetix.mirror.config.server.SyncServer;
import com.nortetix.mirror.config.server.UserInfo;
import com.nortetix.mirror.model.DatabaseProperties;
import com.nortetix.mirror.model.FMServerProperties;
import com.nortetix.mirror.model.MirrorConfig;
import com.nortetix.mirror.model.dbtypes.ZuluFileMakerServer;
import com.nortetix.servlet.ServletUtil;
import com.nortetix.sync.DeleteResult;
import com.nortetix.sync.InsertResult;
import com.nortetix.sync.Node;
import com.nortetix.sync.OperationsForNode;
import com.nortetix.sync.UpdateResult;
import com.nortetix.sync.WriteResult;
import com.nortetix.wicket.model.MemoryModel;
import com.nortetix.windows.NoSuchRegistryEntryException;
import com.nortetix.windows.WindowsRegistry;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.wicket.AttributeModifier;
import org.apache.wicket.authroles.authorization.strategies.role.annotations.AuthorizeInstantiation;
import org.apache.wicket.markup.head.CssHeaderItem;
import org.apache.wicket.markup.head.IHeaderResponse;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.WebPage;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.form.Button;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.link.Link;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;
import org.apache.wicket.markup.html.pages.RedirectPage;
import org.apache.wicket.markup.html.panel.FeedbackPanel;
import org.apache.wicket.model.AbstractReadOnlyModel;
import org.apache.wicket.model.CompoundPropertyModel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.LoadableDetachableModel;
import org.apache.wicket.model.Model;
import org.apache.wicket.protocol.http.WebApplication;
import org.apache.wicket.protocol.http.servlet.ServletWebRequest;
import org.apache.wicket.request.cycle.RequestCycle;
import org.apache.wicket.request.http.handler.RedirectRequestHandler;
import org.apache.wicket.request.resource.CssResourceReference;

/**
 * Wicket refuses to build this page unless the session's roles contain ADMIN, which
 * ZuluAdminSession grants only after the password hash matches.
 */
@AuthorizeInstantiation("ADMIN") 
public class SyncAdminPage extends WebPage {    

    // Fields
    private static final Logger log = Logger.getLogger(SyncAdminPage.class.getName());
    /**
     * Calls SyncServer.getInstance() lazily and drops the reference on detach, so the serialized
     * page never stores the server; SyncAdminForm wraps this same model, so the form and the page
     * see one object per request.
     */
    private final IModel<SyncServer> syncServerModel;
    /**
     * Cache for getAllDatabaseNames; a null or empty list means the names are fetched again on the
     * next call.
     */
    private List<String> allDatabaseNames;
    /**
     * Servlet context path with its leading slash, such as "/caldav"; code that needs the bare
     * name strips the first character with substring(1).
     */
    private final String contextName;
    private WebMarkupContainer changeLog;
    /**
     * Windows registry key whose InstallLocation value getBaseDir reads when no system property
     * names the base folder.
     */
    private static final String ZULU_REGISTRY_LOCATION = "HKLM\\SOFTWARE\\360Works\\zulu";

    public SyncAdminPage() {
        getSession();
        // The cast assumes a servlet-backed request; the context path has to be captured here
        // because links run later, in other requests.
        ServletWebRequest request = (ServletWebRequest) RequestCycle.get().getRequest();
        contextName = request.getContainerRequest().getContextPath();
        
        syncServerModel = new LoadableDetachableModel<SyncServer>() {
            @Override protected SyncServer load() {
                return SyncServer.getInstance();
            }
        };
        
        // Must run after contextName and syncServerModel are assigned, since the anonymous
        // components and SyncAdminForm read both.
        initComponents();
    }

    @Override public void renderHead(IHeaderResponse response) {
        // The stylesheet is a package resource that sits next to this class, so moving the class
        // means moving the CSS file too.
        response.render(CssHeaderItem.forReference(new CssResourceReference(SyncAdminPage.class, "images/zulu.css")));
        super.renderHead(response);
    }

    private void initComponents() {
        add( new Link("rootlink") {
            @Override public void onClick() {
                // Redirects to the bare context path, which leaves this Wicket page for the
                // application root.
                RedirectPage redirect = new RedirectPage(contextName);
                setResponsePage(redirect);
            }
        } );
        add( new Link("runtest") {
            @Override public void onClick() {
                // The page stays in place, so the info and error messages from the test appear in
                // feedbackPanel.
                runConfigTest();
            }
        } );
        add( new Link("emailLog") {            
            @Override public void onClick() {
                setResponsePage(EmailLog.class);
            }
        } );
        add( new Link("adminPassword") {
            @Override public void onClick() {
                setResponsePage(AdminPasswordPage.class);
            }
        } );
        add( new Link("deleteSyncData") {
            @Override public void onClick() {
                // The account list is loaded at click time, so DeleteSyncData gets the accounts as
                // they stand at that moment.
                setResponsePage(new DeleteSyncData(AccountsList.load(contextName).getSyncAccountsValues()));
            }
        } );
        
        add( new Link("logout") {
            @Override public void onClick() {
                // The session is invalidated first and the redirect to the server root "/" (not
                // the context path) is scheduled to run after the current request.
                getSession().invalidate();
                getRequestCycle().scheduleRequestHandlerAfterCurrent(
                        new RedirectRequestHandler("/"));
                
            }
        } );
        
        // A WebMarkupContainer is just a replacement for an HTML div
        add( changeLog = new WebMarkupContainer("changeLog") );
        
        add( new SyncAdminForm("form") );
        
        FeedbackPanel fbPanel = new FeedbackPanel("feedbackPanel");
        // Feedback messages are output without HTML escaping, so any markup in a sync message or
        // exception text goes to the page as-is.
        fbPanel.setEscapeModelStrings(false);
        add( fbPanel );
        
        
        // Evaluated on every render; locateDataDir gets the context path without its slash, and if
        // it throws, an error is reported and null is returned, so the label renders empty.
        Label pathToFile = new Label("pathToFile", new Model() {
            @Override public Serializable getObject() {
                File syncFolder = null;
                try {
                    syncFolder = ConfigServerServlet.locateDataDir(contextName.substring(1));
                } catch (IOException e) {
                    log.log(Level.WARNING, "Couldn't find the 360Works folder.", e);
                    error("Couldn't find the 360Works folder, please contact 360Works support");
                }
                if (syncFolder == null) {
                    return syncFolder;
                } else {
                    // Which text is shown depends on whether the folder exists yet, and both texts
                    // embed <code> markup.
                    return syncFolder.exists()
                            ? "The Zulu sync data is located at <code>" + syncFolder.getAbsolutePath() + "</code>." 
                            : "The Zulu sync folder has not been created yet; it will be written to <code>" + syncFolder.getAbsolutePath() + "</code> after first successful sync"; 
                }
            }
        });
        // Escaping is off so the <code> tags in the path message render as markup.
        pathToFile.setEscapeModelStrings(false);
        add( pathToFile );
        
        
        // Recomputed on each getObject, copying the node key set into a new list because ListView
        // needs a List; when no sync has run, getLastSyncOperations() is null and the list is
        // empty.
        IModel<List<Node>> opsModel = new AbstractReadOnlyModel<List<Node>>() {
            @Override public List<Node> getObject() {
                Application app = (Application) getApplication();
                return new ArrayList<Node>(
                        app.getLastSyncOperations() == null 
                                ? Collections.<Node>emptyList()
                                : app.getLastSyncOperations().getOperationsForNodes().keySet());
            }
        };
        changeLog.add( new ListView<Node>("destinationNodes", opsModel) {
            @Override 
            protected void populateItem(ListItem<Node> nodeListItem) {                
                Node destNode = nodeListItem.getModelObject();
                Application app = (Application) getApplication();
                // The operations are looked up again by node key, which relies on the same
                // last-sync result still being on the application as when the model listed its
                // keys.
                OperationsForNode opsForNode = app.getLastSyncOperations().getOperationsForNodes().get(destNode);
                
                String destNodeString;
                // Known node types get a readable label built from their account, database and
                // table or calendar fields; any other node falls back to toString().
                if (destNode instanceof EventsCollectionResource) {
                    EventsCollectionResource eventsCollection = (EventsCollectionResource) destNode;
                    destNodeString = "FileMaker Events Table (" 
                            + eventsCollection.getSyncAccount().fmAccount.getUsername() + "@"
                            + eventsCollection.getDatabase() + "/" 
                            + eventsCollection.getEventTableName() + ")";
                } else if (destNode instanceof CalendarsCollectionResource) {
                    CalendarsCollectionResource calendarsCollection = (CalendarsCollectionResource) destNode;
                    destNodeString = "FileMaker Calendar Table (" + calendarsCollection.getUsername() + "@" + calendarsCollection.getDatabaseTag() + ")";
                } else if (destNode instanceof GoogleCalendarNode) {
                    GoogleCalendarNode calendarNode = (GoogleCalendarNode) destNode;
                    destNodeString = "Google Calendar List (" + calendarNode.getUsername() + ")";
                } else if (destNode instanceof GoogleEventNode) {
                    GoogleEventNode eventNode = (GoogleEventNode) destNode;
                    destNodeString = "Google Events (" + eventNode.getUsername() + ", " + eventNode.getCalendarName() + ")";
                } else {
                    destNodeString = destNode.toString();
                }
                nodeListItem.add( new Label("dbName", destNodeString) );
                
                // Each insert is described by populateEditOperationListItem; if reading one item
                // fails, it is logged and shown as an error and the remaining items still render.
                nodeListItem.add( new ListView<InsertResult>("inserts", new MemoryModel<List<InsertResult>>(opsForNode.getInserts())) {
                    protected void populateItem(ListItem<InsertResult> insertListItem) {
                        try {                            
                            populateEditOperationListItem(insertListItem, insertListItem.getModelObject().getOperation().getData());
                        } catch (Exception e) {
                            String message = "Could not get data for inserted list item: " + e.toString();
                            log.log(Level.WARNING, message, e);
                            error(message);
                        }
                    };
                    // Hidden when this node had no inserts, so empty headings don't appear.
                    public boolean isVisible() {
                        return !getModelObject().isEmpty();
                    };
                } );
                
                // Same pattern as the inserts, applied to the updates for this node.
                nodeListItem.add( new ListView<UpdateResult>("updates", new MemoryModel<List<UpdateResult>>(opsForNode.getUpdates())) {
                    protected void populateItem(ListItem<UpdateResult> updateListItem) {
                        try {                            
                            populateEditOperationListItem(updateListItem, updateListItem.getModelObject().getOperation().getData());
                        } catch (Exception e) {
                            String message = "Could not get data for inserted list item: " + e.toString();
                            log.log(Level.WARNING, message, e);
                            error(message);
                        }
                    };
                    public boolean isVisible() {
                        return !getModelObject().isEmpty();
                    };
                } );
                
                nodeListItem.add( new ListView<DeleteResult>("deletes", new MemoryModel<List<DeleteResult>>(opsForNode.getDeletions())) {
                    @Override protected void populateItem(ListItem<DeleteResult> deletionListItem) {
                        // A deletion carries no record data, only the target node id, so the label
                        // can show nothing but that id.
                        String destNodeId = deletionListItem.getModelObject().getOperation().getTargetNodeId();
                        deletionListItem.add( new Label("description", "Record " + destNodeId ));
                        // The title tooltip is bound to the DeleteResult itself.
                        deletionListItem.add( new AttributeModifier("title", true, new MemoryModel(deletionListItem.getModelObject())) );
                    }
                    @Override public boolean isVisible() {
                        return !getModelObject().isEmpty();
                    }
                } );
            };            
        } );
    }

    @Override
    protected void onBeforeRender() {
        super.onBeforeRender();
    }

    /**
     * On success the message is shown as info and each warning as a warning; on failure only the
     * error message is shown and any warnings are not displayed.
     */
    private void updateLastSyncStatus() {
        Application app = (Application) getApplication();
        if (app.isLastSyncSuccess()) {
            info(app.getLastSyncMessage());
            for (String warning : app.getLastSyncWarnings()) {
                warn(warning);
            }
        } else {
            error(app.getLastSyncMessage());
        }
    }

    /**
     * The label is chosen by data type: an event shows its summary and a calendar its title, each
     * with a tooltip bound to the record, while anything else shows toString() with no tooltip;
     * null data throws here, and the callers' catch blocks turn that into a feedback error.
     */
    private void populateEditOperationListItem(ListItem<? extends WriteResult> listItem, Object data) {
        if (data instanceof CalendarEventInterface) {
            CalendarEventInterface record = (CalendarEventInterface) data;
            listItem.add( new Label("description", record.getSummary() ));
            listItem.add( new AttributeModifier("title", true, new MemoryModel(record) ));
        } else if (data instanceof SyncCalendar) {
            SyncCalendar record = (SyncCalendar) data;
            listItem.add( new Label("description", record.getTitle() ));
            listItem.add( new AttributeModifier("title", true, new MemoryModel(record) ));
        } else {
            listItem.add( new Label("description", data.toString() ));
        }
    }

    /**
     * The form is bound to the page's syncServerModel through a CompoundPropertyModel, so child
     * components resolve their ids as SyncServer properties.
     */
    private class SyncAdminForm extends Form<SyncServer> {
        private WebMarkupContainer syncNowSection;
        private WebMarkupContainer autoSyncSection;
        
        public SyncAdminForm(String id) {
            super(id);
            setModel(new CompoundPropertyModel<SyncServer>(syncServerModel));
            
            // The choice between the empty-state panel and the list is made once, when the form is
            // built; a configuration added later shows up only when a new page instance is
            // created.
            if (getModel().getObject().getConfigurations() == null 
                    || getModel().getObject().getConfigurations().size() < 1) {
                add( new NoConfigurationsPanel("configurations", new CompoundPropertyModel<SyncServer>(syncServerModel)) );
            } else {
                add( new ConfigurationList("configurations") );
            }
            
            
            add( new Button("addAccountButton") {
                @Override
                public void onSubmit() {
                    
                    doSave();
                    
                    MirrorConfig config = new MirrorConfig();
                    // A random UUID gives the new server properties their own identity, so two
                    // clicks create two distinct configurations.
                    FMServerProperties fmProperties = new FMServerProperties(new ZuluFileMakerServer(),UUID.randomUUID());
                    
                    try {
                        // The Config instance is built and discarded; its ClassNotFoundException
                        // is rethrown unchecked, which aborts the click before any page change.
                        new Config(WebApplication.get().getServletContext());
                        String host = WebApplication.get().getServletContext().getInitParameter("jdbc.host");
                        if (host == null || host.length() < 1) {
                            host = "127.0.0.1";
                        }
                        // The same host serves as the internal database address, the external web
                        // address and the hostname, because the web server is marked as not
                        // separate.
                        fmProperties.setDbServerInternalIp(host);
                        fmProperties.setWebServerExternalIp(host);
                        fmProperties.setWebServerSeparate(false);
                        fmProperties.setHostname(host);
                    } catch (ClassNotFoundException e) {
                        throw new RuntimeException(e);
                    }
                    config.setHubDatabaseProperties(fmProperties);
                    config.setBrandNew(true);
                    
                    // This page is passed along so the creation page has a page to return to.
                    setResponsePage( new CreateSyncConfigurationPage(new Model(config), getWebPage()) );
                }
            } );
        }
        
        @Override
        protected void onSubmit() {            
            refreshVisibility();
        }
        
        private void refreshVisibility() {
        }
        
        private void doSave() {
        }
    }

    /**
     * Resolves the base folder from the directory system property, or else a per-platform default,
     * and then appends a name derived from the context path; an unrecognised platform throws
     * IllegalStateException.
     */
    public static File getBaseDir(String contextName) {
        String dir360 = System.getProperty("360directory");
        log.info("360directory system property is " + dir360);
        
        if (dir360 == null) {
        
            if (Platform.current == Platform.mac) {
                dir360 = "/Library/360Works";
    
            } else if (Platform.current == Platform.windows) {

                try {
                    // If the registry entry is missing or the registry can't be read, the code
                    // falls back to the fixed Program Files path instead of failing.
                    dir360 = WindowsRegistry.readRegistry(ZULU_REGISTRY_LOCATION, "InstallLocation");        
                } catch (NoSuchRegistryEntryException e) {
                    log.log(Level.WARNING, "did not find the install location in the registry", e);
                    dir360 = "C:\\Program Files\\360Works";
                } catch (IOException ioe) {
                    log.log(Level.WARNING, "couldn't access the windows registry, assuming default location", ioe);
                    dir360 = "C:\\Program Files\\360Works";
                }
            } else if (Platform.current == Platform.linux) {
                
                dir360 ="/var/lib/360works";
                
            } else {
                throw new IllegalStateException("Zulu is not configured to run on this platform: " + Platform.current);
            }
        }        
        
        // Drops the slash, capitalises the next letter and appends "Sync": "/caldav" gives "C" +
        // "aldav" + "Sync" = "CaldavSync"; a context path shorter than two characters makes
        // substring throw.
        String dataDirName = contextName.substring(1,2).toUpperCase() + contextName.substring(2) + "Sync";
        
        return new File(dir360, dataDirName);
    }

    /** Connects to each configuration's FileMaker file and calendar service through the sync's nodes, then disconnects. */
    private void runConfigTest() {
        // Each configuration is tested inside its own try, so one failure reports an error and the
        // loop moves on to the next configuration.
        for (MirrorConfig config : SyncServer.getInstance().getConfigurations()) {
            try {
                MirrorSyncDatabase hubDb = config.getHubDatabaseProperties().getType().createDatabase(config.getHubDatabaseProperties());
                DatabaseProperties spokeProperties = config.getSpokesDatabasePropertiesFirst();
                MirrorSyncDatabase spokeDb = spokeProperties.getType().createDatabase(spokeProperties);
                List<String> reached = new ArrayList<String>();
                try {
                    // Hub and spoke tables are paired by index, so getSpokeTables() needs at least
                    // as many entries as getHubTables().
                    for (int i = 0; i < config.getHubTables().size(); i++) {
                        Node<?> hub = hubDb.createConnectedNode(config, config.getHubTables().get(i), new UserInfo());
                        try {
                            Node<?> spoke = spokeDb.createConnectedNode(config, config.getSpokeTables().get(i), new UserInfo());
                            try {
                                // Asking for changes since the current time forces a real read
                                // through the spoke node while expecting almost nothing back; the
                                // result is closed straight away.
                                spoke.getModificationsSince(System.currentTimeMillis(), false, false).close();
                                reached.add(hub + " and " + spoke);
                            } finally {
                                spoke.close();
                            }
                        } finally {
                            hub.close();
                        }
                    }
                } finally {
                    hubDb.close();
                }
                // Reached only when every table pair connected; each entry is the toString of the
                // hub and spoke nodes.
                info(config.getNickname() + ": connected to " + reached);
            } catch (Exception e) {
                log.log(Level.WARNING, "Test of " + config.getNickname() + " failed", e);
                error(config.getNickname() + ": " + e.getMessage());
            }
        }
    }

    public List<String> getAllDatabaseNames() {
        if (allDatabaseNames == null || allDatabaseNames.size() == 0) {
            try {
                allDatabaseNames = new ArrayList<String>();
                // Boolean.valueOf gives true only for "true" in any case, so a missing or other
                // jdbc.ssl value means http on port 80, and true means https on 443.
                Boolean ssl = Boolean.valueOf(ServletUtil.configValueForKey(((WebApplication)getApplication()).getServletContext(), "jdbc.ssl"));
                String host = ServletUtil.configValueForKey(((WebApplication)getApplication()).getServletContext(), "jdbc.host");
                String protocol = "http";
                int port = 80;
                if (ssl) {
                    protocol = "https";
                    port = 443;
                }
                // The request is sent without credentials, to the XML endpoint's database-name
                // listing.
                FmXmlRequest fmXmlRequest = new FmXmlRequest(protocol, 
                        host, 
                        "/fmi/xml/FMPXMLRESULT.xml?-dbnames", 
                        port, null, null, 1.0F);

                try {
                    fmXmlRequest.doRequest(null);
                    Iterator<FmRecord> it = fmXmlRequest.getRecordIterator();
                    while (it.hasNext()) {
                        FmRecord rec = it.next();
                        allDatabaseNames.add( rec.getString(0, 1) );
                    }
                } finally {
                    // The request is closed whether or not reading the records succeeded.
                    fmXmlRequest.closeRequest();
                }
            } catch (Exception e) {
                log.log(Level.WARNING, "Could not get list of database names: " + e.toString());
                allDatabaseNames.clear(); // a partial list would be kept and never fetched again
            }
        }
        return allDatabaseNames;
    }
}
