/*
 * Builds an admin page that wipes local sync data and deletes chosen Google calendars. The
 * constructor sets up one form with two checkboxes for local contact and calendar data and a check
 * group filled by nested list views: one row per Google account of the given sync accounts, each
 * listing that account's calendars fetched over a short-lived connection. On submit, the delete
 * button first removes the selected local directories under the data directory, then opens a fresh
 * connection for each checked calendar and deletes it. Every connection it opened is closed in a
 * finally block, and the page then redirects to SyncAdminPage.
 */
package com.nortetix.fmcaldav.admin;

import com.nortetix.fmcaldav.SyncAccount;
import com.nortetix.google.Account;
import com.nortetix.google.GoogleCalendarNode;
import com.nortetix.google.SyncCalendar;
import com.nortetix.io.IOUtils;
import com.nortetix.sync.SyncObject;

import java.io.File;
import java.io.FilenameFilter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.wicket.markup.head.CssHeaderItem;
import org.apache.wicket.markup.head.IHeaderResponse;
import org.apache.wicket.markup.html.WebPage;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.form.Button;
import org.apache.wicket.markup.html.form.Check;
import org.apache.wicket.markup.html.form.CheckBox;
import org.apache.wicket.markup.html.form.CheckGroup;
import org.apache.wicket.markup.html.form.CheckGroupSelector;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;
import org.apache.wicket.model.LoadableDetachableModel;
import org.apache.wicket.model.Model;
import org.apache.wicket.protocol.http.servlet.ServletWebRequest;
import org.apache.wicket.request.cycle.RequestCycle;
import org.apache.wicket.request.resource.CssResourceReference;

public class DeleteSyncData extends WebPage{
	
   private static final Logger log = Logger.getLogger(DeleteSyncData.class.getName());
	
	/**
	 * Incremented once each time the inner list view populates a calendar row.
	 */
	int calendarCount = 0;
	
