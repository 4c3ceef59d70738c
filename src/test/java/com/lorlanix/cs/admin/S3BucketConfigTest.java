/*
 * Tests the admin handlers for global S3 bucket configurations and the utility methods behind
 * them. Setup starts the test server and a local S3 endpoint with the bucket "configs", then
 * registers the service on the admin servlet. Each handler is first called over SOAP, where it
 * must fault with the licence message and leave the global external store config unchanged. The
 * same request elements are then converted with JAXB and passed straight to
 * S3BucketGlobalConfigUtil. The state under test is a JSON string in the global config, with
 * entries under "global/s3BucketConfigurations" keyed by globalBucketUUID. Both tests write to
 * that shared config, so entries from one test remain for the other.
 */
package com.lorlanix.cs.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lorlanix.TestServer;
import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.soap.AdminConstants;
import com.lorlanix.common.soap.Element;
import com.lorlanix.cs.account.Config;
import com.lorlanix.cs.account.Provisioning;
import com.lorlanix.cs.account.soap.SoapProvisioning;
import com.lorlanix.cs.admin.util.S3BucketGlobalConfigUtil;
import com.lorlanix.cs.service.StoreManagerSoapService;
import com.lorlanix.soap.JaxbUtil;
import com.lorlanix.soap.SoapServlet;
import com.lorlanix.soap.admin.message.CreateS3BucketConfigRequest;
import com.lorlanix.soap.admin.message.DeleteS3BucketConfigRequest;
import com.lorlanix.soap.admin.message.EditS3BucketConfigRequest;
import com.lorlanix.soap.admin.message.GetS3BucketConfigResponse;
import com.lorlanix.soap.admin.message.ValidateS3BucketReachableRequest;
import com.lorlanix.storemanagers.LocalS3;

import org.dom4j.QName;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The global S3 bucket configurations. StoreManagerSoapService is registered as HsmInitializer's
 * initNetworkExtension does after its licence check; each of its handlers checks the
 * ObjectStoreSupportEnabled feature again, which the refusing licence daemon never grants, so over
 * SOAP they refuse, and what each does after that check is driven on the same requests.
 */
public class S3BucketConfigTest {

    /**
     * Compared as a whole string, so any change in the handler's wording fails every SOAP check.
     */
    private static final String NO_LICENCE = "system failure: Error: Your current license doesn't have the "
            + "ObjectStoreSupportEnabled feature enabled. Please contact Lorlanix support for assistance.";

    /**
     * Runs once for the class. The bucket "configs" must exist because every request built by
     * bucket() names it and validation contacts it.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        LocalS3.start();
        LocalS3.createBucket("configs");
        SoapServlet.addService("AdminServlet", new StoreManagerSoapService());
    }

    /**
     * Turns name/value pairs into <a n="name">value</a> children, so fields must have an even
     * length. For example, ("globalBucketUUID", "x") gives one child with n="globalBucketUUID" and
     * text "x".
     */
    private static Element request(QName name, String... fields) {
        Element request = new Element.XMLElement(name);
        for (int i = 0; i < fields.length; i += 2) {
            request.addElement("a").addAttribute("n", fields[i]).setText(fields[i + 1]);
        }
        return request;
    }

    /**
     * Six pairs point at the local S3 server. Pairs in more are appended after them, so a key
     * given again, such as "protocol", "https", appears twice. The test of the protocol expects
     * the appended value to be the one that is checked.
     */
    private static Element bucket(QName name, String... more) {
        String[] fields = { "bucketName", "configs", "protocol", "HTTP", "url", LocalS3.endpoint(), "region", "us-east-1",
                "accessKey", LocalS3.ACCESS_KEY, "secretKey", LocalS3.SECRET_KEY };
        // copyOf pads the array with nulls to the full length, and arraycopy then fills that tail
        // with the extra pairs.
        String[] all = java.util.Arrays.copyOf(fields, fields.length + more.length);
        System.arraycopy(more, 0, all, fields.length, more.length);
        return request(name, all);
    }

    /**
     * Authenticates as admin over SOAP on each call and returns the fault message. A request that
     * succeeds fails the test; the return after fail only satisfies the compiler.
     */
    private static String adminFault(Element request) throws Exception {
        SoapProvisioning prov = new SoapProvisioning();
        prov.soapSetURI(TestServer.adminUrl());
        prov.soapLorlanixAdminAuthenticate();
        try {
            prov.invoke(request);
            fail("no fault for " + request.getName());
            return null;
        } catch (ServiceException e) {
            return e.getMessage();
        }
    }

