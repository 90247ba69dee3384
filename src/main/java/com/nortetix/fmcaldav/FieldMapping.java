/*
 * Describes how one event property maps to one database column, and pulls that property's value
 * out of an iCalendar event so it can be stored. valueIsSpecified reports whether the event
 * carries the value. getValueFromEvent converts it into a Java object ready for the column: a
 * string, a Timestamp, a minute count or a date/time wrapper. includeInInsert and includeInUpdate
 * decide which mappings take part in writes. CUSTOM mappings read the iCalendar property named by
 * customIcalAttributeName. Instances are serialized with default field serialization inside a
 * FieldMap.
 */
package com.nortetix.fmcaldav;

import com.nortetix.caldav.server.VEventWrapper;
import com.nortetix.caldav.server.util.ICalUtil;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.fortuna.ical4j.model.ComponentList;
import net.fortuna.ical4j.model.DateTime;
import net.fortuna.ical4j.model.Property;
import net.fortuna.ical4j.model.PropertyList;
import net.fortuna.ical4j.model.component.VAlarm;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.property.Attendee;
import net.fortuna.ical4j.model.property.DateProperty;
import net.fortuna.ical4j.model.property.Trigger;
import net.fortuna.ical4j.model.property.UtcProperty;

public class FieldMapping implements Serializable {
	private static final long serialVersionUID = 1L;
	private static final Logger log = Logger.getLogger(FieldMapping.class.getName());

	/**
	 * Selects the branch taken in valueIsSpecified and getValueFromEvent.
	 */
	private EventProperty property;
	private String columnName;
	/**
	 * Read by the CUSTOM branches and by getIcalName.
	 */
	private String customIcalAttributeName;
	/**
	 * Defaults to false; it is consulted only by includeInUpdate.
	 */
	private boolean readOnly;

	public FieldMapping() {
	}

	/**
	 * Rejects a null property, because switching on a null enum in the value methods would throw
	 * anyway.
	 */
	public FieldMapping(EventProperty property, String columnName) {
		if (property == null) {
			throw new NullPointerException();
		}
		this.property = property;
		this.columnName = columnName;
	}

	/**
	 * Property must be CUSTOM.
	 */
	public FieldMapping(EventProperty property, String columnName, String customIcalAttributeName) {
		if (property != EventProperty.CUSTOM) {
			throw new IllegalArgumentException();
		}

		this.property = property;
		this.columnName = columnName;
		this.customIcalAttributeName = customIcalAttributeName;
	}

	public String getColumnName() {
		return columnName;
	}

	/**
	 * Wraps the name in double quotes as it stands; for example, Start Date becomes "Start Date".
	 */
	public String getColumnNameQuoted() {
		return '"' + columnName + '"';
	}

