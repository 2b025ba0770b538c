// Stand-in for the fleet server that the app reaches at http://fleet.example on ports 8090 to 8094
// (TerminalUtils.configureEndpoint). It listens on 127.0.0.1 only and answers the app's requests
// from its data file (fleet-data.txt beside it, or the file named by -Dfleetserver.data) and the
// request, keeping sessions and sent messages in memory. The app's name is pointed at it with
// -Djdk.net.hosts.file=stubs/fleetserver/hosts. Start alone: java stubs/fleetserver/FleetServer.java
package fleetserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.zip.DeflaterOutputStream;

public final class FleetServer {

    static final Charset CP1250 = Charset.forName("windows-1250");
    static final String RUNNING = "fleetserver.running";

    record Vehicle(int id, int sn, String name, String reg, String kt3, String kt3m, String[] thermometers) {}

    record Point(int sn, long time, double lat, double lon, int speed, int state, int rpm, double fuel,
                 double odo, int[] temps, double change, boolean dated) {}

    /** An area record's fields as in the data file: area|ID|colour|name|K1|K2|K3|R1|R2|vertices. */
    record Area(String[] f) {}

    record Message(int sn, long time, int dir, int status, String text) {}

    record Reply(int code, byte[] body) {}

    final long start = System.currentTimeMillis();
    String login, password, serverNumber, period;
    int speedLimit, rpmLimit;
    final Map<String, String> states = new TreeMap<>();
    final List<Vehicle> vehicles = new ArrayList<>();
    final List<Point> points = new ArrayList<>();
    final List<Area> areas = new ArrayList<>();
    final List<Message> messages = new ArrayList<>();
    final Set<String> sessions = new HashSet<>();
    final SecureRandom random = new SecureRandom();

