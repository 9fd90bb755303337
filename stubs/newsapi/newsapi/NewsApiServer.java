package newsapi;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * A stand-in for the app's news API, for tests and the start command only; never part of the app.
 * Every answer is computed from news-data.json and from what clients sent (comments, votes, push
 * registrations, sent news), all kept in memory.
 */
public class NewsApiServer {

    private static final int PAGE_SIZE = 10;
    private static final int MAX_NEWS_OF_DAY = 10;
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm");
    private static final Pattern SAFE_IMAGE = Pattern.compile("[A-Za-z0-9_.-]+\\.png");
    private static final Pattern PART_NAME = Pattern.compile("[;\\s]name=\"([^\"]*)\"");
    private static final Pattern PART_FILE = Pattern.compile("filename=\"([^\"]*)\"");
    private static final Gson GSON = new Gson();

    /**
     * One file part of a sent-news upload: its form field, file name and size in bytes.
     */
    public record UploadedFile(String field, String fileName, int size) { }

    /**
     * One received sent-news upload: its text fields and its file parts.
     */
    public record Upload(Map<String, String> fields, List<UploadedFile> files) { }

    /**
     * A computed answer: HTTP status, content type and body.
     */
    private record Answer(int status, String type, byte[] body) { }

    private final HttpServer server;
    private final ExecutorService executor;
    private final String baseUrl;

    private final Map<Integer, JsonObject> categories = new LinkedHashMap<>();
    private final List<JsonObject> tags = new ArrayList<>();
    private final JsonObject user;
    /** Entries newest first (highest id first). */
    private final List<JsonObject> entries = new ArrayList<>();

    private final Set<String> votes = new HashSet<>();
    private final List<Map<String, String>> pushRegistrations = new ArrayList<>();
    private final List<Upload> uploads = new ArrayList<>();
    private final Map<String, byte[]> images = new HashMap<>();
    private int nextCommentId = 1;
    private volatile boolean available = true;

    private NewsApiServer(HttpServer server, ExecutorService executor, Path dataFile) throws IOException {
        this.server = server;
        this.executor = executor;
        this.baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        JsonObject data;
        try (Reader reader = Files.newBufferedReader(dataFile, StandardCharsets.UTF_8)) {
            data = new JsonParser().parse(reader).getAsJsonObject();
        }
        for (JsonElement c : data.getAsJsonArray("categories")) {
            categories.put(c.getAsJsonObject().get("id_category").getAsInt(), c.getAsJsonObject());
        }
        for (JsonElement t : data.getAsJsonArray("tags")) {
            tags.add(t.getAsJsonObject());
        }
        user = data.getAsJsonObject("user");
        for (JsonElement e : data.getAsJsonArray("entries")) {
            JsonObject entry = e.getAsJsonObject();
            entries.add(entry);
            for (JsonElement c : array(entry, "comments")) {
                nextCommentId = Math.max(nextCommentId, c.getAsJsonObject().get("id").getAsInt() + 1);
            }
        }
        entries.sort((a, b) -> Long.compare(b.get("id").getAsLong(), a.get("id").getAsLong()));
    }

