/*
 * Turns a CalDAV report filter element into plain query settings: a start and end date window for
 * events, a map from event property name to the text it must match, and a flag saying whether
 * events are wanted at all. The element constructor walks comp-filter elements depth first, so a
 * VEVENT nested at any level under VCALENDAR is found. Only VEVENT filters feed the window and the
 * text matches. Callers then read these values through the getters, while the delete flag and
 * modified-since date come only from their setters.
 */
package com.nortetix.fmcaldav;

import com.nortetix.dav.DOMUtil;
import com.nortetix.webdav.IllegalRequestException;

import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.fortuna.ical4j.model.DateTime;

import org.jdom.Attribute;
import org.jdom.Element;
import org.jdom.Namespace;

public class ReportFilter {

    private static final Logger log = Logger.getLogger(ReportFilter.class.getName());

    /**
     * Kept as given and may be null, so callers can still reach the raw XML of the request.
     */
    private Element filterElement;
    private Date eventTimeRangeStart;
    private Date eventTimeRangeEnd;
    private Boolean deleteFlag;
    /**
     * Maps a property name to the body of its text-match, for example "SUMMARY" to "meeting"; the
     * getter hands out this same map.
     */
    private Map<String, String> eventPropertyTextMatch = new HashMap<String, String>();
    private Date modifiedFromMinimum;
    
    /**
     * True for the no-argument and map constructors; the element constructor clears it and sets it
     * again only when it sees a VEVENT comp-filter.
     */
    private boolean includeEvents = true;

    
    public ReportFilter() {
    }

    public ReportFilter(Element filterElement) throws IllegalRequestException {
        // A null element therefore yields a filter that excludes events.
        includeEvents = false;
        try {
            this.filterElement = filterElement;
            if (filterElement != null) {
                recursivelyProcessCompFilters(filterElement);
            }
        } catch (ParseException e) {
            // A start or end value that DateTime cannot parse surfaces here as a request error.
            throw new IllegalRequestException("Unable to parse filter element for report", e);
        }
    }
    
    public ReportFilter(Map<String, String> eventPropertyTextMatch) {
        // The map is kept as passed, so the caller's later puts show up here, and a null map makes
        // getEventPropertyTextMatch return null.
        this.eventPropertyTextMatch = eventPropertyTextMatch;
    }

    private void recursivelyProcessCompFilters(Element parent) throws ParseException {
        Namespace caldav = DOMUtil.namespaceCalDAV();

        List<Element> compFilters = parent.getChildren("comp-filter", caldav);
        for (Element eachCompFilter : compFilters) {
            String filterName = eachCompFilter.getAttribute("name").getValue();
            if ("VEVENT".equals(filterName)) {
                includeEvents = true;
            }
            // Only the first time-range child counts; each later VEVENT with a time-range
            // overwrites both ends, and an absent end becomes null.
            Element timeRangeElement = eachCompFilter.getChild("time-range", caldav);
            if (timeRangeElement != null) {
                if ("VEVENT".equals(filterName)) {
                    eventTimeRangeStart = dateTimeForAttributeName(caldav, timeRangeElement, "start");
                    eventTimeRangeEnd = dateTimeForAttributeName(caldav, timeRangeElement, "end");
                } else {
                    log.log(Level.WARNING, "Unsupported filter type " + timeRangeElement + " for " + filterName);
                }
            }
            // Descends into nested comp-filters, which is how VCALENDAR > VEVENT is reached from
            // the top-level filter element.
            recursivelyProcessCompFilters(eachCompFilter);
            
            // Special processing for VEVENT
            if ("VEVENT".equals(filterName)) {
                processEventPropFilters(eachCompFilter);
            }
        }
    }

    private void processEventPropFilters(Element eventCompFilter) {
        // Reads only direct prop-filter children of the VEVENT element; if a property name
        // repeats, the last text-match wins.
        List<Element> propFilters = eventCompFilter.getChildren("prop-filter", DOMUtil.namespaceCalDAV());
        for (Element eachPropFilter : propFilters) {
            String propName = eachPropFilter.getAttribute("name").getValue();
            Element textMatch = eachPropFilter.getChild("text-match", DOMUtil.namespaceCalDAV());
            if (textMatch != null) {
                eventPropertyTextMatch.put(propName, textMatch.getText());
            }
        }
        
    }

    private Date dateTimeForAttributeName(Namespace caldav, Element timeRangeElement, String attributeName) throws ParseException {
        Attribute attribute = timeRangeElement.getAttribute(attributeName);
        // Null stands for an unbounded side; for example start="20060104T000000Z" with no end
        // gives a window open to the future.
        if (attribute == null
                || "-infinity".equals(attribute.getValue())
                || "+infinity".equals(attribute.getValue())) {
            return null;
        } else {
            // ical4j parses the iCalendar date-time form and throws ParseException for anything
            // else.
            return new DateTime(attribute.getValue());
        }
    }

    public Element getFilterElement() {
        return filterElement;
    }

    public boolean isIncludeEvents() {
        return includeEvents;
    }

    public Date getEventTimeRangeStart() {
        return eventTimeRangeStart;
    }

    public void setEventTimeRangeStart(Date eventTimeRangeStart) {
        this.eventTimeRangeStart = eventTimeRangeStart;
    }

    public Date getEventTimeRangeEnd() {
        return eventTimeRangeEnd;
    }

    public void setEventTimeRangeEnd(Date eventTimeRangeEnd) {
        this.eventTimeRangeEnd = eventTimeRangeEnd;
    }

    public Map<String, String> getEventPropertyTextMatch() {
        return eventPropertyTextMatch;
    }

    public Boolean getDeleteFlag() {
        return deleteFlag;
    }

    public void setDeleteFlag(Boolean deleteFlag) {
        this.deleteFlag = deleteFlag;
    }

    public Date getModifiedFromMinimum() {
        return modifiedFromMinimum;
    }

    public void setModifiedFromMinimum(Date modifiedFromMinimum) {
        this.modifiedFromMinimum = modifiedFromMinimum;
    }
    
}
