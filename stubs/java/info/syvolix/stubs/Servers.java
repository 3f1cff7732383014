package info.syvolix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the servers the app calls, one HTTPS server on port 443 of a loopback address that
 * the JVM's hosts file (-Djdk.net.hosts.file) gives every host in stubs/data/hosts.txt; its
 * certificate (made by stubs/make.sh) is in the trust store the JVM is given. Each host answers
 * the paths the app asks in the format its parser reads, from the small files in stubs/data:
 * <ul>
 * <li>updates.example: the Home feed and the control-centre manifest and signature, built at start
 *     from updates/releases.tsv and the APKs that make.sh built, signed with the key pair whose
 *     public half is res/raw/ctl_update_public_key and ctl_home_update_public_key, and those APKs;
 *     also the Player module's APK, updates/player.apk (built and signed as make.sh does, kept
 *     fixed since the app's assets/approved-modules.json gives its size and SHA-256);</li>
 * <li>reports.example: stores each posted diagnostics report and answers 201 with a report id made
 *     from its SHA-256;</li>
 * <li>license.example: always refuses (409, activation_required);</li>
 * <li>home-assets.example: Sweet.TV poster fallback and the image proxy;</li>
 * <li>northwave.example: the Netflix-new catalogue, media.example: gallery scenes;</li>
 * <li>image.tmdb.org: the posters that the catalogue and stubs/data/tv.json name, from tmdb/, in
 *     any size the path asks;</li>
 * <li>api.met.no, services.swpc.noaa.gov, bank.gov.ua, api.exchange.coinbase.com, api.sweet.tv,
 *     static.sweet.tv: forecasts, Kp index, rates, tickers and poster search, stamped with the
 *     current time.</li>
 * </ul>
 */
public final class Servers {
    private static final char[] PASSWORD = "standin".toCharArray();
    private final File data;
    private final File reports;
    private final Map<String, byte[]> updates = new HashMap<>();

    private Servers(File data, File work) {
        this.data = data;
        this.reports = new File(work, "reports");
    }