    /**
     * Binds 127.0.0.1 on port (0 picks a free one), loads dataFile and starts serving.
     */
    public static NewsApiServer start(int port, Path dataFile) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        ExecutorService pool = Executors.newFixedThreadPool(4);
        NewsApiServer api = new NewsApiServer(http, pool, dataFile);
        http.createContext("/", api::handle);
        http.setExecutor(pool);
        http.start();
        return api;
    }

    /**
     * Runs the server until killed. Arguments: [port] [dataFile]; prints the base URL.
     */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path data = Paths.get(args.length > 1 ? args[1] : "stubs/newsapi/news-data.json");
        System.out.println(start(port, data).baseUrl());
    }

    /**
     * "http://127.0.0.1:port/", with the trailing slash.
     */
    public String baseUrl() {
        return baseUrl;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /**
     * While false, every connection is closed without an answer.
     */
    public void setAvailable(boolean available) {
        this.available = available;
    }

    /**
     * Push registrations received, from push-register and from comments sent with a device_token.
     */
    public synchronized List<Map<String, String>> pushRegistrations() {
        return new ArrayList<>(pushRegistrations);
    }

    /**
     * Sent-news uploads received, accepted or not.
     */
    public synchronized List<Upload> uploads() {
        return new ArrayList<>(uploads);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (!available) {
                // Closed without an answer, as a server that can't be reached: the client's connection fails.
                return;
            }
            Answer answer;
            synchronized (this) {
                answer = route(exchange, body);
            }
            exchange.getResponseHeaders().set("Content-Type", answer.type());
            exchange.sendResponseHeaders(answer.status(), answer.body().length == 0 ? -1 : answer.body().length);
            if (answer.body().length > 0) {
                exchange.getResponseBody().write(answer.body());
            }
        } finally {
            exchange.close();
        }
    }

    private Answer route(HttpExchange exchange, byte[] body) throws IOException {
        String[] raw = exchange.getRequestURI().getRawPath().substring(1).split("/");
        String[] seg = new String[raw.length];
        for (int i = 0; i < raw.length; i++) {
            seg[i] = URLDecoder.decode(raw[i], StandardCharsets.UTF_8);
        }
        boolean get = exchange.getRequestMethod().equals("GET");
        if (get && seg.length == 2 && seg[0].equals("img")) {
            return image(seg[1]);
        }
        if (!seg[0].equals("ru") && !seg[0].equals("md")) {
            return notFound();
        }
        String lang = seg[0];
        String what = seg.length > 1 ? seg[1] : "";
        int page = page(exchange.getRequestURI().getRawQuery());
        if (get && seg.length == 2) {
            switch (what) {
                case "home": return home(lang, page);
                case "analytics": return category(lang, "10000", page);
                case "video": return category(lang, "10001", page);
                case "categories": return categories(lang);
                default: return notFound();
            }
        }
        if (get && seg.length == 3) {
            switch (what) {
                case "category": return category(lang, seg[2], page);
                case "search": return search(lang, seg[2], page);
                case "tags": return tagFeed(lang, seg[2], page);
                case "news": return news(lang, seg[2]);
                default: return notFound();
            }
        }
        if (get && seg.length == 8 && what.equals("rate") && seg[2].equals("id_comment")
                && seg[4].equals("id_user") && seg[6].equals("status")) {
            return rate(seg[3], seg[5], seg[7]);
        }
        if (exchange.getRequestMethod().equals("POST") && seg.length == 2) {
            if (what.equals("addcomment")) {
                return addComment(lang, form(body));
            }
            if (lang.equals("ru") && what.equals("login")) {
                return login(form(body));
            }
            if (lang.equals("ru") && what.equals("push-register")) {
                pushRegistrations.add(form(body));
                return json(success(true));
            }
            if (lang.equals("ru") && what.equals("user-news")) {
                return userNews(exchange.getRequestHeaders().getFirst("Content-Type"), body);
            }
        }
        return notFound();
    }

    /**
     * news_of_day: flagged entries, newest first, at most 10; news: every entry, paged.
     */
    private Answer home(String lang, int page) {
        JsonArray newsOfDay = new JsonArray();
        for (JsonObject e : entries) {
            if (isNewsOfDay(e) && newsOfDay.size() < MAX_NEWS_OF_DAY) {
                newsOfDay.add(row(lang, e));
            }
        }
        JsonObject answer = new JsonObject();
        answer.add("news_of_day", newsOfDay);
        answer.add("news", rows(lang, entries, page));
        return json(answer);
    }

    /**
     * flash_news: the category's newest news-of-the-day entry, else its newest entry; news: the
     * others, paged. Unknown categories and categories without entries are 404, so flash_news is
     * never null.
     */
    private Answer category(String lang, String id, int page) {
        Integer categoryId = parseInt(id);
        if (categoryId == null || !categories.containsKey(categoryId)) {
            return notFound();
        }
        List<JsonObject> inCategory = filter(e -> e.get("cat").getAsInt() == categoryId);
        if (inCategory.isEmpty()) {
            return notFound();
        }
        JsonObject flash = inCategory.stream().filter(NewsApiServer::isNewsOfDay).findFirst().orElse(inCategory.get(0));
        inCategory.remove(flash);
        JsonObject answer = new JsonObject();
        answer.add("flash_news", row(lang, flash));
        answer.add("news", rows(lang, inCategory, page));
        return json(answer);
    }

    /**
     * Entries whose headline or text hold every word of the query, case-insensitively.
     */
    private Answer search(String lang, String query, int page) {
        String[] words = query.toLowerCase(Locale.ROOT).trim().split("\\s+");
        List<JsonObject> found = filter(e -> {
            String hay = (string(e, "headline") + "\n" + string(e, "text")).toLowerCase(Locale.ROOT);
            for (String word : words) {
                if (!hay.contains(word)) {
                    return false;
                }
            }
            return true;
        });
        return feed(lang, found, page);
    }

    /**
     * Entries carrying the tag named by title (case-insensitive) or by id_tag.
     */
    private Answer tagFeed(String lang, String tag, int page) {
        Integer tagId = null;
        for (JsonObject t : tags) {
            if (string(t, "title").equalsIgnoreCase(tag) || t.get("id_tag").getAsString().equals(tag)) {
                tagId = t.get("id_tag").getAsInt();
            }
        }
        final Integer wanted = tagId;
        List<JsonObject> found = filter(e -> {
            for (JsonElement t : array(e, "tags")) {
                if (wanted != null && t.getAsInt() == wanted) {
                    return true;
                }
            }
            return false;
        });
        return feed(lang, found, page);
    }

    /**
     * One full entry; each read counts its views up by one.
     */
    private Answer news(String lang, String id) {
        JsonObject e = entry(id);
        if (e == null) {
            return notFound();
        }
        e.addProperty("views", e.get("views").getAsLong() + 1);
        JsonObject out = new JsonObject();
        out.addProperty("id_news", e.get("id").getAsLong());
        out.addProperty("headline", string(e, "headline"));
        out.addProperty("datetime", string(e, "datetime"));
        out.addProperty("text", string(e, "text"));
        out.addProperty("image_url", img(string(e, "image")));
        out.addProperty("image_source", string(e, "image_source"));
        if (e.has("video")) {
            JsonObject v = e.getAsJsonObject("video");
            JsonObject video = new JsonObject();
            video.addProperty("cover", img(string(v, "cover")));
            video.addProperty("url", baseUrl + string(v, "url"));
            video.addProperty("id", string(v, "id"));
            video.addProperty("source", string(v, "source"));
            out.add("video", video);
        }
        JsonArray comments = new JsonArray();
        int nr = 0;
        for (JsonElement c : array(e, "comments")) {
            comments.add(comment(c.getAsJsonObject(), ++nr));
        }
        out.add("comments", comments);
        JsonArray gallery = new JsonArray();
        for (JsonElement g : array(e, "gallery")) {
            JsonObject picture = new JsonObject();
            picture.addProperty("thumb", img(g.getAsString()));
            picture.addProperty("image", img(g.getAsString()));
            gallery.add(picture);
        }
        out.add("gallery", gallery);
        JsonArray similar = new JsonArray();
        for (JsonElement s : array(e, "similar")) {
            JsonObject other = entry(s.getAsString());
            if (other != null) {
                JsonObject item = new JsonObject();
                item.addProperty("id_news", other.get("id").getAsLong());
                item.addProperty("headline", string(other, "headline"));
                item.addProperty("url", newsUrl(lang, other));
                item.addProperty("image_url", img(string(other, "image")));
                similar.add(item);
            }
        }
        out.add("similar", similar);
        JsonArray entryTags = new JsonArray();
        for (JsonElement t : array(e, "tags")) {
            for (JsonObject tag : tags) {
                if (tag.get("id_tag").getAsInt() == t.getAsInt()) {
                    JsonObject item = new JsonObject();
                    item.addProperty("id_tag", t.getAsInt());
                    item.addProperty("title", string(tag, "title"));
                    item.addProperty("url", baseUrl + lang + "/tags/"
                            + URLEncoder.encode(string(tag, "title"), StandardCharsets.UTF_8).replace("+", "%20"));
                    entryTags.add(item);
                }
            }
        }
        out.add("tags", entryTags);
        out.addProperty("author", string(e, "author"));
        out.addProperty("source", string(e, "source"));
        out.addProperty("views", e.get("views").getAsLong());
        out.addProperty("categoryId", e.get("cat").getAsInt());
        out.addProperty("cat_title", categoryTitle(e));
        return json(out);
    }

    private Answer categories(String lang) {
        JsonArray list = new JsonArray();
        for (Map.Entry<Integer, JsonObject> c : categories.entrySet()) {
            JsonObject item = new JsonObject();
            item.addProperty("id_category", c.getKey());
            item.addProperty("title", string(c.getValue(), "title"));
            item.addProperty("url", baseUrl + lang + "/category/" + c.getKey());
            item.addProperty("position", c.getValue().get("position").getAsInt());
            list.add(item);
        }
        JsonObject answer = new JsonObject();
        answer.add("categories", list);
        return json(answer);
    }

    /**
     * Counts one vote per (voter, comment); status 1 is up, 0 is down.
     */
    private Answer rate(String commentId, String voter, String status) {
        Integer id = parseInt(commentId);
        JsonObject comment = null;
        for (JsonObject e : entries) {
            for (JsonElement c : array(e, "comments")) {
                if (id != null && c.getAsJsonObject().get("id").getAsInt() == id) {
                    comment = c.getAsJsonObject();
                }
            }
        }
        if (comment == null || !(status.equals("0") || status.equals("1"))) {
            return json(success(false));
        }
        boolean counted = votes.add(voter + "\n" + id);
        if (counted) {
            String key = status.equals("1") ? "likes" : "dislikes";
            comment.addProperty(key, comment.get(key).getAsInt() + 1);
        }
        JsonObject answer = success(counted);
        answer.addProperty("likes", comment.get("likes").getAsInt());
        answer.addProperty("dislikes", comment.get("dislikes").getAsInt());
        return json(answer);
    }

    /**
     * Appends the comment to its entry; a device_token also becomes a push registration for it.
     */
    private Answer addComment(String lang, Map<String, String> form) {
        JsonObject e = entry(form.getOrDefault("id_content", ""));
        if (e == null || isEmpty(form.get("name")) || isEmpty(form.get("text"))) {
            return json(success(false));
        }
        Integer reply = parseInt(form.getOrDefault("id_reply", "0"));
        JsonObject comment = new JsonObject();
        comment.addProperty("id", nextCommentId++);
        comment.addProperty("reply", reply == null ? 0 : reply);
        comment.addProperty("name", form.get("name"));
        comment.addProperty("date", LocalDateTime.now().format(DATE));
        comment.addProperty("text", form.get("text"));
        comment.addProperty("likes", 0);
        comment.addProperty("dislikes", 0);
        if (!e.has("comments")) {
            e.add("comments", new JsonArray());
        }
        e.getAsJsonArray("comments").add(comment);
        if (!isEmpty(form.get("device_token"))) {
            Map<String, String> registration = new LinkedHashMap<>();
            registration.put("device_type", form.getOrDefault("device_type", ""));
            registration.put("device_token", form.get("device_token"));
            registration.put("language", form.getOrDefault("language", lang));
            registration.put("news_id", e.get("id").getAsString());
            pushRegistrations.add(registration);
        }
        JsonObject answer = success(true);
        answer.addProperty("id_comment", comment.get("id").getAsInt());
        answer.addProperty("nr_comment", e.getAsJsonArray("comments").size());
        answer.addProperty("date", string(comment, "date"));
        return json(answer);
    }

    private Answer login(Map<String, String> form) {
        if (!string(user, "login").equals(form.get("login")) || !string(user, "password").equals(form.get("password"))) {
            return json(success(false));
        }
        JsonObject answer = success(true);
        answer.addProperty("id_user", user.get("id").getAsInt());
        answer.addProperty("token", UUID.randomUUID().toString());
        answer.addProperty("avatar_image_url", img("avatar.png"));
        answer.addProperty("name", string(user, "name"));
        return json(answer);
    }

    /**
     * Keeps a multipart upload; it succeeds when the six required fields are all non-empty.
     */
    private Answer userNews(String contentType, byte[] body) {
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType == null ? "" : contentType);
        if (contentType == null || !contentType.startsWith("multipart/form-data") || !boundary.find()) {
            return new Answer(400, "application/json; charset=utf-8", bytes(success(false)));
        }
        Upload upload = parseMultipart(body, boundary.group(1));
        uploads.add(upload);
        for (String field : new String[]{"title", "text", "firstname", "lastname", "email", "phone"}) {
            if (isEmpty(upload.fields().get(field))) {
                return new Answer(400, "application/json; charset=utf-8", bytes(success(false)));
            }
        }
        return json(success(true));
    }

    private static Upload parseMultipart(byte[] body, String boundary) {
        Map<String, String> fields = new LinkedHashMap<>();
        List<UploadedFile> files = new ArrayList<>();
        byte[] next = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1), 0);
        while (pos >= 0) {
            int start = pos + next.length - 2;
            if (start + 2 > body.length || (body[start] == '-' && body[start + 1] == '-')) {
                break;
            }
            start += 2;
            int end = indexOf(body, next, start);
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (end < 0 || headerEnd < 0 || headerEnd > end) {
                break;
            }
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            Matcher name = PART_NAME.matcher(headers);
            Matcher file = PART_FILE.matcher(headers);
            int dataStart = headerEnd + 4;
            if (name.find()) {
                if (file.find()) {
                    files.add(new UploadedFile(name.group(1), file.group(1), end - dataStart));
                } else {
                    fields.put(name.group(1), new String(body, dataStart, end - dataStart, StandardCharsets.UTF_8));
                }
            }
            pos = end + 2;
        }
        return new Upload(fields, files);
    }

    private static int indexOf(byte[] data, byte[] what, int from) {
        outer:
        for (int i = from; i <= data.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) {
                if (data[i + j] != what[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /**
     * A solid-coloured placeholder PNG per name, its colour taken from the name, cached.
     */
    private Answer image(String name) throws IOException {
        if (!SAFE_IMAGE.matcher(name).matches()) {
            return notFound();
        }
        byte[] png = images.get(name);
        if (png == null) {
            BufferedImage picture = new BufferedImage(120, 80, BufferedImage.TYPE_INT_RGB);
            Color color = new Color(name.hashCode() & 0x7f7f7f | 0x404040);
            for (int x = 0; x < picture.getWidth(); x++) {
                for (int y = 0; y < picture.getHeight(); y++) {
                    picture.setRGB(x, y, color.getRGB());
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(picture, "png", out);
            png = out.toByteArray();
            images.put(name, png);
        }
        return new Answer(200, "image/png", png);
    }

    private JsonObject row(String lang, JsonObject e) {
        JsonObject row = new JsonObject();
        row.addProperty("id_news", e.get("id").getAsLong());
        row.addProperty("headline", string(e, "headline"));
        row.addProperty("resume", string(e, "resume"));
        row.addProperty("datetime", string(e, "datetime"));
        row.addProperty("categoryId", e.get("cat").getAsInt());
        row.addProperty("cat_title", categoryTitle(e));
        row.addProperty("image_url", img(string(e, "image")));
        row.addProperty("has_video", e.has("video"));
        row.addProperty("url", newsUrl(lang, e));
        return row;
    }

    private JsonObject comment(JsonObject c, int nr) {
        JsonObject out = new JsonObject();
        out.addProperty("id_comment", c.get("id").getAsInt());
        out.addProperty("id_reply", c.get("reply").getAsInt());
        out.addProperty("nr_comment", nr);
        out.addProperty("name", string(c, "name"));
        out.addProperty("date", string(c, "date"));
        out.addProperty("text", string(c, "text"));
        out.addProperty("avatar_url", img("avatar.png"));
        out.addProperty("likes", c.get("likes").getAsInt());
        out.addProperty("dislikes", c.get("dislikes").getAsInt());
        return out;
    }

    /**
     * One page (1-based, 10 rows) of the given entries; a page past the end is empty.
     */
    private JsonArray rows(String lang, List<JsonObject> list, int page) {
        JsonArray rows = new JsonArray();
        for (int i = (page - 1) * PAGE_SIZE; i < Math.min(list.size(), page * PAGE_SIZE); i++) {
            rows.add(row(lang, list.get(i)));
        }
        return rows;
    }

    private Answer feed(String lang, List<JsonObject> list, int page) {
        JsonObject answer = new JsonObject();
        answer.add("news_of_day", new JsonArray());
        answer.add("news", rows(lang, list, page));
        return json(answer);
    }

    private List<JsonObject> filter(Predicate<JsonObject> test) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject e : entries) {
            if (test.test(e)) {
                out.add(e);
            }
        }
        return out;
    }

    private JsonObject entry(String id) {
        for (JsonObject e : entries) {
            if (e.get("id").getAsString().equals(id)) {
                return e;
            }
        }
        return null;
    }

    private String categoryTitle(JsonObject e) {
        JsonObject category = categories.get(e.get("cat").getAsInt());
        return category == null ? "" : string(category, "title");
    }

    private String newsUrl(String lang, JsonObject e) {
        return baseUrl + lang + "/news_id/" + e.get("id").getAsLong();
    }

    private String img(String name) {
        return baseUrl + "img/" + name;
    }

    private static boolean isNewsOfDay(JsonObject e) {
        return e.has("day") && e.get("day").getAsBoolean();
    }

    private static JsonArray array(JsonObject o, String key) {
        return o.has(key) ? o.getAsJsonArray(key) : new JsonArray();
    }

    private static String string(JsonObject o, String key) {
        return o.has(key) ? o.get(key).getAsString() : "";
    }

    private static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static Integer parseInt(String s) {
        try {
            return Integer.valueOf(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * The page query parameter, 1 when absent or not a positive number.
     */
    private static int page(String query) {
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith("page=")) {
                    Integer page = parseInt(pair.substring(5));
                    return page == null || page < 1 ? 1 : page;
                }
            }
        }
        return 1;
    }

    private static Map<String, String> form(byte[] body) {
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
            if (!pair.isEmpty()) {
                String[] kv = pair.split("=", 2);
                form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return form;
    }

    private static JsonObject success(boolean success) {
        JsonObject o = new JsonObject();
        o.addProperty("success", success);
        return o;
    }

    private static byte[] bytes(JsonElement json) {
        return GSON.toJson(json).getBytes(StandardCharsets.UTF_8);
    }

    private static Answer json(JsonElement json) {
        return new Answer(200, "application/json; charset=utf-8", bytes(json));
    }

    private static Answer notFound() {
        return new Answer(404, "application/json; charset=utf-8", bytes(success(false)));
    }
}
