/*
 * Robolectric tests of OldHTTPModule against a local HTTPS server built on the JDK's HttpsServer,
 * run through Host. Each test starts the server with a PKCS12 key store from the test resources
 * and points the javax.net.ssl trust-store properties at one. Each then checks what get and post
 * answer, and, through got, what reached the server: the bearer token, the method, and the content
 * type and body shaped by the URL. Error strings are checked for HTTP errors, refused connections,
 * and certificates that are untrusted, expired or made out to another host. isNetworkAvailable is
 * checked against the shadowed connectivity state.
 */
package com.android.oldhttp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.facebook.react.bridge.Arguments;
import com.pelnozo.douchette.example.Host;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

@RunWith(RobolectricTestRunner.class)
public class OldHTTPModuleTest {
    /** Each request the server got: method, path, Authorization, Content-Type, body. */
    private final List<String[]> got = new CopyOnWriteArrayList<>();
    private final Host host = new Host();
    private HttpsServer server;
    private String base;

    @Before
    public void startServer() throws Exception {
        trust("/oldhttp-localhost.p12");  // the platform trusts the server's certificate
        startServer("/oldhttp-localhost.p12");  // self-signed for localhost, valid for 100 years
    }

    private void trust(String keyStore) {
        // These JVM-wide properties set the default trust store; stopServer clears them so they
        // don't carry into later tests.
        System.setProperty("javax.net.ssl.trustStore", getClass().getResource(keyStore).getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "secret");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    private void startServer(String keyStore) throws Exception {
        char[] password = "secret".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = getClass().getResourceAsStream(keyStore)) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Each request is recorded before it is answered, so tests that expect no request to
            // arrive can check that got stays empty.
            got.add(new String[]{exchange.getRequestMethod(), path,
                    exchange.getRequestHeaders().getFirst("Authorization"),
                    exchange.getRequestHeaders().getFirst("Content-Type"),
                    new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)});
            byte[] answer = ("answer " + exchange.getRequestMethod() + " " + path).getBytes(StandardCharsets.UTF_8);
            // Paths ending in nothing get 204 with length -1, which HttpServer takes as no body.
            // Paths ending in missing get 404 with the answer text, and any other path gets 200.
            if (path.endsWith("nothing")) {
                exchange.sendResponseHeaders(204, -1);
            } else {
                exchange.sendResponseHeaders(path.endsWith("missing") ? 404 : 200, answer.length);
                exchange.getResponseBody().write(answer);
            }
            exchange.close();
        });
        server.start();
        base = "https://localhost:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stopServer() {
        // stop(0) closes the server at once, without waiting for open exchanges.
        server.stop(0);
        System.clearProperty("javax.net.ssl.trustStore");
        System.clearProperty("javax.net.ssl.trustStorePassword");
        System.clearProperty("javax.net.ssl.trustStoreType");
    }

    @Test
    public void getSendsTheTokenAndAnswersTheBodyOrTheError() throws Exception {
        assertEquals("answer GET /api/x", host.call("OldHTTPModule.get", "[\"" + base + "api/x\", \"tok\"]"));
        // The code sends " Bearer tok"; HTTP drops the space before a header's value.
        assertEquals("Bearer tok", got.get(0)[2]);
        Object error = host.call("OldHTTPModule.get", "[\"" + base + "missing\", \"tok\"]");
        // A 404 comes back as a JSON string whose error field names the URL and the status line.
        assertEquals("Connection to " + base + "missing FAILED : 404 Not Found",
                new JSONObject((String) error).getString("error"));
        // Nothing listens on refusedPort, so the connection is refused and the error carries
        // ConnectException.
        error = host.call("OldHTTPModule.get", "[\"https://127.0.0.1:" + refusedPort() + "/api/x\", \"tok\"]");
        assertTrue((String) error, new JSONObject((String) error).getString("error").contains("java.net.ConnectException"));
    }

    private static int refusedPort() throws Exception {
        // Binding port 0 takes a free port. Try-with-resources closes the socket before the port
        // number is returned, leaving no listener there.
        try (ServerSocket closed = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            return closed.getLocalPort();
        }
    }

    @Test
    public void serverThePlatformDoesNotTrustOrOfAnotherNameIsRefused() throws Exception {
        // The trust store now holds a certificate other than the one the server presents, so the
        // handshake fails.
        trust("/oldhttp.p12");  // another certificate than the server's
        assertTrue(new JSONObject((String) host.call("OldHTTPModule.get", "[\"" + base + "api/x\", \"t\"]")).has("error"));
        // post reports failures differently from get: as a plain string, "error exception : "
        // followed by the exception.
        String answer = (String) host.call("OldHTTPModule.post", "[\"" + base + "api/x\", \"t\", {}]");
        assertTrue(answer, answer.startsWith("error exception : javax.net.ssl.SSLHandshakeException"));
        server.stop(0);
        startServer("/oldhttp.p12");  // trusted, but made out to 127.0.0.1 alone
        assertTrue(new JSONObject((String) host.call("OldHTTPModule.get", "[\"" + base + "api/x\", \"t\"]")).has("error"));
        answer = (String) host.call("OldHTTPModule.post", "[\"" + base + "api/x\", \"t\", {}]");
        // The handshake itself is trusted here, so the failure is the host-name check, since base
        // says localhost.
        assertTrue(answer, answer.startsWith("error exception : javax.net.ssl.SSLException: hostname in certificate didn't match"));
        // No request reached the handler in either setup.
        assertEquals(0, got.size());
    }

    @Test
    public void postSendsEachUrlShapesBodyWithTheToken() throws Exception {
        File file = File.createTempFile("backup", ".txt");
        Files.writeString(file.toPath(), "FILE CONTENT");
        String[][] shapes = {  // path, method, params: JSON ones must arrive under their own names
                {"api/sessions/close", "PUT", "{\"base64_backupFile\":\"QkFL\",\"timestamp\":\"t1\"}"},
                {"api/sessions/create", "POST", "{\"user_code\":\"u\",\"timestamp\":\"t2\",\"device_id\":\"d\",\"version\":\"v\"}"},
                {"api/devices", "POST", "{\"deviceId\":\"d\",\"name\":\"n\",\"mobileVersion\":\"m\",\"brand\":\"b\",\"model\":\"x\"}"},
                {"api/device/validation/request", "POST",
                        "{\"slug\":\"s\",\"identificationCode\":\"i\",\"deviceId\":\"d\",\"model\":\"x\",\"osLabel\":\"o\","
                        + "\"osVersion\":\"14\",\"mobileAppVersion\":\"2.1\"}"},
                {"api/session/open", "POST",
                        "{\"startDate\":\"s\",\"device\":{\"id\":\"d\",\"osVersion\":\"14\",\"mobileAppVersion\":\"2.1\"}}"},
                {"api/session/42/close", "POST", "{\"endDate\":\"e\",\"file\":{\"path\":" + JSONObject.quote(file.toString()) + "}}"},
                {"api/other", "POST", "{\"a\":\"é 1\",\"b\":true,\"n\":2}"}};
        // Each URL is posted in turn with tok. Its answer echoes the method and path the server
        // saw, so api/sessions/close is expected as PUT and the rest as POST.
        for (int i = 0; i < shapes.length; i++) {
            String[] shape = shapes[i];
            Object answer = host.call("OldHTTPModule.post", "[\"" + base + shape[0] + "\", \"tok\", " + shape[2] + "]");
            assertEquals(shape[0], "answer " + shape[1] + " /" + shape[0], answer);
            String[] request = got.get(got.size() - 1);
            assertEquals(shape[1], request[0]);
            assertEquals("Bearer tok", request[2]);
            if (i < 5) {  // the JSON ones
                assertEquals("application/json", request[3]);
                // assertHas lets the sent body carry keys beyond those given, as long as every
                // given key arrives with the same value.
                assertHas(new JSONObject(shape[2]), new JSONObject(request[4]));
            }
        }
        // Index 5 is session 42's close: a multipart body with endDate as a form field, and the
        // file at file.path sent as a part named file with its own file name and contents.
        String multipart = got.get(5)[4];
        assertTrue(got.get(5)[3], got.get(5)[3].startsWith("multipart/form-data; boundary="));
        assertTrue(multipart, multipart.contains("name=\"endDate\"\r\n\r\ne\r\n"));
        assertTrue(multipart, multipart.contains("name=\"file\"; filename=\"" + file.getName() + "\""));
        assertTrue(multipart, multipart.contains("FILE CONTENT"));
        assertEquals("application/x-www-form-urlencoded; charset=UTF-8", got.get(6)[3]);
        // Index 6 is form-encoded UTF-8: é becomes %C3%A9, the space becomes +, and the number 2
        // arrives as 2.0.
        assertEquals("a=%C3%A9+1&b=true&n=2.0", got.get(6)[4]);
        // Seven URLs give seven requests, so none was sent twice.
        assertEquals(7, got.size());
        file.delete();
    }

    /**
     * A recursive subset check: nested objects are compared key by key and other values must be
     * equal; keys present only in sent are ignored.
     */
    private static void assertHas(JSONObject given, JSONObject sent) throws Exception {
        for (java.util.Iterator<String> keys = given.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (given.get(key) instanceof JSONObject) assertHas(given.getJSONObject(key), sent.getJSONObject(key));
            else assertEquals(key, given.get(key), sent.get(key));
        }
    }

    @Test
    public void postToARefusedConnectionOrAnExpiredCertificateAnswersTheExceptionOnce() throws Exception {
        List<Object> answers = new ArrayList<>();
        ((OldHTTPModule) host.modules.get("OldHTTPModule")).post("https://127.0.0.1:" + refusedPort() + "/api/x", "t",
                Arguments.createMap(), answers::add);
        // Calling post directly shows the callback runs exactly once for a refused connection.
        assertEquals(1, answers.size());
        String answer = (String) answers.get(0);
        assertTrue(answer, answer.startsWith("error exception : java.net.ConnectException"));
        server.stop(0);
        startServer("/oldhttp-expired.p12");  // its certificate's dates ended 9 days before it was made
        answer = (String) host.call("OldHTTPModule.post", "[\"" + base + "api/x\", \"t\", {}]");
        // The expired certificate fails the handshake before any request is sent, so got stays
        // empty.
        assertTrue(answer, answer.startsWith("error exception : javax.net.ssl.SSLHandshakeException"));
        assertEquals(0, got.size());
    }

    @Test
    public void postAnsweredWithNoBodyAnswersNothing() throws Exception {
        assertEquals("answer POST /api/x", host.call("OldHTTPModule.post", "[\"" + base + "api/x\", \"t\", {}]"));
        // A 204 with no body answers the empty string.
        assertEquals("", host.call("OldHTTPModule.post", "[\"" + base + "api/nothing\", \"t\", {}]"));
    }

    @Test
    public void isNetworkAvailableAnswersTheActiveNetworksState() throws Exception {
        ConnectivityManager connectivity =
                (ConnectivityManager) host.application.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The answer follows the active network set on the ConnectivityManager shadow: connected
        // gives true, disconnected gives false.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals(true, host.call("OldHTTPModule.isNetworkAvailable", "[]"));
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.DISCONNECTED));
        assertEquals(false, host.call("OldHTTPModule.isNetworkAvailable", "[]"));
    }
}
