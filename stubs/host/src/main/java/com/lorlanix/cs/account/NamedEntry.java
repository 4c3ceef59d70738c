// Stand-in for the host server's named directory entry: a name and an id beside the attributes.
package com.lorlanix.cs.account;

import com.lorlanix.common.service.ServiceException;

import java.util.Map;

public abstract class NamedEntry extends Entry {

    private final String name;
    private final String id;

    protected NamedEntry(String name, String id, Map<String, ? extends Object> attrs) {
        super(attrs);
        this.name = name;
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public String getId() {
        return id;
    }

    public interface Visitor {
        void visit(NamedEntry entry) throws ServiceException;
    }
}
