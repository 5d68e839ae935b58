/*
 * Stand-in for the upload server, which can't be had here: a small working HTTP server on this
 * machine. POST /upload takes one reading as JSON, appends it as one line to a file per meter
 * (IKS_<bleNumber>.jsonl) in the folder it is given, and answers JSON with that file's name, the
 * bytes it wrote and the time it saved them.
 *
 * On its own: java stubs/UploadServer.java [port, default 8080] [folder, default target/uploads]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class UploadServer implements AutoCloseable {
    private static final Pattern BLE_NUMBER = Pattern.compile("\"bleNumber\"\\s*:\\s*\"([^\"]*)\"");

    private final HttpServer server;
    private final Path folder;

    /** Port 0 takes any free port; port() tells which. */
    public UploadServer(int port, Path folder) throws IOException {
        this.folder = Files.createDirectories(folder);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/upload", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            if (!"POST".equals(exchange.getRequestMethod())) {
                answer(exchange, 405, "{\"error\":\"POST only\"}");
                return;
            }
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Matcher bleNumber = BLE_NUMBER.matcher(body);
            if (!bleNumber.find()) {
                answer(exchange, 400, "{\"error\":\"bleNumber missing\"}");
                return;
            }
            String file = "IKS_" + bleNumber.group(1).replaceAll("[^A-Za-z0-9_-]", "_") + ".jsonl";
            // JSON keeps line breaks inside strings escaped, so any raw one is whitespace.
            byte[] line = (body.replaceAll("[\\r\\n]+", " ").trim() + "\n").getBytes(StandardCharsets.UTF_8);
            Files.write(folder.resolve(file), line, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            String savedAt = LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS).toString();
            answer(exchange, 200, String.format(
                    "{\"file\":\"%s\",\"savedBytes\":%d,\"savedAt\":\"%s\"}", file, line.length, savedAt));
        }
    }

    private static void answer(HttpExchange exchange, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path folder = Path.of(args.length > 1 ? args[1] : "target/uploads");
        UploadServer server = new UploadServer(port, folder);
        System.out.println("Upload server on http://127.0.0.1:" + server.port() + "/upload, saving to " + folder.toAbsolutePath());
    }
}
