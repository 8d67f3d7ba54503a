// Stand-in for the outside servers that VonatDroid reaches and that cannot be reached here: the
// timetable proxy (transit-proxy.example, proxy.example, trainproxy.example), the vehicle relay
// (data-relay.example), EMIG (iemig.mav-trakcio.hu), Vonatinfo (vonatinfo.mav-start.hu), the
// track-work server (takt.kapella2.hu) and the RSS feed (www.mavcsoport.hu). It is not any of
// those services: every answer is computed from the request, the clock and the small data set
// below, in the formats that the app's parsers read. Run: java stubs/StandIn.java <keystore> <pass>
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Serves HTTP on port 80 and HTTPS on port 443 of the loopback address, routing each request by
 * its Host header (port stripped) plus path to an answer in plain text, XML, JSON or RSS, and 404
 * for any other pair. All train data comes from the four fixed lines, which runs() expands into
 * one train per slot per day with delays from delayOf(), so station boards, train details,
 * positions and vehicle lists agree for the same clock. Two session maps keep state between calls:
 * the emig7 handler needs a GET that issues a session, then a publicsandr post that stores an SQL
 * id, then a publicrspec post quoting that id; a track-work query needs a session issued by the
 * map page first. The relay holds only the last accepted pack in relayPack, and both relay calls
 * refuse a key that fails validRelayKey().
 */
public class StandIn {
    record Station(int plc, String name, double lat, double lon) {}

    /** A line runs a train every `every` minutes all day; `offsets` are minutes from the start. */
    record Line(String cat, String routeNo, String color, String background, int firstNumber, int every,
                Station[] stops, int[] offsets, String uicPrefix, boolean onEmig, boolean forest,
                String name, String remarks) {}

    /** One train of a line on one day: its number, start minute and delay in minutes. */
    record Run(Line line, int number, int startMinute, int delay, LocalDate date) {
        long epoch(int minuteOfRun) {
            return date.atStartOfDay(ZoneId.systemDefault()).toEpochSecond() + (startMinute + minuteOfRun) * 60L;
        }
        long plannedArrival(int i) { return i == 0 ? -1 : epoch(line.offsets[i]); }
        long plannedDeparture(int i) { return i == line.stops.length - 1 ? -1 : epoch(line.offsets[i] + (i == 0 ? 0 : 1)); }
        String id() { return (line.forest ? "obvilio-" : "T") + number; }
        String relation() { return line.stops[0].name + " - " + line.stops[line.stops.length - 1].name; }
    }

    static final Station NYUGATI = new Station(5510033, "Budapest-Nyugati", 47.51026927462147, 19.056719541549683);
    static final Station UJPEST = new Station(5510140, "Rákospalota-Újpest", 47.565728568676505, 19.112399518489838);
    static final Station DUNAKESZI = new Station(5510371, "Dunakeszi", 47.62598256160367, 19.13611963391304);
    static final Station GOD = new Station(5510413, "Göd", 47.68758903908196, 19.137644469738007);
    static final Station VAC = new Station(5510447, "Vác", 47.78273613958662, 19.133004248142242);
    static final Station KELETI = new Station(5510017, "Budapest-Keleti", 47.50045076818013, 19.082924723625183);
    static final Station KISPEST = new Station(5510173, "Kőbánya-Kispest", 47.46398045694419, 19.14955884218216);
    static final Station MONOR = new Station(5513664, "Monor", 47.345662841300964, 19.436560571193695);
    static final Station CEGLED = new Station(5513722, "Cegléd", 47.182812759629115, 19.80685293674469);
    static final Station SZOLNOK = new Station(5513748, "Szolnok", 47.17950939198101, 20.175055861473083);
    static final Station DELI = new Station(5501016, "Budapest-Déli", 47.49960996626307, 19.02480661869049);
    static final Station KELENFOLD = new Station(5501024, "Budapest-Kelenföld", 47.464441037439784, 19.020657241344452);
    static final Station BUDAORS = new Station(5501032, "Budaörs", 47.44754923790259, 18.96497994661331);
    static final Station ERD_ALSO = new Station(5503152, "Érd alsó", 47.379987, 18.924127);
    static final Station BATTA = new Station(5505835, "Százhalombatta", 47.322517370490104, 18.89900967478752);
    static final Station FERENCVAROS = new Station(5510025, "Ferencváros", 47.46860421188382, 19.089225232601166);
    static final Station[] FOREST = {
        new Station(5580001, "Kismaros (KEV)", 47.827773, 19.01334), new Station(5580002, "Morgó", 47.838392, 19.007096),
        new Station(5580003, "Börzsönyliget", 47.843717, 19.015368), new Station(5580004, "Hártókút", 47.850374, 19.020078),
        new Station(5580005, "Szokolya-Mányoki", 47.864325, 19.005717), new Station(5580006, "Szokolya-felső", 47.866424, 19.000723),
        new Station(5580007, "Paphegy", 47.881806, 18.985027), new Station(5580009, "Királyrét", 47.893912, 18.979145)};

