package com.nortetix.mirror.config.server;

import java.io.Serializable;

/**
 * The user a sync runs for; the admin page's syncs run for nobody in particular.
 */
public class UserInfo implements Serializable {
}
