/*
 * Optional capability for MOVE and COPY; WebDAV answers 204 when a method returns true, else 201.
 */
package com.nortetix.webdav;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Both methods return true when an existing target was overwritten.
 */
public interface ResourceManagerCOPYorMOVE extends ResourceManager {
    /**
     * Uris are paths after the servlet path, hrefs full paths; overwrite is false only for an
     * Overwrite header of F.
     */
    boolean moveTo(String sourceUri, String sourceHref, String targetUri, String targetHref,
                   HttpServletRequest request, HttpServletResponse response, boolean overwrite)
            throws IllegalRequestException, IOException, NeedLoginException, NoSuchResourceException, BadRequestException,
            PreconditionFailedException, AlreadyLockedException, ActionUnauthorizedException, UnsupportedMethodException;

    /**
     * depth comes from the Depth header, with Integer.MAX_VALUE for infinity or no header.
     */
    boolean copyTo(String sourceUri, String targetUri, String targetHref,
                   HttpServletRequest request, HttpServletResponse response, int depth, boolean overwrite)
            throws IllegalRequestException, IOException, NeedLoginException, NoSuchResourceException, BadRequestException,
            PreconditionFailedException, AlreadyLockedException, ActionUnauthorizedException, UnsupportedMethodException;
}
