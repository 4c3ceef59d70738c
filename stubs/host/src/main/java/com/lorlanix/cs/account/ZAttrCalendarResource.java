// Stand-in for the host server's attribute getters of a calendar resource.
package com.lorlanix.cs.account;

import java.util.Map;

public abstract class ZAttrCalendarResource extends Account {

    protected ZAttrCalendarResource(String name, String id, Map<String, ? extends Object> attrs) {
        super(name, id, attrs);
    }

    /** The display name of the resource's location, or null. */
    public String getCalResLocationDisplayName() {
        return getAttr("lorlanixCalResLocationDisplayName");
    }
}