	/**
	 * For the two trigger properties only the first alarm's trigger is inspected, while
	 * ALARM_EMAIL_RECIPIENTS is true if any alarm has at least one ATTENDEE property.
	 */
	public boolean valueIsSpecified(VEventWrapper vEventWrapper) {
		VEvent event = vEventWrapper.getEvent();
		ComponentList alarms = vEventWrapper.getEvent().getAlarms();
		switch (property) {
			case CREATION_TIMESTAMP:
				return (event.getCreated() != null);
			case MODIFICATION_TIMESTAMP:
				return (event.getDateStamp() != null);
			// UUID and DELETED always count as specified, and PKEVENT never does, whatever the
			// event contains.
			case UUID:
				return true;
			case ICAL_DATA:
				return (event != null);
			case LOCATION:
				return (event.getLocation() != null);
			case SUMMARY:
				return (event.getSummary() != null);
			case DESCRIPTION:
				return (event.getDescription() != null);
			case START_DATE:
				return (event.getStartDate() != null);
			case START_TIME:
				return (event.getStartDate() != null);
			case END_DATE:
				return (event.getEndDate() != null);
			case END_TIME:
				return (event.getEndDate() != null);
			case URL:
				return (event.getUrl() != null);
			case TIMEZONE:
				return vEventWrapper.getTimeZone() != null;
			case ALARM_TYPE:
				return (alarms != null && !alarms.isEmpty());
			case ALARM_TRIGGER_MINUTES:
				return (alarms != null && !alarms.isEmpty() && ((VAlarm) alarms.get(0)).getTrigger().getDuration() != null);
			case ALARM_TRIGGER_TIMESTAMP:
				return (alarms != null && !alarms.isEmpty() && ((VAlarm) alarms.get(0)).getTrigger().getDateTime() != null);
			case ALARM_EMAIL_RECIPIENTS:
				if (alarms == null || alarms.isEmpty()) {
					return false;
				} else {
					for (Object eachAlarm : alarms) {
						PropertyList attendeeList = ((VAlarm) eachAlarm).getProperties("ATTENDEE");
						if (attendeeList != null && !attendeeList.isEmpty()) {
							return true;
						}
					}
					return false;
				}
			case CUSTOM:
				// Looks up the event property by the configured name; a missing property means the
				// value is not specified.
				Property customProperty = event.getProperty(customIcalAttributeName);
				return customProperty != null;
			case PKEVENT:
				return false;
			case DELETED:
				return true;
			default:
				log.log(Level.WARNING, "Unknown property " + this.property);
				return false;
		}
	}

	/**
	 * readOnly affects only updates; includeInInsert ignores it.
	 */
	public boolean includeInUpdate() {
		if (readOnly) {
			return false;
		}
		return (property != EventProperty.CREATION_TIMESTAMP && property != EventProperty.PKEVENT && property != EventProperty.MODIFICATION_TIMESTAMP);
	}

