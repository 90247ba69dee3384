/*
 * Optional capability for PUT: WebDAV passes the path and the request body stream, sets ETag from
 * a non-null result etag, and answers 204 if overwritten, else 201.
 */
package com.nortetix.webdav;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface ResourceManagerPUT extends ResourceManager {
    WriteResult writeResource(String uri, InputStream inputStream, HttpServletRequest request, HttpServletResponse response)
            throws IllegalRequestException, IOException, ActionUnauthorizedException, NeedLoginException,
            BadRequestException, PreconditionFailedException, AlreadyLockedException, UnsupportedMediaTypeException;
}
