// Stand-in for the host server's result of a command on a server: its output and exit status.
package com.lorlanix.cs.rmgmt;

public class RemoteResult {

    private final byte[] stdout;
    private final byte[] stderr;
    private final int exitStatus;

    RemoteResult(byte[] stdout, byte[] stderr, int exitStatus) {
        this.stdout = stdout;
        this.stderr = stderr;
        this.exitStatus = exitStatus;
    }

    public byte[] getMStdout() {
        return stdout;
    }

    public byte[] getMStderr() {
        return stderr;
    }

    public int getMExitStatus() {
        return exitStatus;
    }
}