	/**
	 * Text properties give their value string, CREATED and DTSTAMP give Timestamps, start and end
	 * values go through dateForProperty, and ICAL_DATA is the whole event rendered as text. UUID
	 * returns the caller's uuid argument, not a value read from the event.
	 */
	public Object getValueFromEvent(VEventWrapper eventWrapper, String uuid) throws IOException {
		VEvent event = eventWrapper.getEvent();
		ComponentList alarms = event.getAlarms();
		switch (property) {
			case CREATION_TIMESTAMP:
				return timestampForProperty(event.getCreated());
			case MODIFICATION_TIMESTAMP:
				return timestampForProperty(event.getDateStamp());
			case UUID:
				return uuid;
			case ICAL_DATA:
				return ICalUtil.stringForVEvent(eventWrapper, false, CalDAVResourceManager.VERSION, false);
			case LOCATION:
				return propertyValue(event.getLocation());
			case SUMMARY:
				return propertyValue(event.getSummary());
			case DESCRIPTION:
				return propertyValue(event.getDescription());
			case START_DATE:
				return dateAndTimezoneForProperty(event.getStartDate());
			case START_TIME:
				return timeAndTimezoneForProperty(event.getStartDate());
			case END_DATE:
				return dateAndTimezoneForProperty(event.getEndDate());
			case END_TIME:
				return timeAndTimezoneForProperty(event.getEndDate());
			case URL:
				return propertyValue(event.getUrl());
			case TIMEZONE:
				TimeZone vTimeZone = eventWrapper.getTimeZone();
				return vTimeZone == null ? null : vTimeZone.getID();
			// Joins the ACTION values of all alarms with newlines, so alarms with DISPLAY and
			// EMAIL give DISPLAY, a newline, then EMAIL. A single component that is not a VAlarm
			// makes the whole result null.
			case ALARM_TYPE: {
				if (alarms == null || alarms.isEmpty()) {
					return null;
				} else {
					StringBuilder alarmTypes = new StringBuilder();
					for (Object eachAlarm : alarms) {
						if (!(eachAlarm instanceof VAlarm)) {
							return null;
						} else {
							if (alarmTypes.length() != 0) {
								alarmTypes.append("\n");
							}
							String alarmAction = ((VAlarm) eachAlarm).getAction().getValue();
							alarmTypes.append(alarmAction);
						}
					}
					return alarmTypes.toString();
				}
			}
			case ALARM_TRIGGER_MINUTES: {
				if (alarms == null || alarms.isEmpty()) {
					return null;
				} else {
					if (!(alarms.get(0) instanceof VAlarm)) {
						return null;
					}
					// Only the first alarm's trigger is converted; any further alarms are not
					// considered.
					Trigger durationTrigger = ((VAlarm) alarms.get(0)).getTrigger();
					if (durationTrigger == null || durationTrigger.getDuration() == null) {
						return null;
					} else {
						// Weeks and seconds are not read. Negative durations add hours and minutes
						// directly: -PT1H30M gives 60 + 30 = 90. Positive ones use the complement
						// within the day: PT1H15M gives (24 - 1) * 60 - 15 = 1365, and minutes
						// alone within the hour: PT15M gives 60 - 15 = 45. Days add 1440 each
						// regardless of sign, and a zero duration gives 0.
						int minutes = durationTrigger.getDuration().getMinutes();
						int hours = durationTrigger.getDuration().getHours();
						int days = durationTrigger.getDuration().getDays();
						boolean isNegative = durationTrigger.getDuration().isNegative();
						int minutesPrecedingEvent = 0;
						if (hours > 0) {
							if (isNegative) {
								minutesPrecedingEvent += hours * 60;
							} else {
								minutesPrecedingEvent += (24 - hours) * 60;
							}
						}
						if (minutes > 0) {
							if (isNegative) {
								minutesPrecedingEvent += minutes;
							} else {
								minutesPrecedingEvent += (hours > 0 ? 0 : 60) - minutes;
							}
						}
						if (days > 0) {
							minutesPrecedingEvent += days * 24 * 60;
						}
						return minutesPrecedingEvent;
					}
				}
			}
			case ALARM_TRIGGER_TIMESTAMP: {
				if (alarms == null || alarms.isEmpty()) {
					return null;
				} else {
					if (!(alarms.get(0) instanceof VAlarm)) {
						return null;
					}
					Trigger timestampTrigger = ((VAlarm) alarms.get(0)).getTrigger();
					// An absolute trigger becomes a Timestamp at the same instant; a relative-only
					// trigger gives null here.
					return (timestampTrigger == null || timestampTrigger.getDateTime() == null) ? null : new Timestamp(timestampTrigger.getDateTime().getTime());
				}
			}
			// Components that are not VAlarms are skipped, and an attendee whose address cannot be
			// read is logged and left out. As a result, the value can be an empty string when no
			// attendee yields an address.
			case ALARM_EMAIL_RECIPIENTS: {
				StringBuilder result;
				if (alarms == null || alarms.isEmpty()) {
					return null;
				} else {
					result = new StringBuilder();
					for (Object eachAlarm : alarms) {
						if (!(eachAlarm instanceof VAlarm)) {
							continue;
						}
						PropertyList attendeeList = ((VAlarm) eachAlarm).getProperties("ATTENDEE");
						if (attendeeList != null && !attendeeList.isEmpty()) {
							for (Object eachAttendee : attendeeList) {
								try {

									Attendee attendee = (Attendee) eachAttendee;
									// The scheme-specific part drops the leading scheme, such as
									// mailto:, and keeps the address text after it.
									String emailAddress = attendee.getCalAddress().getSchemeSpecificPart();
									if (result.length() != 0) {
										result.append("\n");
									}
									result.append(emailAddress);
								} catch (Exception e) {
									log.log(Level.WARNING, "Unable to parse email address from " + eachAttendee, e);
								}
							}
						}
					}
					return result.toString();
				}
			}
			case CUSTOM:
				Property customProperty = event.getProperty(customIcalAttributeName);
				return customProperty == null ? null : customProperty.getValue();
			case PKEVENT:
				// includeInInsert and includeInUpdate both exclude PKEVENT, so write paths that
				// honour them never reach this branch.
				throw new AbstractMethodError("Not Implemented");
			case DELETED:
				// DELETED has no event value; valueIsSpecified still reports it as specified, so
				// it is stored as null.
				return null;
			default:
				log.log(Level.WARNING, "Unknown property " + property);
				return null;
		}
	}

