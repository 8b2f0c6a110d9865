/*
 * Stand-in for the dispatch SOAP service that ccMobile talks to at
 * <server>/mobileservice/service.asmx (the real service can't be had here). It answers the seven
 * operations the app calls from a plain data file of drivers, package types and orders
 * (stubs/dispatch-data.txt) and keeps state while it runs: statuses sent up move orders on,
 * confirmations mark orders as received, transfers move orders between drivers.
 *
 * Run: java stubs/server/dispatch/DispatchService.java stubs/dispatch-data.txt [port]
 */
package dispatch;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DispatchService {
    static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    static final String PATH = "/mobileservice/service.asmx";
    static final String REFUSED = "Invalid Driver Number or PIN.";

    /** A driver: number, PIN, name and the login settings, as the data file lists them. */
    static class Driver {
        String[] fields;
        int snapshots;
    }

    static class Order {
        String driver;
        String[] fields;
        int status;
        boolean received;
        final List<String> packages = new ArrayList<>();
    }

    private final Map<String, Driver> drivers = new LinkedHashMap<>();
    private final List<String> packageTypes = new ArrayList<>();
    private final Map<String, Order> orders = new LinkedHashMap<>();
    private HttpServer server;

    public static void main(String[] args) throws Exception {
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8080;
        DispatchService service = start(Paths.get(args.length > 0 ? args[0] : "stubs/dispatch-data.txt"), port);
        System.out.println("Dispatch service stand-in on http://127.0.0.1:" + service.port() + PATH);
    }

    /** Starts the service on this machine's loopback; port 0 takes a free one. */
    public static DispatchService start(Path data, int port) throws IOException {
        DispatchService service = new DispatchService();
        service.load(Files.readAllLines(data, StandardCharsets.UTF_8));
        service.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        service.server.createContext(PATH, service::handle);
        service.server.start();
        return service;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized int orderStatus(String orderNo) {
        return orders.get(orderNo).status;
    }

    public synchronized String orderDriver(String orderNo) {
        return orders.get(orderNo).driver;
    }

    public synchronized int snapshots(String driverNo) {
        return drivers.get(driverNo).snapshots;
    }

    private void load(List<String> lines) {
        for (String line : lines) {
            if (line.trim().isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\\|", -1);
            String[] rest = Arrays.copyOfRange(f, 1, f.length);
            switch (f[0]) {
                case "driver":
                    Driver d = new Driver();
                    d.fields = rest;
                    drivers.put(rest[0], d);
                    break;
                case "packagetype":
                    packageTypes.add(String.join(",", rest));
                    break;
                case "order":
                    Order o = new Order();
                    o.driver = rest[0];
                    o.fields = Arrays.copyOfRange(rest, 1, rest.length);
                    o.status = Integer.parseInt(o.fields[2]);
                    orders.put(o.fields[0], o);
                    break;
                case "package":
                    orders.get(rest[0]).packages.add(String.join("|", Arrays.copyOfRange(rest, 1, rest.length)));
                    break;
                default:
                    throw new IllegalArgumentException("Unknown line in the data file: " + line);
            }
        }
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        int code = 200;
        String body;
        try (InputStream in = exchange.getRequestBody()) {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Document request = factory.newDocumentBuilder().parse(in);
            Element operation = firstChild(firstChild(request.getDocumentElement(), "Body"), null);
            Map<String, String> p = new HashMap<>();
            for (Element e = firstChild(operation, null); e != null; e = nextElement(e)) {
                p.put(e.getLocalName(), e.getTextContent());
            }
            String op = operation.getLocalName();
            body = "<" + op + "Response xmlns=\"http://tempuri.org/\"><" + op + "Result>"
                    + answer(op, p) + "</" + op + "Result></" + op + "Response>";
        } catch (Exception e) {
            code = 500;
            body = "<soap:Fault><faultcode>soap:Server</faultcode><faultstring>" + escape(String.valueOf(e.getMessage()))
                    + "</faultstring></soap:Fault>";
        }
        byte[] reply = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"" + ENV
                + "\"><soap:Body>" + body + "</soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(code, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    /** The text (already escaped) inside <OpResult>. */
    private String answer(String op, Map<String, String> p) throws Exception {
        switch (op) {
            case "Login":
                return escape(login(p.get("DriverNumber"), p.get("PIN")));
            case "OrdersToMobile":
                return signedIn(p.get("DriverNumber"), p.get("PIN")) ? pack(orderList(p.get("DriverNumber"), full(p))) : "";
            case "OrdersFromMobile":
                if (!drivers.containsKey(p.get("DriverNumber"))) {
                    return "false";
                }
                applyStatuses(p.get("DriverNumber"), unpack(p.get("XML")));
                return "true";
            case "OrdersFromMobileAndBack":
                if (!signedIn(p.get("DriverNumber"), p.get("PIN"))) {
                    return "<string>false</string><string>ERROR: " + REFUSED + "</string>";
                }
                applyStatuses(p.get("DriverNumber"), unpack(p.get("XML")));
                return "<string>true</string><string>" + pack(orderList(p.get("DriverNumber"), full(p))) + "</string>";
            case "ConfirmationFromMobile":
                for (String orderNo : p.get("csvOrders").split(",")) {
                    Order o = orders.get(orderNo.trim());
                    if (o != null && o.driver.equals(p.get("DriverNumber"))) {
                        o.received = true;
                    }
                }
                return "true";
            case "OrderTransfer":
                return String.valueOf(transfer(p.get("CurrentDriverNumber"), p.get("PIN"), p.get("OrderNo"),
                        p.get("TransferDriverNumber")));
            case "NextOrderDriver":
                return nextDriver(p.get("CurrentDriverNumber"), p.get("OrderNo"));
            default:
                throw new IllegalArgumentException("Unknown operation " + op);
        }
    }

    private boolean signedIn(String driverNo, String pin) {
        Driver d = drivers.get(driverNo);
        return d != null && d.fields[1].equals(pin);
    }

    private static boolean full(Map<String, String> p) {
        return Boolean.parseBoolean(p.get("FullSync"));
    }

    /** Name and settings joined by '|', then the server time, ScanPackages and the package types. */
    private String login(String driverNo, String pin) {
        if (!signedIn(driverNo, pin)) {
            return REFUSED;
        }
        String[] f = drivers.get(driverNo).fields;
        List<String> answer = new ArrayList<>(Arrays.asList(f).subList(2, 16));
        answer.add(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        answer.add(f[16]);
        answer.add(String.join(";", packageTypes));
        return String.join("|", answer);
    }

    /** The driver's open orders (all of them, or only those not yet received) as the app reads them. */
    private String orderList(String driverNo, boolean full) {
        StringBuilder xml = new StringBuilder("<orderlist>");
        for (Order o : orders.values()) {
            if (o.driver.equals(driverNo) && o.status != 5 && o.status != 8 && (full || !o.received)) {
                String[] f = o.fields.clone();
                f[2] = String.valueOf(o.status);
                xml.append("<o v='").append(escape(String.join("|", f))).append("'>");
                for (String pkg : o.packages) {
                    xml.append("<p v='").append(escape(pkg)).append("' />");
                }
                xml.append("</o>");
            }
        }
        return xml.append("</orderlist>").toString();
    }

    /** Order statuses (OrderNo|StatusID|...) and GPS snapshots sent up: a status moves its order on. */
    private void applyStatuses(String driverNo, String xml) throws Exception {
        if (xml.isEmpty()) {
            return;
        }
        Document trns = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        NodeList statuses = trns.getElementsByTagName("os");
        for (int i = 0; i < statuses.getLength(); i++) {
            String[] v = ((Element) statuses.item(i)).getAttribute("v").split("\\|", -1);
            Order o = orders.get(v[0]);
            if (o != null && o.driver.equals(driverNo)) {
                o.status = Integer.parseInt(v[1]);
            }
        }
        drivers.get(driverNo).snapshots += trns.getElementsByTagName("s").getLength();
    }

    private boolean transfer(String driverNo, String pin, String orderNo, String toDriver) {
        Order o = orders.get(orderNo);
        if (!signedIn(driverNo, pin) || o == null || !o.driver.equals(driverNo)
                || !drivers.containsKey(toDriver) || toDriver.equals(driverNo)) {
            return false;
        }
        o.driver = toDriver;
        o.received = false;
        return true;
    }

    /** Another known driver for one of this driver's orders, or 0. */
    private String nextDriver(String driverNo, String orderNo) {
        Order o = orders.get(orderNo);
        if (o != null && o.driver.equals(driverNo)) {
            for (String other : drivers.keySet()) {
                if (!other.equals(driverNo)) {
                    return other;
                }
            }
        }
        return "0";
    }

    static String pack(String text) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DeflaterOutputStream deflater = new DeflaterOutputStream(bytes)) {
            deflater.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    static String unpack(String base64) throws IOException {
        if (base64 == null || base64.isEmpty()) {
            return "";
        }
        try (InflaterInputStream in = new InflaterInputStream(
                new ByteArrayInputStream(Base64.getMimeDecoder().decode(base64)))) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&apos;");
    }

    static Element firstChild(Element parent, String localName) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (localName == null || localName.equals(n.getLocalName()))) {
                return (Element) n;
            }
        }
        return null;
    }

    static Element nextElement(Element e) {
        for (Node n = e.getNextSibling(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                return (Element) n;
            }
        }
        return null;
    }
}
