package com.nortetix.webdav;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;

/**
 * A resource with a body, served by GET.
 */
public interface PlainResource extends Resource {
    InputStream getInputStream(HttpServletRequest request) throws ActionUnauthorizedException, IOException, NeedLoginException;

    long getSize() throws IOException;
}
