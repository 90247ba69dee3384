package com.nortetix.mirror.config.server;

import com.nortetix.mirror.model.MirrorConfig;
import com.nortetix.mirror.model.TableConfig;
import com.nortetix.sync.Node;

import java.io.IOException;
import java.io.Serializable;
import java.sql.SQLException;

/**
 * A database taking part in a sync; makes a connected node for each synced table.
 */
public abstract class MirrorSyncDatabase implements Serializable {

    public abstract ServerInfo getServerInfo();

    public Node<?> createConnectedNode(MirrorConfig mainConfig, TableConfig tableConfig, UserInfo userInfo) throws IOException, SQLException {
        return _createConnectedNode(mainConfig, tableConfig, userInfo);
    }

    protected abstract Node<?> _createConnectedNode(MirrorConfig mainConfig, TableConfig tableConfig, UserInfo userInfo) throws IOException, SQLException;

    /** Closes what the nodes share, once they are closed. */
    public void close() throws SQLException {
    }
}
