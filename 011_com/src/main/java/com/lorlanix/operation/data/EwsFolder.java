/*
 * Mutable holder for one folder's sync data: a change type, an int type, a parent folder id, a
 * server id string, a name and the Folder itself. The fields are filled through setters and
 * printed together by toString.
 */
package com.lorlanix.operation.data;

import com.lorlanix.cs.mailbox.Folder;
import com.lorlanix.ews.sync.MailItemChangeType;

public class EwsFolder {

	private MailItemChangeType changeType;
	private int type;
	/**
	 * Stays 0 until setParentFolderId is called, unlike EwsItem, whose parent and folder ids start
	 * at -1.
	 */
	private int parentFolderId;
	private String serverId;
	private String name;
	private Folder folder;

	public MailItemChangeType getChangeType() {
		return changeType;
	}
	public void setChangeType(MailItemChangeType changeType) {
		this.changeType = changeType;
	}

	public int getType () {
		return this.type;
	}
	public void setType(int type) {
		this.type = type;
	}

	/**
	 * The folder field is printed under the label lorlanixFolder.
	 */
	public String toString() {
		// Unset fields print as null or 0, and the Folder prints through its own toString.
		return "EwsFolder [ changeType="
			+ this.changeType
			+ ", type=" + this.type
			+ ", parentFolderId=" + this.parentFolderId
			+ ", serverId="
			+ this.serverId
			+ ", name=" + this.name
			+ ", lorlanixFolder=" + this.folder 
			+ "]";
	}

	public int getParentFolderId() {
		return parentFolderId;
	}
	public void setParentFolderId(int parentFolderId) {
		this.parentFolderId = parentFolderId;
	}
	
	public String getServerId() {
		return serverId;
	}
	public void setServerId(String serverId) {
		this.serverId = serverId;
	}
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	
	public Folder getFolder() {
		return folder;
	}
	public void setFolder(Folder folder) {
		this.folder = folder;
	}
}
