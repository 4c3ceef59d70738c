/*
 * Holds one collection's sync settings: its id, class, sync-key prefix, filter and body
 * preferences. Equality and hashing use only the id, the filter and the text form of the body
 * preference map. As a result, two entries that differ only in class or sync-key prefix are equal.
 */
package com.lorlanix.zimbrasync.commands;

import com.google.common.base.Objects;
import com.lorlanix.zimbrasync.commands.CollectionSync.CollectionClass;
import com.lorlanix.zimbrasync.commands.CollectionSync.FilterType;
import com.lorlanix.zimbrasync.data.BodyPreference;
import com.lorlanix.zimbrasync.data.BodyType;

import java.util.Map;

public class CollectionInfo {
	private final int collectionId;
	private final CollectionClass cClass;
	private final String syncKeyPrefix;
	private final FilterType filter;
	private final Map<BodyType, BodyPreference> bodyPreferences;

	public CollectionInfo(int collectionId, CollectionClass cClass,
			String syncKeyPrefix, FilterType filter,
			Map<BodyType, BodyPreference> bodyPreferences) {
		this.collectionId = collectionId;
		this.cClass = cClass;
		this.syncKeyPrefix = syncKeyPrefix;
		this.filter = filter;
		this.bodyPreferences = bodyPreferences;
	}

	public int getCollectionId() {
		return this.collectionId;
	}

	public CollectionClass getCollectionClass() {
		return this.cClass;
	}

	public String getSyncKeyPrefix() {
		return this.syncKeyPrefix;
	}

	public FilterType getFilter() {
		return this.filter;
	}

	public Map<BodyType, BodyPreference> getBodyPreferences() {
		return this.bodyPreferences;
	}

	@Override
	public int hashCode() {
		// This hashes the same map string that equals compares, keeping the two consistent. The
		// map must be non-null for both.
		return Objects.hashCode(collectionId, filter,
				bodyPreferences.toString());
	}

	@Override
	public boolean equals(Object other) {
		if (other instanceof CollectionInfo) {
			CollectionInfo theOther = (CollectionInfo) other;
			return collectionId == theOther.collectionId
					&& Objects.equal(filter, theOther.filter)
					&& Objects.equal(bodyPreferences.toString(),
							theOther.bodyPreferences.toString());
		}
		return false;
	}

	@Override
	public String toString() {
		// The text form starts with the class, which equals and hashCode ignore.
		return cClass + ":" + collectionId + ":" + filter + ":"
				+ bodyPreferences;
	}
}
