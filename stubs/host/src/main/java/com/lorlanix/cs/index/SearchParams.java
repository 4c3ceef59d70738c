// Stand-in for the host server's search parameters: the query, the item types, the order and how
// many hits a chunk holds (the others are taken and not used by this stand-in's search).
package com.lorlanix.cs.index;

import com.lorlanix.cs.mailbox.MailItem;

import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

public class SearchParams {

    /** What a hit carries. */
    public enum Fetch {
        NORMAL, IDS
    }

    private String queryString = "";
    private Set<MailItem.Type> types;
    private SortBy sortBy = SortBy.NONE;
    private int chunkSize;
    private TimeZone timeZone;
    private Locale locale;
    private boolean prefetch;
    private Fetch fetchMode = Fetch.NORMAL;

    public void setQueryString(String queryString) {
        this.queryString = queryString;
    }

    public String getQueryString() {
        return queryString;
    }

    public void setTypes(Set<MailItem.Type> types) {
        this.types = types;
    }

    public Set<MailItem.Type> getTypes() {
        return types;
    }

    public void setSortBy(SortBy sortBy) {
        this.sortBy = sortBy;
    }

    public SortBy getSortBy() {
        return sortBy;
    }

    public void setChunkSize(int chunkSize) {
        this.chunkSize = chunkSize;
    }

    public int getChunkSize() {
        return chunkSize;
    }

    public void setTimeZone(TimeZone timeZone) {
        this.timeZone = timeZone;
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    public void setPrefetch(boolean prefetch) {
        this.prefetch = prefetch;
    }

    public void setFetchMode(Fetch fetchMode) {
        this.fetchMode = fetchMode;
    }
}
