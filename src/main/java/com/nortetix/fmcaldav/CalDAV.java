/*
 * Extends the WebDAV handler so that MKCALENDAR requests get a 403 with no body, while every other
 * method goes to the superclass. A GET on an events collection returns one iCalendar document
 * holding every child event, plus each distinct VTIMEZONE once, stamped through ICalUtil with the
 * app version. A calendars collection throws UnsupportedOperationException. Any other collection
 * type gets no body from this method.
 */
package com.nortetix.fmcaldav;

import com.nortetix.caldav.server.util.ICalUtil;
import com.nortetix.webdav.ActionUnauthorizedException;
import com.nortetix.webdav.AlreadyLockedException;
import com.nortetix.webdav.BadRequestException;
import com.nortetix.webdav.CollectionResource;
import com.nortetix.webdav.IllegalRequestException;
import com.nortetix.webdav.NeedLoginException;
import com.nortetix.webdav.NoSuchResourceException;
import com.nortetix.webdav.PreconditionFailedException;
import com.nortetix.webdav.Resource;
import com.nortetix.webdav.ResourceManager;
import com.nortetix.webdav.UnsupportedMediaTypeException;
import com.nortetix.webdav.UnsupportedMethodException;
import com.nortetix.webdav.WebDAV;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.fortuna.ical4j.data.CalendarOutputter;
import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.ComponentList;
import net.fortuna.ical4j.model.ValidationException;

public class CalDAV extends WebDAV {

    /**
     * Passed to ICalUtil.configureCalendar for every events collection written.
     */
    private String appVersion;

    public CalDAV(ResourceManager manager, String appVersion) {
        super(manager);
        this.appVersion = appVersion;
    }

    @Override
    protected void handleAction(String method, HttpServletRequest request, HttpServletResponse response, ServletContext context) throws IOException, ActionUnauthorizedException, NeedLoginException, NoSuchResourceException, ServletException, UnsupportedMethodException, AlreadyLockedException, IllegalRequestException, UnsupportedMediaTypeException, PreconditionFailedException, BadRequestException {

        if ("MKCALENDAR".equals(method)) {
            response.setStatus(HttpServletResponse.SC_FORBIDDEN);
        } else {
            super.handleAction(method, request, response, context);
        }
    }

    protected void writeResponseForCollection(HttpServletRequest request, HttpServletResponse response, CollectionResource resource) throws ActionUnauthorizedException, IOException {

        // Children are fetched before the type check, so this call also runs for collection types
        // that end up writing nothing.
        List<Resource> children = resource.getChildren(request, null);

        if (resource instanceof EventsCollectionResource) {

            response.setContentType("text/calendar;charset=UTF-8");
            // Sized for the events only; added timezones may grow the list past this capacity.
            ComponentList componentList = new ComponentList(children.size());
            Set<String> timezoneIds = new HashSet<String>();
            for (Resource eachChild : children) {
                // Assumes every child of an events collection is an EventResource; any other child
                // raises ClassCastException.
                EventResource eachEvent = (EventResource) eachChild;
                if (eachEvent.getEventData().getVTimezone() != null) {
                    // Deduplicates by TZID: with three events sharing one TZID, a single VTIMEZONE
                    // is added, just before the first of the three VEVENTs.
                    if (timezoneIds.add(eachEvent.getEventData().getVTimezone().getTimeZoneId().getValue())) {
                        componentList.add(eachEvent.getEventData().getVTimezone());
                    }
                }
                componentList.add(eachEvent.getEventData().getEvent());
            }

            Calendar cal = new Calendar(componentList);
            ICalUtil.configureCalendar(cal, appVersion);

            // The false argument turns off ical4j's validation while writing the calendar out.
            CalendarOutputter outputter = new CalendarOutputter(false);
            try {
                outputter.output(cal, response.getOutputStream());
            } catch (ValidationException e) {
                // Wrapped unchecked because the method's signature does not declare
                // ValidationException.
                throw new RuntimeException(e);
            }

        } else if (resource instanceof CalendarsCollectionResource) {
            throw new UnsupportedOperationException("You cannot currently get a list of calendars in Zulu");
        }
    }
}
