/*
 * Connects an Exchange configuration to the sync framework. One ExchangeCalendarInfo is built from
 * the properties and kept for the life of the database. Each node creation reads the account back
 * from its properties and builds an ExchangeNode for the table's folder.
 */
package com.nortetix.exchange;

import com.nortetix.mirror.config.server.MirrorSyncDatabase;
import com.nortetix.mirror.config.server.UserInfo;
import com.nortetix.mirror.model.MirrorConfig;
import com.nortetix.mirror.model.TableConfig;
import com.nortetix.sync.Node;

/**
 * The calendar folders of an Exchange account; each synced folder is an ExchangeNode.
 */
public class ExchangeDatabase extends MirrorSyncDatabase {

    private final ExchangeCalendarInfo serverInfo;

    public ExchangeDatabase(ExchangeProperties properties) {
        serverInfo = new ExchangeCalendarInfo(properties);
    }

    @Override
    public ExchangeCalendarInfo getServerInfo() {
        return serverInfo;
    }

    @Override
    protected Node<Object[]> _createConnectedNode(MirrorConfig mainConfig, TableConfig tableConfig, UserInfo userInfo) {
        ExchangeAccount account = ((ExchangeProperties) serverInfo.getDatabaseProperties()).getAccount();
        // The node receives the data columns in sync order, and its rows use exactly this order.
        return new ExchangeNode(account, tableConfig, mainConfig.getDataColumnsInSyncOrder(tableConfig));
    }
}