    static final Line[] LINES = {
        new Line("személyvonat", "S70", "FFFFFF", "0A6CB5", 2600, 15, new Station[]{NYUGATI, UJPEST, DUNAKESZI, GOD, VAC},
            new int[]{0, 9, 18, 24, 36}, "94555342", true, false, "", "Kerékpárszállító kocsi a vonatban."),
        new Line("InterCity", "", "FFFFFF", "1D4E9A", 700, 60, new Station[]{KELETI, KISPEST, MONOR, CEGLED, SZOLNOK},
            new int[]{0, 9, 27, 45, 65}, "91550470", true, false, "Tisza", "Helyjegy váltása kötelező."),
        new Line("személyvonat", "Z30", "000000", "F6C600", 3000, 30, new Station[]{DELI, KELENFOLD, BUDAORS, ERD_ALSO, BATTA},
            new int[]{0, 7, 14, 24, 35}, "94551815", false, false, "", "2. osztályú kocsikkal közlekedik."),
        new Line("kisvasút", "", "FFFFFF", "2E7D32", 7000, 120, FOREST,
            new int[]{0, 8, 14, 20, 30, 34, 45, 55}, "", false, true, "", ""),
    };

    static final Map<String, String> emigSessions = new ConcurrentHashMap<>();
    static final Map<String, String> trackWorkSessions = new ConcurrentHashMap<>();
    static volatile String relayPack = null;
    static final Random random = new Random();

    /** Delays from -2 to 16 minutes; the first train of each line leaves on time. */
    static int delayOf(int number) { return ((number % 100) * 7 + 2) % 19 - 2; }

    static List<Run> runs(LocalDate date) {
        List<Run> result = new ArrayList<>();
        for (Line line : LINES)
            for (int slot = 0; slot * line.every < 24 * 60; slot++) {
                int number = line.firstNumber + 2 * slot;
                result.add(new Run(line, number, slot * line.every, delayOf(number), date));
            }
        return result;
    }

    /** Yesterday's late trains still run after midnight. */
    static List<Run> runsNow() {
        List<Run> result = runs(LocalDate.now().minusDays(1));
        result.addAll(runs(LocalDate.now()));
        return result;
    }

    static Run findRun(String id, LocalDate date) {
        for (Run r : runs(date)) if (r.id().equals(id)) return r;
        return null;
    }

    static String time(long epochSecond) { return epochSecond < 0 ? "" : Long.toString(epochSecond); }
    static long withDelay(Run r, long planned) { return planned < 0 ? -1 : planned + r.delay * 60L; }

