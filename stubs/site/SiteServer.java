// Stand-in of the web site's server (not to be had here), on this machine:
// java -cp target/classes site.SiteServer [port, 8080] [folder, .]
// A POST to /webApp/Handler/Activity.ashx with action=qrCodeSign records the sign-in of that result
// for that activity and answers {"Message": ...}, telling a first sign-in from a repeated one;
// any other request gets the file at its path in the folder, or a plain-text not-found answer.
package site;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SiteServer {

    public static HttpServer start(int port, File folder) throws IOException {
        Set<String> signs = new HashSet<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> form = new HashMap<>();
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                String[] kv = pair.split("=", 2);
                form.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
            File file = new File(folder, path);
            int code = 200;
            byte[] body;
            if (path.equals("/webApp/Handler/Activity.ashx") && "qrCodeSign".equals(form.get("action"))) {
                boolean first = signs.add(form.get("activityID") + "\n" + form.get("result"));
                body = ("{\"Message\": \"" + (first ? "签到成功" : "您已签到过了") + "\"}").getBytes(StandardCharsets.UTF_8);
            } else if (file.isFile()) {
                body = Files.readAllBytes(file.toPath());
            } else {
                code = 404;
                body = ("Not found: " + path).getBytes(StandardCharsets.UTF_8);
            }
            exchange.sendResponseHeaders(code, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        start(port, new File(args.length > 1 ? args[1] : "."));
        System.out.println("site stand-in on http://localhost:" + port);
    }
}
