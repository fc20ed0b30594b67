// Stand-in for the OpenSubtitles XML-RPC service (api.opensubtitles.org/xml-rpc: LogIn, SearchSubtitles) and its zip download host, serving a local folder of subtitle files on 127.0.0.1.
package opensubtitles;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.ws.commons.serialize.XMLWriterImpl;
import org.apache.xmlrpc.common.TypeFactoryImpl;
import org.apache.xmlrpc.common.XmlRpcHttpRequestConfigImpl;
import org.apache.xmlrpc.parser.XmlRpcRequestParser;
import org.apache.xmlrpc.serializer.XmlRpcWriter;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.SAXParserFactory;

/**
 * Files in the folder are named {@code <title words>.<language id>.<format>}, for example
 * {@code Big_Bunny.eng.srt}. XML-RPC calls are POSTed to the base URL; each result's zip is at
 * {@code <base>/zip/<file name>} and holds the file plus a short .nfo, as the real zips do.
 */
public final class OpenSubtitlesServer {

    private static HttpServer server;
    private static File folder;
    private static String user;
    private static String password;
    private static String baseUrl;
    private static final Set<String> tokens = ConcurrentHashMap.newKeySet();
    /** Zip downloads served, by file name. */
    private static final Map<String, Integer> downloads = new ConcurrentHashMap<>();

    /**
     * Serves the subtitle files of dir to the account (user, password); returns the XML-RPC URL,
     * which is also the base of the zip links.
     */
    public static synchronized String start(File dir, String user, String password) throws IOException {
        stop();
        folder = dir;
        OpenSubtitlesServer.user = user;
        OpenSubtitlesServer.password = password;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", OpenSubtitlesServer::handle);
        server.start();
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        return baseUrl;
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
        tokens.clear();
        downloads.clear();
    }

    private static void handle(HttpExchange exchange) throws IOException {
        byte[] body;
        String type;
        int status = 200;
        try {
            String path = exchange.getRequestURI().getPath();
            if ("GET".equals(exchange.getRequestMethod()) && path.startsWith("/zip/")) {
                body = zip(URLDecoder.decode(path.substring(5), "UTF-8"));
                type = "application/zip";
            } else {
                body = call(exchange.getRequestBody().readAllBytes()).getBytes(StandardCharsets.UTF_8);
                type = "text/xml";
            }
        } catch (Exception e) {
            body = e.toString().getBytes(StandardCharsets.UTF_8);
            type = "text/plain";
            status = 500;
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Runs one methodCall and returns its methodResponse, both read and written by Apache XML-RPC. */
    private static String call(byte[] request) throws Exception {
        XmlRpcHttpRequestConfigImpl config = new XmlRpcHttpRequestConfigImpl();
        TypeFactoryImpl types = new TypeFactoryImpl(null);
        XmlRpcRequestParser parser = new XmlRpcRequestParser(config, types);
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XMLReader reader = factory.newSAXParser().getXMLReader();
        reader.setContentHandler(parser);
        reader.parse(new InputSource(new ByteArrayInputStream(request)));
        String method = parser.getMethodName();
        List<?> params = parser.getParams();
        Map<String, Object> reply = new LinkedHashMap<>();
        if ("LogIn".equals(method)) {
            // Only the first two LogIn parameters are checked. The language and user-agent
            // parameters that the service also takes are ignored.
            if (user.equals(params.get(0)) && password.equals(params.get(1))) {
                String token = UUID.randomUUID().toString().replace("-", "");
                // Tokens stay valid until stop(), while the service ends sessions after a period
                // without use.
                tokens.add(token);
                reply.put("token", token);
                reply.put("status", "200 OK");
            } else {
                reply.put("token", "");
                reply.put("status", "401 Unauthorized");
            }
        } else if ("SearchSubtitles".equals(method)) {
            if (!tokens.contains((String) params.get(0))) {
                reply.put("status", "401 Unauthorized");
            } else {
                List<Object> data = new ArrayList<>();
                for (Object query : (Object[]) params.get(1)) {
                    data.addAll(search((Map<?, ?>) query));
                }
                reply.put("status", "200 OK");
                // The service answers false, not an empty array, when nothing matches.
                reply.put("data", data.isEmpty() ? Boolean.FALSE : data);
            }
        }
        reply.put("seconds", 0.01);
        StringWriter out = new StringWriter();
        XMLWriterImpl xml = new XMLWriterImpl();
        xml.setEncoding("UTF-8");
        xml.setDeclarating(true);
        xml.setWriter(out);
        new XmlRpcWriter(config, xml, types).write(config, reply);
        return out.toString();
    }

    /** Files in the language sublanguageid whose title holds every query word. */
    private static List<Object> search(Map<?, ?> query) {
        // Only the query and sublanguageid fields are read. A search by moviehash, moviebytesize
        // or imdbid, which the service answers, is not matched, and a query map without a query
        // entry throws here.
        String[] words = words(query.get("query").toString());
        List<Object> found = new ArrayList<>();
        File[] files = folder.listFiles();
        if (files == null) {
            return found;
        }
        Arrays.sort(files);
        for (File file : files) {
            String[] parts = file.getName().split("\\.");
            // sublanguageid must equal the file's language id exactly. The service also accepts a
            // comma-separated list of ids or "all".
            if (parts.length < 3 || !parts[parts.length - 2].equals(query.get("sublanguageid"))) {
                continue;
            }
            List<String> title = Arrays.asList(words(file.getName().substring(0, file.getName().length()
                    - parts[parts.length - 1].length() - parts[parts.length - 2].length() - 2)));
            if (words.length == 0 || !title.containsAll(Arrays.asList(words))) {
                continue;
            }
            String id = String.valueOf(Math.abs(file.getName().hashCode()));
            String zipLink = baseUrl + "/zip/" + URLEncoder.encode(file.getName(), StandardCharsets.UTF_8);
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("IDSubtitle", id);
            row.put("IDSubtitleFile", id);
            row.put("SubDownloadsCnt", String.valueOf(downloads.getOrDefault(file.getName(), 0)));
            // The service puts the full language name here, such as English, while this stub
            // repeats the language id from the file name.
            row.put("LanguageName", parts[parts.length - 2]);
            row.put("SubFileName", file.getName());
            row.put("SubFormat", parts[parts.length - 1]);
            row.put("SubtitlesLink", zipLink);
            // All three links point at the same zip. The service's SubDownloadLink gives the
            // single file gzip-compressed instead.
            row.put("SubDownloadLink", zipLink);
            row.put("ZipDownloadLink", zipLink);
            row.put("SubEncoding", "UTF-8");
            found.add(row);
        }
        return found;
    }

    private static String[] words(String text) {
        String trimmed = text.toLowerCase().replaceAll("[^\\p{L}\\p{N}]+", " ").trim();
        return trimmed.isEmpty() ? new String[0] : trimmed.split(" ");
    }

    /** A zip of the named file and an .nfo describing it. */
    private static byte[] zip(String name) throws IOException {
        File file = new File(folder, name);
        downloads.merge(name, 1, Integer::sum);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(name + ".nfo"));
            zip.write(("File: " + name + "\r\nSize: " + file.length() + "\r\n").getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
            zip.putNextEntry(new ZipEntry(name));
            zip.write(Files.readAllBytes(file.toPath()));
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }
}