    /** Station board lines: one per train that stops at the station on that day. */
    static String board(int plc, LocalDate date) {
        StringBuilder sb = new StringBuilder();
        for (Run r : runs(date)) {
            Line l = r.line;
            for (int i = 0; i < l.stops.length; i++) {
                if (l.stops[i].plc != plc) continue;
                Station from = l.stops[0], to = l.stops[l.stops.length - 1];
                String[] f = {Integer.toString(r.number), r.id(), from.name, to.name, Integer.toString(from.plc),
                    Integer.toString(to.plc), time(r.plannedArrival(i)), time(r.plannedDeparture(i)),
                    time(withDelay(r, r.plannedArrival(i))), time(withDelay(r, r.plannedDeparture(i))), "",
                    Integer.toString(1 + r.number % 4), l.cat, l.name, l.routeNo, l.color, l.background, "0",
                    r.delay >= 5 ? "Pályakarbantartás miatt" : "", l.remarks, r.number % 10 == 4 && !l.forest ? "Műszaki hiba miatt a vonat késik." : ""};
                sb.append(String.join("|", f)).append('\n');
            }
        }
        return sb.toString();
    }

    /** Train detail lines: the train's stops with planned, recorded and forecast times. */
    static String trainPoints(Run r) {
        StringBuilder sb = new StringBuilder();
        long now = System.currentTimeMillis() / 1000;
        for (int i = 0; i < r.line.stops.length; i++) {
            long arr = withDelay(r, r.plannedArrival(i)), dep = withDelay(r, r.plannedDeparture(i));
            sb.append(r.line.stops[i].plc).append('|').append(r.line.stops[i].name).append('|')
                .append(time(r.plannedArrival(i))).append('|').append(time(r.plannedDeparture(i))).append('|')
                .append(time(arr >= 0 && arr <= now ? arr : -1)).append('|').append(time(dep >= 0 && dep <= now ? dep : -1)).append('|')
                .append(time(arr > now ? arr : -1)).append('|').append(time(dep > now ? dep : -1)).append('\n');
        }
        return sb.toString();
    }

    /** Position of a running train now, as {lat, lon, heading, moving}, or null when it is not running. */
    static double[] position(Run r) {
        long now = System.currentTimeMillis() / 1000;
        Line l = r.line;
        for (int i = 0; i < l.stops.length - 1; i++) {
            long dep = withDelay(r, r.plannedDeparture(i)), arr = withDelay(r, r.plannedArrival(i + 1));
            long prevArr = i == 0 ? dep : withDelay(r, r.plannedArrival(i));
            Station a = l.stops[i], b = l.stops[i + 1];
            double heading = (Math.toDegrees(Math.atan2((b.lon - a.lon) * Math.cos(Math.toRadians(a.lat)), b.lat - a.lat)) + 360) % 360;
            if (now >= prevArr && now < dep) return new double[]{a.lat, a.lon, heading, 0};
            if (now >= dep && now < arr) {
                double f = (now - dep) / (double) (arr - dep);
                return new double[]{a.lat + (b.lat - a.lat) * f, a.lon + (b.lon - a.lon) * f, heading, 1};
            }
        }
        return null;
    }

    static String uic(Run r) {
        String serial = String.format("%03d", (r.number / 2) % 40 + 1);
        return r.line.uicPrefix + serial + (r.number % 10);
    }

    static String mozdony(String id, String uic, String trainNumber, double lat, double lon, double heading, boolean moving, String type) {
        return String.format(Locale.ROOT, "<Mozdony id=\"%s\" title=\"%s\" uic=\"%s\" vonatszam=\"%s\" lat=\"%d\" lng=\"%d\" icon=\"%s\" tipus=\"%s\"/>",
            id, uic, uic, trainNumber, Math.round(lat * 1e6), Math.round(lon * 1e6), moving ? "mozdony-" + Math.round(heading) : "v_a", type);
    }

    static String emigVehicles() {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><Mozdonyok>");
        for (Run r : runsNow()) {
            double[] p = position(r);
            if (p != null && r.line.onEmig) sb.append(mozdony("m" + r.number, uic(r), Integer.toString(r.number), p[0], p[1], p[2], p[3] > 0, "S"));
        }
        // a freight locomotive shuttling between Ferencváros and Kelenföld, and one standing at Ferencváros
        double f = (System.currentTimeMillis() / 1000 % 1800) / 1800.0;
        sb.append(mozdony("f1", "928006480213", "", FERENCVAROS.lat + (KELENFOLD.lat - FERENCVAROS.lat) * f,
            FERENCVAROS.lon + (KELENFOLD.lon - FERENCVAROS.lon) * f, 255, true, "T"));
        sb.append(mozdony("f2", "915504180057", "", FERENCVAROS.lat, FERENCVAROS.lon, 0, false, "T"));
        return sb.append("</Mozdonyok>").toString();
    }