    /** Starts the server once per JVM (a system property marks it, as test class loaders differ). */
    public static synchronized void ensureStarted() {
        if (System.getProperty(RUNNING) != null)
            return;
        try {
            FleetServer fleet = new FleetServer(System.getProperty("fleetserver.data", "stubs/fleetserver/fleet-data.txt"));
            // Another process (an earlier run, another test JVM) may hold the ports for a while:
            // wait for them rather than answer with its state.
            for (int port = 8090, tries = 0; port <= 8094; port++) {
                HttpServer server;
                try {
                    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
                } catch (BindException e) {
                    if (port != 8090 || ++tries > 600)
                        throw e;
                    Thread.sleep(500);
                    port--;
                    continue;
                }
                server.createContext("/", fleet::handle);
                server.start();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        System.setProperty(RUNNING, "true");
    }

    public static void main(String[] args) {
        ensureStarted();
        System.out.println("Fleet server stand-in on 127.0.0.1:8090-8094");
    }

    FleetServer(String dataFile) throws IOException {
        for (String line : Files.readAllLines(Paths.get(dataFile), StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#"))
                continue;
            String[] f = line.split("\\|", -1);
            switch (f[0]) {
                case "account" -> { login = f[1]; password = f[2]; serverNumber = f[3]; period = f[4]; }
                case "state" -> states.put(f[1], f[2]);
                case "limits" -> { speedLimit = Integer.parseInt(f[1]); rpmLimit = Integer.parseInt(f[2]); }
                case "vehicle" -> vehicles.add(new Vehicle(Integer.parseInt(f[1]), Integer.parseInt(f[2]), f[3], f[4],
                        f[5], f[6], f[7].isEmpty() ? new String[0] : f[7].split(";")));
                case "point" -> points.add(new Point(Integer.parseInt(f[1]), minutesAgo(f[2]), Double.parseDouble(f[3]),
                        Double.parseDouble(f[4]), Integer.parseInt(f[5]), Integer.parseInt(f[6]), Integer.parseInt(f[7]),
                        Double.parseDouble(f[8]), Double.parseDouble(f[9]),
                        f[10].isEmpty() ? new int[0] : Arrays.stream(f[10].split(";")).mapToInt(Integer::parseInt).toArray(),
                        f[11].isEmpty() ? 0 : Double.parseDouble(f[11]), f.length < 13 || !f[12].equals("nodate")));
                case "area" -> areas.add(new Area(f));
                case "message" -> messages.add(new Message(Integer.parseInt(f[1]), minutesAgo(f[2]), Integer.parseInt(f[3]),
                        Integer.parseInt(f[4]), f[5]));
                default -> throw new IOException("unknown record: " + line);
            }
        }
        points.sort((a, b) -> Long.compare(a.time, b.time));
        messages.sort((a, b) -> Long.compare(a.time, b.time));
    }

    long minutesAgo(String minutes) {
        return start - Long.parseLong(minutes) * 60000L;
    }

    void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            synchronized (this) {
                reply = answer(exchange.getRequestURI().getRawPath(), body);
            }
        } catch (RuntimeException e) {
            reply = new Reply(400, e.toString().getBytes(StandardCharsets.UTF_8));
        }
        exchange.sendResponseHeaders(reply.code, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    Reply answer(String path, String body) {
        if (path.startsWith("/atrax/KT/WyslijKomunikat")) {
            // sendMessage: the session follows "&ids=" in the path, the message is a JSON object
            int at = path.indexOf("&ids=");
            if (at < 0 || !sessions.contains(path.substring(at + 5)))
                return new Reply(201, new byte[0]);
            Map<String, String> json = parseJson(body);
            Vehicle v = vehicle(json.get("sn"));
            if (v == null || json.get("tr") == null)
                return new Reply(400, new byte[0]);
            messages.add(new Message(v.sn, time(json.get("dt")), 1, 1, json.get("tr")));
            return new Reply(200, new byte[0]);
        }
        String command = tag(body, "ROZKAZ");
        boolean known = login.equals(tag(body, "LOGIN")) && password.equals(tag(body, "HASLO"));
        if ("LoginSerwera".equals(command))
            return known ? plain(line("SN", serverNumber)) : new Reply(201, new byte[0]);
        if ("Logowanie".equals(command)) {
            if (!known)
                return new Reply(201, new byte[0]);
            String session = Long.toHexString(random.nextLong() | Long.MIN_VALUE);
            sessions.add(session);
            return plain(line("IDSESJI", session) + line("OKRESODSW", period));
        }
        if (!sessions.contains(tag(body, "IDSESJI")))
            return new Reply(201, new byte[0]);
        StringBuilder out = new StringBuilder();
        switch (command == null ? "" : command) {
            case "PobierzDostepnePojazdyMobile" -> {
                for (Vehicle v : vehicles)
                    out.append("<PJ>\r\n").append(line("SN", v.sn)).append(line("ID", v.id)).append(line("NZ", v.name))
                            .append(line("RJ", v.reg)).append(line("KT3", v.kt3)).append(line("KT3M", v.kt3m))
                            .append("</PJ>\r\n");
                return zlib(out);
            }
            case "PrzeslijAktualneZdarzeniaMobile" -> {
                out.append("<NAZWY>\r\n");
                states.forEach((nr, name) -> out.append("<NAZWA>\r\n").append(line("NR", nr)).append(line("SS", name))
                        .append("</NAZWA>\r\n"));
                out.append("</NAZWY>\r\n");
                for (Vehicle v : vehicles) {
                    Point p = latest(v.sn);
                    if (p == null)
                        continue;
                    out.append("<ZDARZENIE>\r\n").append(line("ID", v.id)).append(line("SN", v.sn))
                            .append(line("LA", decimal(p.lat, 6))).append(line("LO", decimal(p.lon, 6)))
                            .append(line("VV", p.speed)).append(line("VM", p.state)).append(line("IN", p.rpm > 0 ? 1 : 0))
                            .append(line("PAL", Math.round(p.fuel * 10))).append(line("OBR", p.rpm));
                    String[] timers = {"TR1", "TR2", "TM1", "TM2"};
                    for (int i = 0; i < p.temps.length && i < timers.length; i++)
                        out.append(line(timers[i], p.temps[i]));
                    out.append("</ZDARZENIE>\r\n");
                }
                return zlib(out.append(line("LastSynObszary", start)));
            }
            case "PobierzSladyMobile" -> {
                // T is local wall-clock seconds: the app takes its time-zone offset off again
                long shift = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000;
                for (Point p : range(tag(body, "ID"), tag(body, "OKRESOD"), tag(body, "OKRESDO")))
                    out.append("<S>\r\n").append(line("A", Math.round(p.lat * 1e6))).append(line("O", Math.round(p.lon * 1e6)))
                            .append(line("I", p.rpm > 0 ? 1 : 0)).append(line("T", p.time / 1000 + shift)).append("</S>\r\n");
                return zlib(out);
            }
            case "PobierzObszaryMobile" -> {
                for (Area a : areas) {
                    String[] f = a.f;
                    out.append("<OBSZAR>\r\n").append(line("ID", f[1])).append(line("N", f[3]))
                            .append(line("CL", Integer.parseInt(f[2], 16))).append(line("K1", f[4])).append(line("K2", f[5]))
                            .append(line("K3", f[6])).append(line("R1", f[7])).append(line("R2", f[8]));
                    for (String vertex : f[9].split(";")) {
                        String[] ll = vertex.trim().split(" ");
                        out.append(line("P", Math.round(Double.parseDouble(ll[1]) * 1e6) + "," + Math.round(Double.parseDouble(ll[0]) * 1e6)));
                    }
                    out.append("</OBSZAR>\r\n");
                }
                return zlib(out);
            }
            case "TermometryPojazdu" -> {
                Vehicle v = vehicle(tag(body, "SN"));
                for (int i = 0; v != null && i < v.thermometers.length; i++)
                    out.append(line("T" + (i + 1), v.thermometers[i]));
                return plain(out.toString());
            }
            case "Ogolne_Podsumowanie1" -> {
                return plain(summary(vehicle(tag(body, "SN")), range(tag(body, "SN"), tag(body, "OKRESOD"), tag(body, "OKRESDO"))));
            }
            case "GetZdarzeniaMobile" -> {
                String q = tag(body, "Q");
                out.append("{\"Z\":[");
                for (Point p : range(tag(body, "SN"), tag(body, "OD"), tag(body, "DO"))) {
                    out.append(out.charAt(out.length() - 1) == '[' ? "{" : ",{");
                    if (p.dated)
                        out.append(pair("D", p.time / 1000)).append(',');
                    out.append(pair("H", decimal(p.lat, 6))).append(',')
                            .append(pair("G", decimal(p.lon, 6))).append(',').append(pair("V", p.speed)).append(',')
                            .append(pair("E", p.rpm)).append(',').append(pair("K", Math.round(p.odo))).append(',')
                            .append(pair("L", decimal(p.fuel, 1))).append(',').append(pair("S", p.state)).append(',')
                            .append(pair("J", p.state == 1 ? "J" : "Z")).append(',').append(pair("P", p.rpm > 0 ? 1 : 0));
                    if (p.change != 0)
                        out.append(',').append(pair("F", decimal(p.change, 1)));
                    String fields = p7Fields(p.temps, q == null ? "" : q);
                    if (!fields.isEmpty())
                        out.append(',').append(pair("Q", fields));
                    out.append('}');
                }
                return zlib(out.append("]}"));
            }
            case "PobierzKomunikatyMobile" -> {
                long from = time(tag(body, "OKRESOD")), to = time(tag(body, "OKRESDO"));
                String sn = tag(body, "SN");
                List<Message> found = new ArrayList<>();
                for (Message m : messages)
                    if (m.time >= from && m.time <= to && (sn == null ? vehicle(String.valueOf(m.sn)) != null : sn.equals(String.valueOf(m.sn))))
                        found.add(m);
                int count = tag(body, "ILOSC") == null ? 0 : Integer.parseInt(tag(body, "ILOSC"));
                if (count > 0 && found.size() > count)
                    found = found.subList(found.size() - count, found.size());
                for (Message m : found)
                    out.append("<KOMUNIKAT>\r\n").append(line("SN", m.sn)).append(line("DT", dateFormat().format(m.time)))
                            .append(line("TR", m.text)).append(line("KIER", m.dir)).append(line("ST", m.status))
                            .append("</KOMUNIKAT>\r\n");
                return zlib(out);
            }
            default -> {
                return new Reply(400, ("unknown command " + command).getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    /** The summary totals of one vehicle's points inside a range; no POJ when there are none. */
    String summary(Vehicle v, List<Point> in) {
        if (v == null || in.isEmpty())
            return "";
        Point first = in.get(0), last = in.get(in.size() - 1);
        long driving = 0;
        double tank = 0, loss = 0;
        int tanks = 0, losses = 0, vmax = 0, overV = 0, rpmMax = 0, overRpm = 0;
        for (int i = 0; i < in.size(); i++) {
            Point p = in.get(i);
            if (i > 0 && p.state == 1)
                driving += p.time - in.get(i - 1).time;
            if (p.change > 0) { tank += p.change; tanks++; }
            if (p.change < 0) { loss -= p.change; losses++; }
            vmax = Math.max(vmax, p.speed);
            rpmMax = Math.max(rpmMax, p.rpm);
            if (p.speed > speedLimit) overV++;
            if (p.rpm > rpmLimit) overRpm++;
        }
        long odoFirst = Math.round(first.odo * 1000), odoLast = Math.round(last.odo * 1000);
        // The first point's level already holds its own change, which tank or loss counts too.
        double before = first.fuel - first.change;
        String used = decimal(before - last.fuel + tank - loss, 1);
        return line("POJ", v.name) + line("LICZP", odoFirst) + line("LICZK", odoLast) + line("DYSTANS", odoLast - odoFirst)
                + line("JAZDA", driving / 60000) + line("ZUZCAN", used) + line("ZUZ", used) + line("TANK", decimal(tank, 1))
                + line("UBYT", decimal(loss, 1)) + line("ILTANK", tanks) + line("ILUBYT", losses) + line("VMAX", vmax)
                + line("ILPRZEKRV", overV) + line("RPMMAX", rpmMax) + line("ILPRZEKRRPM", overRpm)
                + line("ZUZCAL", decimal(before - last.fuel + tank, 1));
    }

    /**
     * The Q value stream in hex, as the ride screens read it from position 0 (TerminalUtils
     * scanTableCodes): for each requested field that the point holds its number and a one-byte
     * value. Fields 9, 10, 11, 12, 54 and 55 are thermometers 1 to 6.
     */
    static String p7Fields(int[] temps, String requested) {
        List<Integer> thermometerFields = List.of(9, 10, 11, 12, 54, 55);
        ByteArrayOutputStream entries = new ByteArrayOutputStream();
        for (String id : requested.split(",")) {
            int index = id.isBlank() ? -1 : thermometerFields.indexOf(Integer.parseInt(id.trim()));
            if (index >= 0 && index < temps.length) {
                entries.write(Integer.parseInt(id.trim()));
                entries.write(temps[index]);
            }
        }
        if (entries.size() == 0)
            return "";
        StringBuilder hex = new StringBuilder();
        for (byte b : entries.toByteArray())
            hex.append(String.format("%02X", b & 0xff));
        return hex.toString();
    }

    Vehicle vehicle(String sn) {
        for (Vehicle v : vehicles)
            if (String.valueOf(v.sn).equals(sn))
                return v;
        return null;
    }

    /** The vehicle's last point up to now: its current position and state. */
    Point latest(int sn) {
        Point found = null;
        for (Point p : points)
            if (p.sn == sn && p.time <= System.currentTimeMillis())
                found = p;
        return found;
    }

    List<Point> range(String sn, String from, String to) {
        long a = time(from), b = time(to);
        List<Point> in = new ArrayList<>();
        for (Point p : points)
            if (String.valueOf(p.sn).equals(sn) && p.time >= a && p.time <= b)
                in.add(p);
        return in;
    }

    long time(String text) {
        try {
            return dateFormat().parse(text).getTime();
        } catch (ParseException | NullPointerException e) {
            throw new IllegalArgumentException("bad date " + text);
        }
    }

    /** The app's formatDateTime form, in the JVM's current zone as the app's own. */
    static SimpleDateFormat dateFormat() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    }

    static String tag(String body, String name) {
        int a = body.indexOf("<" + name + ">"), b = body.indexOf("</" + name + ">");
        return a < 0 || b < a ? null : body.substring(a + name.length() + 2, b);
    }

    static String line(String tag, Object value) {
        return "<" + tag + ">" + value + "</" + tag + ">\r\n";
    }

    static String pair(String key, Object value) {
        return "\"" + key + "\":\"" + value + "\"";
    }

    static String decimal(double value, int places) {
        return String.format(Locale.ROOT, "%." + places + "f", value);
    }

    static Reply plain(String text) {
        return new Reply(200, text.getBytes(CP1250));
    }

    static Reply zlib(CharSequence text) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DeflaterOutputStream out = new DeflaterOutputStream(bytes)) {
            out.write(text.toString().getBytes(CP1250));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return new Reply(200, bytes.toByteArray());
    }

    /** A flat JSON object of string values, as the app's sendMessage writes it. */
    static Map<String, String> parseJson(String s) {
        List<String> strings = new ArrayList<>();
        for (int i = s.indexOf('"'); i >= 0; i = s.indexOf('"', i + 1)) {
            StringBuilder b = new StringBuilder();
            for (i++; s.charAt(i) != '"'; i++) {
                char c = s.charAt(i);
                if (c == '\\') {
                    c = s.charAt(++i);
                    switch (c) {
                        case 'u' -> { c = (char) Integer.parseInt(s.substring(i + 1, i + 5), 16); i += 4; }
                        case 'n' -> c = '\n';
                        case 'r' -> c = '\r';
                        case 't' -> c = '\t';
                        case 'b' -> c = '\b';
                        case 'f' -> c = '\f';
                        default -> { }
                    }
                }
                b.append(c);
            }
            strings.add(b.toString());
        }
        Map<String, String> map = new HashMap<>();
        for (int k = 0; k + 1 < strings.size(); k += 2)
            map.put(strings.get(k), strings.get(k + 1));
        return map;
    }
}
