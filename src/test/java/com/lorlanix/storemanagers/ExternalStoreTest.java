/*
 * Tests storing, reading and deleting mail blobs on external volumes through GenericStoreManager,
 * against a local S3 server and a directory-backed OpenIO client. setUp runs once before the
 * tests. It starts the server and local S3, creates a bucket, one system-resource mailbox and
 * three external secondary volumes. It then writes the global bucket configuration and the
 * server's per-volume store configuration that StoreProfileProvider reads. Most tests build a
 * manager from a volume's profile; one instead checks the manager the server itself starts, which
 * finds no licence. S3 writes are checked by reading LocalS3's object files directly rather than
 * through the store manager.
 */
package com.lorlanix.storemanagers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lorlanix.TestServer;
import com.lorlanix.common.service.ServiceException;
import com.lorlanix.cs.account.Provisioning;
import com.lorlanix.cs.license.VolumeLicenseQualifier;
import com.lorlanix.cs.mailbox.Mailbox;
import com.lorlanix.cs.mailbox.MailboxManager;
import com.lorlanix.cs.service.util.VolumeQualifier;
import com.lorlanix.cs.store.MailboxBlob;
import com.lorlanix.cs.store.StagedBlob;
import com.lorlanix.cs.store.StoreManager;
import com.lorlanix.cs.volume.Volume;
import com.lorlanix.cs.volume.VolumeManager;
import com.lorlanix.soap.admin.type.VolumeInfo;
import com.lorlanix.storemanagers.backend.s3.AwsS3StoreBackend;
import com.lorlanix.storemanagers.store.GenericStoreManager;
import com.lorlanix.storemanagers.storeprofile.StoreProfileProvider;

import io.openio.sds.exceptions.ObjectNotFoundException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.AccessDeniedException;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * External volumes whose store manager is GenericStoreManager, on the local S3 server and on the
 * OpenIO client stand-in. The store manager checks the licence at its startup and the licence
 * daemon stand-in refuses everything, so the jobs are driven on a manager given its volume's
 * profile as startup gives it after the check (and as the blob mover does).
 */
public class ExternalStoreTest {

    /**
     * These ids must match the volumeId entries in the server store configuration written in
     * setUp; 10 and 12 share bucket b-1 but use the prefixes vol10 and vol12, which the object
     * paths checked below include.
     */
    private static final short S3_VOLUME = 10;
    private static final short OPENIO_VOLUME = 11;
    private static final short AWS_VOLUME = 12;
    /**
     * Shared by every test and set only in setUp.
     */
    private static Mailbox mbox;

    @BeforeClass
    public static void setUp() throws Exception {
        TestServer.start();
        LocalS3.start();
        LocalS3.createBucket("mailstore");
        // A fresh temporary directory each run, set before any OpenIO volume's manager is built.
        System.setProperty("openio.sds.dir", Files.createTempDirectory("openio").toString());
        Provisioning prov = Provisioning.getInstance();
        prov.createDomain("sm.test", new HashMap<>());
        // A system resource takes no licence seat.
        mbox = MailboxManager.getInstance().getMailboxByAccount(prov.createAccount("user@sm.test", "secret1",
                new HashMap<>(Collections.singletonMap(Provisioning.A_lorlanixIsSystemResource, "TRUE"))));
        VolumeManager volumes = VolumeManager.getInstance();
        // The volumes must exist before a profile is asked for, since getStoreProfile fails for an
        // unknown or internal volume.
        for (short id : new short[] { S3_VOLUME, OPENIO_VOLUME, AWS_VOLUME }) {
            volumes.create(new Volume(id, Volume.TYPE_MESSAGE_SECONDARY, "external" + id, null, Volume.StoreType.EXTERNAL,
                    GenericStoreManager.class.getName(), false));
        }
        // Declares one bucket, b-1, pointing at the local S3 endpoint with its keys; the S3 volume
        // entries refer to it through globalBucketConfigId.
        prov.getConfig().setGlobalExternalStoreConfig("{\"global/s3BucketConfigurations\": [{\"globalBucketUUID\": \"b-1\","
                + " \"bucketName\": \"mailstore\", \"protocol\": \"HTTP\", \"url\": \"" + LocalS3.endpoint() + "\","
                + " \"region\": \"us-east-1\", \"accessKey\": \"" + LocalS3.ACCESS_KEY + "\", \"secretKey\": \""
                + LocalS3.SECRET_KEY + "\", \"bucketStatus\": \"ACTIVE\"}]}");
        // Volume 11 names its own OpenIO url, port, account and namespace and no bucket; volume 12
        // differs from 10 by storeProvider AWS_S3, useInFrequentAccess and its prefix.
        prov.modifyAttrs(prov.getLocalServer(), Collections.singletonMap("lorlanixServerExternalStoreConfig",
                "{\"server/stores\": ["
                + "{\"volumeId\": 10, \"storageType\": \"S3\", \"globalBucketConfigId\": \"b-1\", \"volumePrefix\": \"vol10\"},"
                + "{\"volumeId\": 11, \"storageType\": \"OPENIO\", \"url\": \"http://127.0.0.1\", \"proxyPort\": \"6006\","
                + " \"account\": \"lorlanix\", \"nameSpace\": \"OPENIO\"},"
                + "{\"volumeId\": 12, \"storageType\": \"S3\", \"storeProvider\": \"AWS_S3\", \"globalBucketConfigId\": \"b-1\","
                + " \"volumePrefix\": \"vol12\", \"useInFrequentAccess\": \"true\"}]}"));
    }

