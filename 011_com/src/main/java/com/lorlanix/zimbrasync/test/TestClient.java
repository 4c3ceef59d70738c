/*
 * Sends one HTTP POST to the sync extension and prints the response body. User, device id, device
 * type and command go in the query string. The headers and Basic authentication are built from
 * fixed constants, and only the host can be set from outside.
 */
package com.lorlanix.zimbrasync.test;

import java.io.IOException;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.methods.PostMethod;

public class TestClient {

	// The server (host[:port]) is a setting: -Dzimbrasync.test.host=localhost:7070
	private static final String HOST = System.getProperty("zimbrasync.test.host", "192.168.0.111");
	private static final String URL = "service/extension/zimbrasync";
	private static final String USER = "testuser";
	private static final String DEVICEID = "IH1POXENA";
	private static final String DEVICETYPE = "SmartPhone";
	private static final String CMD = "FolderSync";
	private static final String PASS = "PASSWORD";
	
	public static void main(String[] args) throws Exception{
    //get the client
    HttpClient client = new HttpClient();
		
		// HOST may carry a port, since it is placed straight after the scheme.
		String url = "http://" + HOST + "/" + URL + "?User=" + USER
			+ "&DeviceId=" + DEVICEID + "&DeviceType=" + DEVICETYPE
			+ "&Cmd=" + CMD;

        // create method object
        PostMethod method = new PostMethod(url);
        method.setHttp11(true);
        
        method.setRequestHeader("Accepted-Language", "en-us");
        method.setRequestHeader("MS-ASProtocolVersion", "2.0");
        method.setRequestHeader("User-Agent", "Microsoft-SmartPhone/3.0");
        // The Host header repeats HOST, port included when the property gives one.
        method.setRequestHeader("Host", HOST);
        method.setRequestHeader("Connection", "Keep-Alive");
        method.setRequestHeader("Cache-Control", "no-cache");

        byte[] userPass = (USER + ":" + PASS).getBytes();
        // Basic credentials are the Base64 form of USER:PASS; getBytes here uses the platform
        // default charset.
        String basicAuth = "Basic " + new String(Base64.encodeBase64(userPass));
        method.setRequestHeader("Authorization", basicAuth);
		
        // Transport errors are printed, and the program then returns without reading the
        // response body.
        try {
			// The returned status code is not checked, so the body is printed for error responses
			// too.
			client.executeMethod(method);
		} catch (HttpException e) {
			e.printStackTrace();
			return;
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		
		// The body bytes are decoded with the platform default charset.
		System.out.println(new String(method.getResponseBody()));
	}
}
