/*
 * Wraps a FileMaker Server account so its databases and tables can be listed. The constructor
 * builds a FileMakerServerInfo from the given properties and this object, and the inherited
 * establishConnection reads its connection settings back through getServerInfo. Asking it for a
 * synced table node always throws.
 */
package com.nortetix.mirror.config.server.http;

import com.nortetix.mirror.config.server.FileMakerServerInfo;
import com.nortetix.mirror.config.server.UserInfo;
import com.nortetix.mirror.model.MirrorConfig;
import com.nortetix.mirror.model.SqlProperties;
import com.nortetix.mirror.model.TableConfig;
import com.nortetix.sync.Node;

/**
 * A FileMaker Server asked for its databases and tables (the account step of the wizard).
 */
public class FileMakerServerDatabase extends FileMakerDatabase {
    private final FileMakerServerInfo serverInfo;

    public FileMakerServerDatabase(SqlProperties properties) {
        serverInfo = new FileMakerServerInfo(properties, this);
    }

    @Override
    public FileMakerServerInfo getServerInfo() {
        return serverInfo;
    }

    @Override
    protected Node<?> _createConnectedNode(MirrorConfig mainConfig, TableConfig tableConfig, UserInfo userInfo) {
        // Every table is refused, so this type never serves as a side of a sync.
        throw new UnsupportedOperationException("Only the calendar database syncs tables");
    }
}