    /** A store manager with the volume's profile, as its startup sets it after the licence check. */
    private static GenericStoreManager storeManagerOf(short volumeId) throws Exception {
        // Built directly, so no startup licence check runs; setCurrentStoreProfile must come
        // before stage, link or writeStreamToStore.
        GenericStoreManager sm = new GenericStoreManager();
        sm.setCurrentStoreProfile(new StoreProfileProvider().getStoreProfile(volumeId));
        return sm;
    }

    /**
     * UTF-8 byte lengths are what the tests pass as sizes, e.g. "x" gives 1 byte, matching the
     * size 1 passed with it.
     */
    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    @Test
    public void blobsAreStoredReadAndDeletedThroughTheS3AndOpenIOBackends() throws Exception {
        GenericStoreManager s3 = storeManagerOf(S3_VOLUME);
        byte[] content = bytes("a blob kept in S3");
        StagedBlob staged = s3.stage(new ByteArrayInputStream(content), content.length, mbox);
        // The locator begins volumeId@@mailboxId/, e.g. "10@@5/" for mailbox 5 on volume 10.
        assertTrue(staged.getLocator(), staged.getLocator().startsWith(S3_VOLUME + "@@" + mbox.getId() + "/"));
        // The S3 key is the volume prefix vol10/ followed by getLocation of the locator.
        File object = LocalS3.object("mailstore", "vol10/" + s3.getLocation(staged.getLocator()));
        assertArrayEquals(content, Files.readAllBytes(object.toPath()));
        // Linking turns the staged blob into the MailboxBlob that getContent and delete take.
        MailboxBlob blob = s3.link(staged, mbox, 300, 1);
        try (InputStream in = s3.getContent(blob)) {
            assertArrayEquals(content, in.readAllBytes());
        }
        assertTrue(s3.delete(blob));
        // Deletion must remove the object itself, not just return true.
        assertFalse(object.exists());

        // A stream that tells less than its size as available, as a network stream does.
        GenericStoreManager openio = storeManagerOf(OPENIO_VOLUME);
        byte[] first = bytes("a blob kept ");
        byte[] second = bytes("in OpenIO");
        // SequenceInputStream reports only the current part as available, 12 of the 21 bytes here;
        // a store that stopped there would keep only "a blob kept ".
        staged = openio.stage(new SequenceInputStream(new ByteArrayInputStream(first), new ByteArrayInputStream(second)),
                first.length + second.length, mbox);
        assertTrue(staged.getLocator(), staged.getLocator().startsWith(OPENIO_VOLUME + "@@" + mbox.getId() + "/"));
        blob = openio.link(staged, mbox, 301, 1);
        try (InputStream in = openio.getContent(blob)) {
            assertEquals("a blob kept in OpenIO", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        assertTrue(openio.delete(blob));
        // On this backend a read after delete fails with ObjectNotFoundException, whereas the S3
        // path below fails with an IOException carrying 404.
        try {
            openio.getContent(blob);
            fail("a deleted OpenIO blob was read");
        } catch (ObjectNotFoundException e) {
            // deleted
        }
    }

    @Test
    public void withoutTheLicenceExternalVolumesAreRefused() throws Exception {
        VolumeInfo info = new VolumeInfo();
        info.setId(Short.toString(S3_VOLUME));
        info.setStoreManagerClass(GenericStoreManager.class.getName());
        // Both the licence qualifier and the general VolumeQualifier must refuse the same volume.
        assertFalse(new VolumeLicenseQualifier().qualify(info));
        assertFalse(VolumeQualifier.getInstance().qualify(info));

        // The server starts the volume's store manager, whose startup finds no licence.
        StoreManager sm = StoreManager.getReaderSMInstance(S3_VOLUME);
        assertTrue(sm instanceof GenericStoreManager);
        try {
            sm.stage(new ByteArrayInputStream(bytes("x")), 1, mbox);
            fail("stored without a licence");
        } catch (ServiceException e) {
            assertEquals(ServiceException.OPERATION_DENIED, e.getCode());
        }
        try {
            ((GenericStoreManager) sm).writeStreamToStore(new ByteArrayInputStream(bytes("x")), 1, mbox, S3_VOLUME);
            fail("stored without a licence");
        } catch (ServiceException e) {
            assertEquals(ServiceException.OPERATION_DENIED, e.getCode());
        }
        // An unlicensed read gives null instead of throwing, unlike the two writes above.
        assertNull(((GenericStoreManager) sm).readStreamFromStore(S3_VOLUME + "@@1/blob", mbox));
    }

    @Test
    public void aLocatorOfAnotherVolumeGoesThroughThatVolumesStore() throws Exception {
        GenericStoreManager s3 = storeManagerOf(S3_VOLUME);
        // 70000 bytes is above 64 KB (65536), so the write takes the storage-class header case;
        // seed 7 gives the same content every run.
        byte[] content = new byte[70000];
        new java.util.Random(7).nextBytes(content);
        // As the blob mover writes to a destination volume: the AWS volume, whose backend is
        // AwsS3StoreBackend (the storage class header goes with blobs of 64 KB and more).
        String locator = s3.writeStreamToStore(new ByteArrayInputStream(content), content.length, mbox, AWS_VOLUME);
        assertTrue(locator, locator.startsWith(AWS_VOLUME + "@@"));
        File object = LocalS3.object("mailstore", "vol12/" + s3.getLocation(locator));
        assertArrayEquals(content, Files.readAllBytes(object.toPath()));
        try (InputStream in = s3.readStreamFromStore(locator, mbox)) {
            assertArrayEquals(content, in.readAllBytes());
        }
        s3.deleteFromStore(locator, mbox);
        assertFalse(object.exists());
        try {
            s3.readStreamFromStore(locator, mbox);
            fail("a deleted S3 blob was read");
        } catch (IOException e) {
            // Only the start of the message is fixed, the status code the S3 server returned.
            assertTrue(e.getMessage(), e.getMessage().startsWith("Could not get object: 404"));
        }
    }

    @Test
    public void aRequestSignedWithAnotherSecretIsRefusedByTheStore() throws Exception {
        // Volume 12's real profile with only the secret changed, so the local S3 server rejects
        // the signature with 403, raised here as AccessDeniedException.
        Properties properties = new StoreProfileProvider().getStoreProfile(AWS_VOLUME).storeProperties;
        properties.setProperty("secretKey", "not the secret");
        try {
            new AwsS3StoreBackend(properties).store(new ByteArrayInputStream(bytes("x")), "1/x", 1, "text/plain");
            fail("stored with a wrong signature");
        } catch (AccessDeniedException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Could not create object: 403"));
        }
    }

    @Test
    public void storeProfilesComeOnlyFromExternalVolumesWithAStoreConfig() throws Exception {
        // Volume 1 is internal and is refused; volume 13 is external but has no entry in
        // server/stores, so it fails differently, and both messages are compared exactly.
        StoreProfileProvider provider = new StoreProfileProvider();
        try {
            provider.getStoreProfile((short) 1);
            fail("a profile for an internal volume");
        } catch (ServiceException e) {
            assertEquals("unsupported configuration: Store profile will not work with INTERNAL storage", e.getMessage());
        }
        VolumeManager.getInstance().create(new Volume((short) 13, Volume.TYPE_MESSAGE_SECONDARY, "unconfigured", null,
                Volume.StoreType.EXTERNAL, GenericStoreManager.class.getName(), false));
        try {
            provider.getStoreProfile((short) 13);
            fail("a profile for a volume with no store config");
        } catch (ServiceException e) {
            assertEquals("system failure: no external store configured for volume 13", e.getMessage());
        }
    }
}
