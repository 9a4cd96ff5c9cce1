/*
 * start takes effect once per JVM. The first caller either finds both loopback ports already
 * accepting, or launches ReplacementServer as a child Java process on the current class path and
 * polls until both ports answer. It then sets the flag that later callers see.
 */
package com.beldeza;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Starts the replacement server com.beldeza.stubserver.ReplacementServer (stubs/server) in a child
 * JVM (once per test JVM) and waits until the loopback address accepts connections on ports 80 and 443.
 * The "started" flag is kept in a System property because Robolectric can load
 * this class in more than one sandbox class loader.
 */
public final class LocalServers {
    private static final String FLAG = "stub.local.servers.started";

    private LocalServers() {}

    public static void start() throws Exception {
        // System.class is shared by every sandbox class loader, so locking on it keeps two loaders
        // from launching the server at the same time.
        synchronized (System.class) {
            if (System.getProperty(FLAG) != null) return;
            // If something already accepts on both ports, it is reused and no child process is
            // started.
            if (!listening(443) || !listening(80)) {
                String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
                // surefire sets java.class.path to the real test class path (target/test-classes first)
                String cp = System.getProperty("java.class.path");
                ProcessBuilder pb = new ProcessBuilder(java, "-cp", cp,
                    "com.beldeza.stubserver.ReplacementServer",
                    System.getProperty("stub.server.keystore"), "changeit");
                pb.redirectErrorStream(true);
                pb.redirectOutput(new File(System.getProperty("stub.server.log", "target/stub-server.log")));
                final Process p = pb.start();
                // Destroys the child when the test JVM exits.
                Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
                long deadline = System.currentTimeMillis() + 20000;
                while (!(listening(443) && listening(80))) {
                    // A child that dies is reported at once with its exit code instead of waiting
                    // out the 20 s deadline; its output is in the log file.
                    if (!p.isAlive()) throw new IllegalStateException("ReplacementServer exited: " + p.exitValue());
                    if (System.currentTimeMillis() > deadline) throw new IllegalStateException("ReplacementServer did not start");
                    Thread.sleep(100);
                }
            }
            System.setProperty(FLAG, "true");
        }
    }

    private static boolean listening(int port) {
        try (Socket s = new Socket()) {
            // Connects with a 200 ms timeout; any IOException means the port is not accepting.
            s.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 200);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
