package com.nortetix.webdav;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.namespace.QName;

import org.jdom.Element;

/**
 * A REPORT a resource answers; chosen by the name of the request body's root element.
 */
public interface Report {
    QName getReportType();

    void doReport(HttpServletRequest request, HttpServletResponse response, Element report, ResourceManager manager) throws ActionUnauthorizedException, IOException, NeedLoginException, IllegalRequestException;
}
