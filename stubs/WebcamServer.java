// Stand-in for the webcam server, which can't be had here. It serves the camera list and
// snapshots that the MIDlet asks for, on 127.0.0.1:8765, the address that
// src/main/resources/config.properties names.
//
//   java stubs/WebcamServer.java "Harbour" "Town Square" ...
//
// Each argument is a camera name; its query is cam=<position, from 1>. With no names the list
// holds 0 cameras.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import javax.imageio.ImageIO;

public class WebcamServer {

    static final int PORT = 8765;
    static final int MAX_SIZE = 2000;

    public static void main(String[] cameras) throws IOException {
        System.setProperty("java.awt.headless", "true");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/list", exchange -> list(exchange, cameras));
        server.createContext("/snapshot", exchange -> snapshot(exchange, cameras));
        server.start();
        System.out.println("Webcam server stand-in on http://127.0.0.1:" + PORT + "/ with " + cameras.length + " cameras");
    }

    // "CAMS|<count>|<name>,cam=<n>|...|": the app skips the first element and the empty last one.
    static void list(HttpExchange exchange, String[] cameras) throws IOException {
        StringBuilder body = new StringBuilder("CAMS|").append(cameras.length).append('|');
        for (int i = 0; i < cameras.length; i++) {
            body.append(cameras[i]).append(",cam=").append(i + 1).append('|');
        }
        send(exchange, 200, "text/plain; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    // ?cam=<n>&width=<w>&height=<h>: a w x h PNG with the camera's name and the current time.
    static void snapshot(HttpExchange exchange, String[] cameras) throws IOException {
        Map<String, String> params = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : (query == null ? "" : query).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        int cam, width, height;
        try {
            cam = Integer.parseInt(params.get("cam"));
            width = Integer.parseInt(params.get("width"));
            height = Integer.parseInt(params.get("height"));
        } catch (NumberFormatException e) {
            send(exchange, 400, "text/plain", "cam, width and height must be numbers\n".getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (cam < 1 || cam > cameras.length) {
            send(exchange, 404, "text/plain", ("no camera " + cam + "\n").getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (width < 1 || height < 1 || width > MAX_SIZE || height > MAX_SIZE) {
            send(exchange, 400, "text/plain", "bad image size\n".getBytes(StandardCharsets.UTF_8));
            return;
        }

        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        // each camera has its own background colour
        g.setColor(Color.getHSBColor(cam * 0.23f, 0.6f, 0.5f));
        g.fillRect(0, 0, width, height);
        g.setColor(Color.WHITE);
        g.drawString(cameras[cam - 1], 4, height / 2);
        g.drawString(new SimpleDateFormat("HH:mm:ss.SSS").format(new Date()), 4, height / 2 + 16);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        send(exchange, 200, "image/png", png.toByteArray());
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
