// Stand-in for the desktop counterpart's sync service, which can't be had here:
// a small working replacement that serves the seven operations Safe's
// SyncServiceStub calls, as SOAP 1.1 over HTTP on port 8080 at /services/.
// Its entries live in a catalog file in the format Safe exports.
// Start: java stubs/SyncService.java <root password> <catalog file>

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SyncService {
    private static final String[] FIELDS = {"Title", "Content", "Created", "LastModified", "LastSynchronized", "Removed"};

    private final String passwordHash;
    private final File catalogFile;
    private final List<Map<String, String>> entries;

    SyncService(String rootPassword, File catalogFile) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(rootPassword.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        this.passwordHash = hex.toString();
        this.catalogFile = catalogFile;
        this.entries = catalogFile.exists() ? parseCatalog(Files.newInputStream(catalogFile.toPath())) : new ArrayList<>();
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: java stubs/SyncService.java <root password> <catalog file>");
            System.exit(2);
        }
        SyncService service = new SyncService(args[0], new File(args[1]));
        HttpServer server = HttpServer.create(new InetSocketAddress(8080), 0);
        server.createContext("/services/", service::handle);
        server.start();
        System.out.println("Sync service on port 8080 at /services/, " + service.entries.size() + " entries");
    }

    private synchronized void handle(HttpExchange exchange) throws java.io.IOException {
        int status = 200;
        String body;
        try {
            Element call = firstChild(body(parse(exchange.getRequestBody())));
            String operation = call.getLocalName();
            Element argument = firstChild(call);
            String result = answer(operation, argument == null ? null : argument.getTextContent());
            body = "<tns:" + operation + "Response xmlns:tns=\"urn:SyncService\">"
                    + (result == null ? "" : "<result>" + escape(result) + "</result>")
                    + "</tns:" + operation + "Response>";
        } catch (Exception e) {
            status = 500;
            body = "<soap:Fault><faultcode>soap:Server</faultcode><faultstring>" + escape(String.valueOf(e.getMessage()))
                    + "</faultstring></soap:Fault>";
        }
        byte[] response = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<soap:Body>" + body + "</soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(status, response.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(response);
        }
    }

    private String answer(String operation, String argument) throws Exception {
        switch (operation) {
        case "checkRootPassword":
            return String.valueOf(passwordHash.equals(argument));
        case "sendDeletedEntries":
            for (Map<String, String> sent : parseCatalog(argument)) {
                entries.removeIf(entry -> entry.get("Created").equals(sent.get("Created")));
            }
            save();
            return null;
        case "sendNewEntries":
            entries.addAll(parseCatalog(argument));
            save();
            return null;
        case "sendModifiedEntries":
            for (Map<String, String> sent : parseCatalog(argument)) {
                entries.removeIf(entry -> entry.get("Created").equals(sent.get("Created")));
                entries.add(sent);
            }
            save();
            return null;
        case "getDeletedEntries":
            List<Map<String, String>> removed = new ArrayList<>();
            for (Map<String, String> entry : entries) {
                if ("true".equals(entry.get("Removed"))) {
                    removed.add(entry);
                }
            }
            entries.removeAll(removed);
            save();
            return catalog(removed);
        case "getNewEntries":
        case "getModifiedEntries":
            List<Map<String, String>> changed = new ArrayList<>();
            String now = String.valueOf(System.currentTimeMillis());
            for (Map<String, String> entry : entries) {
                long lastSynchronized = Long.parseLong(entry.get("LastSynchronized"));
                boolean isNew = lastSynchronized == 0;
                boolean modified = !isNew && Long.parseLong(entry.get("LastModified")) > lastSynchronized;
                if (operation.equals("getNewEntries") ? isNew : modified) {
                    entry.put("LastSynchronized", now);
                    changed.add(entry);
                }
            }
            save();
            return catalog(changed);
        default:
            throw new IllegalArgumentException("unknown operation " + operation);
        }
    }

    private static Document parse(InputStream in) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(in);
    }

    private static Element body(Document envelope) {
        return (Element) envelope.getElementsByTagNameNS("http://schemas.xmlsoap.org/soap/envelope/", "Body").item(0);
    }

    private static Element firstChild(Element parent) {
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element) {
                return (Element) node;
            }
        }
        return null;
    }

    private static List<Map<String, String>> parseCatalog(String catalog) throws Exception {
        return parseCatalog(new ByteArrayInputStream(catalog.getBytes(StandardCharsets.UTF_8)));
    }

    private static List<Map<String, String>> parseCatalog(InputStream in) throws Exception {
        List<Map<String, String>> parsed = new ArrayList<>();
        try (InputStream stream = in) {
            NodeList elements = parse(stream).getElementsByTagName("EncryptedSafeElement");
            for (int i = 0; i < elements.getLength(); i++) {
                Map<String, String> entry = new LinkedHashMap<>();
                for (String field : FIELDS) {
                    entry.put(field, ((Element) elements.item(i)).getElementsByTagName(field).item(0).getTextContent());
                }
                parsed.add(entry);
            }
        }
        return parsed;
    }

    private static String catalog(List<Map<String, String>> list) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<SafeCatalog version=\"2\">\n");
        for (Map<String, String> entry : list) {
            xml.append("<EncryptedSafeElement>");
            for (String field : FIELDS) {
                xml.append('<').append(field).append('>').append(escape(entry.get(field))).append("</").append(field).append('>');
            }
            xml.append("</EncryptedSafeElement>\n");
        }
        return xml.append("</SafeCatalog>\n").toString();
    }

    private void save() throws Exception {
        Files.write(catalogFile.toPath(), catalog(entries).getBytes(StandardCharsets.UTF_8));
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
