/*
 * Stand-in for the location server, which can't be had here. It speaks the exchange that
 * com.talvimex.locserver.client.LocationClient describes, over HTTPS on loopback:
 *   /authentication-rest-server/qauth  hands out user ids and tokens; tokens are kept in memory
 *   /location-rest-server/qloc         positions from the readings of a query, 401 to a token it
 *                                      did not issue, 404 when it knows none of the transmitters
 * The position is the level-weighted mean of the known transmitters seen on the site, on the map
 * of the strongest of them. Transmitters are read from a data file (see sites.txt).
 * Its key and certificate, for localhost and 127.0.0.1, are localhost.p12 beside the data file
 * (password changeit); the build's tests and the example trust that certificate.
 *
 * Start: java stubs/server/locserver/LocationServer.java PORT DATAFILE
 */
package locserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class LocationServer {
    /** site -> "kind:id" -> transmitter */
    private final Map<String, Map<String, Transmitter>> mSites = new HashMap<>();
    private final Set<String> mTokens = ConcurrentHashMap.newKeySet();
    private final HttpsServer mServer;

    private static class Transmitter {
        double latitude;
        double longitude;
        String map;
    }

    public LocationServer(int port, Path dataFile) throws IOException {
        for (String line : Files.readAllLines(dataFile)) {
            String[] f = line.trim().split("\\s+");
            if (f.length < 6 || f[0].startsWith("#")) {
                continue;
            }
            Transmitter t = new Transmitter();
            t.latitude = Double.parseDouble(f[3]);
            t.longitude = Double.parseDouble(f[4]);
            t.map = f[5];
            mSites.computeIfAbsent(f[0], k -> new HashMap<>()).put(f[1] + ":" + f[2], t);
        }
        mServer = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.setHttpsConfigurator(new HttpsConfigurator(tls(dataFile.resolveSibling("localhost.p12"))));
        mServer.createContext("/authentication-rest-server/qauth", this::authenticate);
        mServer.createContext("/location-rest-server/qloc", this::locate);
        mServer.start();
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    private static SSLContext tls(Path keyStore) throws IOException {
        char[] password = "changeit".toCharArray();
        try (InputStream in = Files.newInputStream(keyStore)) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(in, password);
            KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            factory.init(keys, password);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(factory.getKeyManagers(), null, null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    private void authenticate(HttpExchange exchange) throws IOException {
        Map<String, List<String>> form = readForm(exchange);
        if (!form.containsKey("customer")) {
            answer(exchange, 400, "customer missing");
        } else if (!form.containsKey("user")) {
            answer(exchange, 200, UUID.randomUUID().toString());
        } else {
            String token = UUID.randomUUID().toString();
            mTokens.add(token);
            answer(exchange, 200, token);
        }
    }

    private void locate(HttpExchange exchange) throws IOException {
        Map<String, List<String>> form = readForm(exchange);
        if (!mTokens.contains(first(form, "token"))) {
            answer(exchange, 401, "token not issued here");
            return;
        }
        Map<String, Transmitter> known = mSites.getOrDefault(first(form, "site"), Map.of());
        double weights = 0, latitude = 0, longitude = 0, strongest = Double.NEGATIVE_INFINITY;
        String map = null;
        for (String kind : new String[] {"wifi", "gsm"}) {
            for (String reading : form.getOrDefault(kind, List.of())) {
                String[] idLevel = reading.split(":");
                Transmitter t = known.get(kind + ":" + idLevel[0]);
                if (t == null) {
                    continue;
                }
                double level = Double.parseDouble(idLevel[1]);
                double weight = Math.max(level, 1);
                weights += weight;
                latitude += weight * t.latitude;
                longitude += weight * t.longitude;
                if (level > strongest) {
                    strongest = level;
                    map = t.map;
                }
            }
        }
        if (map == null) {
            answer(exchange, 404, "no known transmitter");
        } else {
            answer(exchange, 200, (latitude / weights) + " " + (longitude / weights) + " " + map);
        }
    }

    private static String first(Map<String, List<String>> form, String key) {
        List<String> values = form.get(key);
        return values == null ? null : values.get(0);
    }

    private static Map<String, List<String>> readForm(HttpExchange exchange) throws IOException {
        Map<String, List<String>> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.computeIfAbsent(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), k -> new ArrayList<>())
                        .add(URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static void answer(HttpExchange exchange, int status, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        LocationServer server = new LocationServer(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("location server stand-in on https://127.0.0.1:" + server.getPort());
    }
}
