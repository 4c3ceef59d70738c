package com.lorlanix.ews.util;

/**
 * One category of the client's category list (the CategoryList user configuration) or one tag
 * of the mailbox seen as such a category: its name, its EWS color index (see EwsCategoryMapper)
 * and the id of the mailbox's tag, -1 for a category that has no tag yet. Two categories are the
 * same category when their names are equal; color and tag id do not count.
 */
public class EwsCategory {

    private final String name;
    private final int color;
    private final int zId;

    public EwsCategory(String name, int color, int zId) {
        this.name = name;
        this.color = color;
        this.zId = zId;
    }

    public int getzId() {
        return zId;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof EwsCategory)) {
            return false;
        }
        String other = ((EwsCategory) o).name;
        return name == null ? other == null : name.equals(other);
    }

    @Override
    public int hashCode() {
        return name == null ? 0 : name.hashCode();
    }

    @Override
    public String toString() {
        return "EwsCategory [name=" + name + ", color=" + color + ", zId=" + zId + "]";
    }
}
