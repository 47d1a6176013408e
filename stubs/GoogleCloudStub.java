/*
 * Stand-in, on loopback, for the two Google servers that the housekeep servlet calls and that
 * these machines cannot reach. It is not Google's code and does none of their real work:
 * - the Compute Engine metadata server, the token source behind Application Default
 *   Credentials (point GCE_METADATA_HOST=localhost:PORT at it);
 * - the Dataflow API's templates.launch (point rootUrl=http://localhost:PORT/ at it): it starts
 *   no job, it prints what it received and answers with a new job id.
 *
 * Start: java stubs/GoogleCloudStub.java [port]   (default port 8089)
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public class GoogleCloudStub {

    private static final Pattern LAUNCH_PATH =
            Pattern.compile("/v1b3/projects/([^/]+)/locations/([^/]+)/templates:launch");

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);

        // The library's check that it runs on Compute Engine.
        server.createContext("/", ex -> {
            ex.getResponseHeaders().set("Metadata-Flavor", "Google");
            answer(ex, "/".equals(ex.getRequestURI().getPath()) ? 200 : 404, "");
        });

        server.createContext("/computeMetadata/v1/instance/service-accounts/default/token", ex -> answer(ex, 200,
                "{\"access_token\": \"stub-" + UUID.randomUUID() + "\", \"expires_in\": 3600, \"token_type\": \"Bearer\"}"));

        server.createContext("/v1b3/", ex -> {
            Matcher path = LAUNCH_PATH.matcher(ex.getRequestURI().getPath());
            if (!"POST".equals(ex.getRequestMethod()) || !path.matches()) {
                answer(ex, 404, "");
                return;
            }
            InputStream in = ex.getRequestBody();
            if ("gzip".equals(ex.getRequestHeaders().getFirst("Content-Encoding"))) {
                in = new GZIPInputStream(in);
            }
            String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            String jobName = find("\"jobName\"\\s*:\\s*\"([^\"]*)\"", body);
            String id = UUID.randomUUID().toString();
            System.out.println("launch project=" + path.group(1) + " location=" + path.group(2)
                    + " " + ex.getRequestURI().getQuery().replace('&', ' ') + " jobName=" + jobName
                    + " parameters=" + find("\"parameters\"\\s*:\\s*(\\{[^}]*\\})", body) + " id=" + id);
            answer(ex, 200, "{\"job\": {\"id\": \"" + id + "\", \"name\": \"" + jobName + "\", \"projectId\": \""
                    + path.group(1) + "\", \"location\": \"" + path.group(2) + "\"}}");
        });

        server.start();
        System.out.println("GoogleCloudStub listening on localhost:" + port);
    }

    private static String find(String regex, String body) {
        Matcher m = Pattern.compile(regex).matcher(body);
        return m.find() ? m.group(1) : null;
    }

    private static void answer(HttpExchange ex, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
