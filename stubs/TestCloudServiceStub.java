/*
 * Stand-in for the cloud test service, which runs browsers and devices on other machines and can't
 * be had here. It is an HTTP server on this machine that answers each call of the project's
 * TestCloudController from the files of a data folder, read anew on every request, so that a test
 * or a user can change them while it runs.
 *
 * Start: java stubs/TestCloudServiceStub.java <port> <data folder>
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class TestCloudServiceStub {

    public static void main(String[] args) throws IOException {
        Path data = Path.of(args[1]);
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        serveFile(server, "/api/environments", data.resolve("environments.json"));
        serveFile(server, "/api/mobile-devices", data.resolve("mobile-devices.json"));
        serveFile(server, "/api/tunnels", data.resolve("tunnels.json"));
        serveFile(server, "/api/applications", data.resolve("applications.json"));
        serveFile(server, "/api/trial-notes", data.resolve("trial-notes.txt"));
        // timeouts.txt holds one "OS=minutes" line per OS.
        server.createContext("/api/timeout", exchange -> {
            String os = URLDecoder.decode(exchange.getRequestURI().getRawQuery().replaceFirst("^os=", ""),
                    StandardCharsets.UTF_8);
            for (String line : Files.readAllLines(data.resolve("timeouts.txt"))) {
                String[] osAndTimeout = line.split("=", 2);
                if (osAndTimeout[0].trim().equals(os)) {
                    reply(exchange, 200, osAndTimeout[1].trim());
                    return;
                }
            }
            reply(exchange, 404, "No timeout for the OS " + os);
        });
        server.start();
        System.out.println("Cloud service stand-in on port " + args[0] + ", serving " + data.toAbsolutePath());
    }

    private static void serveFile(HttpServer server, String path, Path file) {
        server.createContext(path, exchange -> reply(exchange, 200, Files.readString(file)));
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
