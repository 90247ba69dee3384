/*
 * Last wizard step, which maps each FileMaker calendar chosen for syncing (taken from the
 * WizardModel) to a calendar on the first spoke, either Google or Exchange. The spoke type picks
 * one of two almost identical RefreshingViews. Each view fetches the spoke's calendar names lazily
 * into spokeCalendars, appends a "Create for me..." entry and reuses that list on later refreshes.
 * Each row shows the calendar name, a button that cycles the sync direction, a drop-down bound to
 * the row's gCal property and a minimum start date field, which the Exchange view hides. The step
 * reports itself as last, and next() returns the step itself.
 */
package com.nortetix.fmcaldav.admin.wizard.steps;

import com.nortetix.exchange.ExchangeCalendar;
import com.nortetix.exchange.ExchangeCalendarInfo;
import com.nortetix.exchange.ExchangeProperties;
import com.nortetix.fmcaldav.admin.wizard.PotentialSyncCalendar;
import com.nortetix.fmcaldav.admin.wizard.WizardModel;
import com.nortetix.google.GoogleCalendar;
import com.nortetix.google.GoogleCalendarInfo;
import com.nortetix.google.GoogleProperties;
import com.nortetix.mirror.model.MirrorConfig;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.form.AjaxFormComponentUpdatingBehavior;
import org.apache.wicket.extensions.wizard.dynamic.DynamicWizardStep;
import org.apache.wicket.extensions.wizard.dynamic.IDynamicWizardStep;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.form.DropDownChoice;
import org.apache.wicket.markup.html.form.ImageButton;
import org.apache.wicket.markup.html.form.TextField;
import org.apache.wicket.markup.repeater.Item;
import org.apache.wicket.markup.repeater.RefreshingView;
import org.apache.wicket.markup.repeater.util.ModelIteratorAdapter;
import org.apache.wicket.model.CompoundPropertyModel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.PropertyModel;

public class CalendarMappingStep extends DynamicWizardStep {

	private CompoundPropertyModel<MirrorConfig> configModel;
	/**
	 * Shared by whichever view is added. It is null until the first getItemModels call. A list of
	 * one entry or fewer, for example only "Create for me..." after a failed or empty fetch,
	 * triggers a new fetch on each refresh.
	 */
	List<String> spokeCalendars;
	/**
	 * Read in the constructor and exposed through getErrorMessage and setErrorMessage.
	 */
	private String errorMessage;

	public CalendarMappingStep(IDynamicWizardStep previousStep, String title, String summary, final IModel<?> model) {
		super(previousStep, title, summary, model);
		if (errorMessage != null && !errorMessage.isEmpty()) {
			error(errorMessage);
			errorMessage = "";
		}
		configModel = (CompoundPropertyModel<MirrorConfig>) model;
		try {
			initComponents();
		} catch (SQLException sqle) {
		}
	}

