/*
 * Mutable, serializable bean holding the settings for one calendar that may be synced. Those
 * settings are a source calendar name, a field mapping, a layout, a filter key/value pair, a
 * color, a day window, a minimum start date and a sync direction, plus flags for whether to sync
 * it and whether it is valid. There is no logic beyond getters and setters, and each property is
 * read and written on its own, so no call order is needed.
 */
package com.nortetix.fmcaldav.admin.wizard;

import com.nortetix.fmcaldav.FieldMap;
import com.nortetix.sync.SyncDirection;

import java.io.Serializable;
import java.util.Date;

public class PotentialSyncCalendar implements Serializable {
	private String calendar;
	private FieldMap mapping;
	/**
	 * New instances are opted in to syncing, so callers must clear this to skip a calendar.
	 */
	private boolean shouldSync = true;
	private String uuid;
	/**
	 * Starts false and nothing in this class sets it, so deciding validity is left to callers.
	 */
	private boolean isValid = false;
	/**
	 * Defaults to the literal choice text rather than null, so code that compares against that
	 * choice must use exactly this string.
	 */
	private String gCal = "Create for me...";
	/**
	 * Defaults to two-way syncing.
	 */
	private SyncDirection direction = SyncDirection.readWrite;
	private String layout;
	private String filterKey;
	private String filterValue;
	private String color;
	/**
	 * Both day counts start at 0 and accept any int, because no range check is made here.
	 */
	private int daysInPast;
	private int daysInFuture;
	private Date minStartDate;
	
	public String getCalendar() {
		return calendar;
	}
	public void setCalendar(String calendar) {
		this.calendar = calendar;
	}
	public FieldMap getMapping() {
		return mapping;
	}
	public void setMapping(FieldMap mapping) {
		this.mapping = mapping;
	}
	public boolean isShouldSync() {
		return shouldSync;
	}
	public void setShouldSync(boolean shouldSync) {
		this.shouldSync = shouldSync;
	}
	public String getUuid() {
		return uuid;
	}
	public void setUuid(String uuid) {
		this.uuid = uuid;
	}
	public boolean isValid() {
		return isValid;
	}
	public void setValid(boolean isValid) {
		this.isValid = isValid;
	}
	public SyncDirection getDirection() {
		return direction;
	}
	public void setDirection(SyncDirection direction) {
		this.direction = direction;
	}
	public String getgCal() {
		return gCal;
	}
	public void setgCal(String gCal) {
		this.gCal = gCal;
	}
	public String getLayout() {
		return layout;
	}
	/**
	 * Stores the argument as the layout unchanged, despite the parameter's different name.
	 */
	public void setLayout(String tableOccurrence) {
		layout = tableOccurrence;
	}
	public String getFilterKey() {
		return filterKey;
	}
	public void setFilterKey(String filterKey) {
		this.filterKey = filterKey;
	}
	public String getFilterValue() {
		return filterValue;
	}
	public void setFilterValue(String filterValue) {
		this.filterValue = filterValue;
	}
	public String getColor() {
		return color;
	}
	public void setColor(String color) {
		this.color = color;
	}
	public int getDaysInPast() {
		return daysInPast;
	}
	public void setDaysInPast(int daysInPast) {
		this.daysInPast = daysInPast;
	}
	public int getDaysInFuture() {
		return daysInFuture;
	}
	public void setDaysInFuture(int daysInFuture) {
		this.daysInFuture = daysInFuture;
	}
	public Date getMinStartDate() {
		return minStartDate;
	}
	public void setMinStartDate(Date minStartDate) {
		this.minStartDate = minStartDate;
	}
}
