// Stand-in for the Emojidom backend (accounts host), its packs-data bucket and its media file host.
package server;

import com.android.billingclient.api.BillingClient;
import com.galrivia.emojidom.models.SyncIabPurchaseResponse;
import com.galrivia.emojidom.models.UnlockCoinsResponse;
import com.galrivia.emojidom.models.structs.PacksDataStruct;
import com.galrivia.emojidom.models.structs.UserInfoStruct;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.apache.commons.lang3.ArrayUtils;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Serves content/data.json (the catalogue with pack names per language) and content/images/*.png, builds the zips
 * from them, and keeps each user's coins and purchases keyed by the Bearer token. Plain HTTP/1.1 on a ServerSocket:
 * com.sun.net.httpserver sends "Content-type", and the app looks up "Content-Type" in the JVM's case-sensitive map.
 */
public class EmojidomServer {

    /**
     * A relative path, so it resolves against the working directory: start and main only find
     * data.json and images/ when run from the folder that holds stubs/.
     */
    public static final File CONTENT = new File("stubs/server/content");
    /**
     * Every occurrence of this text in the served catalogue is replaced by the request's Host
     * header, so URLs in the catalogue lead back to this server.
     */
    private static final String CATALOGUE_HOST = "203.0.113.10";
    /**
     * Balance a user gets on first registration.
     */
    private static final int NEW_USER_COINS = 30;
    private static final int UNLOCK_COINS = 10;
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms between two free unlocks for one token.
     */
    private static final long UNLOCK_PERIOD_MILLIS = 24 * 60 * 60 * 1000L;
    /**
     * matches() needs the whole SKU, so "100_coins" credits 100 coins while "x100_coins" is an
     * unknown product.
     */
    private static final Pattern COINS_SKU = Pattern.compile("(\\d+)_coins");
    private static final String NO_ADS_SKU = "no_ads2";
    private static final Gson GSON = new Gson();

    private final File mImages;
    /**
     * The raw tree is kept beside the typed copy because catalogue rewrites it per language, while
     * the other routes look things up in mCatalogue.
     */
    private final JsonObject mCatalogueJson;
    private final PacksDataStruct mCatalogue;
    /**
     * Users by Bearer token; concurrent maps because every connection runs on its own thread.
     */
    private final Map<String, UserInfoStruct> mUsers = new ConcurrentHashMap<>();
    /**
     * Epoch millis at which a token's next free unlock opens; no entry means it is open now.
     */
    private final Map<String, Long> mNextUnlock = new ConcurrentHashMap<>();
    /** Each purchase token credited, with the user it was credited to. */
    private final Map<String, UserInfoStruct> mSyncedPurchases = new ConcurrentHashMap<>();

    /**
     * serve turns status into the status line, with "OK" below 400 and "Error" otherwise.
     */
    private static class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    /**
     * data.json is parsed twice, into a JsonObject and into PacksDataStruct; a missing file throws
     * IOException, malformed JSON a Gson runtime exception.
     */
    public EmojidomServer(File content) throws IOException {
        String json = new String(Files.readAllBytes(new File(content, "data.json").toPath()), UTF_8);
        mCatalogueJson = JsonParser.parseString(json).getAsJsonObject();
        mCatalogue = GSON.fromJson(json, PacksDataStruct.class);
        mImages = new File(content, "images");
    }

    /** Starts a server on 127.0.0.1 (port 0: a free one) and returns its base URL, http://127.0.0.1:port. */
    public static String start(int port) throws IOException {
        // The catalogue loads before the socket opens, so a bad content folder fails before any
        // port is taken.
        EmojidomServer server = new EmojidomServer(CONTENT);
        // Backlog 50, bound to the loopback address, so only this machine can connect.
        ServerSocket socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        // start returns at once; the accept loop runs on a daemon thread, which alone would not
        // keep the JVM alive.
        daemon(() -> server.accept(socket));
        return "http://127.0.0.1:" + socket.getLocalPort();
    }

