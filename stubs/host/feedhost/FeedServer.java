// Stand-in for the horoscope feed host, which can't be reached here: an HTTP server on 127.0.0.1 that
// serves the files of a folder by the last part of the request path (404 for a file it doesn't have),
// with the JVM's HTTP proxy pointed at it.
package feedhost;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class FeedServer {
    public static volatile String ultimaRuta;

    public static HttpServer start(File carpeta) throws IOException
    {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            ultimaRuta = exchange.getRequestURI().getPath();
            File f = new File(carpeta, new File(ultimaRuta).getName());
            if (f.isFile()) {
                byte[] body = Files.readAllBytes(f.toPath());
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            } else exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
        return server;
    }
}
