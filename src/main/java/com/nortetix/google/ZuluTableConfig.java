package com.nortetix.google;

import com.nortetix.mirror.model.TableConfig;

/**
 * A synced table of a Zulu configuration: a FileMaker calendar table or a Google/Exchange calendar.
 */
public class ZuluTableConfig extends TableConfig {
}