    public static void main(String[] args) throws Exception {
        // Optional first argument is the port; without it 0 picks any free port.
        System.out.println("Emojidom server at " + start(args.length > 0 ? Integer.parseInt(args[0]) : 0));
        // Joining the current thread never returns, which keeps the JVM up since every server
        // thread is a daemon.
        Thread.currentThread().join();
    }

    private static void daemon(Runnable runnable) {
        Thread thread = new Thread(runnable, "emojidom-server");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Each connection gets its own daemon thread; the loop ends only when accept throws, such as
     * when the socket is closed.
     */
    private void accept(ServerSocket socket) {
        while (true) {
            try {
                Socket client = socket.accept();
                daemon(() -> serve(client));
            } catch (IOException e) {
                return;
            }
        }
    }

    /**
     * One request per connection: request line, headers, a body of Content-Length bytes, dispatch,
     * reply; the try-with-resources closes the socket afterwards.
     */
    private void serve(Socket client) {
        try (Socket ignored = client) {
            InputStream in = new BufferedInputStream(client.getInputStream());
            // "GET /x HTTP/1.1" splits into method, target and version.
            String[] request = readLine(in).split(" ");
            Map<String, String> headers = new HashMap<>();
            // Names are lower-cased so lookups like "authorization" match whatever case the client
            // sends; a repeated header keeps its last value, and a line without a colon throws,
            // dropping the connection in the outer catch.
            for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
                int colon = line.indexOf(':');
                headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
            }
            // Without Content-Length the body is empty; readNBytes returns fewer bytes only at end
            // of stream.
            String body = new String(in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0"))), UTF_8);
            Reply reply;
            try {
                // getPath drops any query, so "/data-en.json.gz?v=2" routes as "/data-en.json.gz".
                reply = handle(request[0], URI.create(request[1]).getPath(), headers, body);
            } catch (IOException e) {
                // Failing file reads give 500; runtime failures such as bad JSON, a missing field
                // or an unparsable number give 400 instead of a dropped connection.
                reply = error(500, e.toString());
            } catch (RuntimeException e) {
                reply = error(400, e.toString());
            }
            OutputStream out = client.getOutputStream();
            // The header block is written in ISO-8859-1, and Connection: close tells the client no
            // second request will be read on this socket.
            out.write(("HTTP/1.1 " + reply.status + (reply.status < 400 ? " OK" : " Error") + "\r\nContent-Type: "
                    + reply.type + "\r\nContent-Length: " + reply.body.length + "\r\nConnection: close\r\n\r\n")
                    .getBytes(ISO_8859_1));
            out.write(reply.body);
            out.flush();
        } catch (IOException | RuntimeException e) {
            // the client went away or sent no HTTP
        }
    }

    /**
     * Reads up to LF and drops every CR, so CRLF and bare LF both end a line; each byte becomes
     * one char, and end of stream before LF throws EOFException.
     */
    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0) {
                throw new EOFException();
            }
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return line.toString();
    }

    /**
     * Paths under /emojidom/ go to the backend whatever the method; all other routes are GET-only
     * and tried in order.
     */
    private Reply handle(String method, String path, Map<String, String> headers, String body) throws IOException {
        if (path.startsWith("/emojidom/")) {
            return backend(method + " " + path, headers.getOrDefault("authorization", ""), body);
        }
        if (!"GET".equals(method)) {
            return error(405, method);
        }
        Matcher m;
        // For example "/data-en.json.gz" gives lang "en".
        if ((m = match("/data-([a-z]+)\\.json\\.gz", path)) != null) {
            return catalogue(m.group(1), headers.getOrDefault("host", "127.0.0.1"));
        }
        // For example "/emojidom-packIcons-64.gz" gives kind "packIcons" and bucket 64.
        if ((m = match("/emojidom-(default-media|giftedMedia|packIcons)-(\\d+)\\.gz", path)) != null) {
            return zip(m.group(1), Integer.parseInt(m.group(2)));
        }
        // For example "/48/p3.gz" asks for pack 3 in bucket 48.
        if ((m = match("/(\\d+)/p(\\d+)\\.gz", path)) != null) {
            return packZip(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)));
        }
        // For example "/48/e12.png" gives bucket 48, prefix "e" and id 12; the prefix is one
        // letter.
        if ((m = match("/(\\d+)/([a-z])(\\d+)\\.png", path)) != null) {
            return image(Integer.parseInt(m.group(1)), m.group(2), Integer.parseInt(m.group(3)));
        }
        return error(404, path);
    }

    /**
     * The leading ".*" lets any path prefix precede a route, while matches() still needs the
     * pattern to reach the end of the path.
     */
    private static Matcher match(String regex, String path) {
        Matcher matcher = Pattern.compile(".*" + regex).matcher(path);
        return matcher.matches() ? matcher : null;
    }

    // ---- file host

    /** The catalogue in the language asked, gzipped, typed application/json as the client requires. */
    private Reply catalogue(String lang, String host) throws IOException {
        // The copy keeps the per-language edits below out of the shared tree used by later
        // requests.
        JsonObject data = mCatalogueJson.deepCopy();
        // Removing "languages" also drops that list from the reply; a catalogue without it throws
        // and the request gets 400.
        if (!data.remove("languages").getAsJsonArray().contains(new JsonPrimitive(lang))) {
            return error(404, "no packs data for " + lang);
        }
        data.addProperty("language", lang);
        for (JsonElement pack : data.getAsJsonArray("packs")) {
            JsonObject packObject = pack.getAsJsonObject();
            // Each pack's "names" map becomes a single "name" in the language asked.
            packObject.add("name", packObject.remove("names").getAsJsonObject().get(lang));
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
            // The Host header carries the port too, so the rewritten URLs name the exact port this
            // server listens on.
            gzip.write(GSON.toJson(data).replace(CATALOGUE_HOST, host).getBytes(UTF_8));
        }
        // No Content-Encoding is sent, so the client receives the gzip bytes as the body and must
        // unpack them itself.
        return new Reply(200, "application/json", bytes.toByteArray());
    }

    private Reply zip(String kind, int bucket) throws IOException {
        boolean icons = "packIcons".equals(kind);
        // The bucket only decides whether the request is accepted: each image is stored once, so
        // every valid bucket yields the same archive.
        if (!ArrayUtils.contains(icons ? mCatalogue.packIconBuckets : emojiType().buckets, bucket)) {
            return error(404, "no bucket " + bucket);
        }
        if (icons) {
            // One entry per catalogue pack, named packIconPrefix + packID + "." +
            // packIconExtension.
            return zipOf(Arrays.stream(mCatalogue.packs)
                    .map(pack -> mCatalogue.packIconPrefix + pack.packID + "." + mCatalogue.packIconExtension));
        }
        // default media; gifted media: those of the free packs, which every user is given
        return zipOf(Arrays.stream(mCatalogue.allMedia)
                .filter(media -> "default-media".equals(kind) ? media.isDefault : findPackOfMedia(media.mID, 0) != null)
                .map(media -> media.mType + media.mID + "." + media.ext));
    }

    private Reply packZip(int bucket, int packId) throws IOException {
        // The pack must exist and the bucket must be an emoji bucket; the archive holds each
        // allMedia entry listed in the pack's mediaIDs.
        PacksDataStruct.PackStruct pack = findPack(packId);
        if (pack == null || !ArrayUtils.contains(emojiType().buckets, bucket)) {
            return error(404, "no pack " + packId + " in bucket " + bucket);
        }
        return zipOf(Arrays.stream(mCatalogue.allMedia).filter(media -> ArrayUtils.contains(pack.mediaIDs, media.mID))
                .map(media -> media.mType + media.mID + "." + media.ext));
    }

    /** A ZIP of the images named, at the archive root, as FileHelper.extractZippedFiles expects. */
    private Reply zipOf(Stream<String> names) throws IOException {
        // The whole archive is built in memory; a name with no file in images/ throws from
        // readAllBytes and the request gets 500.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // Iterating through a method reference instead of forEach lets the loop body throw
            // IOException.
            for (String name : (Iterable<String>) names::iterator) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write(Files.readAllBytes(new File(mImages, name).toPath()));
                zip.closeEntry();
            }
        }
        return new Reply(200, "application/zip", bytes.toByteArray());
    }

    /** A single emoji (baseDir/bucket/e<id>.png) or pack icon (packIconBaseURL/bucket/p<id>.png), bucket pixels wide and high. */
    private Reply image(int bucket, String prefix, int id) throws IOException {
        // A pack-icon prefix needs an icon bucket and a known pack; any other prefix needs a media
        // type with that prefix and bucket, and the id only has to appear somewhere in allMedia.
        boolean known = prefix.equals(mCatalogue.packIconPrefix)
                ? ArrayUtils.contains(mCatalogue.packIconBuckets, bucket) && findPack(id) != null
                : Arrays.stream(mCatalogue.mediaTypes).anyMatch(type -> type.prefix.equals(prefix)
                        && ArrayUtils.contains(type.buckets, bucket))
                        && Arrays.stream(mCatalogue.allMedia).anyMatch(media -> media.mID == id);
        // For example prefix "e" and id 12 read images/e12.png.
        File file = new File(mImages, prefix + id + ".png");
        if (!known || !file.exists()) {
            return error(404, "no image " + prefix + id + " in bucket " + bucket);
        }
        // Scales the stored image to bucket × bucket pixels, 48 × 48 for bucket 48, without
        // keeping its aspect; bucket 0 makes the constructor throw, answered with 400.
        BufferedImage sized = new BufferedImage(bucket, bucket, BufferedImage.TYPE_INT_ARGB);
        Graphics2D canvas = sized.createGraphics();
        canvas.drawImage(ImageIO.read(file), 0, 0, bucket, bucket, null);
        canvas.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(sized, "png", png);
        return new Reply(200, "image/png", png.toByteArray());
    }

    private PacksDataStruct.MediaTypeStruct emojiType() {
        // A catalogue without an "e" type throws here, so every emoji-bucket request gets 400.
        return Arrays.stream(mCatalogue.mediaTypes).filter(type -> "e".equals(type.prefix)).findFirst().orElseThrow();
    }

    private PacksDataStruct.PackStruct findPack(int packId) {
        return Arrays.stream(mCatalogue.packs).filter(pack -> pack.packID == packId).findFirst().orElse(null);
    }

    /** The first pack holding the image, of the price given (-1: any price). */
    private PacksDataStruct.PackStruct findPackOfMedia(int mediaId, int packPrice) {
        // Catalogue order decides ties: with 0 it finds a free pack, and buy prices an image by
        // the first pack listing it.
        return Arrays.stream(mCatalogue.packs).filter(pack -> ArrayUtils.contains(pack.mediaIDs, mediaId)
                && (packPrice < 0 || pack.packPrice == packPrice)).findFirst().orElse(null);
    }

    // ---- backend

    private Reply backend(String call, String authorization, String body) {
        // The prefix is case-sensitive with one space; "Bearer abc " gives token "abc", and every
        // backend call, registration included, needs one.
        String token = authorization.startsWith("Bearer ") ? authorization.substring(7).trim() : "";
        if (token.isEmpty()) {
            return error(401, "no Bearer token");
        }
        // Registration is the only call accepted for a token not yet in mUsers.
        if ("POST /emojidom/users".equals(call)) {
            return register(token, JsonParser.parseString(body).getAsJsonObject());
        }
        UserInfoStruct user = mUsers.get(token);
        if (user == null) {
            return error(404, "user not registered");
        }
        // Locking on the user makes calls with one token run one at a time, so balance updates
        // don't interleave, while different users proceed in parallel.
        synchronized (user) {
            switch (call) {
                case "GET /emojidom/users/info":
                    return json(200, user);
                case "PUT /emojidom/iap":
                    return syncPurchase(user, JsonParser.parseString(body).getAsJsonObject());
                case "PUT /emojidom/content/buy":
                    return buy(user, JsonParser.parseString(body).getAsJsonObject());
                case "PUT /emojidom/coins/unlock":
                    // A reward of 0 selects the free-unlock path in addCoins.
                    return addCoins(token, user, 0);
                case "PUT /emojidom/reward":
                    int coins = JsonParser.parseString(body).getAsJsonObject().get("coins").getAsInt();
                    // Coins must be positive, so a reward can neither take coins nor trigger the
                    // free unlock.
                    return coins > 0 ? addCoins(token, user, coins) : error(400, "no coins to reward");
                default:
                    return error(404, call);
            }
        }
    }

    /** 201 with a new user, who has the free packs and the starting coins; 200 with a known one. */
    private Reply register(String token, JsonObject request) {
        UserInfoStruct user = new UserInfoStruct();
        user.language = request.has("language") ? request.get("language").getAsString() : "";
        user.coinsBalance = NEW_USER_COINS;
        user.joinedVer = UserInfoStruct.JOINED_VER_CURRENT_IMPLEMENTATION;
        // The new user owns exactly the packs priced 0, in catalogue order.
        user.packs = Arrays.stream(mCatalogue.packs).filter(pack -> pack.packPrice == 0).mapToInt(pack -> pack.packID)
                .toArray();
        // putIfAbsent makes the first registration for a token win; a later one gets that user
        // with 200 and its language is ignored.
        UserInfoStruct known = mUsers.putIfAbsent(token, user);
        return known != null ? json(200, known) : json(201, user);
    }

    /**
     * Credits the coins of the SKU in a purchase that the store signed, or no ads, once per purchase token and to one
     * user (who may sync it again); 403 for a payload the store didn't sign, 400 without a token, 409 for a token
     * credited to another user.
     */
    private Reply syncPurchase(UserInfoStruct user, JsonObject request) {
        String payload = request.get("payload").getAsString();
        String signature = request.has("sig") ? request.get("sig").getAsString() : "";
        // The sig must equal, compared in constant time, what BillingClient.storeSignature gives
        // for the payload; no sig is compared as an empty string.
        if (!MessageDigest.isEqual(BillingClient.storeSignature(payload).getBytes(UTF_8), signature.getBytes(UTF_8))) {
            return error(403, "purchase not signed by the store");
        }
        JsonObject purchase = JsonParser.parseString(payload).getAsJsonObject();
        if (!purchase.has("purchaseToken")) {
            return error(400, "no purchase token");
        }
        String sku = purchase.get("productId").getAsString();
        // The first user to sync a token owns it; the same user syncing again gets 200 without new
        // coins.
        UserInfoStruct creditedTo = mSyncedPurchases.putIfAbsent(purchase.get("purchaseToken").getAsString(), user);
        if (creditedTo != null && creditedTo != user) {
            return error(409, "purchase credited to another user");
        }
        // For "100_coins" the first sync credits 100 coins and reports coinsBought 100; a repeat
        // reports 0 and leaves the balance unchanged.
        boolean firstSync = creditedTo == null;
        SyncIabPurchaseResponse response = new SyncIabPurchaseResponse();
        response.coinsBought = 0;
        Matcher coins = COINS_SKU.matcher(sku);
        if (coins.matches()) {
            if (firstSync) {
                response.coinsBought = Integer.parseInt(coins.group(1));
                user.coinsBalance += response.coinsBought;
            }
            response.balance = user.coinsBalance;
        } else if (NO_ADS_SKU.equals(sku)) {
            user.noads = true;
        } else {
            return error(404, "unknown product " + sku);
        }
        response.noads = user.noads;
        return json(200, response);
    }

    /** Adds a pack (packPrice) or single images (singlePrice each) and takes their cost; 412 when coins are short. */
    private Reply buy(UserInfoStruct user, JsonObject request) {
        // Purchases go into local arrays that are written back only after every check passes, so a
        // rejected request changes nothing.
        int cost = 0;
        int[] packs = user.packs;
        int[] images = user.images;
        if (request.has("packID")) {
            PacksDataStruct.PackStruct pack = findPack(request.get("packID").getAsInt());
            if (pack == null) {
                return error(404, "no such pack");
            }
            if (ArrayUtils.contains(packs, pack.packID)) {
                return error(409, "already owned");
            }
            cost = pack.packPrice;
            packs = ArrayUtils.add(packs, pack.packID);
        } else {
            // Without packID the request must carry mediaIDs, or it throws and gets 400.
            for (JsonElement id : request.getAsJsonArray("mediaIDs")) {
                int mediaId = id.getAsInt();
                PacksDataStruct.PackStruct pack = findPackOfMedia(mediaId, -1);
                if (pack == null) {
                    return error(404, "no such image " + mediaId);
                }
                // Checking the growing images array also rejects duplicates within one request:
                // [5, 5] fails on the second 5; ArrayUtils treats a null array as empty.
                if (owns(user, mediaId) || ArrayUtils.contains(images, mediaId)) {
                    return error(409, "already owned");
                }
                cost += pack.singlePrice;
                images = ArrayUtils.add(images, mediaId);
            }
        }
        // The client must send the exact cost: two images with singlePrice 3 need totalCost 6, and
        // any other value gets 409 naming the real cost.
        if (request.get("totalCost").getAsInt() != cost) {
            return error(409, "price changed, the cost is " + cost);
        }
        if (user.coinsBalance < cost) {
            // The unchanged user comes back so the client sees the balance that fell short.
            return json(412, user);
        }
        user.coinsBalance -= cost;
        user.packs = packs;
        user.images = images;
        return json(200, user);
    }

    private boolean owns(UserInfoStruct user, int mediaId) {
        // An image counts as owned when any owned pack lists it; pack ids missing from the
        // catalogue are skipped.
        return Arrays.stream(user.packs).mapToObj(this::findPack)
                .anyMatch(pack -> pack != null && ArrayUtils.contains(pack.mediaIDs, mediaId));
    }

    /** Rewarded coins, or (rewarded 0) the free coins once their unlock time has come, with the next unlock time. */
    private Reply addCoins(String token, UserInfoStruct user, int rewarded) {
        long now = System.currentTimeMillis();
        UnlockCoinsResponse response = new UnlockCoinsResponse();
        response.coinsUnlocked = rewarded;
        // A free unlock pays only when there is no entry or its time has passed, then sets the
        // next one 24 hours ahead; earlier calls pay 0, and rewards never touch the timer.
        if (rewarded == 0 && now >= mNextUnlock.getOrDefault(token, 0L)) {
            response.coinsUnlocked = UNLOCK_COINS;
            mNextUnlock.put(token, now + UNLOCK_PERIOD_MILLIS);
        }
        user.coinsBalance += response.coinsUnlocked;
        // With no unlock recorded yet, as for a reward before any unlock, the next unlock time
        // reported is now.
        long next = mNextUnlock.getOrDefault(token, now);
        response.balance = user.coinsBalance;
        response.nextUnlockTime = Instant.ofEpochMilli(next).toString();
        // Seconds since the epoch, truncated from the milliseconds.
        response.nextUnlockTimeUnix = next / 1000;
        return json(200, response);
    }

    private static Reply json(int status, Object body) {
        return new Reply(status, "application/json", GSON.toJson(body).getBytes(UTF_8));
    }

    private static Reply error(int status, String message) {
        // Errors share one shape, {"error": message}; for exceptions the message is their
        // toString, class name included.
        return json(status, Collections.singletonMap("error", message));
    }
}
