// Stand-in for the app's SOAP server: answers GetSql, CheckStatus and ValidateFeature from a local PostgreSQL; not the real server.
// Run: java -cp <postgresql-jdbc.jar> stubs/server/StandInServer.java   (stubs/server/start.sh does it)
// Env: STANDIN_PORT (8731), STANDIN_PG_PORT (5432), STANDIN_PG_USER (postgres), STANDIN_PG_PASSWORD (standin).
// ValidateFeature, the server's licence check, is always refused (code 54): nothing changes that.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.sql.*;
import java.time.LocalDateTime;
import java.util.Properties;
import java.util.concurrent.Executors;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.helpers.DefaultHandler;

public class StandInServer {
    static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";

    /** What one request gets back: HTTP status, the SOAP envelope, and a note for the log line. */
    record Reply(int status, String body, String note) {}

    static String env(String name, String dflt) {
        return System.getenv(name) == null || System.getenv(name).isEmpty() ? dflt : System.getenv(name);
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(env("STANDIN_PORT", "8731"));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", StandInServer::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.err.println(LocalDateTime.now() + " stand-in SOAP server listening on http://127.0.0.1:" + port + "/");
    }

    static void handle(HttpExchange ex) {
        long start = System.currentTimeMillis();
        String method = "?", ds = "";
        Reply r;
        try (InputStream in = ex.getRequestBody()) {
            if (!"POST".equalsIgnoreCase(ex.getRequestMethod())) {
                r = fault(405, "soap:Client", "only POST is supported by the stand-in");
            } else {
                Element call = parseCall(in);
                method = call != null ? call.getLocalName() : soapActionMethod(ex.getRequestHeaders().getFirst("SOAPAction"));
                ds = child(call, "datasource");
                r = answer(method, call, ds);
            }
        } catch (org.xml.sax.SAXException e) {
            r = fault(500, "soap:Client", "the request is not a SOAP envelope: " + e.getMessage());
        } catch (Exception e) {
            r = fault(500, "soap:Server", String.valueOf(e));
        }
        String note = r.note();
        try {
            byte[] bytes = r.body().getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
            ex.sendResponseHeaders(r.status(), bytes.length);
            try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
        } catch (Exception e) {
            note += "; reply failed: " + e;
        } finally {
            ex.close();
        }
        System.err.println(LocalDateTime.now() + " " + ex.getRemoteAddress() + " " + method + " [" + ds + "] "
                + r.status() + " " + (System.currentTimeMillis() - start) + "ms " + note);
    }

    static Reply answer(String method, Element call, String ds) {
        switch (method) {
            case "GetSql": {
                String query = child(call, "query");
                try {
                    StringBuilder rows = new StringBuilder();
                    int n = runQuery(ds, query, rows);
                    return new Reply(200, envelope("<GetSqlResponse xmlns=\"CCBS\"><GetSqlResult><rows>" + rows
                            + "</rows></GetSqlResult></GetSqlResponse>"), n + " row(s): " + oneLine(query));
                } catch (SQLException e) {
                    Reply f = fault(500, "soap:Server", e.getMessage());
                    return new Reply(500, f.body(), f.note() + " :: " + oneLine(query));
                }
            }
            case "CheckStatus": {
                String code = "0", message = "OK";
                try (Connection c = connect(ds); Statement st = c.createStatement()) {
                    st.execute("SELECT 1");
                } catch (SQLException e) {
                    code = "1";
                    message = e.getMessage() == null ? e.toString() : e.getMessage();
                }
                return new Reply(200, status("CheckStatus", code, message), "code " + code + " " + oneLine(message));
            }
            case "ValidateFeature": // the licence check: always refused, whatever the request holds
                return new Reply(200, status("ValidateFeature", "54", "Feature not enabled"),
                        "refused (54) feature " + child(call, "code"));
            default:
                return fault(500, "soap:Client", "method not supported by the stand-in: " + method);
        }
    }

