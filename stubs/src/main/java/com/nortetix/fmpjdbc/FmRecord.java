/*
 * Stand-in for the FileMaker JDBC driver (jdbc:fmp360): one record of an XML Web Publishing answer.
 */
package com.nortetix.fmpjdbc;

public class FmRecord {
    private final String[] fields;

    FmRecord(String... fields) {
        this.fields = fields;
    }

    /** field is 0-based, repetition 1-based; the stand-in's fields have one repetition. */
    public String getString(int field, int repetition) {
        return field < fields.length && repetition == 1 ? fields[field] : null;
    }
}
