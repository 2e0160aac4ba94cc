/*
 * Stand-in for the RootTools root-shell library, which no registry serves. Written from the app's
 * calls only, it does the work for real on this machine: commands run in a shell started in / with
 * the device's /system/bin and /system/xbin first on the PATH, where the device stand-in
 * (stubs/device.sh) lays out the phone's /system and /data. The partition remount is stood in
 * for: nothing on this machine is ever remounted.
 */
package com.stericson.RootTools;

import com.stericson.RootTools.containers.Mount;
import com.stericson.RootTools.exceptions.RootToolsException;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class RootTools {

    /** Set by the app; this stand-in writes no debug output either way. */
    public static boolean debugMode = false;

    /**
     * Receives what a shell run writes: each output line, each error line, then the exit code, or
     * the failure that stopped the run. Holds an error code for the caller.
     */
    public static abstract class Result {
        private int error = 0;

        public abstract void process(String line) throws Exception;

        public abstract void processError(String line) throws Exception;

        public abstract void onFailure(Exception ex);

        public abstract void onComplete(int diag);

        public int getError() {
            return error;
        }

        public void setError(int error) {
            this.error = error;
        }
    }

    /**
     * Root is available when an su binary is on the PATH.
     */
    public static boolean isRootAvailable() {
        for (String dir : System.getenv("PATH").split(File.pathSeparator)) {
            if (new File(dir, "su").canExecute()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Access is given when the shell runs as uid 0.
     */
    public static boolean isAccessGiven() {
        try {
            List<String> id = sendShell("id", 0);
            return !id.isEmpty() && id.get(0).startsWith("uid=0(");
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Runs one command and returns its output lines; error lines are left out.
     */
    public static List<String> sendShell(String command, int timeout)
            throws IOException, RootToolsException, TimeoutException {
        final List<String> output = new ArrayList<String>();
        sendShell(new String[] { command }, 0, new Result() {
            public void process(String line) {
                output.add(line);
            }

            public void processError(String line) {
            }

            public void onFailure(Exception ex) {
            }

            public void onComplete(int diag) {
            }
        }, timeout);
        return output;
    }

    /**
     * Runs the commands in one shell, in order, handing each output and error line to the result
     * as it comes and the exit code at the end. The commands go to the shell at once, so
     * sleepTime is not needed. A timeout above zero, in milliseconds, ends the shell and throws.
     */
    public static void sendShell(String[] commands, int sleepTime, final Result result, int timeout)
            throws IOException, RootToolsException, TimeoutException {
        if (commands == null || commands.length == 0) {
            throw new RootToolsException("No command to send");
        }
        ProcessBuilder builder = new ProcessBuilder("sh").directory(new File("/"));
        Map<String, String> environment = builder.environment();
        environment.put("PATH", "/system/bin:/system/xbin:" + environment.get("PATH"));
        Process shell = builder.start();
        Thread output = read(shell.getInputStream(), result, false);
        Thread errors = read(shell.getErrorStream(), result, true);

        Writer input = new OutputStreamWriter(shell.getOutputStream(), StandardCharsets.UTF_8);
        for (String command : commands) {
            input.write(command + "\n");
        }
        input.close();

        try {
            if (timeout > 0 && !shell.waitFor(timeout, TimeUnit.MILLISECONDS)) {
                shell.destroyForcibly();
                throw new TimeoutException("Shell still running after " + timeout + " ms");
            }
            int exitCode = shell.waitFor();
            output.join();
            errors.join();
            result.onComplete(exitCode);
        } catch (InterruptedException e) {
            shell.destroyForcibly();
            result.onFailure(e);
        }
    }

    private static Thread read(final InputStream stream, final Result result, final boolean isError) {
        Thread reader = new Thread(new Runnable() {
            public void run() {
                try (BufferedReader lines = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = lines.readLine()) != null) {
                        synchronized (result) {
                            if (isError) {
                                result.processError(line);
                            } else {
                                result.process(line);
                            }
                        }
                    }
                } catch (Exception e) {
                    synchronized (result) {
                        result.onFailure(e);
                    }
                }
            }
        });
        reader.start();
        return reader;
    }

    /**
     * The mounts of this machine, from /proc/mounts.
     */
    public static List<Mount> getMounts() throws IOException {
        List<Mount> mounts = new ArrayList<Mount>();
        for (String line : Files.readAllLines(Paths.get("/proc/mounts"))) {
            String[] fields = line.split(" ");
            if (fields.length > 1) {
                mounts.add(new Mount(new File(fields[0]), new File(fields[1])));
            }
        }
        return mounts;
    }

    /**
     * Stands in for remounting the partition that holds the path: answers whether a mount holds
     * it, and remounts nothing.
     */
    public static boolean remount(String path, String mountType) {
        try {
            String target = new File(path).getCanonicalPath();
            for (Mount mount : getMounts()) {
                String mountPoint = mount.getMountPoint().getPath();
                if (target.equals(mountPoint) || target.startsWith(mountPoint.endsWith("/") ? mountPoint : mountPoint + "/")) {
                    return true;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }
}
