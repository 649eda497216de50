/*
 * Starts one local HTTPS backend process for the test JVM and points the app at it before
 * Robolectric builds any application. The constructor runs startBackend. startBackend launches
 * BackendStandIn.java on two free ports and waits for it to print "ready". It then trusts the
 * certificate file the backend wrote and publishes the API URL and link port as system properties.
 * Later runners see the URL property and reuse that backend. backendCall sends extra requests to
 * the same URL and returns only the HTTP status.
 */
package su.welnenix.vpn;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;

import host.AndroidKeyStoreStandIn;

/**
 * Robolectric as the app's host here: before the application is created it installs the device's keystore
 * stand-in and starts the backend stand-in (stubs/backend) as its own process, trusts its certificate and
 * points WelnenixVpnApp at it through the welnenix.apiBaseUrl setting.
 */
public class AppTestRunner extends RobolectricTestRunner {
    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
        // Any failure here becomes an InitializationError, so the whole test class fails before
        // any test runs.
        try {
            startBackend();
        } catch (Exception e) {
            throw new InitializationError(e);
        }
    }

    static synchronized void startBackend() throws Exception {
        // This runs before the early return, so every runner constructed calls install, not only
        // the first one.
        AndroidKeyStoreStandIn.install();
        // The URL property is set only after the backend is up and trusted, so its presence means
        // setup is complete.
        if (System.getProperty("welnenix.apiBaseUrl") != null) {
            return;
        }
        // Each port comes from binding port 0 and closing the socket again; the backend process
        // then binds it itself.
        int port = freePort();
        int linkPort = freePort();
        // The file name carries the API port, so each backend writes its own certificate file.
        String cert = "target/backend-cert-" + port + ".pem";
        // The single source file is run by the java launcher with these arguments: API port, host,
        // link port and certificate path. Merging stderr lets the readiness loop below read all of
        // its output.
        Process backend = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/backend/BackendStandIn.java", String.valueOf(port), "127.0.0.1", String.valueOf(linkPort), cert)
                .redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread(backend::destroy));
        BufferedReader out = new BufferedReader(new InputStreamReader(backend.getInputStream(), StandardCharsets.UTF_8));
        // Lines other than "ready" are skipped; a null line means the process closed its output
        // without becoming ready.
        for (String line = out.readLine(); !"ready".equals(line); line = out.readLine()) {
            if (line == null) {
                throw new IllegalStateException("backend stand-in did not start");
            }
        }
        // The key store is created empty and holds only the backend's certificate, so connections
        // using the default factory trust only that certificate.
        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        trusted.load(null, null);
        try (InputStream in = new FileInputStream(cert)) {
            trusted.setCertificateEntry("backend", CertificateFactory.getInstance("X.509").generateCertificate(in));
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trusted);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, tmf.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        // JSSE sets up its curve tables on first use: done here, before Robolectric's Conscrypt provider comes first
        context.getSocketFactory().createSocket().close();
        System.setProperty("welnenix.linkPort", String.valueOf(linkPort));
        System.setProperty("welnenix.apiBaseUrl", "https://127.0.0.1:" + port);
    }

    static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** A test's own call to the stand-in (the app never sends these), e.g. marking an invoice paid. */
    public static int backendCall(String method, String path, String body) throws Exception {
        // The URL is https, so this connection uses the default socket factory set in
        // startBackend. The response body is never read.
        HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("welnenix.apiBaseUrl") + path).openConnection();
        connection.setRequestMethod(method);
        // A null body sends no payload and no Content-Type header.
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream os = connection.getOutputStream()) {
                os.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int code = connection.getResponseCode();
        connection.disconnect();
        return code;
    }
}
