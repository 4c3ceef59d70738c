// Stand-in for the host server's search orders.
package com.lorlanix.cs.index;

public enum SortBy {
    NONE, DATE_ASC, DATE_DESC, NAME_ASC, NAME_DESC
}
