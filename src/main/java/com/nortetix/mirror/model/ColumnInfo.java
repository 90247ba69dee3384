/*
 * Describes one column without setters: name, java.sql.Types code, size, decimal digits, five
 * unnamed flags and its auto-enter kind. isBinary groups the binary Types codes, and toString
 * gives the plain name so a column can be shown directly in lists.
 */
package com.nortetix.mirror.model;

import java.io.Serializable;
import java.sql.Types;

/**
 * A column of a synced table.
 */
public class ColumnInfo implements Serializable {
    private final String name;
    private final int dataType;
    private final int size;
    private final int decimalDigits;
    private final boolean[] flags;
    private final AutoEnter autoEnter;

    /** The five flags are kept as given; nothing reads them. */
    public ColumnInfo(String name, int dataType, int size, int decimalDigits, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, AutoEnter autoEnter) {
        this.name = name;
        this.dataType = dataType;
        this.size = size;
        this.decimalDigits = decimalDigits;
        // The flags are stored in argument order, flag1 at index 0 through flag5 at index 4.
        this.flags = new boolean[] {flag1, flag2, flag3, flag4, flag5};
        this.autoEnter = autoEnter;
    }

    public String getName() {
        return name;
    }

    /** A java.sql.Types constant. */
    public int getDataType() {
        return dataType;
    }

    public AutoEnter getAutoEnter() {
        return autoEnter;
    }

    public boolean isBinary() {
        // BLOB, BINARY, VARBINARY and LONGVARBINARY count as binary; Types.VARCHAR, for example,
        // gives false.
        return dataType == Types.BLOB || dataType == Types.BINARY || dataType == Types.VARBINARY || dataType == Types.LONGVARBINARY;
    }

    @Override
    public String toString() {
        return name;
    }
}
