package com.nortetix.servlet.admin;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * The daemon's version and state.
 */
public class DaemonInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    public BigDecimal version;
    /** Null when the daemon started without error. */
    public String startupError;
    /** What the daemon is doing now, for the installer's progress text. */
    public String currentStatus;
}
