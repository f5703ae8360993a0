/*
 * Stand-in for the app's HTTP API backend, which can't be had here. A small server on this
 * machine (127.0.0.1) that answers the app's paths from a data folder:
 *   <data>/<path>.json      answered as JSON to any method;
 *   <data>/<path>           a plain file, sent as it is (an APK, say);
 *   <data>/<path>/          a folder, sent zipped (the device pages under /model/zip/<model>);
 *   a POST of application/octet-stream is stored at <data>/<path> and answered with its size.
 * Anything else is a 404. Start: java stubs/backend/stub/Backend.java [port] [data folder]
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class Backend {
    private final HttpServer server;
    private final Path data;
    /** "METHOD path body" of each request, in order */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    public Backend(int port, Path data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        byte[] body = exchange.getRequestBody().readAllBytes();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        boolean upload = "POST".equals(method) && type != null && type.startsWith("application/octet-stream");
        requests.add(method + " " + path + " " + (upload ? body.length + " bytes" : new String(body, StandardCharsets.UTF_8)));
        Path file = data.resolve(path.substring(1)).normalize();
        if (!file.startsWith(data)) {
            answer(exchange, 403, "application/json", "{\"code\":403,\"msg\":\"forbidden\"}".getBytes(StandardCharsets.UTF_8));
        } else if (upload) {
            Files.createDirectories(file.getParent());
            Files.write(file, body);
            answer(exchange, 200, "application/json", ("{\"code\":0,\"size\":" + body.length + "}").getBytes(StandardCharsets.UTF_8));
        } else if (Files.isRegularFile(Paths.get(file + ".json"))) {
            answer(exchange, 200, "application/json", Files.readAllBytes(Paths.get(file + ".json")));
        } else if (Files.isRegularFile(file)) {
            answer(exchange, 200, "application/octet-stream", Files.readAllBytes(file));
        } else if (Files.isDirectory(file)) {
            answer(exchange, 200, "application/zip", zip(file));
        } else {
            answer(exchange, 404, "application/json", "{\"code\":404,\"msg\":\"not found\"}".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static byte[] zip(Path folder) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes); Stream<Path> files = Files.walk(folder)) {
            for (Path f : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                zip.putNextEntry(new ZipEntry(folder.relativize(f).toString().replace('\\', '/')));
                zip.write(Files.readAllBytes(f));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private static void answer(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        Path data = Paths.get(args.length > 1 ? args[1] : "stubs/backend/data").toAbsolutePath().normalize();
        new Backend(port, data);
        System.out.println("backend on http://127.0.0.1:" + port + " from " + data);
    }
}