	private void initComponents() throws SQLException {
		// Decided once at construction. If the spoke type is neither GoogleCalendar nor
		// ExchangeCalendar, no "mapping" component is added.
		if (configModel.getObject().getSpokesDatabasePropertiesFirst().getType() instanceof GoogleCalendar) {
			add(new RefreshingView<PotentialSyncCalendar>("mapping") {

				@Override
				protected Iterator<IModel<PotentialSyncCalendar>> getItemModels() {
					// The wizard's model must be a WizardModel; its FileMaker sync calendars
					// become the rows.
					final WizardModel wizardModel = (WizardModel) getWizardModel();
					final List<PotentialSyncCalendar> syncingCals = wizardModel.getFileMakerSyncCalendars();
					if (spokeCalendars == null || spokeCalendars.size() <= 1) {
						GoogleProperties gProperties = (GoogleProperties) configModel.getObject().getSpokesDatabasePropertiesFirst();
						GoogleCalendarInfo gInfo = new GoogleCalendarInfo(gProperties);
						spokeCalendars = new ArrayList<String>();
						try {
							// The returned list replaces the empty one, so it must accept add for
							// the entry appended below.
							spokeCalendars = gInfo.getTableNames();
						} catch (SQLException e) {
							// On failure spokeCalendars stays the empty list, so after the append
							// it holds only "Create for me...".
							error("Could not fetch Google/Exchange calendar names: " + e.getMessage());
						}
						spokeCalendars.add("Create for me...");
					}

					return new ModelIteratorAdapter<PotentialSyncCalendar>(syncingCals.iterator()) {

						@Override
						protected IModel<PotentialSyncCalendar> model(final PotentialSyncCalendar object) {
							// A compound model per row lets the "calendar" label and the
							// "minStartDate" field bind by id to the PotentialSyncCalendar's
							// properties.
							return new CompoundPropertyModel<PotentialSyncCalendar>(object);
						}

					};
				}

				@Override
				protected void populateItem(final Item<PotentialSyncCalendar> tableItem) {
					tableItem.add(new Label("calendar"));
					ImageButton directionButton = new ImageButton("syncDirection", WizardModel.imageForSyncDirection(CalendarMappingStep.class, "../../", tableItem.getModelObject().getDirection())) {

						@Override
						public void onSubmit() {
							// Each click moves the direction to WizardModel's next value and swaps
							// the button image to match. The image path is resolved relative to
							// this class.
							tableItem.getModelObject().setDirection(WizardModel.nextSyncDirection(tableItem.getModelObject().getDirection()));
							setImageResourceReference(WizardModel.imageForSyncDirection(CalendarMappingStep.class, "../../", tableItem.getModelObject().getDirection()));

						}

					};
					tableItem.add(directionButton);
					// Need to sort...
					List<String> sortedCals = new ArrayList<String>(spokeCalendars);
					// Keeps "Create for me..." first and orders the rest by case-sensitive String
					// order. For example, ["Work", "Create for me...", "Home"] becomes ["Create
					// for me...", "Home", "Work"].
					class GoogleCalendarSortComparator implements Comparator<String> {
						@Override
						public int compare(String st1, String st2) {
							if (st1.equals("Create for me...")) {
								return -1;
							}
							if (st2.equals("Create for me...")) {
								return 1;
							}
							return st1.compareTo(st2);
						}
					}

					Collections.sort(sortedCals, new GoogleCalendarSortComparator());
					String defaultChoice;

					// When a spoke calendar has exactly the FileMaker calendar's name, that name
					// is written into gCal so the drop-down preselects it. For example, FileMaker
					// "Home" and Google "Home" give gCal "Home". Otherwise gCal keeps its current
					// value.
					if (spokeCalendars.contains(tableItem.getModelObject().getCalendar())) {
						defaultChoice = tableItem.getModelObject().getCalendar();
						tableItem.getModelObject().setgCal(tableItem.getModelObject().getCalendar());
					} else {
						defaultChoice = "Create for me...";
					}
					// Bound directly to the row object's gCal property, not through the row's
					// compound model.
					DropDownChoice<String> calendarChoices = new DropDownChoice<String>("gCal", new PropertyModel<String>(tableItem.getModelObject(), "gCal"), sortedCals);
					// onUpdate is empty, but the behavior still processes the changed value and
					// writes it into gCal on each change, before any form submit.
					AjaxFormComponentUpdatingBehavior choiceChangeListener = new AjaxFormComponentUpdatingBehavior("onchange") {
						@Override
						protected void onUpdate(AjaxRequestTarget target) {
						}
					};
					calendarChoices.add(choiceChangeListener);
					tableItem.add(calendarChoices);
					TextField<Date> minStartDate = new TextField<Date>("minStartDate");
					tableItem.add(minStartDate);
				}
			});
		} else if (configModel.getObject().getSpokesDatabasePropertiesFirst().getType() instanceof ExchangeCalendar) {

			// Exchange variant: the same fetch and rows, but with no AJAX change listener on the
			// drop-down and a hidden minimum start date.
			add(new RefreshingView<PotentialSyncCalendar>("mapping") {

				@Override
				protected Iterator<IModel<PotentialSyncCalendar>> getItemModels() {
					final WizardModel wizardModel = (WizardModel) getWizardModel();
					final List<PotentialSyncCalendar> syncingCals = wizardModel.getFileMakerSyncCalendars();
					if (spokeCalendars == null || spokeCalendars.size() <= 1) {

						ExchangeProperties eProperties = (ExchangeProperties) configModel.getObject().getSpokesDatabasePropertiesFirst();
						ExchangeCalendarInfo eInfo = new ExchangeCalendarInfo(eProperties);

						spokeCalendars = new ArrayList<String>();
						try {
							spokeCalendars = eInfo.getTableNames();
						} catch (SQLException e) {
							error("Could not fetch Exchange calendar names: " + e.getMessage());
						}
						spokeCalendars.add("Create for me...");
					}
					return new ModelIteratorAdapter<PotentialSyncCalendar>(syncingCals.iterator()) {

						@Override
						protected IModel<PotentialSyncCalendar> model(final PotentialSyncCalendar object) {
							return new CompoundPropertyModel<PotentialSyncCalendar>(object);
						}

					};
				}

				@Override
				protected void populateItem(final Item<PotentialSyncCalendar> tableItem) {
					tableItem.add(new Label("calendar"));
					ImageButton directionButton = new ImageButton("syncDirection", WizardModel.imageForSyncDirection(CalendarMappingStep.class, "../../", tableItem.getModelObject().getDirection())) {

						@Override
						public void onSubmit() {
							tableItem.getModelObject().setDirection(WizardModel.nextSyncDirection(tableItem.getModelObject().getDirection()));
							setImageResourceReference(WizardModel.imageForSyncDirection(CalendarMappingStep.class, "../../", tableItem.getModelObject().getDirection()));

						}

					};
					tableItem.add(directionButton);
					// Need to sort...
					List<String> sortedCals = new ArrayList<String>(spokeCalendars);
					class ExchangeCalendarSortComparator implements Comparator<String> {
						@Override
						public int compare(String st1, String st2) {
							if (st1.equals("Create for me...")) {
								return -1;
							}
							if (st2.equals("Create for me...")) {
								return 1;
							}
							return st1.compareTo(st2);
						}
					}

					Collections.sort(sortedCals, new ExchangeCalendarSortComparator());
					String defaultChoice;

					if (spokeCalendars.contains(tableItem.getModelObject().getCalendar())) {
						defaultChoice = tableItem.getModelObject().getCalendar();
						tableItem.getModelObject().setgCal(tableItem.getModelObject().getCalendar());
					} else {
						defaultChoice = "Create for me...";
					}
					DropDownChoice<String> calendarChoices = new DropDownChoice<String>("gCal", new PropertyModel<String>(tableItem.getModelObject(), "gCal"), sortedCals);
					// Without a change listener, gCal is updated only when the form is submitted.
					tableItem.add(calendarChoices);
					TextField<Date> minStartDate = new TextField<Date>("minStartDate");
					// Hidden, so the field is neither rendered nor processed for Exchange
					// calendars.
					minStartDate.setVisible(false);
					tableItem.add(minStartDate);
				}
			});
		}
	}

	@Override
	public boolean isLastStep() {
		// Being last, with next() returning this, keeps the wizard on this step.
		return true;
	}

	@Override
	public IDynamicWizardStep next() {

		return this;
	}
	
	public boolean isLastAvailable() {
		return false;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	/**
	 * Sets the message that the constructor checks before reporting it with error() and resetting
	 * it to "".
	 */
	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

}
