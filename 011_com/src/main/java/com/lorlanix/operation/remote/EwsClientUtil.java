/*
 * Helpers for calling EWS, through a JAX-WS client, on the server that hosts a given account.
 * getPortType uses ZRemoteUtil to find that server's WSDL URL and to decode the Basic credentials,
 * then returns a port whose requests carry those credentials. The other static methods build the
 * small header objects such calls take: mailbox culture, time zone context, requested server
 * version and a preset server version holder. No state is kept between calls.
 */
package com.lorlanix.operation.remote;

import com.microsoft.schemas.exchange.services._2006.messages.ExchangeService;
import com.microsoft.schemas.exchange.services._2006.messages.ExchangeServicePortType;
import com.microsoft.schemas.exchange.services._2006.types.ExchangeVersionType;
import com.microsoft.schemas.exchange.services._2006.types.MailboxCultureType;
import com.microsoft.schemas.exchange.services._2006.types.RequestServerVersion;
import com.microsoft.schemas.exchange.services._2006.types.ServerVersionInfo;
import com.microsoft.schemas.exchange.services._2006.types.TimeZoneContextType;
import com.microsoft.schemas.exchange.services._2006.types.TimeZoneDefinitionType;
import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.util.Pair;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.Holder;

public final class EwsClientUtil {
	
	/**
	 *
	 * @param authHeader - the HTTP Basic Authorization header value whose credentials are passed on
	 * @param targetAcctId - id of the account whose server hosts the target EWS
	 * @return a EWS web service port type which can be used to make requests to other Lorlanix servers
	 * @throws MalformedURLException if cannot get the endpoint for given service name 
	 */
	public static ExchangeServicePortType getPortType(String authHeader, String targetAcctId) throws MalformedURLException, ServiceException {
		// The "?WSDL" suffix makes the URL point at the service description, which the
		// ExchangeService constructor below reads to bind the port.
		String serviceURL = ZRemoteUtil.getServiceURL( targetAcctId, "/service/extension/zimbraews/ExchangeServicePort?WSDL");
		URL wsdlUrl = new URL(serviceURL);
		// If the decoded credentials hold no colon, both parts are null and are stored that way
		// below.
		Pair <String,String>userData = ZRemoteUtil.getUserAuthInfo(authHeader);
		QName qname = new QName("http://schemas.microsoft.com/exchange/services/2006/messages", "ExchangeService");
		ExchangeService service = new ExchangeService(wsdlUrl, qname);
		ExchangeServicePortType  portType = service.getExchangeServicePort();

		BindingProvider bindingProvider = (BindingProvider) portType;
		Map<String, Object> requestContext = bindingProvider.getRequestContext();
		
		// These standard JAX-WS properties make each call on this port send HTTP Basic
		// authentication with the caller's user name and password.
		requestContext.put(BindingProvider.USERNAME_PROPERTY, userData.getFirst());
		requestContext.put(BindingProvider.PASSWORD_PROPERTY, userData.getSecond()); 

		return portType;
	}
	
	public static MailboxCultureType getMailboxCultureType(String locale) {
		MailboxCultureType mct = new MailboxCultureType();
		mct.setValue(locale);
		return mct;
	}
	
	public static TimeZoneContextType getTimezoneObj(String id) {
		TimeZoneContextType tz = new TimeZoneContextType();
		TimeZoneDefinitionType tzT = new TimeZoneDefinitionType();
		tzT.setId(id);
		tz.setTimeZoneDefinition(tzT);
		return tz;
	}
	
	public static RequestServerVersion getReqVersion() {
		RequestServerVersion rsv = new RequestServerVersion();
		rsv.setVersion(ExchangeVersionType.EXCHANGE_2010);
		return rsv;
	}
	
	/**
	 * The value is wrapped in a Holder because JAX-WS passes header values the service may replace
	 * through Holder objects. The version numbers are fixed here, not read from any server.
	 */
	public static Holder<ServerVersionInfo> getServerVersion() {
		ServerVersionInfo svinfo = new ServerVersionInfo();
		svinfo.setMajorVersion(14);
		svinfo.setMajorBuildNumber(218);
		svinfo.setMinorVersion(1);
		svinfo.setMinorBuildNumber(14);
		Holder<ServerVersionInfo> serverVersion = new Holder<ServerVersionInfo>(svinfo);
		return serverVersion;
	}
}
