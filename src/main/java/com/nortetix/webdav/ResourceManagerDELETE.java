/*
 * Optional capability for DELETE: WebDAV calls it only if the manager implements this, passing the
 * resource looked up at depth 0, then answers 204.
 */
package com.nortetix.webdav;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface ResourceManagerDELETE extends ResourceManager {
    void delete(Resource target, String uri, HttpServletRequest request, HttpServletResponse response)
            throws ActionUnauthorizedException, IOException, NoSuchResourceException, NeedLoginException,
            IllegalRequestException, PreconditionFailedException, AlreadyLockedException, BadRequestException;
}
