// Stand-in for the game's own server, GameInformationServer: the JDK's HTTP server on 127.0.0.1,
// started in-process. Each request is logged under the tag "GameServer" with what it answered.
package gameserver;

import android.util.Log;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class GameInformationServer {

    /** Starts the server on a free port and returns its base URL, for the system property gameServer. */
    public static String start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/GameInformationServer/LoginVerification", exchange -> {
            String sid = header(exchange, "sid");
            // The account id is the sid's own hash, so one sid always signs in to one account.
            String account = sid.isEmpty() ? null : Integer.toString(sid.hashCode() & Integer.MAX_VALUE);
            answer(exchange, "LoginVerification sid=" + sid + " channel=" + header(exchange, "channel"), account);
        });
        server.createContext("/GameInformationServer/UCPaySign", exchange -> {
            String orderno = header(exchange, "orderno");
            answer(exchange, "UCPaySign orderno=" + orderno, orderno.isEmpty() ? "" : md5(orderno));
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private static String header(HttpExchange exchange, String name) {
        String value = exchange.getRequestHeaders().getFirst(name);
        return value == null ? "" : value;
    }

    /** Answers 200 with the body, or 401 where there is none. */
    private static void answer(HttpExchange exchange, String request, String body) throws IOException {
        Log.i("GameServer", request + " -> " + body);
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(body == null ? 401 : 200, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
