// Stand-in for the host server's calendar resource, an account with a resource type.
package com.lorlanix.cs.account;

import java.util.Map;

public class CalendarResource extends ZAttrCalendarResource {

    public CalendarResource(String name, String id, Map<String, ? extends Object> attrs) {
        super(name, id, attrs);
    }
}
