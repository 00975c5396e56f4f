// Stand-in for the site's app-status endpoint, over HTTPS on this machine.
package site;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import javax.net.ssl.SSLContext;

public final class AppStatusServer {

    /** Unstarted; answers {"status": status}, or {} for null. */
    public static HttpsServer create(String status) throws Exception {
        byte[] body = (status == null ? "{}" : "{\"status\": \"" + status + "\"}").getBytes();
        HttpsServer server = HttpsServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/wp-json/jtech/v1/app-status", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        return server;
    }
}
