/*
 * Lists an Exchange account's calendar folders by display name and unique id. It takes the
 * account's cached service from ExchangeNode, binds the well-known Calendar folder, then pages
 * through the folders that findFolders returns for it. The map keeps insertion order, so the
 * Calendar folder comes first. A later folder with the same display name replaces the earlier id
 * in the map.
 */
package com.nortetix.exchange;

import com.nortetix.mirror.config.server.ServerInfo;

import java.util.LinkedHashMap;
import java.util.Map;

import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.enumeration.property.WellKnownFolderName;
import microsoft.exchange.webservices.data.core.service.folder.CalendarFolder;
import microsoft.exchange.webservices.data.core.service.folder.Folder;
import microsoft.exchange.webservices.data.search.FindFoldersResults;
import microsoft.exchange.webservices.data.search.FolderView;

/**
 * The calendar folders of the configuration's Exchange account: the Calendar folder and the
 * folders under it.
 */
public class ExchangeCalendarInfo extends ServerInfo {

    public ExchangeCalendarInfo(ExchangeProperties properties) {
        super(properties);
    }

    /** Folder name -> folder id, read from Exchange on each call. */
    public Map<String, String> getCalendarIds() {
        ExchangeAccount account = ((ExchangeProperties) getDatabaseProperties()).getAccount();
        // A null service means building it failed and nothing was cached, so a later call tries
        // again with the same account.
        ExchangeService service = ExchangeNode.getService(account);
        if (service == null) {
            throw new RuntimeException("Could not reach Exchange for " + account.getUsername() + ". Please authenticate again.");
        }
        Map<String, String> result = new LinkedHashMap<String, String>();
        try {
            CalendarFolder calendar = CalendarFolder.bind(service, WellKnownFolderName.Calendar);
            result.put(calendar.getDisplayName(), calendar.getId().getUniqueId());
            // Asks for at most 100 folders per request; the loop below follows the pages.
            FolderView view = new FolderView(100);
            FindFoldersResults found;
            do {
                found = service.findFolders(WellKnownFolderName.Calendar, view);
                for (Folder each : found.getFolders()) {
                    result.put(each.getDisplayName(), each.getId().getUniqueId());
                }
                // When the server gives no next offset, the offset goes back to 0.
                view.setOffset(found.getNextPageOffset() == null ? 0 : found.getNextPageOffset());
            } while (found.isMoreAvailable());
        } catch (Exception e) {
            // Any EWS failure, including a failed bind of the Calendar folder, becomes an
            // unchecked exception, so no partial map is returned.
            throw new RuntimeException("Could not read the Exchange calendar folders: " + e.getMessage(), e);
        }
        return result;
    }
}