    /**
     * Starts the stand-in once per JVM. data is stubs/data; work is target/stubs (keys and APKs
     * from make.sh, the hosts file, stored reports). Another JVM on this machine may hold
     * 127.0.0.1:443, so the next free loopback address is taken and the hosts file names it.
     */
    public static synchronized void start(File data, File work) throws Exception {
        if (System.getProperty("syvolix.servers") != null) return;
        Servers servers = new Servers(data, work);
        servers.feeds(new File(work, "apk"));
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(work, "standin.p12"))) { keys.load(in, PASSWORD); }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        HttpsServer server = null;
        InetAddress address = null;
        for (int last = 1; server == null; last++) {
            address = InetAddress.getByAddress(new byte[]{127, 0, 0, (byte) last});
            try { server = HttpsServer.create(new InetSocketAddress(address, 443), 0); }
            catch (BindException busy) { if (last == 254) throw busy; }
        }
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", servers::handle);
        server.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "stand-in-servers");
            thread.setDaemon(true);
            return thread;
        }));
        StringBuilder hosts = new StringBuilder("127.0.0.1 localhost\n");
        for (String host : servers.lines("hosts.txt")) hosts.append(address.getHostAddress()).append(' ').append(host).append('\n');
        String hostsFile = System.getProperty("jdk.net.hosts.file", new File(work, "hosts").getPath());
        Files.write(new File(hostsFile).toPath(), hosts.toString().getBytes(StandardCharsets.UTF_8));
        server.start();
        System.setProperty("syvolix.servers", address.getHostAddress());
    }

    /** Runs the stand-in alone: {@code Servers [stubs/data] [target/stubs]}. */
    public static void main(String[] args) throws Exception {
        start(new File(args.length > 0 ? args[0] : "stubs/data"), new File(args.length > 1 ? args[1] : "target/stubs"));
        Thread.currentThread().join();
    }

    private record Reply(int status, String type, byte[] body, Map<String, String> headers) {
        Reply(int status, String type, byte[] body) { this(status, type, body, new HashMap<>()); }
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host"))
                    .replaceFirst(":[0-9]+$", "").toLowerCase(Locale.ROOT);
            String path = exchange.getRequestURI().getRawPath();
            String rawQuery = exchange.getRequestURI().getRawQuery();
            Map<String, String> query = query(rawQuery);
            reply = switch (host) {
                case "updates.example" -> file(updates.get(rawQuery == null ? path : path + "?" + rawQuery));
                case "reports.example" -> report(exchange, path);
                case "license.example" -> path.startsWith("/api/") && "POST".equals(exchange.getRequestMethod())
                        ? json(409, new JSONObject().put("error", "activation_required")) : null;
                case "home-assets.example" -> homeAssets(path, query);
                case "northwave.example" -> netflix(path, query);
                // Any w-number or original in the path gives the same stored file, whereas
                // image.tmdb.org scales the poster to the asked width.
                case "image.tmdb.org" -> path.matches("/t/p/(w[0-9]+|original)/[A-Za-z0-9_-]+\\.jpg")
                        ? file(bytes(new File(data, "tmdb/" + path.substring(path.lastIndexOf('/') + 1)))) : null;
                case "media.example" -> path.matches("/launcher/media/savers-v1/[a-z0-9-]+\\.webp")
                        ? file(bytes(new File(data, "savers-v1/" + path.substring(26)))) : null;
                case "api.met.no" -> weather(exchange, path, query);
                case "services.swpc.noaa.gov" -> path.equals("/products/noaa-planetary-k-index.json") ? kp() : null;
                case "bank.gov.ua" -> path.equals("/NBUStatService/v1/statdirectory/exchange") && "json".equals(rawQuery)
                        ? rates() : null;
                case "api.exchange.coinbase.com" -> ticker(path);
                case "api.sweet.tv" -> path.equals("/SearchService/Search.json") && "POST".equals(exchange.getRequestMethod())
                        ? json(200, new JSONObject().put("status", "OK").put("result",
                                search(new JSONObject(new String(exchange.getRequestBody().readAllBytes(),
                                        StandardCharsets.UTF_8)).optString("needle"))))
                        : null;
                case "static.sweet.tv" -> path.matches("/images/[A-Za-z0-9_/-]+\\.png")
                        ? file(bytes(new File(data, "sweet/" + path.substring(8)))) : null;
                default -> null;
            };
            if (reply == null) reply = new Reply(404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        } catch (Exception failure) {
            reply = new Reply(500, "text/plain", String.valueOf(failure).getBytes(StandardCharsets.UTF_8));
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        reply.headers.forEach(exchange.getResponseHeaders()::set);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        if (reply.body.length > 0) exchange.getResponseBody().write(reply.body);
        exchange.close();
    }

    // updates.example: each feed lists its releases with the size and SHA-256 of the APK served
    // at its path, and is signed (SHA256withRSA over the manifest bytes) with the stand-in's key.
    private void feeds(File apks) throws Exception {
        Map<String, JSONArray> apps = new HashMap<>();
        for (String line : lines("updates/releases.tsv")) {
            String[] c = line.split("\t");
            byte[] apk = Files.readAllBytes(new File(apks, c[1] + ".apk").toPath());
            updates.put(c[5], apk);
            apps.computeIfAbsent(c[0], feed -> new JSONArray()).put(new JSONObject()
                    .put("id", c[1]).put("packageName", c[2]).put("versionCode", Integer.parseInt(c[3]))
                    .put("versionName", c[4]).put("url", "https://updates.example" + c[5])
                    .put("size", apk.length).put("sha256", hex(MessageDigest.getInstance("SHA-256").digest(apk)))
                    .put("signerSha256", c[6])
                    .put("changelog", new JSONObject().put("ru", c[7]).put("uk", c[8]).put("en", c[9])));
        }
        updates.put("/g2-modifier/downloads/player.apk", bytes(new File(data, "updates/player.apk")));
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(KeyFactory.getInstance("RSA").generatePrivate(
                new PKCS8EncodedKeySpec(bytes(new File(data, "updates/update-key.pk8")))));
        for (Map.Entry<String, JSONArray> feed : apps.entrySet()) {
            boolean home = feed.getKey().equals("home");
            byte[] manifest = new JSONObject().put("schema", 2).put("channel", "stable")
                    .put("device", new JSONObject().put("profile", home ? "SYVOLIX-HOME" : "G2-NEXT-S"))
                    .put("apps", feed.getValue()).toString().getBytes(StandardCharsets.UTF_8);
            signer.update(manifest);
            byte[] signature = signer.sign();
            if (home) {
                updates.put("/home-app/update.json", new JSONObject()
                        .put("manifest", Base64.getEncoder().encodeToString(manifest))
                        .put("signature", Base64.getEncoder().encodeToString(signature))
                        .toString().getBytes(StandardCharsets.UTF_8));
            } else {
                updates.put("/g2-modifier/update-manifest.json", manifest);
                updates.put("/g2-modifier/update-manifest.sig", signature);
            }
        }
    }

    private Reply report(HttpExchange exchange, String path) throws Exception {
        if (!path.equals("/home/diagnostics.php")) return null;
        if (!"POST".equals(exchange.getRequestMethod())) return json(405, new JSONObject().put("error", "POST only"));
        byte[] body = exchange.getRequestBody().readNBytes(131_073);
        JSONObject report;
        try { report = new JSONObject(new String(body, StandardCharsets.UTF_8)); }
        catch (Exception malformed) { return json(400, new JSONObject().put("error", "Report is not JSON")); }
        if (body.length > 131_072 || report.optInt("schema") != 1 || report.optJSONObject("state") == null)
            return json(400, new JSONObject().put("error", "Invalid report"));
        String id = "TZH-" + hex(MessageDigest.getInstance("SHA-256").digest(body)).substring(0, 16);
        if (!reports.isDirectory() && !reports.mkdirs()) throw new IOException("Report directory");
        Files.write(new File(reports, id + ".json").toPath(), body);
        return json(201, new JSONObject().put("reportId", id));
    }

    // home-assets.example: the launcher's own server answers the Sweet.TV poster fallback with the
    // catalogue's image, and fetches an allowed poster for the image proxy.
    private Reply homeAssets(String path, Map<String, String> query) throws Exception {
        if (path.equals("/home/sweet-artwork.php")) {
            List<String> types = "channel".equals(query.get("kind")) ? List.of("channel", "tvchannel", "tv_channel")
                    : List.of("movie", "tvshow", "tv_show");
            JSONArray found = search(query.getOrDefault("q", ""));
            for (int i = 0; i < found.length(); i++) {
                JSONObject item = found.getJSONObject(i);
                if (item.getString("id").equals(query.get("id")) && types.contains(item.getString("type")))
                    return file(bytes(new File(data, "sweet/" + new URL(item.getString("image_url")).getPath().substring(8))));
            }
            return null;
        }
        if (!path.equals("/search/image-proxy.php") || !query.getOrDefault("url", "").matches("https?://.+")) return null;
        HttpURLConnection connection = (HttpURLConnection) new URL(query.get("url")).openConnection();
        connection.setConnectTimeout(4000);
        connection.setReadTimeout(8000);
        try (InputStream in = connection.getInputStream()) {
            return new Reply(200, String.valueOf(connection.getContentType()), in.readAllBytes());
        } catch (IOException unreachable) {
            return new Reply(502, "text/plain", "Upstream unavailable".getBytes(StandardCharsets.UTF_8));
        } finally { connection.disconnect(); }
    }

    private JSONArray search(String needle) throws Exception {
        JSONArray all = new JSONObject(new String(bytes(new File(data, "sweet-catalogue.json")), StandardCharsets.UTF_8))
                .getJSONArray("result");
        JSONArray found = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject item = all.getJSONObject(i);
            if (!needle.isBlank() && item.getString("title").toLowerCase(Locale.ROOT).contains(needle.toLowerCase(Locale.ROOT)))
                found.put(item);
        }
        return found;
    }

    private Reply netflix(String path, Map<String, String> query) throws Exception {
        String language = query.getOrDefault("lang", "");
        if (!path.equals("/northwave-home/netflix-new.php")) return null;
        if (!language.matches("uk|ru|en")) return json(400, new JSONObject().put("ok", false));
        JSONArray source = new JSONObject(new String(bytes(new File(data, "netflix-new.json")), StandardCharsets.UTF_8))
                .getJSONArray("items");
        JSONArray items = new JSONArray();
        for (int i = 0; i < source.length(); i++) {
            JSONObject item = new JSONObject(source.getJSONObject(i).toString());
            item.put("title", item.getJSONObject("title").getString(language));
            items.put(item);
        }
        return json(200, new JSONObject().put("ok", true).put("region", "UA").put("language", language)
                .put("generatedAt", System.currentTimeMillis() / 1000).put("items", items));
    }

    // api.met.no: hourly points for seven days from the current hour, each day's low and high
    // from weather.tsv laid over the local solar day at the asked longitude and shifted by
    // latitude. The forecast is remade each hour: Last-Modified is the hour, Expires half an hour on.
    private Reply weather(HttpExchange exchange, String path, Map<String, String> query) throws Exception {
        if (!path.equals("/weatherapi/locationforecast/2.0/complete")) return null;
        if (exchange.getRequestHeaders().getFirst("User-Agent") == null)
            return new Reply(403, "text/plain", "User-Agent required".getBytes(StandardCharsets.UTF_8));
        double lat, lon;
        try { lat = Double.parseDouble(query.get("lat")); lon = Double.parseDouble(query.get("lon")); }
        catch (RuntimeException missing) { return json(400, new JSONObject().put("error", "lat and lon required")); }
        Instant hour = Instant.now().truncatedTo(ChronoUnit.HOURS);
        Map<String, String> headers = new HashMap<>();
        headers.put("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME.format(hour.atZone(ZoneOffset.UTC)));
        headers.put("Expires", DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.now().plusSeconds(1800).atZone(ZoneOffset.UTC)));
        String since = exchange.getRequestHeaders().getFirst("If-Modified-Since");
        if (since != null && !ZonedDateTime.parse(since, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().isBefore(hour))
            return new Reply(304, "application/json", new byte[0], headers);
        List<String[]> days = new ArrayList<>();
        for (String line : lines("weather.tsv")) days.add(line.split("\t"));
        double shift = (45 - Math.abs(lat)) * 0.3;
        // Points are hourly for every day of weather.tsv and carry only next_1_hours, while
        // api.met.no's complete forecast moves to 6-hour steps after the first days and adds
        // next_6_hours and next_12_hours blocks.
        JSONArray series = new JSONArray();
        for (int step = 0; step < 24 * days.size(); step++) {
            Instant time = hour.plus(step, ChronoUnit.HOURS);
            double solar = ((time.atZone(ZoneOffset.UTC).getHour() + lon / 15) % 24 + 24) % 24;
            String[] day = days.get(step / 24);
            double low = Double.parseDouble(day[1]) + shift, high = Double.parseDouble(day[2]) + shift;
            // Temperature follows a fixed daily cosine between the day's low and high rather than
            // a forecast: at solar hour 4 the cosine is 1 and the value is the low, at solar hour
            // 16 it is -1 and the value is the high.
            double temperature = low + (high - low) * (1 - Math.cos((solar - 4) / 24 * 2 * Math.PI)) / 2;
            boolean night = solar < 6 || solar >= 20;
            String symbol = day[3].matches("clearsky|fair|partlycloudy|rainshowers") ? day[3] + (night ? "_night" : "_day") : day[3];
            double rain = Double.parseDouble(day[4]);
            // Wind direction is always 225, and humidity (90 or 65) and precipitation probability
            // (80 or 5) depend only on whether the day has rain, where api.met.no gives each point
            // its own forecast values.
            series.put(new JSONObject().put("time", time.toString()).put("data", new JSONObject()
                    .put("instant", new JSONObject().put("details", new JSONObject()
                            .put("air_temperature", Math.round(temperature * 10) / 10.0)
                            .put("wind_speed", Double.parseDouble(day[5])).put("wind_from_direction", 225.0)
                            .put("cloud_area_fraction", Double.parseDouble(day[6]))
                            .put("relative_humidity", rain > 0 ? 90.0 : 65.0)))
                    .put("next_1_hours", new JSONObject()
                            .put("summary", new JSONObject().put("symbol_code", symbol))
                            .put("details", new JSONObject().put("precipitation_amount", rain)
                                    .put("probability_of_precipitation", rain > 0 ? 80.0 : 5.0)))));
        }
        JSONObject body = new JSONObject().put("type", "Feature")
                .put("geometry", new JSONObject().put("type", "Point").put("coordinates", new JSONArray().put(lon).put(lat).put(0)))
                .put("properties", new JSONObject().put("meta", new JSONObject().put("updated_at", hour.toString()))
                        .put("timeseries", series));
        return new Reply(200, "application/json", body.toString().getBytes(StandardCharsets.UTF_8), headers);
    }

    // services.swpc.noaa.gov: the Kp values of kp.txt as the last eight 3-hour periods before now.
    private Reply kp() throws Exception {
        List<String> values = lines("kp.txt");
        Instant end = Instant.now().truncatedTo(ChronoUnit.HOURS);
        end = end.minus(end.atZone(ZoneOffset.UTC).getHour() % 3, ChronoUnit.HOURS);
        DateTimeFormatter tag = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS").withZone(ZoneOffset.UTC);
        JSONArray rows = new JSONArray().put(new JSONArray().put("time_tag").put("Kp").put("a_running").put("station_count"));
        for (int i = 0; i < values.size(); i++) {
            Instant time = end.minus(3L * (values.size() - i), ChronoUnit.HOURS);
            double kp = Double.parseDouble(values.get(i));
            // a_running is computed here from each Kp as the rounded 2^Kp times 2, and
            // station_count is always 8, where the NOAA feed reports values measured from its
            // stations.
            rows.put(new JSONArray().put(tag.format(time)).put(values.get(i))
                    .put(String.valueOf(Math.round(Math.pow(2, kp) * 2))).put("8"));
        }
        return new Reply(200, "application/json", rows.toString().getBytes(StandardCharsets.UTF_8));
    }

    // bank.gov.ua: today's official rates (Kyiv date) from nbu.tsv.
    private Reply rates() throws Exception {
        String date = LocalDate.now(ZoneId.of("Europe/Kiev")).format(DateTimeFormatter.ofPattern("dd.MM.yyyy"));
        JSONArray rows = new JSONArray();
        for (String line : lines("nbu.tsv")) {
            String[] c = line.split("\t");
            rows.put(new JSONObject().put("r030", Integer.parseInt(c[0])).put("txt", c[2])
                    .put("rate", Double.parseDouble(c[3])).put("cc", c[1]).put("exchangedate", date));
        }
        return new Reply(200, "application/json", rows.toString().getBytes(StandardCharsets.UTF_8));
    }

    // api.exchange.coinbase.com: the last trade of a product in coinbase.tsv, made just now.
    private Reply ticker(String path) throws Exception {
        for (String line : lines("coinbase.tsv")) {
            String[] c = line.split("\t");
            if (path.equals("/products/" + c[0] + "/ticker")) {
                // size and volume are fixed, bid and ask both equal the price, and trade_id is the
                // current epoch second, whereas the Coinbase ticker reports the real last trade
                // and the book's best bid and ask.
                return json(200, new JSONObject().put("trade_id", System.currentTimeMillis() / 1000)
                        .put("price", c[1]).put("size", "0.01").put("bid", c[1]).put("ask", c[1])
                        .put("volume", "1250.5").put("time", Instant.now().truncatedTo(ChronoUnit.MILLIS).toString()));
            }
        }
        return json(404, new JSONObject().put("message", "NotFound"));
    }

    private static Reply json(int status, JSONObject body) {
        return new Reply(status, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Every file reply is sent as application/octet-stream, posters included, while image.tmdb.org
     * sends its posters as image/jpeg.
     */
    private static Reply file(byte[] body) {
        return body == null ? null : new Reply(200, "application/octet-stream", body);
    }

    private static byte[] bytes(File file) throws IOException {
        return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
    }

    private List<String> lines(String name) throws IOException {
        List<String> lines = new ArrayList<>();
        for (String line : Files.readAllLines(new File(data, name).toPath(), StandardCharsets.UTF_8))
            if (!line.isBlank() && !line.startsWith("#")) lines.add(line);
        return lines;
    }

    private static Map<String, String> query(String raw) throws Exception {
        Map<String, String> values = new HashMap<>();
        if (raw != null) for (String pair : raw.split("&")) {
            String[] parts = pair.split("=", 2);
            if (parts.length == 2) values.put(parts[0], URLDecoder.decode(parts[1], "UTF-8"));
        }
        return values;
    }

    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte value : bytes) out.append(String.format(Locale.ROOT, "%02X", value & 0xFF));
        return out.toString();
    }
}