	/**
	 * Returns null when the property is absent; otherwise it pairs the converted Date with the
	 * property's own time zone.
	 */
	private DateAndTimeZone dateAndTimezoneForProperty(DateProperty dateProperty) {
		Date date = dateForProperty(dateProperty);
		if (date == null) {
			return null;
		} else {
			return new DateAndTimeZone(date, dateProperty.getTimeZone());
		}
	}

	/**
	 * Keeps the full millisecond instant from dateForProperty, not only the time of day, together
	 * with the property's time zone.
	 */
	private TimeAndTimeZone timeAndTimezoneForProperty(DateProperty dateProperty) {
		Date date = dateForProperty(dateProperty);
		if (date == null) {
			return null;
		} else {
			return new TimeAndTimeZone(date.getTime(), dateProperty.getTimeZone());
		}
	}

	private Time timeForProperty(DateProperty property) {
		return timeOrNull(property);
	}

	/**
	 * Date-times keep their instant. Date-only values are shifted by the JVM default zone's offset
	 * at that instant: with a default zone of UTC+2, the result is 7,200,000 ms earlier than the
	 * date's own millisecond value.
	 */
	private Date dateForProperty(DateProperty property) {
		if (property == null) {
			return null;
		} else {
			if (property.getDate() instanceof DateTime) {
				return new Date(property.getDate().getTime());
			} else {
				return new Date(property.getDate().getTime() - TimeZone.getDefault().getOffset(property.getDate().getTime()));
			}
		}
	}

	private String propertyValue(Property property) {
		return property == null ? null : property.getValue();
	}

	/**
	 * Expects a non-null property that holds a date-time, and converts it to a Timestamp at the
	 * same instant.
	 */
	private Timestamp timestampForProperty(UtcProperty utcProperty) {
		return new Timestamp(utcProperty.getDateTime().getTime());
	}

	/**
	 * Unlike includeInUpdate, this ignores readOnly, so read-only mappings are still written when
	 * an event is inserted.
	 */
	public boolean includeInInsert() {
		return (property != EventProperty.PKEVENT && property != EventProperty.CREATION_TIMESTAMP && property != EventProperty.MODIFICATION_TIMESTAMP);
	}

	/**
	 * Gives a Time only for date-time values; date-only values and absent properties give null.
	 */
	private static Time timeOrNull(DateProperty prop) {
		return (prop == null || prop.getDate() == null) ? null : (prop.getDate() instanceof DateTime) ? new Time(prop.getDate().getTime()) : null;

	}

	public EventProperty getProperty() {
		return property;
	}

	public String getCustomIcalAttributeName() {
		return customIcalAttributeName;
	}

	public void setProperty(EventProperty property) {
		this.property = property;
	}

	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}

	public void setCustomIcalAttributeName(String customIcalAttributeName) {
		this.customIcalAttributeName = customIcalAttributeName;
	}

	/**
	 * Uses default serialization only; all four instance fields, including readOnly, are written
	 * because none of them is transient.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
	}

	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	public String getIcalName() {
		// Prefers the custom attribute name and falls back to the enum constant's toString.
		return customIcalAttributeName != null ? customIcalAttributeName : property.toString();
	}

	@Override
	public String toString() {
		return "FieldMapping{" + "property=" + property + ", columnName='" + columnName + '\'' + ", customIcalAttributeName='" + customIcalAttributeName + '\'' + ", readOnly=" + readOnly + '}';
	}
}
