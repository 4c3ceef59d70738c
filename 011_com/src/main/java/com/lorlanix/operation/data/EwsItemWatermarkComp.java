/*
 * Orders EwsItem values by ascending change date. Long.compare is used so that large differences
 * cannot overflow, as subtracting and casting to int could.
 */
package com.lorlanix.operation.data;

import java.util.Comparator;

public class EwsItemWatermarkComp implements Comparator<EwsItem> {

	public int compare(EwsItem e1, EwsItem e2) {
		return Long.compare(e1.getChangeDate(), e2.getChangeDate());
	}
}
