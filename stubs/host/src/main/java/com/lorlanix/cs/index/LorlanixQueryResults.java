// Stand-in for the host server's search results: the hits in order.
package com.lorlanix.cs.index;

import java.util.Iterator;
import java.util.List;

public class LorlanixQueryResults implements AutoCloseable {

    private final Iterator<LorlanixHit> hits;

    public LorlanixQueryResults(List<LorlanixHit> hits) {
        this.hits = hits.iterator();
    }

    public boolean hasNext() {
        return hits.hasNext();
    }

    public LorlanixHit getNext() {
        return hits.next();
    }

    @Override
    public void close() {
    }
}
