/*
 * Wizard step that reads every calendar row from the ZuluCalendarList table over JDBC, builds a
 * PotentialSyncCalendar for each, checks that its deserialized field map covers the required event
 * properties, and shows one row per calendar with a status icon and a sync checkbox. The
 * constructor loads the list before building components. The Refresh button and the all/none
 * checkbox both act on that same list field, and populateItem marks rows valid as they render.
 * next() hands only the checked calendars to the wizard model and refuses to move on if a checked
 * one was not marked valid; otherwise it opens SyncTypeStep.
 */
package com.nortetix.fmcaldav.admin.wizard.steps;

import com.nortetix.fmcaldav.Config;
import com.nortetix.fmcaldav.EventProperty;
import com.nortetix.fmcaldav.FieldMap;
import com.nortetix.fmcaldav.admin.wizard.PotentialSyncCalendar;
import com.nortetix.fmcaldav.admin.wizard.WizardModel;
import com.nortetix.mirror.model.FMServerProperties;
import com.nortetix.mirror.model.MirrorConfig;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.form.AjaxFormSubmitBehavior;
import org.apache.wicket.extensions.wizard.dynamic.DynamicWizardStep;
import org.apache.wicket.extensions.wizard.dynamic.IDynamicWizardStep;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.form.Button;
import org.apache.wicket.markup.html.form.CheckBox;
import org.apache.wicket.markup.html.image.Image;
import org.apache.wicket.markup.repeater.Item;
import org.apache.wicket.markup.repeater.RefreshingView;
import org.apache.wicket.markup.repeater.util.ModelIteratorAdapter;
import org.apache.wicket.model.CompoundPropertyModel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;
import org.apache.wicket.model.PropertyModel;
import org.apache.wicket.protocol.http.WebApplication;
import org.apache.wicket.request.resource.PackageResourceReference;
import org.apache.wicket.request.resource.ResourceReference;

/**
 * This step validates the calendar mappings read from the ZuluCalendarList table
 */

public class FileMakerValidationStep extends DynamicWizardStep {
	/**
	 * Calendars are loaded in the constructor and again by Refresh. The all/none box works on this
	 * list, and next() reads the user's selections from it.
	 */
	private final static Logger log = Logger.getLogger(FileMakerValidationStep.class.getName());
	private CompoundPropertyModel<MirrorConfig> configModel;
	private FMServerProperties fmProperties;
	/**
	 * Rebuilt as a whole on each load, so the shouldSync and valid flags on the rows last only
	 * until the next Refresh.
	 */
	private List<PotentialSyncCalendar> listOfSyncedCalendars;
	private boolean allNoneBox;

	public FileMakerValidationStep(IDynamicWizardStep previousStep, String title, String summary, IModel<?> model) {
		super(previousStep, title, summary, model);
		// The step's model is cast to a CompoundPropertyModel of MirrorConfig and kept, so loading
		// can set the FileMaker version on it and next() can hand it to SyncTypeStep.
		configModel = (CompoundPropertyModel<MirrorConfig>) model;
		// The hub database properties supply host, database name and credentials for the JDBC
		// connection, so they must be read before the list is loaded below.
		fmProperties = (FMServerProperties) ((CompoundPropertyModel<MirrorConfig>) model).getObject().getHubDatabaseProperties();
		// Starts checked to match the all/none checkbox, which is bound to this field by property
		// name.
		allNoneBox = true;
		// true makes the first attempt through the configured host as it is; the method itself
		// falls back to the native port if that fails.
		listOfSyncedCalendars = getFieldMapForCalendars(true);
		
		initComponents();
	}
	
