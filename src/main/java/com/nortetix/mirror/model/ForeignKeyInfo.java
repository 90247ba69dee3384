package com.nortetix.mirror.model;

import java.io.Serializable;

/**
 * A column's reference to another table; calendar tables have none.
 */
public class ForeignKeyInfo implements Serializable {
}