    /**
     * Returns the message of the ServiceException the call throws. Any other exception is not
     * caught and fails the test as an error.
     */
    private static String error(ThrowingCall call) {
        try {
            call.run();
            fail("no error");
            return null;
        } catch (ServiceException e) {
            return e.getMessage();
        }
    }

    /**
     * Lets the lambdas call methods that throw the checked ServiceException.
     */
    private interface ThrowingCall {
        void run() throws ServiceException;
    }

    /** The stored entry with the id. */
    private static JSONObject stored(String id) throws ServiceException {
        // Reads the current global config fresh on each call, so it sees writes made after the
        // test took its snapshot.
        JSONArray buckets = new JSONObject(Provisioning.getInstance().getConfig().getGlobalExternalStoreConfig())
                .getJSONArray("global/s3BucketConfigurations");
        for (int i = 0; i < buckets.length(); i++) {
            if (buckets.getJSONObject(i).getString("globalBucketUUID").equals(id)) {
                return buckets.getJSONObject(i);
            }
        }
        // Thrown when no entry has exactly this globalBucketUUID.
        throw new AssertionError("no entry " + id);
    }

    @Test
    public void bucketConfigurationsAreCreatedReadEditedValidatedAndMarkedDeleted() throws Exception {
        // before is a snapshot of the JSON string, used to prove that the refused SOAP calls
        // stored nothing.
        Config config = Provisioning.getInstance().getConfig();
        String before = config.getGlobalExternalStoreConfig();
        Element create = bucket(AdminConstants.CREATE_S3_BUCKET_CONFIG_REQUEST);
        // Five requests, one per handler. The made-up id "x" shows that the licence check comes
        // before any lookup, because every request gets the same fault.
        for (Element request : new Element[] { create, request(AdminConstants.GET_S3_BUCKET_CONFIG_REQUEST),
                request(AdminConstants.EDIT_S3_BUCKET_CONFIG_REQUEST, "globalBucketUUID", "x"),
                request(AdminConstants.DELETE_S3_BUCKET_CONFIG_REQUEST, "globalBucketUUID", "x"),
                bucket(AdminConstants.VALIDATE_S3_BUCKET_REACHABLE_REQUEST) }) {
            assertEquals(NO_LICENCE, adminFault(request));
        }
        assertEquals(before, config.getGlobalExternalStoreConfig());

        // The element that was refused over SOAP is converted and created directly.
        // createS3BucketConfig returns the new entry as JSON, which carries the generated id.
        CreateS3BucketConfigRequest createReq = JaxbUtil.elementToJaxb(create, CreateS3BucketConfigRequest.class);
        S3BucketGlobalConfigUtil.validateReqBeforeCreate(createReq);
        String id = new JSONObject(S3BucketGlobalConfigUtil.createS3BucketConfig(createReq)).getString("globalBucketUUID");
        JSONObject entry = stored(id);
        assertEquals("configs", entry.getString("bucketName"));
        // A newly created entry is stored as ACTIVE.
        assertEquals("ACTIVE", entry.getString("bucketStatus"));

        // Builds the get response from the stored JSON and converts it back to an element. The
        // search below shows that the id survives the JAXB round trip.
        GetS3BucketConfigResponse get = new GetS3BucketConfigResponse();
        get.setGlobalS3BucketConfigurations(
                S3BucketGlobalConfigUtil.parseJsonToGlobS3BucketConfs(config.getGlobalExternalStoreConfig()));
        Element got = JaxbUtil.jaxbToElement(get);
        boolean listed = false;
        for (Element conf : got.listElements("globalS3BucketConfiguration")) {
            for (Element a : conf.listElements("a")) {
                // The |= keeps listed true once any attribute matched.
                listed |= a.getAttribute("n").equals("globalBucketUUID") && a.getText().equals(id);
            }
        }
        assertTrue(listed);

        // Only the id and region are sent. The current config string is passed in, and the stored
        // entry is then read back to check the change.
        EditS3BucketConfigRequest edit = JaxbUtil.elementToJaxb(request(AdminConstants.EDIT_S3_BUCKET_CONFIG_REQUEST,
                "globalBucketUUID", id, "region", "eu-west-1"), EditS3BucketConfigRequest.class);
        S3BucketGlobalConfigUtil.validateAndEditS3BucketGlobalConfig(edit, config.getGlobalExternalStoreConfig());
        assertEquals("eu-west-1", stored(id).getString("region"));

        // Passes only when the local S3 server accepts these credentials and knows the bucket; any
        // failure throws and ends the test.
        S3BucketGlobalConfigUtil.validateS3BucketConfig(JaxbUtil.elementToJaxb(
                bucket(AdminConstants.VALIDATE_S3_BUCKET_REACHABLE_REQUEST), ValidateS3BucketReachableRequest.class));

        DeleteS3BucketConfigRequest delete = JaxbUtil.elementToJaxb(request(AdminConstants.DELETE_S3_BUCKET_CONFIG_REQUEST,
                "globalBucketUUID", id), DeleteS3BucketConfigRequest.class);
        // Delete marks the entry rather than removing it: stored(id) still finds it, now with the
        // status DELETED.
        S3BucketGlobalConfigUtil.deleteS3BucketGlobalConfig(delete, config.getGlobalExternalStoreConfig());
        assertEquals("DELETED", stored(id).getString("bucketStatus"));
    }

