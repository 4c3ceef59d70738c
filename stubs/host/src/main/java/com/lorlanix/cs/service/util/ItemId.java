// Stand-in for the host server's item id in a request: an item's id, with the id of a part of it
// (an appointment's invite) after a '-', such as "257" or "257-1".
package com.lorlanix.cs.service.util;

import com.lorlanix.common.service.ServiceException;

public class ItemId {

    private final int id;
    private final int subpartId;

    public ItemId(String value) throws ServiceException {
        String[] parts = value.split("-", 2);
        try {
            id = Integer.parseInt(parts[0]);
            subpartId = parts.length > 1 ? Integer.parseInt(parts[1]) : -1;
        } catch (NumberFormatException e) {
            throw ServiceException.INVALID_REQUEST("malformed item id: " + value, e);
        }
    }

    public int getId() {
        return id;
    }

    public boolean hasSubpart() {
        return subpartId >= 0;
    }

    public int getSubpartId() {
        return subpartId;
    }
}
