// Stands in for the ad and statistics hosts that com.pelrorio.adman.Region names, which resolve
// nowhere here: a small HTTP server on loopback. An ad request gets a VAST wrapper that leads to an
// inline audio ad; the ad's media file, banner, impression, tracking and click URLs all point back
// at this server, which records every request it gets.
// Start: java -cp target/classes adserver.AdServer [port] [ad|none|error]
// and run the app with the system property adman.server set to the URL it prints.
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

public final class AdServer {
    /** Path and query of every request, in the order they came. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    public final String url;
    /** "ad" serves the ad, "none" a VAST without ads, "error" a 500 for the ad request. */
    public volatile String mode;
    boolean echo;
    private final HttpServer server;

    public AdServer(int port, String mode) throws IOException {
        this.mode = mode;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        requests.add(exchange.getRequestURI().toString());
        if (echo)
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI());
        int code = 200;
        String type = "text/xml";
        byte[] body = new byte[0];
        if (path.startsWith("/v2/vast/")) {
            if ("error".equals(mode))
                code = 500;
            else
                body = ("none".equals(mode) ? "<VAST version=\"3.0\"/>" : wrapper()).getBytes(StandardCharsets.UTF_8);
        } else if (path.equals("/inline.xml")) {
            body = inline().getBytes(StandardCharsets.UTF_8);
        } else if (path.equals("/ad.mp3")) {
            type = "audio/mpeg";
            body = silentMp3(4);
        } else if (path.equals("/banner.png")) {
            type = "image/png";
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(new BufferedImage(640, 640, BufferedImage.TYPE_INT_RGB), "png", png);
            body = png.toByteArray();
        } else {
            type = "text/plain"; // statistics (/live/...), tracking pings (/t/...) and the click-through
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String wrapper() {
        return "<VAST version=\"3.0\"><Ad id=\"wrapper-1\"><Wrapper><AdSystem>stand-in</AdSystem>"
                + "<VASTAdTagURI>" + url + "/inline.xml</VASTAdTagURI>"
                + "<Impression>" + url + "/t/wrapper-impression</Impression>"
                + "<Creatives><Creative><Linear><TrackingEvents>"
                + "<Tracking event=\"complete\">" + url + "/t/wrapper-complete</Tracking>"
                + "</TrackingEvents></Linear></Creative></Creatives></Wrapper></Ad></VAST>";
    }

    private String inline() {
        StringBuilder xml = new StringBuilder("<VAST version=\"3.0\"><Ad id=\"ad-1\"><InLine><AdSystem>stand-in</AdSystem>"
                + "<AdTitle>Stand-in audio ad</AdTitle>"
                + "<Impression>" + url + "/t/impression</Impression>"
                + "<Error>" + url + "/t/error</Error>"
                + "<Creatives><Creative><Linear><Duration>00:00:04</Duration><TrackingEvents>");
        for (String event : new String[]{"start", "firstQuartile", "midpoint", "thirdQuartile", "complete", "pause", "resume"})
            xml.append("<Tracking event=\"").append(event).append("\">").append(url).append("/t/").append(event).append("</Tracking>");
        return xml.append("<Tracking event=\"progress\" offset=\"00:00:01\">").append(url).append("/t/progress-1s</Tracking>")
                .append("</TrackingEvents><VideoClicks><ClickThrough>").append(url).append("/click</ClickThrough>")
                .append("<ClickTracking>").append(url).append("/t/click</ClickTracking></VideoClicks>")
                .append("<MediaFiles><MediaFile delivery=\"progressive\" type=\"audio/mp3\" width=\"0\" height=\"0\">")
                .append(url).append("/ad.mp3</MediaFile></MediaFiles></Linear></Creative>")
                .append("<Creative><CompanionAds><Companion width=\"640\" height=\"640\">")
                .append("<StaticResource creativeType=\"image/png\">").append(url).append("/banner.png</StaticResource>")
                .append("</Companion></CompanionAds></Creative></Creatives></InLine></Ad></VAST>").toString();
    }

    /**
     * Silence as MPEG-1 Layer III: 32 kbit/s mono 44.1 kHz frames of 104 bytes whose side info is
     * all zero, 1152 samples each.
     */
    static byte[] silentMp3(int seconds) {
        int frames = seconds * 44100 / 1152 + 1;
        byte[] mp3 = new byte[frames * 104];
        for (int i = 0; i < mp3.length; i += 104) {
            mp3[i] = (byte) 0xFF;
            mp3[i + 1] = (byte) 0xFB;
            mp3[i + 2] = (byte) 0x10;
            mp3[i + 3] = (byte) 0xC0;
        }
        return mp3;
    }

    public static void main(String[] args) throws IOException {
        AdServer server = new AdServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080, args.length > 1 ? args[1] : "ad");
        server.echo = true;
        System.out.println("Ad server on " + server.url + " (mode " + server.mode + "); point the app at it with -Dadman.server=" + server.url);
    }
}