    static String vonatinfo() {
        StringBuilder sb = new StringBuilder("{\"d\":{\"action\":\"TRAINS\",\"result\":{\"Trains\":{\"Train\":[");
        boolean first = true;
        for (Run r : runsNow()) {
            double[] p = position(r);
            if (p == null || r.line.forest) continue;
            if (!first) sb.append(',');
            first = false;
            sb.append(String.format(Locale.ROOT, "{\"@TrainNumber\":\"55%d\",\"@Delay\":\"%d\",\"@Lat\":\"%.6f\",\"@Lon\":\"%.6f\",\"@Relation\":\"%s\",\"@ElviraID\":\"%s\"}",
                r.number, Math.max(r.delay, 0), p[0], p[1], r.relation(), r.id()));
        }
        return sb.append("]},\"PackageType\":\"TRAINS\"}}}").toString();
    }

    static final String WORK = "{\"orderNoYear\":%d,\"orderNoNo\":%d,\"orderNoVer\":1,\"state\":\"A\",\"startTime\":%d,\"endTime\":%d,\"type\":\"V\",\"subType\":null,\"workType\":\"%s\",\"remarks\":\"%s\",\"flags\":%d,\"stationTrackWorks\":[%s],\"lineTrackWorks\":[%s],\"key\":\"%d-%d\"}";

    /** Adds a work unless it ended more than a day before the queried time. */
    static void addWork(List<String> works, long queryTime, int no, long start, long end, String workType, String remarks, int flags, String stations, String lines) {
        int year = LocalDate.now().getYear();
        if (end >= queryTime - 24 * 3600_000L) works.add(String.format(WORK, year, no, start, end, workType, remarks, flags, stations, lines, year, no));
    }

    /** Track works around the lines above, timed from the clock; one ended an hour ago. */
    static String trackWorks(long queryTime) {
        long hour = 3600_000L;
        long now = System.currentTimeMillis();
        String line = "{\"lineName\":\"%s\",\"lineCountryCode\":\"HU\",\"startTAFId\":%d,\"endTAFId\":%d,\"track\":%d,\"trackFlags\":%d,\"cantenaryFlags\":0,\"interlockingFlags\":0,\"remarks\":null}";
        String station = "{\"tafId\":%d,\"objType\":\"%s\",\"objName\":%s,\"remarks\":null,\"trackFlags\":%d,\"cantenaryFlags\":0,\"interlockingFlags\":0}";
        List<String> works = new ArrayList<>();
        addWork(works, queryTime, 101, now - 24 * hour, now + 6 * hour, "vágányzár", "Egyik vágány zárva, a vonatok késhetnek.", 0, "",
            String.format(line, "70", NYUGATI.plc, UJPEST.plc, 1, 1) + "," + String.format(line, "70", UJPEST.plc, DUNAKESZI.plc, 1, 1));
        addWork(works, queryTime, 102, now - 2 * hour, now + 30 * hour, "veszélyhelyzet", "Felsővezeték-szakadás.", 0,
            String.format(station, VAC.plc, "teljes állomás", "null", 1), "");
        addWork(works, queryTime, 103, now - 5 * hour, now + 48 * hour, "karbantartás", "Kitérőcsere.", 4,
            String.format(station, KISPEST.plc, "Kitérő", "\"12\"", 0), "");
        addWork(works, queryTime, 104, now - 10 * hour, now - hour, "vágányzár", "Befejeződött.", 0, "",
            String.format(line, "30a", DELI.plc, KELENFOLD.plc, 2, 1));
        return String.join(",", works);
    }

