/*
 * Test helpers that start EnquLocktableTest as a separate java process and that find and wait for
 * loopback ports. The child runs on the current JVM, with the compiled classes and native library
 * from target. run collects stdout and stderr through a temporary file and fails the test if the
 * process outlives a minute.
 */
package com.sap.bc.krn.enqu;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Runs EnquLocktableTest as a process of its own, the way its users do, and finds localhost ports. */
class Tool {

    static final File TARGET = new File("target").getAbsoluteFile();

    static ProcessBuilder builder(File dir, String... args) {
        // The child uses the running JVM's java binary, and the library path lets it load the
        // native layer from target.
        List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
                "-Djava.library.path=" + TARGET, "-cp", new File(TARGET, "classes").getPath(),
                "com.sap.bc.krn.enqu.EnquLocktableTest"));
        cmd.addAll(Arrays.asList(args));
        // redirectErrorStream merges stderr into stdout, so callers search a single text.
        return new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true);
    }

    /** The tool's output, standard error included; it must end within a minute. */
    static String run(File dir, String... args) throws Exception {
        File out = File.createTempFile("tool", ".out");
        // Writing to a file rather than a pipe means the child never stalls on a full pipe while
        // this side only waits.
        Process p = builder(dir, args).redirectOutput(out).start();
        boolean ended = p.waitFor(60, TimeUnit.SECONDS);
        if (!ended)
            p.destroyForcibly();
        String text = new String(Files.readAllBytes(out.toPath()), "UTF-8");
        out.delete();
        assertTrue("the tool did not end:\n" + text, ended);
        return text;
    }

    static String run(String... args) throws Exception {
        return run(TARGET, args);
    }

    static int freePort() throws IOException {
        // Port 0 makes the system pick a free port; the socket is closed before returning, so the
        // caller can bind that port itself.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return s.getLocalPort();
        }
    }

    /** Waits up to 20 s until a server listens on the port. */
    static void awaitPort(int port) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // A successful connect shows that a server listens; the socket is closed again at
            // once.
            try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) {
                return;
            } catch (IOException e) {
                if (System.currentTimeMillis() > end)
                    throw e;
                Thread.sleep(100);
            }
        }
    }

    static int count(String text, String part) {
        // With limit -1, split keeps trailing empty parts, so "a,b," split on "," gives 3 parts
        // and a count of 2; quote makes characters such as '[' literal.
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }
}