    /** The first element inside soap:Body, or null when there is none. */
    static Element parseCall(InputStream in) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        DocumentBuilder db = dbf.newDocumentBuilder();
        db.setErrorHandler(new DefaultHandler()); // errors are thrown, not printed
        var bodies = db.parse(in).getElementsByTagNameNS(SOAP_NS, "Body");
        if (bodies.getLength() == 0) return null;
        for (Node n = bodies.item(0).getFirstChild(); n != null; n = n.getNextSibling())
            if (n.getNodeType() == Node.ELEMENT_NODE) return (Element) n;
        return null;
    }

    static String soapActionMethod(String action) {
        if (action == null) return "?";
        String a = action.replace("\"", "").trim();
        return a.substring(a.lastIndexOf('/') + 1);
    }

    /** Text of the call's child element with that local name ("" when absent). */
    static String child(Element call, String name) {
        if (call == null) return "";
        for (Node n = call.getFirstChild(); n != null; n = n.getNextSibling())
            if (n.getNodeType() == Node.ELEMENT_NODE && name.equals(n.getLocalName())) return n.getTextContent();
        return "";
    }

    static Connection connect(String datasource) throws SQLException {
        if (datasource == null || datasource.isBlank()) throw new SQLException("no datasource given");
        String url = "jdbc:postgresql://127.0.0.1:" + env("STANDIN_PG_PORT", "5432") + "/"
                + URLEncoder.encode(datasource, StandardCharsets.UTF_8);
        Properties p = new Properties();
        p.setProperty("user", env("STANDIN_PG_USER", "postgres"));
        p.setProperty("password", env("STANDIN_PG_PASSWORD", "standin"));
        p.setProperty("connectTimeout", "10");
        return DriverManager.getConnection(url, p);
    }

    /** Runs the query as sent; appends one <row> per row of every result set and returns how many. */
    static int runQuery(String datasource, String query, StringBuilder out) throws SQLException {
        int count = 0;
        try (Connection c = connect(datasource); Statement st = c.createStatement()) {
            for (boolean isRs = st.execute(query); isRs || st.getUpdateCount() != -1; isRs = st.getMoreResults()) {
                if (!isRs) continue;
                try (ResultSet rs = st.getResultSet()) {
                    ResultSetMetaData md = rs.getMetaData();
                    for (; rs.next(); count++) {
                        out.append("<row>");
                        for (int i = 1; i <= md.getColumnCount(); i++) {
                            String name = xmlName(md.getColumnLabel(i)), v = rs.getString(i);
                            if (v == null) out.append('<').append(name).append("/>");
                            else out.append('<').append(name).append('>').append(escape(v)).append("</").append(name).append('>');
                        }
                        out.append("</row>");
                    }
                }
            }
        }
        return count;
    }

    static String status(String method, String code, String message) {
        return envelope("<" + method + "Response xmlns=\"CCBS\"><" + method + "Result><status><code>" + code
                + "</code><message>" + escape(message) + "</message></status></" + method + "Result></" + method + "Response>");
    }

    static Reply fault(int httpStatus, String code, String message) {
        String m = message == null ? "" : message;
        return new Reply(httpStatus, envelope("<soap:Fault><faultcode>" + code + "</faultcode><faultstring>"
                + escape(m) + "</faultstring></soap:Fault>"), "fault " + code + ": " + oneLine(m));
    }

    static String envelope(String inner) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"" + SOAP_NS
                + "\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">"
                + "<soap:Body>" + inner + "</soap:Body></soap:Envelope>";
    }

    /** Escapes text for XML and drops the control characters that XML 1.0 cannot hold. */
    static String escape(String s) {
        StringBuilder b = new StringBuilder(s.length());
        for (char ch : s.toCharArray()) {
            if (ch == '&') b.append("&amp;"); else if (ch == '<') b.append("&lt;"); else if (ch == '>') b.append("&gt;");
            else if (ch == '"') b.append("&quot;"); else if (ch >= 0x20 || ch == '\t' || ch == '\n' || ch == '\r') b.append(ch);
        }
        return b.toString();
    }

    /** A column label as an element name: a character a name cannot hold becomes _xHHHH_ (as .NET's XmlConvert does). */
    static String xmlName(String label) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < label.length(); i++) {
            char ch = label.charAt(i);
            if (Character.isLetter(ch) || ch == '_' || (i > 0 && (Character.isDigit(ch) || ch == '-' || ch == '.'))) b.append(ch);
            else b.append(String.format("_x%04X_", (int) ch));
        }
        return b.length() == 0 ? "_" : b.toString();
    }

    static String oneLine(String s) {
        String t = s == null ? "" : s.replaceAll("\\s+", " ").trim();
        return t.length() > 160 ? t.substring(0, 160) + "..." : t;
    }
}
