package com.lorlanix.zimbrasync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.binary.Base64;
import org.junit.Test;

/**
 * The base64-encoded query string of MS-ASHTTP, read the way the servlet reads it.
 */
public class Base64SyncRequestTest {

    private static HttpServletRequest request(String query) {
        return (HttpServletRequest) Proxy.newProxyInstance(Base64SyncRequestTest.class.getClassLoader(),
                new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> {
                    switch (method.getName()) {
                    case "getQueryString":
                        return query;
                    case "getHeader":
                        return "User-Agent".equals(args[0]) ? "Device/1.0" : null;
                    case "getContentLength":
                        return 0;
                    default:
                        return null;
                    }
                });
    }

    private static void param(ByteArrayOutputStream out, int tag, byte[] value) {
        out.write(tag);
        out.write(value.length);
        out.write(value, 0, value.length);
    }

    @Test
    public void readsTheBinaryForm() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(141); // 14.1
        out.write(0); // Sync
        out.write(0x09);
        out.write(0x04); // locale
        byte[] deviceId = { 0x01, 0x23, (byte) 0xAB, (byte) 0xCD };
        out.write(deviceId.length);
        out.write(deviceId, 0, deviceId.length);
        out.write(4);
        out.write(new byte[] { 0x15, (byte) 0xCD, 0x5B, 0x07 }, 0, 4); // 123456789
        byte[] type = "SmartPhone".getBytes(StandardCharsets.US_ASCII);
        out.write(type.length);
        out.write(type, 0, type.length);
        param(out, 8, "jane".getBytes(StandardCharsets.US_ASCII));
        param(out, 3, "257".getBytes(StandardCharsets.US_ASCII));
        param(out, 7, new byte[] { 0x03 });
        String query = Base64.encodeBase64String(out.toByteArray()).replace("+", "%2B").replace("/", "%2F")
                .replace("=", "%3D");

        Base64SyncRequest req = new Base64SyncRequest(request(query));
        assertEquals("14.1", req.getProtocolVersion());
        assertEquals("Sync", req.getCmd());
        assertEquals("0123ABCD", req.getDeviceId());
        assertEquals("123456789", req.getPolicyKey());
        assertEquals("SmartPhone", req.getDeviceType());
        assertEquals("jane", req.getUser());
        assertEquals("257", req.getItemId());
        assertEquals("T", req.getSaveInSent());
        assertEquals("T", req.getAcceptMultiPart());
        assertEquals("Device/1.0", req.getUserAgent());
        assertNull(req.getCollectionId());
    }

    @Test
    public void refusesWhatIsNotTheBinaryForm() {
        for (String query : new String[] { null, "", "AAAA", Base64.encodeBase64String(new byte[] { (byte) 141, 99 }) }) {
            try {
                new Base64SyncRequest(request(query));
                fail("read " + query);
            } catch (LorlanixSyncException expected) {
            }
        }
    }
}