    @Test
    public void aMissingOrWrongFieldIsRefusedAndNothingIsStored() throws Exception {
        // A request without secretKey is refused with a message that names that field.
        assertEquals("invalid request: missing required field: secretKey", error(() -> S3BucketGlobalConfigUtil
                .validateReqBeforeCreate(JaxbUtil.elementToJaxb(request(AdminConstants.CREATE_S3_BUCKET_CONFIG_REQUEST,
                        "bucketName", "b", "url", "s3.test", "accessKey", "k"), CreateS3BucketConfigRequest.class))));
        // Protocol values are checked case-sensitively: "https" is refused, and the message lists
        // the accepted values.
        assertEquals("invalid request: Invalid value: https, valid values: [HTTPS, HTTP]", error(() -> S3BucketGlobalConfigUtil
                .validateReqBeforeCreate(JaxbUtil.elementToJaxb(bucket(AdminConstants.CREATE_S3_BUCKET_CONFIG_REQUEST,
                        "protocol", "https"), CreateS3BucketConfigRequest.class))));

        // A valid entry to run the refused edits against.
        CreateS3BucketConfigRequest create = JaxbUtil.elementToJaxb(bucket(AdminConstants.CREATE_S3_BUCKET_CONFIG_REQUEST),
                CreateS3BucketConfigRequest.class);
        String id = new JSONObject(S3BucketGlobalConfigUtil.createS3BucketConfig(create)).getString("globalBucketUUID");
        // Every edit below is given this same snapshot, so each one is validated against identical
        // state.
        String before = Provisioning.getInstance().getConfig().getGlobalExternalStoreConfig();
        // Each row holds the expected message followed by field pairs: no id, an unknown id, an
        // empty bucketName, and a status outside ACTIVE and DELETED.
        for (String[] edit : new String[][] {
                { "invalid request: missing required field: globalBucketUUID", "region", "eu-west-1" },
                { "invalid request: no S3 bucket configuration with globalBucketUUID nope", "globalBucketUUID", "nope" },
                { "invalid request: missing required field: bucketName", "globalBucketUUID", id, "bucketName", "" },
                { "invalid request: Invalid value: GONE, valid values: [ACTIVE, DELETED]", "globalBucketUUID", id,
                        "bucketStatus", "GONE" } }) {
            // copyOfRange drops the expected message, leaving only the pairs for request().
            EditS3BucketConfigRequest req = JaxbUtil.elementToJaxb(request(AdminConstants.EDIT_S3_BUCKET_CONFIG_REQUEST,
                    java.util.Arrays.copyOfRange(edit, 1, edit.length)), EditS3BucketConfigRequest.class);
            assertEquals(edit[0], error(() -> S3BucketGlobalConfigUtil.validateAndEditS3BucketGlobalConfig(req, before)));
        }
        // No refused edit wrote anything back to the global config.
        assertEquals(before, Provisioning.getInstance().getConfig().getGlobalExternalStoreConfig());

        // The local S3 server checks the signature and knows its buckets.
        for (Element validate : new Element[] {
                bucket(AdminConstants.VALIDATE_S3_BUCKET_REACHABLE_REQUEST, "secretKey", "not the secret"),
                bucket(AdminConstants.VALIDATE_S3_BUCKET_REACHABLE_REQUEST, "bucketName", "nosuchbucket") }) {
            // Cases: a wrong secret, which the server rejects by signature, and an unknown bucket.
            ValidateS3BucketReachableRequest req = JaxbUtil.elementToJaxb(validate, ValidateS3BucketReachableRequest.class);
            String error = error(() -> S3BucketGlobalConfigUtil.validateS3BucketConfig(req));
            // \w+ matches the bucket name, "configs" or "nosuchbucket", so both cases must give
            // the same form of message.
            assertTrue(error, error.matches("system failure: S3 bucket \\w+ is not reachable"));
        }
    }
}
