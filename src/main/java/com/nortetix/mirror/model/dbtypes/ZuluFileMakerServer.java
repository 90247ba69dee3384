package com.nortetix.mirror.model.dbtypes;

import com.nortetix.fmcaldav.ZuluDatabase;
import com.nortetix.mirror.config.server.MirrorSyncDatabase;
import com.nortetix.mirror.model.DatabaseProperties;
import com.nortetix.mirror.model.DatabaseType;
import com.nortetix.mirror.model.SqlProperties;

/**
 * FileMaker Server holding the calendar tables (the hub of a configuration).
 */
public class ZuluFileMakerServer extends DatabaseType {

    @Override
    public MirrorSyncDatabase createDatabase(DatabaseProperties properties) {
        return new ZuluDatabase((SqlProperties) properties);
    }
}
