package com.lorlanix.storemanagers;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * A local S3 server for the tests: s3proxy (copied by the build to target/s3proxy), in a process
 * of its own, on a free port of 127.0.0.1, checking AWS Signature Version 4 with one key pair. Its
 * buckets are folders of a temporary directory and their objects files in them.
 */
public final class LocalS3 {

    public static final String ACCESS_KEY = "AKIDLOCALS3TEST";
    public static final String SECRET_KEY = "local+s3/secret";

    private static Process process;
    private static File blobs;
    private static int port;

    private LocalS3() {
    }

    public static synchronized void start() throws Exception {
        if (process != null) {
            return;
        }
        File dir = Files.createTempDirectory("s3proxy").toFile();
        blobs = new File(dir, "blobs");
        blobs.mkdirs();
        port = com.lorlanix.TestServer.freePort();
        File conf = new File(dir, "s3proxy.conf");
        Files.write(conf.toPath(), ("s3proxy.endpoint=http://127.0.0.1:" + port + "\n"
                + "s3proxy.authorization=aws-v4\n"
                + "s3proxy.identity=" + ACCESS_KEY + "\n"
                + "s3proxy.credential=" + SECRET_KEY + "\n"
                + "jclouds.provider=filesystem\n"
                + "jclouds.filesystem.basedir=" + blobs.getPath() + "\n").getBytes(StandardCharsets.UTF_8));
        File jar = new File(System.getProperty("user.dir"), "target/s3proxy/s3proxy.jar");
        process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-jar",
                jar.getPath(), "--properties", conf.getPath())
                .redirectErrorStream(true).redirectOutput(new File(dir, "s3proxy.log")).start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        for (int i = 0; i < 300; i++) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return;
            } catch (IOException e) {
                if (!process.isAlive()) {
                    break;
                }
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("s3proxy did not start; see " + new File(dir, "s3proxy.log"));
    }

    /** host:port, to be reached over HTTP. */
    public static String endpoint() {
        return "127.0.0.1:" + port;
    }

    public static void createBucket(String name) {
        new File(blobs, name).mkdirs();
    }

    /** The file that keeps the object of the bucket. */
    public static File object(String bucket, String key) {
        return new File(new File(blobs, bucket), key);
    }
}
