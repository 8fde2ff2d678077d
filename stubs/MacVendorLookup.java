// Stand-in for the online MAC vendor lookup service (Define.strMacVendorLookupUrl).
// GET <base><mac> answers a JSON array whose first object's "company" is found from the MAC's
// first three bytes in oui.txt beside this file; an unknown prefix answers 204 with no body, as
// a lookup that finds nothing does.
// Run: java MacVendorLookup.java PORT   (stubs/lan.sh starts it on the phone namespace's loopback)

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

public class MacVendorLookup {
    public static void main(String[] args) throws Exception {
        Map<String, String> table = new HashMap<>();
        Path oui = Path.of(System.getProperty("oui", "stubs/oui.txt"));
        for (String line : Files.readAllLines(oui)) {
            String[] parts = line.trim().split("\\s+", 2);
            if (parts.length == 2) {
                table.put(parts[0].toUpperCase(), parts[1]);
            }
        }
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String hex = path.substring(path.lastIndexOf('/') + 1).replaceAll("[^0-9A-Fa-f]", "").toUpperCase();
            String company = hex.length() >= 6 ? table.get(hex.substring(0, 6)) : null;
            if (company == null) {
                exchange.sendResponseHeaders(204, -1);
            } else {
                byte[] body = ("[{\"company\":\""
                        + company.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}]")
                        .getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
    }
}
