package webservice.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Stand-in for the app's two SOAP web services (RemoteDataService), on this machine. Plain Java:
 * no Android classes.
 * <ul>
 * <li>GetAppsData (apps.appdata-service.example/AppDataAccessService.asmx): answers the names of
 * the files in &lt;data&gt;/&lt;PackageId&gt;/&lt;FolderName&gt; (&lt;data&gt;/&lt;FolderName&gt;
 * without a PackageId) as GetAppsDataResult's &lt;string&gt; elements.</li>
 * <li>GET /admin/apps/&lt;PackageId&gt;/&lt;FolderName&gt;/&lt;name&gt; serves those files.</li>
 * <li>SendMail (mailservice.mail-host.example/SENDMAIL.asmx): appends the message's fields
 * (EmailId, Password, ...) as one line to &lt;data&gt;/outbox.txt and answers "Sent".</li>
 * </ul>
 * The app's URLs stay as written: its JVM runs with -Dhttp.proxyHost=127.0.0.1
 * -Dhttp.proxyPort=&lt;port&gt;, so their requests arrive here with the absolute URI.
 * <p>
 * Run: {@code java stubs/webservice/standin/WebServiceStandIn.java [port [dataDir]]} (defaults
 * 8088 and stubs/webservice/data); in-process: {@link #start(int, File)}.
 */
public class WebServiceStandIn {

    static final String SOAP_ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    static final String IMAGES_PATH = "/admin/apps/";

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args.length > 0 ? args[0] : "8088");
        File dataDir = new File(args.length > 1 ? args[1] : "stubs/webservice/data");
        HttpServer server = start(port, dataDir);
        System.out.println("Web-service stand-in on 127.0.0.1:" + server.getAddress().getPort()
                + ", data " + dataDir.getAbsolutePath());
    }

    /** Starts the stand-in on 127.0.0.1 (port 0 picks a free one); stop it with stop(0). */
    public static HttpServer start(int port, final File dataDir) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    String path = exchange.getRequestURI().getPath();
                    if ("POST".equals(exchange.getRequestMethod())) {
                        answerSoap(exchange, dataDir);
                    } else if ("GET".equals(exchange.getRequestMethod()) && path.startsWith(IMAGES_PATH)) {
                        serveFile(exchange, new File(dataDir, path.substring(IMAGES_PATH.length())));
                    } else {
                        send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
                    }
                } finally {
                    exchange.close();
                }
            }
        });
        server.start();
        return server;
    }

    static void answerSoap(HttpExchange exchange, File dataDir) throws IOException {
        String method;
        String namespace;
        Map<String, String> fields = new LinkedHashMap<String, String>();
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Document request = factory.newDocumentBuilder().parse(exchange.getRequestBody());
            Element call = firstElement(request.getElementsByTagNameNS(SOAP_ENV, "Body").item(0));
            method = call.getLocalName();
            namespace = call.getNamespaceURI() == null ? "" : call.getNamespaceURI();
            for (Element field = firstElement(call); field != null; field = nextElement(field)) {
                fields.put(field.getLocalName(), field.getTextContent());
            }
        } catch (Exception e) {
            sendFault(exchange, "soap:Client", "Unreadable SOAP request: " + e);
            return;
        }

        StringBuilder result = new StringBuilder();
        if ("GetAppsData".equals(method)) {
            String packageId = fields.containsKey("PackageId") ? fields.get("PackageId") : "";
            String folderName = fields.containsKey("FolderName") ? fields.get("FolderName") : "";
            File folder = new File(packageId.isEmpty() ? dataDir : new File(dataDir, packageId), folderName);
            String[] names = folder.list();
            if (names != null) {
                Arrays.sort(names);
                for (String name : names) {
                    if (!name.startsWith(".") && new File(folder, name).isFile()) {
                        result.append("<string>").append(escape(name)).append("</string>");
                    }
                }
            }
        } else if ("SendMail".equals(method)) {
            StringBuilder line = new StringBuilder();
            for (Map.Entry<String, String> field : fields.entrySet()) {
                line.append(line.length() == 0 ? "" : "\t").append(field.getKey()).append('=')
                        .append(field.getValue().replaceAll("[\t\r\n]", " "));
            }
            line.append('\n');
            synchronized (WebServiceStandIn.class) {
                FileOutputStream outbox = new FileOutputStream(new File(dataDir, "outbox.txt"), true);
                try {
                    outbox.write(line.toString().getBytes(StandardCharsets.UTF_8));
                } finally {
                    outbox.close();
                }
            }
            result.append("<string>Sent</string>");
        } else {
            sendFault(exchange, "soap:Client", "Unknown method " + method);
            return;
        }
        String body = "<" + method + "Response xmlns=\"" + escape(namespace) + "\"><" + method + "Result>"
                + result + "</" + method + "Result></" + method + "Response>";
        send(exchange, 200, "text/xml; charset=utf-8", envelope(body));
    }

    static void serveFile(HttpExchange exchange, File file) throws IOException {
        if (!file.isFile()) {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String name = file.getName().toLowerCase();
        String type = name.endsWith(".png") ? "image/png"
                : name.endsWith(".jpg") || name.endsWith(".jpeg") ? "image/jpeg" : "application/octet-stream";
        send(exchange, 200, type, Files.readAllBytes(file.toPath()));
    }

    static void sendFault(HttpExchange exchange, String code, String message) throws IOException {
        send(exchange, 500, "text/xml; charset=utf-8", envelope("<soap:Fault><faultcode>" + code
                + "</faultcode><faultstring>" + escape(message) + "</faultstring></soap:Fault>"));
    }

    static byte[] envelope(String body) {
        return ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"" + SOAP_ENV
                + "\"><soap:Body>" + body + "</soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    static Element firstElement(Node parent) {
        Node node = parent.getFirstChild();
        while (node != null && !(node instanceof Element)) {
            node = node.getNextSibling();
        }
        return (Element) node;
    }

    static Element nextElement(Node sibling) {
        Node node = sibling.getNextSibling();
        while (node != null && !(node instanceof Element)) {
            node = node.getNextSibling();
        }
        return (Element) node;
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
