/*
 * Holds per-request state for mail web-service handlers: the authenticated account, its mailbox,
 * and the SOAP header values for culture, requested server version, time zone and returned server
 * version. populateWithAccountInfo must run first, since it fills the account and mailbox that the
 * getters return. The header fields are filled only through their setters.
 */
package com.lorlanix.ews.service;

import com.microsoft.schemas.exchange.services._2006.types.MailboxCultureType;
import com.microsoft.schemas.exchange.services._2006.types.RequestServerVersion;
import com.microsoft.schemas.exchange.services._2006.types.ServerVersionInfo;
import com.microsoft.schemas.exchange.services._2006.types.TimeZoneContextType;
import com.lorlanix.common.service.ServiceException;
import com.lorlanix.cs.account.Account;
import com.lorlanix.cs.mailbox.Mailbox;
import com.lorlanix.ews.auth.AuthenticationException;
import com.lorlanix.ews.auth.LorlanixAuth;
import com.lorlanix.ews.auth.LorlanixAuthentication;
import com.lorlanix.operation.remote.ZRemoteUtil;

import javax.xml.ws.Holder;
import javax.xml.ws.handler.MessageContext;

public class EwsService {
	protected Account account;
	protected Mailbox mailbox;
	public static final String NO_ERROR_CODE="NoError";
	public static final String SUCCESS = "Success";
	//User authentication context information
	protected LorlanixAuth lorlanixAuth;
	//MailboxCulture
	protected MailboxCultureType mailboxCulture;
	//ServerVersion
	protected RequestServerVersion requestVersion;
	//TimeZoneDefinition
	protected TimeZoneContextType timeZoneContext;
	/**
	 * A JAX-WS Holder, so a value placed in it is carried back to the caller as an out-parameter
	 * instead of replacing the field.
	 */
	protected Holder<ServerVersionInfo> serverVersion;

	/**
	 * Authentication runs first, and if it throws, no field changes. The mailbox is taken, and
	 * sync tracking begun on it, only when the account lives on this server; for a remote account
	 * the mailbox field keeps its previous value, which is null on a fresh instance.
	 */
	public void populateWithAccountInfo(String authHeader, MessageContext mc) throws AuthenticationException,ServiceException{
		lorlanixAuth = LorlanixAuthentication.authenticate(authHeader,mc);
		account = lorlanixAuth.getAccount();
		if (ZRemoteUtil.isOnLocalServer(account)) {
            mailbox = lorlanixAuth.getMailbox();
            mailbox.beginTrackingSync();
        }
	}

	public Account getAccount() {
		return account;
	}
	public Mailbox getMailbox() {
		return mailbox;
	}

	public MailboxCultureType getMailboxCulture() {
		return this.mailboxCulture;
	}

	public void setMailboxCulture(MailboxCultureType culture) {
		this.mailboxCulture = culture;
	}

	public RequestServerVersion getRequestVersion() {
		return requestVersion;
	}

	public void setRequestVersion(RequestServerVersion requestVersion) {
		this.requestVersion = requestVersion;
	}

	public TimeZoneContextType getTimeZoneContext() {
		return timeZoneContext;
	}

	public void setTimeZoneContext(TimeZoneContextType timeZoneContext) {
		this.timeZoneContext = timeZoneContext;
	}

	public Holder<ServerVersionInfo> getServerVersion() {
		return serverVersion;
	}

	public void setServerVersion(Holder<ServerVersionInfo> serverVersion) {
		this.serverVersion = serverVersion;
	}
}