	private void initComponents(){
		final WebMarkupContainer container = new WebMarkupContainer("container");
		container.setOutputMarkupId(true);
		final RefreshingView<PotentialSyncCalendar> mappingView = new RefreshingView<PotentialSyncCalendar>("mapping"){
			@Override
			protected Iterator<IModel<PotentialSyncCalendar>> getItemModels() {
				// The iterator is taken from the current list field on every refresh, so replacing
				// the field in the Refresh handler is enough for the view to show the new rows.
				return new ModelIteratorAdapter<PotentialSyncCalendar>(listOfSyncedCalendars.iterator()) {

					@Override
					protected IModel<PotentialSyncCalendar> model(PotentialSyncCalendar object) {
						// A compound model lets the checkbox and label below bind by their ids to
						// the calendar's shouldSync and calendar properties.
						return new CompoundPropertyModel<PotentialSyncCalendar>(object);
					}
				};
			}

			@Override
			protected void populateItem(Item<PotentialSyncCalendar> tableItem) {
				// The checkbox writes the row's shouldSync flag, which both the all/none handler
				// and next() read.
				tableItem.add(new CheckBox("shouldSync"));
				tableItem.add(new Label("calendar"));
				// This is the only place in this step that marks a calendar valid, and next()
				// reads that flag, so the check has to have run during rendering before the user
				// continues.
				if(isMappingValid(tableItem.getModelObject().getMapping())){
					tableItem.getModelObject().setValid(true);
					ResourceReference resourceRef = new PackageResourceReference(FileMakerValidationStep.class, "../../images/syncdirection_both.png");
					tableItem.add(new Image("syncIcon", resourceRef));
					tableItem.add(new Label("status", new Model("Field Mapping Ok!")));
				}
				else{
					ResourceReference resourceRef = new PackageResourceReference(FileMakerValidationStep.class, "../../images/ex.png");
					tableItem.add(new Image("syncIcon", resourceRef));
					tableItem.add(new Label("status", new Model("There is an issue with this calendar. Please re-publish then click \"Refresh\"")));
				}
				
			}

		};
		mappingView.setOutputMarkupId(true);
		container.add(mappingView);
		this.add(container);
		
		this.add(new Button("refresh"){
			@Override
			public void onSubmit(){
				// The calendars are read again from the database, and re-rendering the current page
				// reruns populateItem, so every row's mapping is checked again.
				listOfSyncedCalendars = getFieldMapForCalendars(true);
				setResponsePage(this.getPage());
			}
		});
		
		// The PropertyModel binds to the allNoneBox field by the string name, so renaming the
		// field also requires changing this string.
		final CheckBox allNoneCheckBox = new CheckBox("allNoneBox", new PropertyModel<Boolean>(this, "allNoneBox"));
		// Submitting the form on change pushes the new checkbox value into the model before
		// onSubmit reads it. The handler then sets every calendar's shouldSync to match and
		// re-renders the container, so the row checkboxes update together.
		allNoneCheckBox.add(new AjaxFormSubmitBehavior("onchange"){
			@Override
			protected void onSubmit(AjaxRequestTarget target) {
				super.onSubmit(target);
				if(allNoneCheckBox.getModel().getObject()){
					for(PotentialSyncCalendar cal : listOfSyncedCalendars){
						cal.setShouldSync(true);
					}
				}
				else{
					
					for(PotentialSyncCalendar cal : listOfSyncedCalendars){
						cal.setShouldSync(false);
					}
				}
				target.add(container);
				
			}
		});
		container.add(allNoneCheckBox);
		
	}
	
	/**
	 * Returns false for a null map (a row with no zulu_properties) or when any one of the seven
	 * properties checked below is unmapped; no other property is checked.
	 */
	private boolean isMappingValid(FieldMap map){
		if(map == null) return false;
		
		/*mandatory mapping check*/
		if(!map.isMapped(EventProperty.UUID)) return false;
		if(!map.isMapped(EventProperty.SUMMARY)) return false;
		if(!map.isMapped(EventProperty.DESCRIPTION)) return false;
		if(!map.isMapped(EventProperty.CREATION_TIMESTAMP)) return false;
		if(!map.isMapped(EventProperty.MODIFICATION_TIMESTAMP)) return false;
		if(!map.isMapped(EventProperty.PKEVENT)) return false;
		if(!map.isMapped(EventProperty.START_DATE)) return false;
		
		return true;
	}
	
