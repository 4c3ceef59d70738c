/*
 * Holds one item's change data, parsed once from a map of string columns into typed fields. Only
 * getters are offered, so the parsed values cannot change after construction. EwsItemWatermarkComp
 * orders these objects by changeDate.
 */
package com.lorlanix.operation.data;

import com.lorlanix.cs.mailbox.MailItem;

import java.util.Map;

public class EwsItem {

	private int id;
	private MailItem.Type type;
	/**
	 * These -1 defaults never survive a successful construction, because the constructor assigns
	 * both fields from the map.
	 */
	private int parentId = -1;
	private int folderId = -1;
	private String prevFolders;
	private long date;
	private int modContent;
	private String uuid;
	private long changeDate;
	
	/**
	 * Every key read here except prev_folders must be present and numeric. A missing key hands
	 * null to the parse call, which throws NumberFormatException, so no object is created. The
	 * type value is parsed as a byte, so a value above 127 also fails.
	 */
	public EwsItem(Map<String, String> itemInfo) {
		this.id = Integer.parseInt(itemInfo.get("id"));
		this.type = MailItem.Type.of(Byte.parseByte(itemInfo.get("type")));
		this.parentId = Integer.parseInt(itemInfo.get("parent_id"));
		this.folderId = Integer.parseInt(itemInfo.get("folder_id"));
		this.prevFolders = itemInfo.get("prev_folders");
		this.date = Long.parseLong(itemInfo.get("date"));
		// The mod_metadata column fills modContent, and getModifiedSequence returns it.
		this.modContent = Integer.parseInt(itemInfo.get("mod_metadata"));
		this.changeDate = Long.parseLong(itemInfo.get("change_date"));
	}
	
	public int getId() {
		return id;
	}
	
	public MailItem.Type getType() {
		return type;
	}
	
	public long getChangeDate() {
		return changeDate;
	}

	public int getParentId() {
		return parentId;
	}
	
	public int getFolderId() {
		return folderId;
	}
	
	public String getPrevFolders() {
		return prevFolders;
	}

	public long getDate() {
		return date;
	}

	public int getModifiedSequence() {
		return modContent;
	}

	public String getUuid() {
		return uuid;
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("EwsItem [id=");
		builder.append(this.id);
		builder.append(", type=");
		builder.append(this.type);
		builder.append(", parentId=");
		builder.append(this.parentId);
		builder.append(", folderId=");
		builder.append(this.folderId);
		builder.append(", ");
		// The prevFolders part is printed only when the field is non-null, and date always
		// follows.
		if (this.prevFolders != null) {
			builder.append("prevFolders=");
			builder.append(this.prevFolders);
			builder.append(", ");
		}
		builder.append("date=");
		builder.append(this.date);
		builder.append(", modContent=");
		builder.append(this.modContent);
		builder.append(", ");
		if (this.uuid != null) {
			builder.append("uuid=");
			builder.append(this.uuid);
		}
		builder.append("]");
		return builder.toString();
	}
}