    static String rss() {
        SimpleDateFormat format = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z", Locale.US);
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><rss version=\"2.0\"><channel><title>MÁVINFORM</title><link>https://www.mavcsoport.hu/mavinform</link>");
        long now = System.currentTimeMillis();
        String[] titles = {
            "Vágányzár " + NYUGATI.name + " &amp; " + DUNAKESZI.name + " között",
            "Felsővezeték-szakadás " + VAC.name + " állomáson",
            "Kitérőcsere " + KISPEST.name + " állomáson"};
        for (int i = 0; i < titles.length; i++) {
            sb.append("<item><title>").append(titles[i]).append("</title><link>https://www.mavcsoport.hu/mavinform/hir/")
                .append(101 + i).append("</link><pubDate>").append(format.format(new Date(now - (i * 3L + 1) * 3600_000L)))
                .append("</pubDate></item>");
        }
        return sb.append("</channel></rss>").toString();
    }

    /** The relay key: digits, the last digit of their digit sum, the last digit of the day. */
    static boolean validRelayKey(String key) {
        if (key == null || key.length() < 3 || !key.chars().allMatch(Character::isDigit)) return false;
        String digits = key.substring(0, key.length() - 2);
        int sum = digits.chars().map(c -> c - '0').sum();
        // the app stamps the day of month in its own zone: the day somewhere on Earth now
        boolean dayMatches = false;
        for (String zone : new String[]{"-12:00", "+14:00"}) {
            String day = Integer.toString(LocalDate.now(ZoneOffset.of(zone)).getDayOfMonth());
            dayMatches |= key.charAt(key.length() - 1) == day.charAt(day.length() - 1);
        }
        return key.charAt(key.length() - 2) == Integer.toString(sum).charAt(Integer.toString(sum).length() - 1) && dayMatches;
    }

    static Map<String, String> form(String s) {
        Map<String, String> m = new HashMap<>();
        if (s == null) return m;
        for (String kv : s.split("&")) {
            int eq = kv.indexOf('=');
            if (eq > 0) m.put(kv.substring(0, eq), URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    static String jsonString(String json, String key) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"?([^\",}]*)").matcher(json);
        return m.find() ? m.group(1) : null;
    }

    static String digits(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) sb.append(random.nextInt(10));
        return sb.toString();
    }

    static void send(HttpExchange ex, int code, String type, String body, boolean gzip) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        if (gzip) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (GZIPOutputStream z = new GZIPOutputStream(out)) { z.write(bytes); }
            bytes = out.toByteArray();
            ex.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(bytes); }
    }

    static void handle(HttpExchange ex) throws IOException {
        String host = ex.getRequestHeaders().getFirst("Host");
        host = host == null ? "" : host.replaceAll(":\\d+$", "");
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = form(ex.getRequestURI().getRawQuery());
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String text = "text/plain; charset=utf-8";
        LocalDate date = q.containsKey("y") ? LocalDate.of(Integer.parseInt(q.get("y")), Integer.parseInt(q.get("m")), Integer.parseInt(q.get("d"))) : LocalDate.now();
        switch (host + path) {
            case "transit-proxy.example/vonatdroid/get_url.php" -> send(ex, 200, text, "http://proxy.example/vonatdroid\n", false);
            case "proxy.example/vonatdroid/get_station_detail_v7.php" -> send(ex, 200, text, board(Integer.parseInt(q.get("plc")), date), false);
            case "proxy.example/vonatdroid/get_station_detail_forest_v1.php" -> send(ex, 200, text, board(Integer.parseInt(q.get("p")), date), false);
            case "proxy.example/vonatdroid/get_train_detail_v3.php", "trainproxy.example/vonatdroid/get_train_detail_forest_v1.php" -> {
                Run r = findRun(q.get("id"), date);
                send(ex, r == null ? 404 : 200, text, r == null ? "" : trainPoints(r), false);
            }
            case "data-relay.example/vonatdroid/add_vehicles_2.php" -> {
                String data = jsonString(body, "data"), timestamp = jsonString(body, "timestamp");
                if (!validRelayKey(jsonString(body, "key")) || data == null || timestamp == null) { send(ex, 403, text, "bad key", false); return; }
                relayPack = "{\"timestamp\":" + Long.parseLong(timestamp) + ",\"data\":\"" + data + "\"}";
                send(ex, 200, text, "OK", false);
            }
            case "data-relay.example/vonatdroid/get_vehicles_2.php" -> {
                if (!validRelayKey(q.get("key"))) { send(ex, 403, text, "bad key", false); return; }
                String pack = relayPack;
                send(ex, 200, "application/json", pack == null ? "{}" : pack, false);
            }
            case "iemig.mav-trakcio.hu/7.0/index71.html" -> send(ex, 200, "text/html",
                "<html><head><script>JL().info(\"EMIG-" + digits(8) + "\");</script></head><body></body></html>", true);
            case "iemig.mav-trakcio.hu/jsnlogger/emiglog.logger" -> send(ex, 200, "application/json", "{}", true);
            case "iemig.mav-trakcio.hu/emig7/emig.aspx" -> {
                if (ex.getRequestMethod().equals("GET")) {
                    String session = digits(9);
                    emigSessions.put(session, "");
                    send(ex, 200, "text/javascript", "var publicQueryString = \"u=public&s=" + session + "\";", true);
                    return;
                }
                Map<String, String> f = form(body);
                String session = f.get("s");
                if (session == null || !emigSessions.containsKey(session)) { send(ex, 403, "text/xml", "<error>session</error>", true); return; }
                switch (f.getOrDefault("t", "")) {
                    case "crb" -> send(ex, 200, "text/xml", "<crb key=\"" + f.get("key") + "\"/>", true);
                    case "publicsandr" -> {
                        String sqlId = digits(6);
                        emigSessions.put(session, sqlId);
                        send(ex, 200, "text/xml", "<response><sqlid>" + sqlId + "</sqlid></response>", true);
                    }
                    case "publicrspec" -> {
                        boolean known = !emigSessions.get(session).isEmpty() && emigSessions.get(session).equals(f.get("q"));
                        send(ex, known ? 200 : 403, "text/xml", known ? emigVehicles() : "<error>sqlid</error>", true);
                    }
                    default -> send(ex, 400, "text/xml", "<error/>", true);
                }
            }
            case "vonatinfo.mav-start.hu/map.aspx/getData" -> send(ex, 200, "application/json; charset=utf-8", vonatinfo(), false);
            case "takt.kapella2.hu/metronom-server/map" -> {
                String session = digits(12);
                trackWorkSessions.put(session, session);
                send(ex, 200, "text/html; charset=utf-8", "<html><body><div id=\"map\"></div>\n<script>metronomMap.setSessionId(\"https://takt-prod.kapella2.hu/metronom-server\",\""
                    + session + "\");</script>\n</body></html>\n", false);
            }
            case "takt.kapella2.hu/metronom-server/TrackWorkQuery" -> {
                String session = jsonString(body, "sessionId"), start = jsonString(body, "startTime");
                if (session == null || !trackWorkSessions.containsKey(session) || start == null) {
                    send(ex, 200, "application/json", "{\"trackWorks\":[],\"result\":{\"success\":\"F\",\"errors\":[{\"errorCode\":401,\"message\":\"unknown session\"}]}}", false);
                    return;
                }
                send(ex, 200, "application/json", "{\"trackWorks\":[" + trackWorks(Long.parseLong(start)) + "],\"result\":{\"success\":\"T\",\"errors\":[]}}", false);
            }
            case "www.mavcsoport.hu/mavinform/rss.xml" -> send(ex, 200, "application/rss+xml; charset=utf-8", rss(), false);
            default -> send(ex, 404, text, "not found", false);
        }
    }

    public static void main(String[] args) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[0])) { keyStore.load(in, args[1].toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, args[1].toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        for (HttpServer server : new HttpServer[]{http, https}) {
            server.createContext("/", ex -> {
                try {
                    handle(ex);
                } catch (Exception e) {
                    e.printStackTrace();
                    send(ex, 500, "text/plain", String.valueOf(e), false);
                }
            });
            server.setExecutor(java.util.concurrent.Executors.newFixedThreadPool(8));
            server.start();
        }
        System.out.println("stand-in listening on 127.0.0.1:80 and :443");
    }
}
