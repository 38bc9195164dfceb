/*
 * Stand-in for the release server behind BuildConfig.KIOSK_UPDATE_MANIFEST_URL: a small HTTPS file
 * server on this machine's port 443, serving the folder named by the setting kiosk.release.folder
 * (a manifest and APKs, see tools/make-release.sh) under the paths of the feed's URL. Its key is
 * the one tools/release-server-keys.sh makes (setting kiosk.release.keystore); the feed's host
 * reaches it through the hosts file and trust store that script makes too.
 */
package com.obdanex.app.device;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class KioskReleaseServer {
    private static final char[] PASSWORD = "kiosk-release".toCharArray();
    private static HttpsServer server;

    private KioskReleaseServer() {}

    /** Starts the server the first time a release folder is set; it serves for the rest of the run. */
    static synchronized void startOnce() throws Exception {
        if (server != null || System.getProperty("kiosk.release.folder") == null) {
            return;
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream stream = new FileInputStream(System.getProperty("kiosk.release.keystore"))) {
            keys.load(stream, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
        tls.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            File file = new File(System.getProperty("kiosk.release.folder"), path);
            if (!"GET".equals(exchange.getRequestMethod()) || path.contains("..") || !file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                byte[] body = Files.readAllBytes(file.toPath());
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream output = exchange.getResponseBody()) {
                    output.write(body);
                }
            }
            exchange.close();
        });
        server.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "release-server");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
    }
}
