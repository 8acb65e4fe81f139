// Stand-in content for the app's content server (see README): the sample site, one application
// with one language, one pack whose bundle holds the tours (of stops, sub-tours, quizzes, maps,
// beacons and adverts) and optional bundles of tours to download. Every answer is computed here
// from the description below: the model JSON, the file contents (PNGs drawn with javax.imageio,
// PCM WAVs written in plain Java), the bundle snapshots in the v3 layout BinarySnapshotV3 reads
// (sizes taken from the bytes served) and the packlist. The site also carries its content files
// (the Home menu, the app's config, the rental header picture) and web pages, and takes switches
// (see content) for the variants a run needs.
package sample.server;

import com.brisalio.autour.db.SnapshotItem;

import org.codehaus.jackson.map.ObjectMapper;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public class SampleSite {
    public static final long APPLICATION_ID = 1;
    public static final String LANGUAGE = "en";
    public static final String SECOND_LANGUAGE = "fr";
    public static final String BUNDLE_HASH = "b1";
    public static final String SECOND_BUNDLE_HASH = "b2";
    public static final String MANDATORY = "mandatory";
    public static final String OPTIONAL_BUNDLE_HASH = "b1800";
    public static final String SCRAPBOOK = "scrapbook";
    public static final String KIOSK = "kiosk";

    /** One answer of the server: its body and content type. */
    public static class Resource {
        public final byte[] body;
        public final String type;

        Resource(byte[] body, String type) {
            this.body = body;
            this.type = type;
        }
    }

    /** One snapshot item: its model JSON and, for a file, its content and language. */
    static class Item {
        final long uid;
        final long version = 1;
        final byte[] model;
        final byte[] content;
        final String contentType;
        final String language;
        boolean optional;

        Item(long uid, Map<String, Object> model, byte[] content, String language) throws IOException {
            this.uid = uid;
            model.put("id", uid);
            model.put("version_id", version);
            this.model = json(model);
            this.content = content;
            this.contentType = (String) model.get("content_type");
            this.language = language;
        }
    }

    /**
     * Every path the server answers with 200, for a server reached at serverAddress.
     */
    public static Map<String, Resource> content(String serverAddress) throws IOException {
        return content(serverAddress, Collections.<String, Object>emptyMap());
    }

    /**
     * Every path the server answers with 200, with the switches a test or a run sets on the server
     * (ContentServer.set): "languages" (a list) gives the pack's languages; "site" ("scrapbook" or "kiosk") the site: the
     * scrapbook's with its config turning the scrapbook on (its favourites then live there rather
     * than in the menu), the kiosk's that on a rental device (a museum's kiosk); "second_pack" (true)
     * offers a second pack (of the same content); "ads" (true) adds an
     * advert to Home and the garden map; "alerts" (a number) serves that many in-app alerts; "autoplay" (true) makes
     * the menu's item play at startup; "downloads" (true) adds a tour whose stop's picture comes in
     * an optional bundle (Manage downloads); any other switch is a packlist flag (e.g. auto_update,
     * force_language_selection, dev_flag, rental, cache_all, update_period_when_charging).
     */
    public static Map<String, Resource> content(String serverAddress, Map<String, Object> switches) throws IOException {
        Map<String, Object> flags = new LinkedHashMap<>(switches);
        Object languages = flags.containsKey("languages") ? flags.remove("languages") : Arrays.asList(LANGUAGE);
        boolean ads = Boolean.TRUE.equals(flags.remove("ads"));
        Object alerts = flags.remove("alerts");
        boolean autoplay = Boolean.TRUE.equals(flags.remove("autoplay"));
        boolean secondPack = Boolean.TRUE.equals(flags.remove("second_pack"));
        boolean downloads = Boolean.TRUE.equals(flags.remove("downloads"));
        // no device gets its purchases free, whatever a switch says
        flags.remove("free_iap");
        String site = flags.containsKey("site") ? (String) flags.remove("site") : "";
        boolean scrapbook = site.equals(SCRAPBOOK) || site.equals(KIOSK);
        List<Item> items = new ArrayList<>();
        items.add(new Item(1001, map("type", "tour", "name", "sample-tour", "tags", "",
                "stops", Arrays.asList(2001, 2002), "image_id", 3001,
                "i18n", map(LANGUAGE, map("title", "Sample tour", "subtitle", "Two stops",
                        "description", "A short tour of the sample site."),
                        SECOND_LANGUAGE, map("title", "Visite exemple", "subtitle", "Deux arrêts",
                        "description", "Une courte visite du site exemple."))), null, null));
        items.add(new Item(2001, map("type", "stop", "name", "stop-1", "tags", "", "code", "1", "location", "",
                "i18n", map(LANGUAGE, map("title", "The oil lamp", "image_id", 3001,
                        "sections", Arrays.asList(map("type", 1, "media", 3002,
                                "images", Arrays.asList(map("id", 3001))))))), null, null));
        items.add(new Item(2002, map("type", "stop", "name", "stop-2", "tags", "", "code", "2", "location", "",
                "i18n", map(LANGUAGE, map("title", "The clay jar",
                        "sections", Arrays.asList(map("type", 0,
                                "images", Arrays.asList(map("id", 3001))))))), null, null));
        items.add(new Item(3001, file("image.png", "image/png", ""), png(), ""));
        items.add(new Item(3002, file("audio.wav", "audio/wav", LANGUAGE), wav(), LANGUAGE));
        List<Item> scrolls = galleryTours(items, serverAddress);
        String page = serverAddress + "/museum.html";
        items.add(new Item(3101, file("assets/json/menu.json", "application/json", ""), json(map("items", Arrays.asList(
                map("i18n", map(LANGUAGE, map("label", "Museum website"), SECOND_LANGUAGE, map("label", "Site du musée")),
                        "action", page, "startup_autoplay", autoplay),
                map("i18n", map(LANGUAGE, map("label", "Drawing game")), "action", "x-autour-biblelands://stop/2601"),
                map("i18n", map(LANGUAGE, map("label", "Museum film")), "action", "x-autour-biblelands://video/film.mp4")))), ""));
        items.add(new Item(3102, file("assets/json/config.json", "application/json", ""), json(map(
                "menu_register_enabled", true, "menu_text_size_medium_enabled", true, "menu_text_size_large_enabled", true,
                "navigate_scrapbook_enabled", scrapbook, "tour_map_enabled", true)), ""));
        items.add(new Item(3103, file("rental_header.png", "image/png", ""), png(), ""));
        if (ads) {
            items.add(new Item(1101, map("type", "am_advert", "name", "home-advert", "tags", "",
                    "i18n", map(LANGUAGE, map("home", map("image_id", 3001, "index", 1), "url", page,
                            "map", map("image_id", 3001, "locations", Arrays.asList(map("x", 31.7735, "y", 35.2040,
                                    "map_id", 4701, "tour_ids", Arrays.asList(1701))))))), null, null));
        }
        addMapsTriggersAndPurchases(items);
        addGamesAndCamera(items);
        List<Item> optional = downloads ? addDownloadableTour(items) : new ArrayList<Item>();
        addMediaTour(items);

        Map<String, Resource> content = new LinkedHashMap<>();
        List<Item> all = new ArrayList<>(items);
        all.addAll(optional);
        for (Item item : all) {
            content.put("/api/3.0/version/" + item.uid + "/" + item.version + ".json", new Resource(item.model, "application/json"));
            if (item.content != null) {
                content.put("/api/3.0/blob/" + item.uid + "/" + item.version, new Resource(item.content, item.contentType));
            }
        }
        content.put("/museum.html", new Resource(("<html><head><title>Bible Lands Museum</title></head>"
                + "<body><p><a href=\"hours.html\">Opening hours</a> and visitor information.</p></body></html>").getBytes(Charset.forName("UTF-8")), "text/html"));
        content.put("/hours.html", new Resource(("<html><head><title>Opening hours</title></head>"
                + "<body><p>Open daily, 9 to 5.</p></body></html>").getBytes(Charset.forName("UTF-8")), "text/html"));
        // a page under the payment address, whose link closes the in-app browser in purchase mode
        content.put("/payment/1.html", new Resource(("<html><head><title>Buy the family tour</title></head>"
                + "<body><p><a href=\"/close\">Done</a></p></body></html>").getBytes(Charset.forName("UTF-8")), "text/html"));
        // The hashes of a bundle and of its pack name their content: the advert makes others.
        String variant = ads ? "a" : "";
        String bundleHash = BUNDLE_HASH + variant;
        content.put("/bundles/" + bundleHash + ".snap", new Resource(snapshot(items), "application/octet-stream"));
        serve(content, scrolls);

        Map<String, Object> bundle = map("name", "core", "hash", bundleHash, "languages", languages,
                "files", "download");
        Map<String, Object> pack = map("name", "main", "hash", "p1" + variant, "change_id", 1,
                "bundle_url", serverAddress + "/bundles/<bundle_hash>.snap", "languages", languages,
                "i18n", map(LANGUAGE, map("admin_title", "Main")),
                "required_bundles", Arrays.asList(bundle), "downloadable_bundles", new ArrayList<Object>(Arrays.asList(SCROLLS_BUNDLE)));
        if (downloads) {
            content.put("/bundles/" + OPTIONAL_BUNDLE_HASH + ".snap", new Resource(snapshot(optional), "application/octet-stream"));
            ((List<Object>) pack.get("downloadable_bundles")).add(map("name", "family", "hash", OPTIONAL_BUNDLE_HASH,
                    "languages", Arrays.asList(LANGUAGE), "files", "download", "tour", 1800));
        }
        List<Object> packs = new ArrayList<Object>(Arrays.asList(pack));
        if (secondPack) {
            content.put("/bundles/" + SECOND_BUNDLE_HASH + variant + ".snap", content.get("/bundles/" + bundleHash + ".snap"));
            packs.add(map("name", "family", "hash", "p2" + variant, "change_id", 1,
                    "bundle_url", serverAddress + "/bundles/<bundle_hash>.snap", "languages", languages,
                    "i18n", map(LANGUAGE, map("admin_title", "Family")),
                    "required_bundles", Arrays.asList(map("name", "family", "hash", SECOND_BUNDLE_HASH + variant, "languages", languages,
                            "files", "download")), "downloadable_bundles", new ArrayList<Object>()));
        }
        Map<String, Object> packlist = map("auto_update", true);
        packlist.putAll(flags);
        packlist.put("packs", packs);
        if (site.equals(KIOSK)) {
            packlist.put("rental", true);
        }
        content.put("/api/3.0/application/" + APPLICATION_ID + "/packlist.json",
                new Resource(json(packlist), "application/json"));
        content.put("/api/3.0/a/" + APPLICATION_ID + "/n",
                new Resource(json(map("data", alerts(alerts == null ? 0 : ((Number) alerts).intValue()))), "application/json"));
        return content;
    }

    private static Map<String, Object> file(String name, String type, String language) {
        return map("type", "file", "name", name, "tags", "", "content", name, "content_type", type,
                "content_language", language, "mandatory", true);
    }

    /**
     * The bundle snapshot, big-endian as DataOutputStream writes it: header, the tag table (only
     * "mandatory", no parcel tags), then each item; files carry their size, language and the
     * mandatory flag and tag.
     */
    static byte[] snapshot(List<Item> items) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeLong(0);
        out.writeLong(0);
        out.writeByte(1);
        out.writeShort(MANDATORY.length());
        out.writeBytes(MANDATORY);
        out.writeByte(0);
        out.writeInt(items.size());
        for (Item item : items) {
            boolean isFile = item.content != null;
            boolean mandatory = isFile && !item.optional;
            out.writeByte(isFile ? SnapshotItem.TYPE_FILE : 0);
            out.writeLong(item.uid);
            out.writeLong(item.version);
            out.writeInt(item.model.length);
            if (mandatory) {
                out.writeByte(1);
                out.writeByte(0);
            } else {
                out.writeByte(0);
            }
            if (isFile) {
                out.writeInt(item.content.length);
                out.writeShort(item.language.length());
                out.writeBytes(item.language);
                out.writeByte(mandatory ? 1 : 0);
            }
        }
        return bytes.toByteArray();
    }

    /** A placeholder picture: a sand-coloured field with a dark red disc. */
    static byte[] png() throws IOException {
        return png(new Color(0xE0C890), new Color(0x8B2500));
    }

    /** Half a second of a 440 Hz tone: 16-bit mono PCM at 8 kHz in a RIFF/WAVE file. */
    static byte[] wav() {
        return wav(500, 8000);
    }

    /** A 440 Hz tone of the given length: 16-bit mono PCM at the given rate in a RIFF/WAVE file. */
    static byte[] wav(int ms, int rate) {
        int samples = rate * ms / 1000;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write('R'); out.write('I'); out.write('F'); out.write('F');
        writeLittleEndian(out, 36 + samples * 2, 4);
        out.write('W'); out.write('A'); out.write('V'); out.write('E');
        out.write('f'); out.write('m'); out.write('t'); out.write(' ');
        writeLittleEndian(out, 16, 4);
        writeLittleEndian(out, 1, 2);          // PCM
        writeLittleEndian(out, 1, 2);          // mono
        writeLittleEndian(out, rate, 4);
        writeLittleEndian(out, rate * 2, 4);   // bytes per second
        writeLittleEndian(out, 2, 2);          // bytes per frame
        writeLittleEndian(out, 16, 2);         // bits per sample
        out.write('d'); out.write('a'); out.write('t'); out.write('a');
        writeLittleEndian(out, samples * 2, 4);
        for (int i = 0; i < samples; i++) {
            writeLittleEndian(out, (int) (8000 * Math.sin(2 * Math.PI * 440 * i / rate)), 2);
        }
        return out.toByteArray();
    }

    private static void writeLittleEndian(ByteArrayOutputStream out, int value, int bytes) {
        for (int i = 0; i < bytes; i++) {
            out.write(value >> (8 * i));
        }
    }

    private static byte[] json(Object value) throws IOException {
        return new ObjectMapper().writeValueAsString(value).getBytes(Charset.forName("UTF-8"));
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /** The optional bundle of the scrolls tour (1502): its files are fetched when the user asks. */
    static final Map<String, Object> SCROLLS_BUNDLE = map("name", "tour-1502", "hash", "b1502",
            "languages", Arrays.asList(LANGUAGE), "files", "download", "tour", 1502, "human_name", "Scrolls tour");

    /**
     * The tours of the stop, media and download jobs, added to the main bundle's items: a linear
     * GPS gallery tour (1501), its stops without a location, whose first stop has text that
     * links to a stop, the web, mail and a phone, whose second stop has image, audio and video
     * sections (images with credits, a transcript), and whose third is a photo point; a tour whose
     * files come in an optional bundle (1502); a tour of a sub-tour and a stop (1505). Returns the
     * optional bundle's items.
     */
    static List<Item> galleryTours(List<Item> items, String serverAddress) throws IOException {
        items.add(new Item(1501, map("type", "tour", "name", "gallery-tour", "tags", "linear, gps", "quizzes", new ArrayList<Object>(),
                "stops", Arrays.asList(2502, 2501, 2503), "image_id", 3501,
                "i18n", map(LANGUAGE, map("title", "Gallery tour", "subtitle", "Pictures, sound and film",
                        "description", "Three stops of the gallery."))), null, null));
        items.add(new Item(2501, map("type", "stop", "name", "stop-mosaic", "tags", "", "code", "007", "location", "",
                "i18n", map(LANGUAGE, map("title", "The mosaic", "subtitle", "Three sections", "image_id", 3501,
                        "description", "A floor of many stones.",
                        "sections", Arrays.asList(
                                map("type", 0, "title", "Pictures", "images", Arrays.asList(
                                        map("id", 3501, "secondary_id", 3501, "title", "Mosaic", "description", "Photo: Sample Museum"),
                                        map("id", 3502, "secondary_id", 3502, "title", "Detail", "description", "Drawing: Sample Museum"))),
                                map("type", 1, "title", "Listen", "media", 3503, "images", Arrays.asList(map("id", 3501)),
                                        "fields", map("text2", "The guide: this mosaic was laid in the fifth century.")),
                                map("type", 2, "title", "Watch", "media", 3504, "secondary_media", 3502,
                                        "images", new ArrayList<Object>(), "fields", map("text1", "A short film of the mosaic.")))))),
                null, null));
        items.add(new Item(2502, map("type", "stop", "name", "stop-coins", "tags", "", "code", "12", "location", "",
                "i18n", map(LANGUAGE, map("title", "The coin hoard", "image_id", 3502,
                        "description", "See <a href=\"x-autour-biblelands://stop/2501\">the mosaic</a>, <a href=\""
                                + serverAddress + "/\">our site</a>, <a href=\"mailto:desk@museum.example\">write</a> or <a href=\"tel:5550100\">call</a>.",
                        "sections", Arrays.asList(map("type", 1, "media", 3503, "images", Arrays.asList(map("id", 3502))))))), null, null));
        items.add(new Item(2503, map("type", "stop", "name", "stop-photo", "tags", "", "code", "13", "location", "", "stop_type", "photo_point",
                "i18n", map(LANGUAGE, map("title", "Photo point", "image_id", 3501, "button_title", "Take a picture",
                        "sections", new ArrayList<Object>()))), null, null));
        items.add(new Item(3501, file("mosaic.png", "image/png", ""), png(new Color(0x3060A0), new Color(0xF0D060)), ""));
        items.add(new Item(3502, file("detail.png", "image/png", ""), png(new Color(0x306030), new Color(0xF0F0F0)), ""));
        items.add(new Item(3503, file("guide.wav", "audio/wav", LANGUAGE), wav(), LANGUAGE));
        items.add(new Item(3504, file("film.mp4", "video/mp4", ""), mp4(), ""));

        items.add(new Item(1502, map("type", "tour", "name", "scrolls-tour", "tags", "", "quizzes", new ArrayList<Object>(),
                "stops", Arrays.asList(2504), "image_id", 3001,
                "i18n", map(LANGUAGE, map("title", "Scrolls tour", "subtitle", "Download first",
                        "description", "Its pictures come in a download of their own."))), null, null));
        items.add(new Item(2504, map("type", "stop", "name", "stop-scroll", "tags", "", "code", "8", "location", "",
                "i18n", map(LANGUAGE, map("title", "The scroll", "image_id", 3505,
                        "sections", Arrays.asList(map("type", 0, "images", Arrays.asList(map("id", 3505))))))), null, null));
        Item scroll = new Item(3505, file("scroll.png", "image/png", ""), png(new Color(0xD8C8A0), new Color(0x503010)), "");
        scroll.optional = true;

        items.add(new Item(1505, map("type", "tour", "name", "highlights-tour", "tags", "", "quizzes", new ArrayList<Object>(),
                "stops", Arrays.asList(2502), "image_id", 3502,
                "items", Arrays.asList(map("type", "tour", "object_id", 1501), map("type", "stop", "object_id", 2502),
                        map("type", "quiz", "object_id", 4600)),
                "i18n", map(LANGUAGE, map("title", "Highlights", "subtitle", "A tour of tours",
                        "description", "The best of the museum."))), null, null));
        return Arrays.asList(scroll);
    }

    /** Serves the items of the scrolls tour's optional bundle and its snapshot. */
    static void serve(Map<String, Resource> content, List<Item> bundleItems) throws IOException {
        for (Item item : bundleItems) {
            content.put("/api/3.0/version/" + item.uid + "/" + item.version + ".json", new Resource(item.model, "application/json"));
            content.put("/api/3.0/blob/" + item.uid + "/" + item.version, new Resource(item.content, item.contentType));
        }
        content.put("/bundles/" + SCROLLS_BUNDLE.get("hash") + ".snap", new Resource(snapshot(bundleItems), "application/octet-stream"));
    }

    /** A placeholder picture in the given colours: a field with a disc. */
    static byte[] png(Color field, Color disc) throws IOException {
        BufferedImage image = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(field);
        g.fillRect(0, 0, 160, 120);
        g.setColor(disc);
        g.fillOval(50, 30, 60, 60);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** The smallest film file: an MP4 holding only its file-type box (the player does not decode it here). */
    static byte[] mp4() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] box = {0, 0, 0, 20, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0, 'i', 's', 'o', 'm'};
        out.write(box, 0, box.length);
        return out.toByteArray();
    }

    /** The in-app alerts: ids 4101 on, each with its text in the site's language. */
    private static List<Object> alerts(int count) {
        List<Object> alerts = new ArrayList<>();
        for (int i = 1; i <= count; i++) {
            alerts.add(map("id", 4100 + i, "i18n", map(LANGUAGE, map("text", "Museum notice " + i))));
        }
        return alerts;
    }

    /**
     * The maps, triggers and purchases: a GPS site map ("Gallery", its picture 3701) with a GPS tour whose three
     * stops stand on it (two of them close enough to cluster) and trigger popups within 30 m
     * (audio, video, default), a beacon tour whose stop one iBeacon marks, and a tour locked by
     * the unlock code 1947 that is also sold as the product "treasures".
     */
    static void addMapsTriggersAndPurchases(List<Item> items) throws IOException {
        items.add(new Item(1701, map("type", "tour", "name", "garden-tour", "tags", "gps, gps_trigger, gps_trigger_radius=30",
                "stops", Arrays.asList(2701, 2702, 2703), "image_id", 3001,
                "i18n", map(LANGUAGE, map("title", "Garden walk", "subtitle", "Three stops outdoors",
                        "description", "A walk through the museum garden."))), null, null));
        items.add(new Item(2701, stop("71", "Gallery: 31.7730,35.2000", "The olive press",
                map("type", 1, "media", 3002, "images", Arrays.asList(map("id", 3001))), ""), null, null));
        items.add(new Item(2702, stop("72", "Gallery: 31.7715,35.2035", "The mosaic floor",
                map("type", 2, "media", 3002, "images", new ArrayList<Object>()), ""), null, null));
        items.add(new Item(2703, stop("73", "Gallery: 31.77151,35.20352", "The cistern",
                map("type", 0, "images", Arrays.asList(map("id", 3001))), ""), null, null));
        items.add(new Item(4701, map("type", "map", "name", "Gallery",
                "tags", "gps, map_top_left_coordinate=31.7740x35.1990, map_bottom_right_coordinate=31.7700x35.2050",
                "title", map(LANGUAGE, "Garden map"), "image", "3701",
                "i18n", map(LANGUAGE, map("title", "Garden map", "image", 3701))), null, null));
        items.add(new Item(3701, file("map.png", "image/png", ""), mapPng(), ""));

        items.add(new Item(1702, map("type", "tour", "name", "beacon-tour", "tags", "beacons, beacon_trigger",
                "stops", Arrays.asList(2704), "image_id", 3001,
                "i18n", map(LANGUAGE, map("title", "Bell room", "subtitle", "One beacon",
                        "description", "A room whose stop a beacon marks."))), null, null));
        items.add(new Item(2704, stop("74", "", "The bronze bell",
                map("type", 0, "images", Arrays.asList(map("id", 3001))), ""), null, null));
        items.add(new Item(4702, map("type", "beacon", "name", "bell-beacon", "tags", "",
                "uuid", "2f234454-cf6d-4a0f-adf2-f4911ba9ffa6", "major", 1, "minor", 74, "refs", Arrays.asList(2704)), null, null));

        items.add(new Item(1703, map("type", "tour", "name", "treasure-tour", "tags", "locked=1947, product_id=treasures",
                "stops", Arrays.asList(2705), "image_id", 3001,
                "i18n", map(LANGUAGE, map("title", "Treasure room", "subtitle", "For ticket holders",
                        "description", "Unlock it with the code on your ticket."))), null, null));
        items.add(new Item(2705, stop("75", "", "The gold coin",
                map("type", 0, "images", Arrays.asList(map("id", 3001))), ""), null, null));
    }

    private static Map<String, Object> stop(String code, String location, String title, Map<String, Object> section,
            String tags) {
        return map("type", "stop", "name", "stop-" + code, "tags", tags, "code", code, "location", location,
                "i18n", map(LANGUAGE, map("title", title, "sections", Arrays.asList(section))));
    }

    /** The garden's plan: a green field with paths and the museum's walls, 400 x 300 pixels. */
    static byte[] mapPng() throws IOException {
        BufferedImage image = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0xB8D8A0));
        g.fillRect(0, 0, 400, 300);
        g.setColor(new Color(0xE8DCC0));
        g.fillRect(0, 140, 400, 24);
        g.fillRect(188, 0, 24, 300);
        g.setColor(new Color(0x505050));
        g.drawRect(20, 20, 140, 100);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /**
     * A quiz stop (code 161) with an untimed and a timed question, an html stop (code 162) with
     * its page and the camera's config.
     */
    private static void addGamesAndCamera(List<Item> items) throws IOException {
        items.add(new Item(2600, map("type", "stop", "name", "stop-quiz", "tags", "", "code", "161", "location", "",
                "stop_type", "quiz", "quiz_id", 4600,
                "i18n", map(LANGUAGE, map("title", "The lamp quiz", "sections", new ArrayList<Object>()))), null, null));
        items.add(new Item(4600, map("type", "quiz", "name", "lamp-quiz", "tags", "", "questions", Arrays.asList(4601, 4602),
                "i18n", map(LANGUAGE, map("title", "The lamp quiz"))), null, null));
        items.add(new Item(4601, question(false, 0, 1000, "What did the lamp burn?", "Olive oil", "Wax"), null, null));
        items.add(new Item(4602, question(true, 3, 500, "What is the jar made of?", "Clay", "Glass"), null, null));
        items.add(new Item(2601, map("type", "stop", "name", "stop-game", "tags", "", "code", "162", "location", "",
                "stop_type", "html", "html_style", "html",
                "i18n", map(LANGUAGE, map("title", "Draw the jar", "html_id", 3600, "sections", new ArrayList<Object>()))), null, null));
        items.add(new Item(3600, file("game.html", "text/html", ""), page(), ""));
        items.add(new Item(4610, map("type", "am_camera_config", "name", "camera", "tags", "",
                "filters", Arrays.asList(map("filter_id", "warm"), map("filter_id", "darkness")),
                "frames", Arrays.asList(map("frame_id", "gold")),
                "stickers", Arrays.asList(map("sticker_id", "heart"))), null, null));
    }

    /** A question with two answers, the first right; timed for the given seconds or untimed. */
    private static Map<String, Object> question(boolean timed, int seconds, int score, String text, String right, String wrong) {
        return map("type", "quiz_question", "name", "question", "tags", "", "use_timer", timed, "timer", seconds, "score", score,
                "i18n", map(LANGUAGE, map("title", text, "text", text,
                        "answers", Arrays.asList(map("title", right, "text", right + " is right.", "correct_answer", true),
                                map("title", wrong, "text", wrong + " is not right.")),
                        "post_additions", new ArrayList<Object>())));
    }

    /**
     * The web game's page: the drawing (the placeholder picture) kept in the scrapbook through the
     * page's form to the app's local server, and the app's JS bridge behind its links.
     */
    static byte[] page() throws IOException {
        String html = "<!DOCTYPE html>\n<html><head><title>Draw the jar</title></head><body>\n"
                + "<h1>Draw the jar</h1>\n"
                + "<iframe name=\"saved\" style=\"display:none\"></iframe>\n"
                + "<form method=\"post\" action=\"/saveimage\" target=\"saved\">"
                + "<input type=\"hidden\" name=\"imgBase64\" value=\"data:image/png;base64,"
                + java.util.Base64.getEncoder().encodeToString(png()) + "\">"
                + "<input type=\"submit\" value=\"Keep my drawing\"></form>\n"
                + "<p><a href=\"javascript:soltatix.postMessage('viewprofile')\">My scrapbook</a> "
                + "<a href=\"javascript:soltatix.postMessage('close')\">Close</a></p>\n</body></html>\n";
        return html.getBytes(Charset.forName("UTF-8"));
    }

    /**
     * The media jobs' tour (1850): its stop (code 185) has an audio section of four minutes (sampled at 1 kHz, to keep it small) with two
     * pictures (titled, credited: they zoom) and a video section (an MP4 file with the first picture
     * as its poster).
     */
    private static void addMediaTour(List<Item> items) throws IOException {
        items.add(new Item(1850, map("type", "tour", "name", "media-tour", "tags", "", "stops", Arrays.asList(2850),
                "image_id", 3851, "i18n", map(LANGUAGE, map("title", "Media tour", "subtitle", "Sound, pictures and film",
                        "description", "One stop to listen to and watch."))), null, null));
        items.add(new Item(2850, map("type", "stop", "name", "stop-media", "tags", "", "code", "185", "location", "",
                "i18n", map(LANGUAGE, map("title", "The harp", "image_id", 3851,
                        "sections", Arrays.asList(
                                map("type", 1, "title", "Listen", "media", 3850, "images", Arrays.asList(
                                        map("id", 3851, "secondary_id", 3851, "title", "The harp", "description", "Photo: the museum"),
                                        map("id", 3852, "secondary_id", 3852, "title", "Its strings", "description", "Drawing: the museum"))),
                                map("type", 2, "title", "Watch", "media", 3853, "secondary_media", 3851,
                                        "images", new ArrayList<Object>()))))), null, null));
        items.add(new Item(3850, file("harp.wav", "audio/wav", LANGUAGE), wav(240000, 1000), LANGUAGE));
        items.add(new Item(3851, file("harp.png", "image/png", ""), png(), ""));
        items.add(new Item(3852, file("strings.png", "image/png", ""), png(), ""));
        items.add(new Item(3853, file("harp.mp4", "video/mp4", ""), new byte[] {0, 0, 0, 8, 'f', 'r', 'e', 'e'}, ""));
    }

    /** A tour (1800) whose stop's picture comes in an optional bundle: the bundle's items are returned. */
    private static List<Item> addDownloadableTour(List<Item> items) throws IOException {
        items.add(new Item(1800, map("type", "tour", "name", "family-tour", "tags", "", "stops", Arrays.asList(2800),
                "i18n", map(LANGUAGE, map("title", "Family tour", "subtitle", "One stop",
                        "description", "A tour to download."))), null, null));
        items.add(new Item(2800, map("type", "stop", "name", "stop-family", "tags", "", "code", "180", "location", "",
                "i18n", map(LANGUAGE, map("title", "The toy cart", "image_id", 3800,
                        "sections", Arrays.asList(map("type", 0, "images", Arrays.asList(map("id", 3800))))))), null, null));
        return new ArrayList<>(Arrays.asList(new Item(3800, file("family.png", "image/png", ""), png(), "")));
    }
}
