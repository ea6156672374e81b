// Stand-in for the dispatch server, which can't be had here. It reads technicians from a plain data
// file at start (one a line: id|password|name|role|group|company|contact|image|tone), keeps changes in
// memory while it runs, answers the app's "?id=NNNN&..." requests in plain text on any path, and serves
// the stored pictures under /techimages/NAME. It listens on the loopback address only.
// Start it alone with: java stubs/dispatchstub/DispatchServer.java stubs/dispatchstub/technicians.txt 8080
package dispatchstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

public class DispatchServer {
    public static class Technician {
        public String id, password, name, role, group, company, contact, image, tone;
        public String token = "";
    }

    public final Map<String, Technician> technicians = new HashMap<>();
    public final Map<String, byte[]> images = new HashMap<>();
    public final Map<String, List<String>> jobImages = new HashMap<>();
    public final List<String> feedback = new ArrayList<>();
    private final AtomicInteger uploads = new AtomicInteger();
    private final HttpServer http;

    public DispatchServer(Path data, int port) throws IOException {
        load(data);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public static void main(String[] args) throws IOException {
        DispatchServer server = new DispatchServer(Paths.get(args[0]), Integer.parseInt(args[1]));
        System.out.println("Dispatch server stand-in on http://127.0.0.1:" + server.port() + "/");
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** (Re)reads the technicians from the data file; what was kept while running is dropped. */
    public synchronized void load(Path data) throws IOException {
        technicians.clear();
        images.clear();
        jobImages.clear();
        feedback.clear();
        for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
            String[] fields = line.split("\\|", -1);
            if (line.startsWith("#") || fields.length < 9) {
                continue;
            }
            Technician technician = new Technician();
            technician.id = fields[0].trim();
            technician.password = fields[1].trim();
            technician.name = fields[2].trim();
            technician.role = fields[3].trim();
            technician.group = fields[4].trim();
            technician.company = fields[5].trim();
            technician.contact = fields[6].trim();
            technician.image = fields[7].trim();
            technician.tone = fields[8].trim();
            technicians.put(technician.id, technician);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] reply;
        int status = 200;
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/techimages/")) {
                synchronized (this) {
                    reply = images.get(path.substring("/techimages/".length()));
                }
                if (reply == null) {
                    status = 404;
                    reply = new byte[0];
                }
            } else {
                Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
                String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
                reply = answer(query, body, contentType == null ? "" : contentType).getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            status = 500;
            reply = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(status, reply.length == 0 ? -1 : reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    synchronized String answer(Map<String, String> query, byte[] body, String contentType) throws IOException {
        String id = query.getOrDefault("id", "");
        Technician technician = technicians.get(query.getOrDefault("tid", ""));
        if (id.equals("9099")) {
            byte[] file = multipartFile(body, contentType);
            if (file == null) {
                return "nofile";
            }
            String name = "job_" + query.get("jid") + "_" + uploads.incrementAndGet() + ".img";
            images.put(name, file);
            jobImages.computeIfAbsent(query.get("jid"), job -> new ArrayList<>()).add(name);
            return name;
        }
        if (technician == null) {
            return id.equals("9098") ? "error" : "no";
        }
        switch (id) {
            case "9090":
                if (!technician.password.equals(query.get("ps"))) {
                    return "no";
                }
                return String.join("|", technician.name, technician.id, technician.role, technician.group,
                        technician.company, technician.contact, technician.image, technician.token, technician.tone);
            case "9091":
                technician.token = query.getOrDefault("rid", "");
                return "success";
            case "9094":
                technician.token = "";
                return "success";
            case "9097":
                if (!technician.password.equals(query.get("op"))) {
                    return "not";
                }
                if (technician.password.equals(query.get("np"))) {
                    return "other";
                }
                technician.password = query.get("np");
                return "success";
            case "9080":
                feedback.add(technician.id + ": " + query.get("msg"));
                return "success";
            case "9093":
                technician.contact = query.getOrDefault("contact", "");
                return "success";
            case "9098":
                byte[] image;
                if ("1".equals(query.get("type"))) {
                    String base64 = parseForm(new String(body, StandardCharsets.UTF_8)).getOrDefault("image", "");
                    image = Base64.getMimeDecoder().decode(base64);
                } else {
                    image = multipartFile(body, contentType);
                    if (image == null) {
                        return "nofile";
                    }
                }
                if (ImageIO.read(new ByteArrayInputStream(image)) == null) {
                    return "error";
                }
                String name = technician.id + "_" + uploads.incrementAndGet() + ".png";
                images.put(name, image);
                technician.image = name;
                return name;
            default:
                return "no";
        }
    }

    static Map<String, String> parseForm(String form) {
        Map<String, String> values = new HashMap<>();
        if (form != null) {
            for (String pair : form.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    values.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return values;
    }

    /** The content of the first part of a multipart/form-data body that carries a file, or null. */
    static byte[] multipartFile(byte[] body, String contentType) {
        int at = contentType.indexOf("boundary=");
        if (!contentType.startsWith("multipart/form-data") || at < 0) {
            return null;
        }
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split("--" + contentType.substring(at + "boundary=".length()))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            if (headersEnd > 0 && part.substring(0, headersEnd).contains("filename=\"")) {
                String content = part.substring(headersEnd + 4);
                if (content.endsWith("\r\n")) {
                    content = content.substring(0, content.length() - 2);
                }
                return content.isEmpty() ? null : content.getBytes(StandardCharsets.ISO_8859_1);
            }
        }
        return null;
    }
}
