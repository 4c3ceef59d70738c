// Stand-in for the host server's remote manager, which runs the server's scripts on a server: every
// server is this machine, and the scripts are the stand-ins in LC lorlanix_bin_dir (stubs/bin).
package com.lorlanix.cs.rmgmt;

import com.lorlanix.common.localconfig.LC;
import com.lorlanix.common.service.ServiceException;
import com.lorlanix.cs.account.Server;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public class RemoteManager {

    private RemoteManager() {
    }

    public static RemoteManager getRemoteManager(Server server) throws ServiceException {
        return new RemoteManager();
    }

    /** Runs "script args..." from the bin folder with bash and waits for it. */
    public RemoteResult execute(String command) throws ServiceException {
        List<String> args = new ArrayList<>(Arrays.asList(command.trim().split("\\s+")));
        args.set(0, new File(LC.lorlanix_bin_dir.value(), args.get(0)).getPath());
        args.add(0, "bash");
        try {
            Process process = new ProcessBuilder(args).start();
            CompletableFuture<byte[]> err = CompletableFuture.supplyAsync(() -> {
                try {
                    return process.getErrorStream().readAllBytes();
                } catch (IOException e) {
                    return new byte[0];
                }
            });
            byte[] out = process.getInputStream().readAllBytes();
            int status = process.waitFor();
            byte[] stderr = err.join();
            return new RemoteResult(out, stderr.length == 0 ? null : stderr, status);
        } catch (IOException | InterruptedException e) {
            throw ServiceException.FAILURE("cannot run " + command, e);
        }
    }
}
