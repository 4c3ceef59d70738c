package com.lorlanix.ews.auth;

import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.util.RemoteIP;
import com.lorlanix.common.util.LorlanixLog;
import com.lorlanix.cs.account.Provisioning;
import com.lorlanix.cs.account.Server;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.xml.ws.handler.MessageContext;

public  final class AuthUtil {
	/**
	 * Matches one digit, whitespace, dot or semicolon; getUserAgent deletes every match, so
	 * "Windows NT 5.1" shrinks to "WindowsNT".
	 */
	private static final Pattern CLEAN_USERAGENT_STR = Pattern.compile("[\\d\\s\\.;]");

	private AuthUtil() {
	    
	}
	
	/**
	 * Returns the first Authorization value unchanged, scheme prefix included. Throws
	 * AuthenticationException when the header is missing, has no values, or its first value is
	 * null or empty.
	 */
	public static String getAuthHeader(MessageContext mc)
            throws AuthenticationException {

        Map httpHeaders = (Map) mc
                .get(MessageContext.HTTP_REQUEST_HEADERS);
        if (LorlanixLog.ews.isDebugEnabled()) {
            Set<String> headers = httpHeaders.keySet();
            Iterator<String> iterator = headers.iterator();
            while(iterator.hasNext()) {
                String key = iterator.next();
                // Authorization is left out so the credentials are not written to the log along
                // with the other headers.
                if (!key.equals(AUTHORIZATION)) {
                  LorlanixLog.ews.info(key+", "  + httpHeaders.get(key));
                }
            }
        }
        ArrayList<String> list = (ArrayList<String>) httpHeaders
                .get(AUTHORIZATION);
        if (list == null) {
            LorlanixLog.ews.info("Authorization Header not received.");
            throw new AuthenticationException(
                    "Authentication failed! This WS needs BASIC Authentication!  The Authorization header was empty");
        } else if ((list != null) && (list.size() != 0)) {
            String authToken = list.get(0);
            if (authToken != null && !authToken.isEmpty()) {
                return authToken;
            } else {
                LorlanixLog.ews
                        .error("The BASIC authentictaion header is empty.");
                
                throw new AuthenticationException(
                    "The BASIC authentication header is empty. The authentication token recieved was " + authToken);
            }

        } else {
            LorlanixLog.ews
                    .error("Authentication failed! This WS needs BASIC Authentication!  The Authorization header value was  "
                            + list);
            
            throw new AuthenticationException("Authentication failed! This WS needs BASIC Authentication!  The Authorization header value was  " 
                    + list);
        }
    }
	
	public static String getOrigIp(HttpServletRequest req) {
        RemoteIP remoteIp = new RemoteIP(req, getTrustedIPs());
        if (LorlanixLog.ews.isDebugEnabled()) {
            LorlanixLog.ews.debug("Remote IP "+remoteIp.getOrigIP());
        }
        return remoteIp.getOrigIP();
    }

    public static String getClientIp(HttpServletRequest req) {
        RemoteIP remoteIp = new RemoteIP(req, getTrustedIPs());
        if (LorlanixLog.ews.isDebugEnabled()) {
            LorlanixLog.ews.debug("Client IP "+remoteIp.getClientIP());
        }
        return remoteIp.getClientIP();
    }

    /**
     * Trusted proxies come from the local server's lorlanixMailTrustedIP. If that lookup fails,
     * TrustedIPs is built from null, which the warning reports as trusting only localhost. Each
     * call reads provisioning again.
     */
    public static RemoteIP.TrustedIPs getTrustedIPs() {
        try {
            Server server = Provisioning.getInstance().getLocalServer();
            return new RemoteIP.TrustedIPs(server.getMultiAttr(Provisioning.A_lorlanixMailTrustedIP));
        } catch (ServiceException e) {
            LorlanixLog.misc.warn("failed to get trusted IPs, only localhost will be trusted", e);
            return new RemoteIP.TrustedIPs(null);
        }
    }

    public static String getUserAgent(MessageContext mc) {
        String userAgent = null;
        Map<String, ArrayList<String>> httpHeaders = (Map<String, ArrayList<String>>) mc
                .get(MessageContext.HTTP_REQUEST_HEADERS);
        ArrayList<String> list = (ArrayList<String>) httpHeaders
                .get(USER_AGENT);

        if ((list == null) || (list.size() == 0)) {
          LorlanixLog.ews.warn("User-Agent not received");
          // A missing or empty header gives "" rather than null, so callers can use the result
          // directly.
          userAgent  = "";
        } else {
            userAgent = list.get(0);
            String rawUserAgent = userAgent;
            
            //Remove digits, space and some special characters. This limitation is set to avoid having too large a device ID.
            //The results string contanis device OS (for ex. Windows NT 5.1) stripped of special characters.
            userAgent = CLEAN_USERAGENT_STR.matcher(userAgent).replaceAll("");
           
            // A string of exactly 64 characters is shortened too; the limit applies to the already
            // cleaned text.
            if (userAgent.length()>=MAX_SIZE_METADATA_SECTION) {
                //still the user agent string is greater than max metadata section
                //this is a special case. Spearated the user_agent on delimiters ;, "Windows" "NT" "5.1" 
                //The full user_agent string is contained in multuiple pairs of parenthesis ()
                //Lets remove anything after ( in each section and contactenate them into a string.
                String[] deviceIdNames = rawUserAgent.split(";");
                StringBuilder sb = new StringBuilder();
                for(String s: deviceIdNames) {
                    // Everything from the first "(" onward is dropped, so "Foo(bar" keeps "Foo".
                    int index = s.indexOf("(");
                    if (index!=-1) {
                        s = s.substring(0, index);
                    }
                    s = CLEAN_USERAGENT_STR.matcher(s).replaceAll("");
                    sb.append(s+"_");
                }
                userAgent = sb.toString();
                // Each section was followed by "_", so dropping the last character removes the one
                // after the final section.
                userAgent = userAgent.substring(0, userAgent.length() - 1);
                if (userAgent.length()>=MAX_SIZE_METADATA_SECTION) {
                  //still too long, keep half the string
                  userAgent = userAgent.substring(0, userAgent.length() / 2);
                }
                LorlanixLog.ews.info("Stripped down device Id: " + userAgent);
            }
        }
        if (LorlanixLog.ews.isDebugEnabled())
          LorlanixLog.ews.debug("User-Agent "+ userAgent);
        
        return userAgent;
    }
    private static int MAX_SIZE_METADATA_SECTION = 64;

    public static final String USER_AGENT = "User-Agent";
    public static final String AUTHORIZATION = "Authorization";
}
