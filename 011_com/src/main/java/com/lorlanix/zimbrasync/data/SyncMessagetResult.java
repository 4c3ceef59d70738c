package com.lorlanix.zimbrasync.data;

import com.lorlanix.client.ZMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * Holder wrapper to keep up sync iterations and messages
 */
public class SyncMessagetResult {
	private int nextToken;
	/**
	 * Both lists start empty, so addModified and addMoved work without a setter being called
	 * first. A setter replaces the list itself, so later adds go into the caller's list, and after
	 * passing null an add throws NullPointerException.
	 */
	private List<ZMessage> modified = new ArrayList<>();
	private List<Integer> moved = new ArrayList<>();

	/**
	 * @return next sync token
	 */
	public int getNextToken() {
		return nextToken;
	}

	/**
	 * @param nextToken
	 *            the nextToken to set
	 */
	public void setNextToken(int nextToken) {
		this.nextToken = nextToken;
	}

	/**
	 * @return the list of modified messages
	 */
	public List<ZMessage> getModified() {
		return modified;
	}

	/**
	 * @param modified
	 *            the modified to set
	 */
	public void setModified(List<ZMessage> modified) {
		this.modified = modified;
	}

	/**
	 * Add modified message to list
	 * 
	 * @param zMessage
	 *            message to add
	 */
	public void addModified(ZMessage zMessage) {
		this.modified.add(zMessage);

	}

	/**
	 * @return the moved list
	 */
	public List<Integer> getMoved() {
		return moved;
	}

	/**
	 * @param moved
	 *            the moved to set
	 */
	public void setMoved(List<Integer> moved) {
		this.moved = moved;
	}

	/**
	 * Add to moved
	 * 
	 * @param moved
	 *            item
	 */
	public void addMoved(Integer moved) {
		this.moved.add(moved);
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		// Only the token and the two list sizes are printed, never the list contents.
		builder.append("token: " + this.nextToken).append("; modified [").append(this.modified.size()).append("]")
				.append("; moved [").append(this.moved.size()).append("].");
		return builder.toString();
	}
}
