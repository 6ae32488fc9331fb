// Stand-in for the game's score server: one small HTTP server on the JDK's built-in one. The game
// posts "MAXX/R/<name>_<level><mode>/<score>" (spaces as '_') to its fixed server address; point the
// game's JVM at this server as its HTTP proxy (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>).
// A request of that shape is kept and answered "INF/Wynik_zostal_wprowadzony." (the game turns '_'
// into spaces); anything else is answered with an error.
// Run: java stubs/server/ScoreServer.java [port]
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ScoreServer
{
    static final Pattern REQUEST = Pattern.compile("MAXX/R/(.+)_(\\d+)(Ceil|Time|Infinity)/(\\d+)");
    // The accepted scores, as "<mode> <name> <level> <score>".
    public static final List<String> accepted = new Vector<>();

    public static HttpServer start(int port) throws IOException
    {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/gamma/req", ScoreServer::handle);
        server.start();
        return server;
    }

    static void handle(HttpExchange exchange) throws IOException
    {
        String reply = "ERR/Bad_request.";
        if(exchange.getRequestMethod().equals("POST"))
        {
            Matcher m = REQUEST.matcher(read(exchange.getRequestBody()));
            if(m.matches())
            {
                String entry = m.group(3) + " " + m.group(1).replace('_', ' ') + " " + m.group(2) + " " + m.group(4);
                accepted.add(entry);
                System.out.println("accepted " + entry);
                reply = "INF/Wynik_zostal_wprowadzony.";
            }
        }
        byte[] body = reply.getBytes(StandardCharsets.US_ASCII);
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    static String read(InputStream in) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[512];
        for(int n; (n = in.read(buffer)) > 0;)
            bytes.write(buffer, 0, n);
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    public static void main(String[] args) throws IOException
    {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("score server on 127.0.0.1:" + server.getAddress().getPort());
    }
}
