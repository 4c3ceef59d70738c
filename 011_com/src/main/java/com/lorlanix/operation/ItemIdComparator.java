/*
 * Orders Integer item ids ascending by natural order; a null id throws NullPointerException.
 */
package com.lorlanix.operation;

import java.util.Comparator;

public class ItemIdComparator implements Comparator<Integer> {

	public int compare(Integer o1, Integer o2) {
		return o1.compareTo(o2);
	}
}