	public DeleteSyncData(Collection<SyncAccount> syncAccounts) {
		Form form = new Form("form");
		
		final CheckBox contacts = new CheckBox("contacts", new Model(Boolean.FALSE));
		form.add(contacts);
		final CheckBox calendars = new CheckBox("calendars", new Model(Boolean.FALSE));
		form.add(calendars);
		
		// The group's model is a list that Wicket fills on submit with the NodeAndCalendar of
		// every ticked Check; the delete handler reads it. isVisible is forced to true.
		final CheckGroup<NodeAndCalendar> group = new CheckGroup("allCals", new LinkedList()) {
			@Override
			public boolean isVisible() {
				return true;
			}
		};
		form.add(group);
		// Toggles every Check inside the group at once.
		group.add(new CheckGroupSelector("checkAllCalendars", group));
		
		// Loads on first access within a request and is detached afterwards, so the flattened list
		// is rebuilt from syncAccounts each request. For example, two sync accounts with 1 and 2
		// Google accounts give 3 rows, in iteration order.
		LoadableDetachableModel<List<Account>> allGoogleAccountsModel = new LoadableDetachableModel<List<Account>>() {
			@Override
			protected List<Account> load() {
				List<Account> result = new LinkedList<Account>();
				for (SyncAccount account : syncAccounts) {
					for (Account googleAccount : account.googleAccounts) {
						result.add(googleAccount);
					}
				}
				return result;
			}
		};
		
		ListView<Account> accountsList = new ListView<Account>("eachUser", allGoogleAccountsModel) {
			@Override
			protected void populateItem(final ListItem<Account> item) {
				item.add(new Label("username", item.getModelObject().getUsername()));
				
				LoadableDetachableModel<List<NodeAndCalendar>> calendarsModel = new LoadableDetachableModel<List<NodeAndCalendar>>() {
					@Override
					protected List<NodeAndCalendar> load() {
						Account account = item.getModelObject();

						// A new node is made on each load; it is connected, queried and then
						// disconnected in finally, so the node kept in each NodeAndCalendar is
						// already disconnected when the rows render.
						GoogleCalendarNode node = new GoogleCalendarNode(account, true);
						try {
							node.connect();
							List<SyncObject<SyncCalendar>> calendarSyncObjects = node.getZuluCalendars();
							List<NodeAndCalendar> result = new ArrayList<NodeAndCalendar>(calendarSyncObjects.size());
							for (SyncObject<SyncCalendar> syncObject : calendarSyncObjects) {
								result.add(new NodeAndCalendar(node, account, syncObject));
							}
							return result;
						} catch (Exception e) {
							log.log(Level.WARNING, "Could not get list of calendars for node: " + node, e);
							return Collections.emptyList();
						} finally {
							node.disconnect();
						}
					}
				};
				
				ListView<NodeAndCalendar> calendarList = new ListView<NodeAndCalendar>("calendarList", calendarsModel) {
					@Override
					protected void populateItem(ListItem<NodeAndCalendar> item) {
						// The Check shares the row's model, so ticking it puts this
						// NodeAndCalendar into the group's list on submit.
						Check<NodeAndCalendar> eachCalCheckbox = new Check<NodeAndCalendar>("eachCalCheckbox", item.getModel());
						item.add(eachCalCheckbox);
						
						item.add(new Label("calTitle", item.getModelObject().calendar.getData().getTitle()));
						calendarCount++;
					}
				};
				item.add(calendarList);
			}
		};
		group.add(accountsList);
		
		Button delete = new Button("delete") {
			@Override
			public void onSubmit() {
				// The servlet context path selects the data directory; the cast assumes the
				// request is a servlet request.
				String contextPath = ((ServletWebRequest)RequestCycle.get().getRequest()).getContainerRequest().getContextPath();
				// the data directory, <360directory>/ZuluSync for the context /zulu
				File baseDir = SyncAdminPage.getBaseDir(contextPath);
				// If the data directory is missing, all local deletion is skipped, but the Google
				// calendar deletion below still runs.
				if (baseDir.exists()) {
					if ((Boolean)contacts.getDefaultModelObject()) {
						File contactSyncData = new File(baseDir, "ZuluContactConfig");
						if (contactSyncData.exists()) {
							IOUtils.deleteRecursive(contactSyncData);
							getSession().info("Contacts sync data was deleted");
						} else {
							getSession().info("There was no contact sync data at "+ contactSyncData.getAbsolutePath());

						}
					}

					if ((Boolean)calendars.getDefaultModelObject()) {
						File calendarList = new File(baseDir, "ZuluCalendarList");
						final String dbHost = ((Application)getApplication()).getConfig().getDbHost();
						// Event folders are those named with the database host plus an underscore;
						// with host "db1", "db1_a" matches and "db10_a" does not.
						File []eventFolders = baseDir.listFiles(new FilenameFilter() {
							public boolean accept(File dir, String name) {
								return name.startsWith(dbHost + "_");
							}
						});
						// Existence is recorded before deleteRecursive removes the file; any
						// matched event folder also sets the flag, so the message reports whether
						// anything was there.
						boolean willDelete = calendarList.exists(); //not covered by filter
						IOUtils.deleteRecursive(calendarList);
						for (File eventFolder : eventFolders) {
							if (! willDelete) {
								willDelete = true;
							}
							IOUtils.deleteRecursive(eventFolder);
						}
						
						if (willDelete) {
							getSession().info("Calendar sync data was deleted");
                        } else {
							getSession().info("There was no calendar sync data at " + calendarList.getAbsolutePath());
                        }
					}
					// the data directory itself stays: it holds the admin login (.zulu_properties)
				}
				
				// Each connected node is collected here so that finally can disconnect all of
				// them, even when a later connect or delete throws.
				List<GoogleCalendarNode> nodes = new ArrayList<GoogleCalendarNode>(group.getModelObject().size());
				try{
				  int n = 0;
				  for (NodeAndCalendar calendarAndNode : group.getModelObject()) {
				    // A new connection is built from the stored account, and the calendar is
				    // deleted by its stored node ID, because these two fields survive
				    // serialization and the transient ones do not.
				    GoogleCalendarNode node = new GoogleCalendarNode(calendarAndNode.account, true);
					node.connect();
					nodes.add(node);
					node.deleteCalendar(calendarAndNode.nodeId);
					n++;
				  }
				  // The count is reported only when at least one calendar was deleted; if an
				  // exception interrupts the loop, calendars deleted before it stay deleted and
				  // only the error is shown.
				  if(n > 0){
				    getSession().info(n + " Google calendars were deleted successfully");
				  }
				} catch (Exception e) {
					String message = "Local SyncData files were deleted successfully, but could not delete Google calendars: " + e.toString();
				    log.log(Level.WARNING, message, e);
					getSession().error(message);
				} finally {
				  for (GoogleCalendarNode node : nodes) {
				     node.disconnect();
				  }
				}
				
				// Messages were put on the session, so they survive this redirect.
				setResponsePage(SyncAdminPage.class);
			}
		};
		form.add(delete);
		Button cancel = new Button("cancel") {
			@Override
			public void onSubmit() {
				setResponsePage(SyncAdminPage.class);
			}
		};
		form.add(cancel);
		add(form);
	}
	
	@Override
	public void renderHead(IHeaderResponse response) {
		// The stylesheet is resolved relative to SyncAdminPage, so all admin pages share one file.
		response.render(CssHeaderItem.forReference(new CssResourceReference(SyncAdminPage.class, "images/zulu.css")));
		super.renderHead(response);
	}
	
	/**
	 * Keep track of a Calendar SyncObject, its owning account, and finally the
	 * node that has an active connection with the Google service.  The node and
	 * the calendar are transient and must be recreated when needed.
	 */
	private class NodeAndCalendar implements Serializable {
			private transient SyncObject<SyncCalendar> calendar;
		    private transient GoogleCalendarNode node;
		    /**
		     * account and nodeId are the non-transient fields, the only ones the delete handler
		     * relies on after the page is serialized.
		     */
		    private Account account;
		    private String nodeId;

		    private NodeAndCalendar(GoogleCalendarNode node, Account account, SyncObject<SyncCalendar> calendar) {
		    	this.account = account;
		    	// The node ID is copied out of the transient calendar so that it is kept once
		    	// calendar is dropped.
		    	this.nodeId = calendar.getNodeID();
		    	this.node = node;
		    	this.calendar = calendar;
		    }
	}
}
