/*
 * Runs a main class of the build in a child JVM and captures what it did, for tests. javaCommand
 * builds the command line from the running JVM's own java binary and a classpath of target/classes
 * plus every jar in target/lib. exec starts it in the given working directory, writes the input to
 * its stdin, waits up to 120 seconds, and returns the exit status with stdout and stderr decoded
 * as UTF-8.
 */
package com.lorlanix;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Starts a program of the build as the README does: java -cp "target/classes:target/lib/*".
 */
public final class ProgramRun {

    /**
     * Exit status of the child; out and err hold everything it wrote to stdout and stderr.
     */
    public final int status;
    public final String out;
    public final String err;

    private ProgramRun(int status, String out, String err) {
        this.status = status;
        this.out = out;
        this.err = err;
    }

    /**
     * Runs with empty input, so the child sees end of stream on its first read of stdin.
     */
    public static ProgramRun java(File dir, String mainClass, String... args) throws IOException, InterruptedException {
        return javaWithInput(dir, "", mainClass, args);
    }

    public static ProgramRun javaWithInput(File dir, String input, String mainClass, String... args)
            throws IOException, InterruptedException {
        List<String> cmd = javaCommand(mainClass);
        // These arguments follow mainClass, so the child gets them as program arguments, not JVM
        // options.
        cmd.addAll(Arrays.asList(args));
        return exec(dir, input, cmd);
    }

    /** java -cp "target/classes:target/lib/*" and the arguments: JVM options, main class, its own. */
    public static List<String> javaCommand(String... args) {
        // The classpath is resolved against the test JVM's working directory, not against dir, so
        // the child finds the classes wherever it runs.
        File root = new File(System.getProperty("user.dir"));
        List<String> cmd = new ArrayList<>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
                new File(root, "target/classes") + File.pathSeparator + new File(root, "target/lib") + File.separator + "*"));
        cmd.addAll(Arrays.asList(args));
        return cmd;
    }

    public static ProgramRun exec(File dir, List<String> cmd) throws IOException, InterruptedException {
        return exec(dir, "", cmd);
    }

    private static ProgramRun exec(File dir, String input, List<String> cmd) throws IOException, InterruptedException {
        File out = File.createTempFile("out", ".txt");
        File err = File.createTempFile("err", ".txt");
        // Output goes to temporary files rather than pipes, so a child that writes a lot never
        // blocks on a full pipe while this thread waits.
        Process p = new ProcessBuilder(cmd).directory(dir).redirectOutput(out).redirectError(err).start();
        // Closing stdin after the write gives the child end of stream; a child that reads all its
        // input would otherwise wait forever.
        try (java.io.OutputStream stdin = p.getOutputStream()) {
            stdin.write(input.getBytes(StandardCharsets.UTF_8));
        }
        if (!p.waitFor(120, TimeUnit.SECONDS)) {
            p.destroyForcibly();
            throw new IOException("timed out: " + cmd);
        }
        ProgramRun run = new ProgramRun(p.exitValue(),
                new String(java.nio.file.Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8),
                new String(java.nio.file.Files.readAllBytes(err.toPath()), StandardCharsets.UTF_8));
        out.delete();
        err.delete();
        return run;
    }
}
