package pl.com.norveno.android.libs.applicenseclient.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the licence server that AppLicenseRegistrationModule.registerLicense calls (the
 * real server cannot be had). It reads the module's request (form fields licenseKey, deviceId,
 * appCode, appVersion, deviceTime) and always refuses, with the refusal that follows from the
 * request; it never answers SUCCESS:
 * an unknown app code or no version: UNKNOWN_APP_CODE_VERSION; a device time more than a day off:
 * WRONG_DATETIME; no licence key (demo request): LICENSE_WAS_EXPIRED; any key: UNKNOWN_LICENSE_KEY.
 * <p>
 * Run: java stubs/server/pl/com/norveno/android/libs/applicenseclient/server/LicenceStandInServer.java [port]
 * (default port 28451 = the port of the string applicenseclient_service_url); tests call start(port).
 */
public class LicenceStandInServer {

    public static final int DEFAULT_PORT = 28451;
    static final String KNOWN_APP_CODE = "relascope";
    private static final long DAY_MILLIS = 24L * 3600L * 1000L;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        start(port);
        System.out.println("Licence server stand-in (always refuses) on http://127.0.0.1:" + port + "/");
    }

    /** Listens on 127.0.0.1:port until stop(0) is called on the returned server. */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", LicenceStandInServer::handle);
        server.start();
        return server;
    }

    static String refusal(Map<String, String> request, long now) {
        if (!KNOWN_APP_CODE.equals(request.get("appCode")) || request.getOrDefault("appVersion", "").isEmpty()) {
            return "UNKNOWN_APP_CODE_VERSION";
        }
        try {
            if (Math.abs(Long.parseLong(request.get("deviceTime")) - now) > DAY_MILLIS) {
                return "WRONG_DATETIME";
            }
        } catch (NumberFormatException e) {
            return "WRONG_DATETIME";
        }
        return request.getOrDefault("licenseKey", "").isEmpty() ? "LICENSE_WAS_EXPIRED" : "UNKNOWN_LICENSE_KEY";
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String form = exchange.getRequestURI().getRawQuery();
        if ("POST".equals(exchange.getRequestMethod())) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            InputStream input = exchange.getRequestBody();
            byte[] buffer = new byte[4096];
            for (int n; (n = input.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
            form = body.toString(StandardCharsets.UTF_8.name());
        }
        Map<String, String> request = new HashMap<>();
        if (form != null) {
            for (String field : form.split("&")) {
                int separator = field.indexOf('=');
                if (separator > 0) {
                    request.put(field.substring(0, separator),
                            URLDecoder.decode(field.substring(separator + 1), StandardCharsets.UTF_8.name()));
                }
            }
        }
        String result = refusal(request, System.currentTimeMillis());
        System.out.println("Licence stand-in: appCode=" + request.get("appCode") + " key="
                + (request.getOrDefault("licenseKey", "").isEmpty() ? "(none)" : "(given)") + " -> " + result);
        byte[] answer = ("result=" + result + "\n").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        exchange.sendResponseHeaders(200, answer.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(answer);
        }
    }
}
