package com.nortetix.webdav;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.xml.namespace.QName;

/**
 * A resource with members, listed by PROPFIND with Depth 1.
 */
public interface CollectionResource extends Resource {
    List<Resource> getChildren(HttpServletRequest request, Collection<QName> properties) throws ActionUnauthorizedException, IOException;
}
