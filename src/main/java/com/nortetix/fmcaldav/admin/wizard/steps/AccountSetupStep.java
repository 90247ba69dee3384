/*
 * Wizard step in which the user gives a FileMaker account and picks the hub database. The step's
 * own model is a CompoundPropertyModel over the hub FMServerProperties taken from the
 * MirrorConfig, so child components with no model bind by id to its properties, such as
 * "database". The account panel depends on whether a username is already set, and the database
 * field autocompletes names fetched live from the server. next() checks that the chosen database
 * has a ZuluCalendarList table. On any problem it reports an error and stays on this step;
 * otherwise it moves on to FileMakerValidationStep.
 */
package com.nortetix.fmcaldav.admin.wizard.steps;

import com.nortetix.fmcaldav.admin.UsernameDisplayChangePanel;
import com.nortetix.fmcaldav.admin.UsernamePasswordPanel;
import com.nortetix.fmpjdbc.FileMakerException;
import com.nortetix.fmpjdbc.FmXmlRequest;
import com.nortetix.mirror.config.server.FileMakerServerInfo;
import com.nortetix.mirror.config.server.http.FileMakerServerDatabase;
import com.nortetix.mirror.model.DatabaseInfo;
import com.nortetix.mirror.model.FMServerProperties;
import com.nortetix.mirror.model.MirrorConfig;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.wicket.extensions.ajax.markup.html.autocomplete.AutoCompleteTextField;
import org.apache.wicket.extensions.wizard.dynamic.DynamicWizardStep;
import org.apache.wicket.extensions.wizard.dynamic.IDynamicWizardStep;
import org.apache.wicket.markup.html.form.RadioGroup;
import org.apache.wicket.model.CompoundPropertyModel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;

public class AccountSetupStep extends DynamicWizardStep {

	private static final Logger log = Logger.getLogger(AccountSetupStep.class.getName());

	private RadioGroup<MirrorConfig> syncTypeRadio;
	private CompoundPropertyModel<MirrorConfig> configModel;
	private CompoundPropertyModel<FMServerProperties> fmPropertiesModel;

	public AccountSetupStep(IDynamicWizardStep previousStep, String title, String summary, final IModel<?> model) {
		// The step model and fmPropertiesModel are two separate compound models around the same
		// FMServerProperties object, so edits made through either land on the same properties.
		super(
				previousStep,
				title,
				summary,
				new CompoundPropertyModel<FMServerProperties>(
						new Model<FMServerProperties>((FMServerProperties) ((CompoundPropertyModel<MirrorConfig>) model).getObject()
								.getHubDatabaseProperties())));
		FMServerProperties props = (FMServerProperties) ((CompoundPropertyModel<MirrorConfig>) model).getObject().getHubDatabaseProperties();
		fmPropertiesModel = new CompoundPropertyModel<FMServerProperties>(new Model<FMServerProperties>(props));
		// The unchecked cast requires a model over MirrorConfig whose hub properties are
		// FMServerProperties.
		configModel = (CompoundPropertyModel<MirrorConfig>) model;
		initComponents();

	}

	private void initComponents() {
		FMServerProperties fmProperties = (FMServerProperties) configModel.getObject().getHubDatabaseProperties();
		// A non-empty username selects a panel that displays it and lets the user change it; a
		// null or empty username selects a plain username/password entry panel.
		if (fmProperties.getUsername() != null && fmProperties.getUsername().length() >= 1) {
			add(new UsernameDisplayChangePanel("fmAccountDetails", fmPropertiesModel));
		} else {
			add(new UsernamePasswordPanel("fmAccountDetails", fmPropertiesModel));
		}
		// The component id "database" binds, through the step's compound model, to the database
		// property of the hub properties.
		add(new DatabaseListField("database").setRequired(true));
	}

	class DatabaseListField extends AutoCompleteTextField<String> {

		public DatabaseListField(String id) {
			super(id);
		}

		@Override
		protected Iterator<String> getChoices(String input) {

			// Null input becomes "", which every name starts with, so all databases are offered.
			// Matching is a case-insensitive prefix test; for example "acc" matches "Accounts".
			String lowerInput = input == null ? "" : input.toLowerCase();
			List<String> filtered = new ArrayList<String>();
			try {
				// Each call opens a new server query, so this runs once per autocomplete request.
				for (DatabaseInfo eachDb : getAllDatabaseNames(fmPropertiesModel.getObject())) {
					if (eachDb.getDbName().toLowerCase().startsWith(lowerInput)) {
						filtered.add(eachDb.getDbName());
					}
				}
			} catch (SQLException e) {
				// On failure the error is recorded and any names gathered so far are still
				// returned; an empty list means no suggestions are shown.
				error("An Error occurred fetching table names");
			}
			return filtered.iterator();
		}
	}

	/**
	 * Builds a new FileMakerServerDatabase from the given properties on every call; nothing is
	 * cached.
	 */
	public List<DatabaseInfo> getAllDatabaseNames(FMServerProperties fmProperties) throws SQLException {
		FileMakerServerDatabase db = new FileMakerServerDatabase(fmProperties);
		FileMakerServerInfo info = db.getServerInfo();
		return info.getDatabaseNames();

	}

	@Override
	public boolean isLastStep() {
		return false;
	}

	@Override
	public IDynamicWizardStep next() {
		try {
			// Uses the properties as edited in this step, including the chosen database, to list
			// that database's tables.
			List<String> tableNames = new FileMakerServerDatabase(fmPropertiesModel.getObject()).getServerInfo().getTableNames();
			if (!tableNames.contains("ZuluCalendarList")) {
				error("No ZuluCalendarList table was found, please import your Zulu schema, or choose a different file.");
				// Returning this keeps the wizard on this step with the error shown.
				return this;
			}
			setComplete(true);
		} catch (SQLException sqle) {
			// The authentication case is tested before the general FileMaker case, so it gets its
			// own message.
			if (sqle instanceof FmXmlRequest.HttpAuthenticationException) {
				log.log(Level.WARNING, "Incorrect username or password", sqle);
				error("Incorrect username/password supplied or FMXML extended privilege is not enabled for this privilege set.");
				return this;
			} else if (sqle instanceof FileMakerException) {
				log.log(Level.WARNING, "Couldn't get table names for selected database.", sqle);
				FileMakerException fme = (FileMakerException) sqle;
				// Error code 802 gets a message that names the selected database; any other code
				// shows the exception text.
				if (fme.getErrorCode() == 802) {
					error("Unable to open " + fmPropertiesModel.getObject().getDatabase()
							+ " on FileMaker Server. Either the file does not exist, or the fmxml extended privilege is not enabled.");
				} else {
					error(sqle.toString());
				}
				return this;
			} else {
				log.log(Level.SEVERE, "Unexpected error occurred while fetching table names.", sqle);
				// Any other SQLException is wrapped unchecked and escapes next().
				throw new RuntimeException(sqle);
			}
		}
		// The whole config model is passed on, not just the FileMaker properties.
		return new FileMakerValidationStep(this, "FileMaker Field-Mapping Confirmation",
				"Please verify your Field-Mapping and make any corrections in FileMaker if necessary.", configModel);
	}

}
