/*
 * Static helpers for the remote EWS code, with no shared state. They look up an account through
 * Provisioning to learn whether it lives on this server, which server hosts it and the service URL
 * there. They also parse folder ids and Basic Authorization headers. EwsClientUtil.getPortType
 * combines getServiceURL and getUserAuthInfo.
 */
package com.lorlanix.operation.remote;

import com.lorlanix.common.account.Key;
import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.util.Pair;
import com.lorlanix.common.util.LorlanixLog;
import com.lorlanix.cs.account.Account;
import com.lorlanix.cs.account.Provisioning;
import com.lorlanix.cs.account.Server;
import com.lorlanix.cs.httpclient.URLUtil;

import org.apache.commons.codec.binary.Base64;

public final class ZRemoteUtil {
    
    public static boolean isOnLocalServer(Account account) throws ServiceException {
        boolean local = false;
        local = Provisioning.onLocalServer(account);
        LorlanixLog.ews.info("The account: " + account.getId() + " is on " + (local? "local" : " remote") + " server.");
        return local;
    }
    
    /**
     * Does the same test as the Account overload, but loads the account by id first.
     */
    public static boolean isOnLocalServer(String accountId)  throws ServiceException {
        boolean localAccount = false;
        Provisioning prov = Provisioning.getInstance();
        Account account = prov.get(Key.AccountBy.id, accountId);
        localAccount = Provisioning.onLocalServer(account);
        LorlanixLog.ews.info("The account: " + account.getId() + " is on " + (localAccount? "local" : " remote") + " server.");
        return localAccount;
    }
    
    /**
     * Returns the number after the first colon, so "12:257" gives 257 and input without a colon
     * gives -1. If the text after the colon is not a plain integer, as in "a:b:3" whose tail is
     * "b:3", NumberFormatException is thrown.
     */
    public static int extractId(String folderIdRecd) {
        int id = -1;
        if (folderIdRecd.indexOf(":") != -1) {
            int index = folderIdRecd.indexOf(":");
            folderIdRecd = folderIdRecd.substring(index + 1);
            id = Integer.parseInt(folderIdRecd);
        }
        return id;
    }
    
    public static String getTargetServerHostname(String targetAcctId) throws ServiceException {
        Provisioning prov = Provisioning.getInstance();
        Account targetAcct = prov.getAccountById(targetAcctId);
        Server server = prov.getServer(targetAcct);
        String hostname = server.getAttr(Provisioning.A_lorlanixServiceHostname);
        if (LorlanixLog.ews.isDebugEnabled()) {
            LorlanixLog.ews.debug("Target host is: %s for account %s: ", hostname, targetAcctId);
        }
        return hostname;
    }

    public static String getServiceURL(String acctId, String path) throws ServiceException {
        Provisioning prov = Provisioning.getInstance();
        Account acct = prov.getAccountById(acctId);
        Server server = prov.getServer(acct);
        String serviceURL = URLUtil.getServiceURL(server, path,true);
        LorlanixLog.ews.debug("serviceURL is: %s", serviceURL);
        return serviceURL;
    }
    
    public static Pair<String, String> getUserAuthInfo(final String authHeader) {
    	/*
    	 * Get the user name and password from the Basic header:
    	 * Request Authorization header value will look like:  "Basic <base64 of user:password>"
    	 */
    	int endIndexOfBasic = 5;
    	// Drops the first five characters, the length of "Basic". A header shorter than that
    	// throws StringIndexOutOfBoundsException.
    	String authToken = authHeader.substring(endIndexOfBasic);
    	byte[] buf = Base64.decodeBase64(authToken.getBytes()); 
    	// Uses the platform default charset, so non-ASCII credentials depend on the JVM setting.
    	String credentials = new String(buf);
    	String userName = null;
    	String password = null;
    	// Splits at the first colon only, so "u:p:q" gives user "u" and password "p:q".
    	int index = credentials.indexOf(":");
    	if (index > -1) {
    		userName = credentials.substring(0, index);
    		password = credentials.substring(index + 1);
    	}
    	return new Pair(userName,password);
    }

    /**
     * Prints the user name and password decoded from a sample header, separated by a comma.
     */
    public static void main(String [] args) {
    	String basic = "Basic dXNlcjE6dGVzdDEyMw==";
    	Pair<String, String> data = ZRemoteUtil.getUserAuthInfo(basic );
    	System.out.println(data.getFirst() + "," + data.getSecond());
    }
}