	/**
	 * Builds one PotentialSyncCalendar per row of ZuluCalendarList. On SQL or deserialization
	 * failure it reports an error on this step and returns an empty list instead of throwing. When
	 * the driver reports no web server and retry is true, it calls itself once with retry false,
	 * which adds port 16020; that second call reports the same message as an error instead of
	 * recursing.
	 */
	private List<PotentialSyncCalendar> getFieldMapForCalendars(boolean retry) {
		Connection dbConnection = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		String tableSql = "SELECT \"zulu_uuid\",\"zulu_displayName\",\"zulu_properties\"," + "\"zulu_layoutName\",\"zulu_filterKey\",\"zulu_filterValue\",\"zulu_color\","
				+ "\"zulu_showDaysInPast\",\"zulu_showDaysInFuture\" FROM \"ZuluCalendarList\" ";

		try {
			// Read only for its SSL flag, which adds ssl=true to the connection properties.
			Config servletConfig = new Config(WebApplication.get().getServletContext());
			
			String host = fmProperties.getWebServerExternalIp();
			String jdbcUrl;
			if (host == null)
				host = "localhost";
			
			// on retry, connect through FileMaker's native port instead of the web server
			if(!retry)
				host += ":16020";
			
			jdbcUrl = "jdbc:fmp360://" + host + "/" + fmProperties.getDatabase();
			Properties props = new Properties();
			props.put("user", fmProperties.getUsername());
			// The password is put only when present, because Properties, being a Hashtable,
			// rejects null values.
			if (fmProperties.getPassword() != null)
				props.put("password", fmProperties.getPassword());
			if (servletConfig.isDbSsl())
				props.put("ssl", "true");
			log.config("Connecting to JDBC URL " + jdbcUrl + " with username " + fmProperties.getUsername());
			dbConnection = DriverManager.getConnection(jdbcUrl, props);
			log.log(Level.INFO, "About to query FileMaker database for available calendars. Query string: " + tableSql);
			ps = dbConnection.prepareStatement(tableSql);
			rs = ps.executeQuery();

			List<PotentialSyncCalendar> result = new ArrayList<PotentialSyncCalendar>();
			// Holds each uuid seen so far. A second row with the same uuid aborts the whole load
			// with an SQLException, which the catch below turns into an error and an empty list.
			List<String> uuidDupeCheck = new ArrayList<String>(); 
			while (rs.next()) {
				String uuid = rs.getString("zulu_uuid");
				String displayName = rs.getString("zulu_displayName");
				String zuluProperties = rs.getString("zulu_properties");
				String layoutName = rs.getString("zulu_layoutName");
				String filterKey = rs.getString("zulu_filterKey");
				String filterValue = rs.getString("zulu_filterValue"); 
				String color = rs.getString("zulu_color");
				// getInt returns 0 for an SQL NULL, so a missing day range reads as 0 days.
				int daysInPast = rs.getInt("zulu_showDaysInPast");
				int daysInFuture = rs.getInt("zulu_showDaysInFuture");

				if(uuidDupeCheck.contains(uuid)) 
					throw new SQLException("Duplicate UUIDs detected");
				uuidDupeCheck.add(uuid);
				
				FieldMap thisMap = null;
				if(zuluProperties != null){
					thisMap = FieldMap.fromSerialized(zuluProperties);
					// Only the first mapped row sets the config's FileMaker version, and only when
					// the config has none; rows without zulu_properties keep a null mapping and
					// later fail isMappingValid.
					if(configModel.getObject().getFmVersion() == null)
						configModel.getObject().setFmVersion(thisMap.getFmVersion());
				}
				
				PotentialSyncCalendar cal = new PotentialSyncCalendar();
				cal.setUuid(uuid);
				cal.setCalendar(displayName);
				cal.setMapping(thisMap);
				cal.setLayout(layoutName);
				cal.setFilterKey(filterKey);
				cal.setFilterValue(filterValue);
				cal.setColor(color);
				cal.setDaysInPast(daysInPast);					
				cal.setDaysInFuture(daysInFuture);
				result.add(cal);
				
			}

			return result;
		} catch (ClassNotFoundException e) {
			// A ClassNotFoundException is rethrown unchecked instead of being turned into an empty
			// list.
			throw new RuntimeException(e);
		} catch (SQLException e) {
			if (e.getMessage() != null && e.getMessage().contains("There does not seem to be a web server running") && retry) {
				warn("There appears to be an issue with your web server, fetched table names using FileMaker native port 16020.");
				return getFieldMapForCalendars(false);
			} else if (e.getMessage() != null && e.getMessage().contains("There does not seem to be a web server running")){
				error("There does not appear to be a web server running. Please start the web server then click the 'Refresh' button");
			} else if(e.getMessage()== "Duplicate UUIDs detected")
				error("A duplicate calendar UUID has been detected. Please correct this problem, then try again");
			else{
				error(e);
			}
			// Every SQL failure that does not retry yields an empty list, so the view shows no
			// rows and next() asks for a selection.
			return new ArrayList<PotentialSyncCalendar>();
		} catch (IOException e) {
			error("unable to deserialize zulu_properties for one or more calendars. Please re-publish, then try again.");
			return new ArrayList<PotentialSyncCalendar>();
		} finally {
			// Closing is tried in connection, statement, result set order. A statement or result
			// set that was never created raises a NullPointerException, which is caught and logged
			// so cleanup does not replace the method's result.
			try{
				if (dbConnection != null)
					dbConnection.close();
				ps.close();
				rs.close();
			}catch(SQLException s){
				 log.log(Level.WARNING, "coudnt close debs from FileMakerValidationStep.", s);
			}catch(NullPointerException n){
				log.log(Level.WARNING, "Couldn't close prepared statement or resultset because they were null. an SQLException must have occurred.");
			}
		}
		
	}
	
	@Override
	public boolean isLastStep() {

		return false;
	}

	@Override
	public IDynamicWizardStep next() {
		boolean syncingOne = false;
		List<PotentialSyncCalendar> syncingCalendars = new ArrayList<PotentialSyncCalendar>();
		// The loop stops at the first checked calendar that is not marked valid and returns this
		// step, so the wizard stays here with the error shown; unchecked invalid calendars are
		// ignored.
		for(PotentialSyncCalendar calendar : listOfSyncedCalendars){
			if(calendar.isShouldSync() && !calendar.isValid()){
				error("Warning: One or more of your selected calendars is not valid. Please adjust your selection.");
				return this;
			}
				
			if(calendar.isShouldSync()){
				syncingOne = true;
				syncingCalendars.add(calendar);
			}	
		}
		
		if(!syncingOne){
			this.error("Please select at least one valid calendar to sync");
			return this;
		}
		
		WizardModel model = (WizardModel)this.getWizardModel();
		// The checked calendars are stored on the wizard model, which is cast to WizardModel, and
		// the same config model is passed on to SyncTypeStep.
		model.setFileMakerSyncCalendars(syncingCalendars);
		
		return new SyncTypeStep(this, "Sync Type", "Please click the radio button corresponding to the desired sync destination.", configModel);
	}

}
