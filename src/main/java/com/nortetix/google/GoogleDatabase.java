/*
 * Connects a Google configuration to the mirror sync engine. It holds one GoogleCalendarInfo for
 * the admin side and, for each synced table, builds a GoogleEventNode on the configured account
 * with that table's data columns in sync order.
 */
package com.nortetix.google;

import com.nortetix.mirror.config.server.MirrorSyncDatabase;
import com.nortetix.mirror.config.server.UserInfo;
import com.nortetix.mirror.model.MirrorConfig;
import com.nortetix.mirror.model.TableConfig;
import com.nortetix.sync.Node;

import java.io.IOException;

/**
 * The calendars of a Google account; each synced calendar is a GoogleEventNode.
 */
public class GoogleDatabase extends MirrorSyncDatabase {

    private final GoogleCalendarInfo serverInfo;

    public GoogleDatabase(GoogleProperties properties) {
        serverInfo = new GoogleCalendarInfo(properties);
    }

    @Override
    public GoogleCalendarInfo getServerInfo() {
        return serverInfo;
    }

    @Override
    protected Node<Object[]> _createConnectedNode(MirrorConfig mainConfig, TableConfig tableConfig, UserInfo userInfo) throws IOException {
        // The node opens no connection here; its service is built from the account's tokens on its
        // first request.
        Account account = ((GoogleProperties) serverInfo.getDatabaseProperties()).getAccount();
        return new GoogleEventNode(account, tableConfig, mainConfig.getDataColumnsInSyncOrder(tableConfig));
    }
}
