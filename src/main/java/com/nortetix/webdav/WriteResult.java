package com.nortetix.webdav;

/**
 * Outcome of a PUT or MOVE: whether an existing resource was replaced (204) or a new one made (201).
 */
public class WriteResult {
    private final boolean overwrote;
    private final String etag;

    public WriteResult(boolean overwrote, String etag) {
        this.overwrote = overwrote;
        this.etag = etag;
    }

    public boolean didOverwrite() {
        return overwrote;
    }

    public String getEtag() {
        return etag;
    }
}
