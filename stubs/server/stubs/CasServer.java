/*
 * Stand-in for the school's CAS sign-in service (sso.school.example), for the tests and the start
 * command (started in-process). It speaks the CAS REST protocol as the app's CasLogin uses it, over
 * HTTPS with a PKCS12 key pair made by stubs/cas-keystore.sh:
 *   POST /v1/tickets          username, password -> 201 + Location .../v1/tickets/<TGT> for a CAS
 *                             user of the data file (kind "cas"), 401 to others
 *   POST /v1/tickets/<TGT>    service -> 200, body: a service ticket for that service
 *   POST /serviceValidate     service, ticket -> 200, cas:serviceResponse with the user's accNum
 *                             and userRole as attributes (authenticationFailure for a bad ticket)
 * The test JVM reaches it as sso.school.example through -Djdk.net.hosts.file and trusts it through
 * javax.net.ssl.trustStore (see pom.xml).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import stubs.Data.Rec;

public final class CasServer {
    private final Data data;
    private final HttpsServer https;
    /** Ticket-granting ticket -> CAS user; service ticket -> {user, service}. */
    private final Map<String, Rec> grants = new HashMap<>();
    private final Map<String, Object[]> tickets = new HashMap<>();

    private CasServer(int port, String keystorePath, String password, Data data) throws Exception {
        this.data = data;
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystorePath)) {
            keyStore.load(in, password.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        // Listens where the test JVM resolves the sign-in host (its hosts file, stubs/cas-keystore.sh).
        https = HttpsServer.create(new InetSocketAddress(java.net.InetAddress.getByName("sso.school.example"), port), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/", this::handle);
        https.start();
    }

    /** Starts on that port (0: any free one) with the key pair of that PKCS12 file and the CAS users of the data file. */
    public static CasServer start(int port, String keystorePath, String password, Path dataFile) {
        try {
            return new CasServer(port, keystorePath, password, Data.load(dataFile));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public int port() {
        return https.getAddress().getPort();
    }

    public void stop() {
        https.stop(0);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath();
            Map<String, String> form = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            if (path.equals("/v1/tickets")) {
                Rec user = data.first("cas", "username", form.getOrDefault("username", ""),
                        "password", form.getOrDefault("password", ""));
                if (user == null) {
                    send(ex, 401, "text/plain", "invalid credentials");
                    return;
                }
                String tgt = "TGT-" + UUID.randomUUID();
                grants.put(tgt, user);
                ex.getResponseHeaders().set("Location", "https://sso.school.example/v1/tickets/" + tgt);
                send(ex, 201, "text/plain", tgt);
            } else if (path.startsWith("/v1/tickets/") && grants.containsKey(path.substring(12))) {
                String st = "ST-" + UUID.randomUUID();
                tickets.put(st, new Object[]{grants.get(path.substring(12)), form.getOrDefault("service", "")});
                send(ex, 200, "text/plain", st);
            } else if (path.equals("/serviceValidate")) {
                // A service ticket is good once, for the service it was issued for.
                Object[] ticket = tickets.remove(form.getOrDefault("ticket", ""));
                String xml;
                if (ticket == null || !ticket[1].equals(form.getOrDefault("service", ""))) {
                    xml = "<cas:authenticationFailure code=\"INVALID_TICKET\">ticket not recognized</cas:authenticationFailure>";
                } else {
                    Rec user = (Rec) ticket[0];
                    xml = "<cas:authenticationSuccess><cas:user>" + user.get("username") + "</cas:user><cas:attributes>"
                            + "<cas:accNum>" + user.get("accNum") + "</cas:accNum><cas:userRole>" + user.get("userRole")
                            + "</cas:userRole></cas:attributes></cas:authenticationSuccess>";
                }
                send(ex, 200, "text/xml; charset=utf-8",
                        "<cas:serviceResponse xmlns:cas=\"http://www.yale.edu/tp/cas\">" + xml + "</cas:serviceResponse>");
            } else {
                send(ex, 404, "text/plain", "not found");
            }
        }
    }

    private static Map<String, String> form(String body) {
        Map<String, String> map = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
