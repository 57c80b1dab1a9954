/*
 * Stand-in for the shop's POS, an outside server that cannot be had here. It serves only the notify
 * endpoint that the app posts to, on the JDK's own HTTP server:
 *   POST /api/soundbox/notify?token=KEY  with JSON {title, text, app[, test]}
 * A wrong or missing key gives 401, a caller outside the shop's network 403; else 200 with
 * {"amount": "...", "delivered": N} when title or text holds an amount (the announcement is printed on
 * this console, which counts as one open POS screen unless started with --screen-closed), or
 * {"ignored": "..."} when it holds none. Each request is printed.
 *
 * Start: mvn -q test-compile exec:java@pos -Dpos.args="PORT KEY [--screen-closed] [--network CIDR]"
 * The shop's network is this machine's loopback unless --network names one, such as 192.168.1.0/24.
 */
package pos;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public final class PosStandIn {

    static final String PATH = "/api/soundbox/notify";
    // A currency marker before a number, as in "₹1", "Rs. 1,500.50" or "INR 20".
    private static final Pattern AMOUNT = Pattern.compile(
            "(?:₹|\\brs\\.?|\\binr)\\s*([0-9][0-9,]*(?:\\.[0-9]+)?)", Pattern.CASE_INSENSITIVE);

    private final HttpServer server;
    private final String key;
    private final boolean screenOpen;
    private final String network; // "a.b.c.d/bits", or null for this machine's loopback
    /** The JSON bodies of the requests that passed the key and network checks, oldest first. */
    public final List<JSONObject> received = Collections.synchronizedList(new ArrayList<>());

    public PosStandIn(int port, String key, boolean screenOpen, String network) throws IOException {
        this.key = key;
        this.screenOpen = screenOpen;
        this.network = network;
        server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext(PATH, this::handle);
        server.start();
    }

    /** The address the app links to, as the POS's phone link QR would give it. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + PATH + "?token=" + key;
    }

    public void stop() { server.stop(0); }

    private void handle(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        InetAddress caller = ex.getRemoteAddress().getAddress();
        int status = 200;
        JSONObject answer = new JSONObject();
        try {
            if (!PATH.equals(ex.getRequestURI().getPath())) {
                status = 404;
            } else if (!key.equals(token(ex.getRequestURI().getRawQuery()))) {
                status = 401;
            } else if (!onShopNetwork(caller)) {
                status = 403;
            } else {
                JSONObject item = new JSONObject(body);
                received.add(item);
                Matcher m = AMOUNT.matcher(item.optString("title") + " " + item.optString("text"));
                if (m.find()) {
                    String amount = m.group(1).replace(",", "");
                    if (screenOpen) System.out.println("POS screen: ₹" + amount + " received");
                    answer.put("amount", amount).put("delivered", screenOpen ? 1 : 0);
                } else {
                    answer.put("ignored", "no amount in the text");
                }
            }
        } catch (Exception e) {
            status = 400;
            answer = new JSONObject();
        }
        System.out.println("POS <- " + caller.getHostAddress() + " " + ex.getRequestMethod() + " "
                + ex.getRequestURI().getPath() + " " + body + " -> " + status + " " + answer);
        byte[] out = answer.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(out); }
    }

    private static String token(String rawQuery) {
        if (rawQuery == null) return null;
        for (String pair : rawQuery.split("&")) {
            if (pair.startsWith("token=")) return URLDecoder.decode(pair.substring(6), StandardCharsets.UTF_8);
        }
        return null;
    }

    private boolean onShopNetwork(InetAddress caller) throws IOException {
        if (network == null) return caller.isLoopbackAddress();
        String[] parts = network.split("/");
        byte[] net = InetAddress.getByName(parts[0]).getAddress();
        byte[] addr = caller.getAddress();
        if (net.length != addr.length) return false;
        int bits = Integer.parseInt(parts[1]);
        for (int i = 0; i < bits; i++) {
            int mask = 0x80 >> (i % 8);
            if ((net[i / 8] & mask) != (addr[i / 8] & mask)) return false;
        }
        return true;
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2 || args[1].length() < 16) {
            System.err.println("usage: PORT KEY [--screen-closed] [--network CIDR]  (KEY: 16 characters or more)");
            System.exit(2);
        }
        boolean screenOpen = true;
        String network = null;
        for (int i = 2; i < args.length; i++) {
            if (args[i].equals("--screen-closed")) screenOpen = false;
            else if (args[i].equals("--network") && i + 1 < args.length) network = args[++i];
        }
        PosStandIn pos = new PosStandIn(Integer.parseInt(args[0]), args[1], screenOpen, network);
        System.out.println("POS stand-in listening: " + pos.url().replace("127.0.0.1", "HOST")
                + (screenOpen ? "" : " (screen closed)") + (network == null ? "" : " network " + network));
    }
}
