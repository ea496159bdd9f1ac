package stubs.enrollment;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * STAND-IN for the enrollment server: a small working replacement, on loopback only, written from
 * what the app sends and expects. Every call is a POST of {"Message":{..},"Status":..,"StatusCode":..}
 * answered in the same envelope. A support link is {@code http://127.0.0.1:<port>/<support code>};
 * the codes it knows, and the session handle it gives out, are settings (see {@link #main}).
 * Its certificates and the leaf's key are made once and kept in data/ beside it.
 */
public class EnrollmentServer {

    private static final int FAILURE = 0x8000;

    private final Path dataDir;
    private final Set<String> supportCodes;
    private volatile String sessionHandle;
    private final SecureRandom random = new SecureRandom();
    /** Pre-enrolled devices waiting to enroll: enroll id to PIN. */
    private final Map<String, String> pending = new ConcurrentHashMap<>();
    /** Enrolled devices by Base64 of their key: the enroll id. */
    private final Map<String, String> enrolled = new ConcurrentHashMap<>();
    private HttpServer server;

    public EnrollmentServer(Path dataDir, String sessionHandle, List<String> supportCodes) {
        this.dataDir = dataDir;
        this.sessionHandle = sessionHandle;
        this.supportCodes = ConcurrentHashMap.newKeySet();
        this.supportCodes.addAll(supportCodes);
    }

    /** Starts on 127.0.0.1; port 0 takes a free one. Returns the port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public void setSessionHandle(String sessionHandle) {
        this.sessionHandle = sessionHandle;
    }

    public boolean isEnrolled(String enrollId) {
        return enrolled.containsValue(enrollId);
    }

    private void handle(HttpExchange exchange) throws IOException {
        JsonObject reply;
        try {
            JsonObject envelope = JsonParser.parseString(
                    new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            JsonObject message = envelope.has("Message") && envelope.get("Message").isJsonObject()
                    ? envelope.getAsJsonObject("Message") : new JsonObject();
            reply = route(exchange, exchange.getRequestURI().getPath(), message);
        } catch (Exception e) {
            reply = failure(500);
        }
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JsonObject route(HttpExchange exchange, String path, JsonObject message) throws Exception {
        if (path.endsWith("/pki/GetCert")) {
            JsonObject out = new JsonObject();
            out.add("Certificate", bytes(certificateChain()));
            return success(out);
        }
        if (path.endsWith("/preenrollment/PreEnroll")) {
            return preEnroll(exchange, path, message);
        }
        if (path.equals("/enrollment/Enroll")) {
            return enroll(message);
        }
        String enrollId = enrolled.get(Base64.getEncoder().encodeToString(bytes(message.get("Token"))));
        if (enrollId == null) {
            return failure(401);
        }
        JsonObject out = new JsonObject();
        switch (path) {
            case "/management/UpdateDeviceInfoXml":
                out.addProperty("Updated", message.has("DeviceInfo"));
                return success(out);
            case "/management/GetContent":
                out.add("Content", new JsonObject());
                return success(out);
            case "/session/GetHandle":
                out.addProperty("Handle", sessionHandle == null ? "" : sessionHandle);
                return success(out);
            case "/enrollment/Unenroll":
                enrolled.values().remove(enrollId);
                out.addProperty("Removed", true);
                return success(out);
            default:
                return failure(404);
        }
    }

    /** The path is /<support code>/preenrollment/PreEnroll: a known code gets a signed anchor URL. */
    private JsonObject preEnroll(HttpExchange exchange, String path, JsonObject message) throws Exception {
        String code = path.substring(1, path.length() - "/preenrollment/PreEnroll".length());
        if (!supportCodes.contains(code)) {
            return failure(404);
        }
        String pin = String.format("%06d", random.nextInt(1_000_000));
        String enrollId = UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        pending.put(enrollId, pin);
        // The technician's console shows the PIN, so that the user can be told it.
        System.out.println("PIN " + pin + " for code " + code + " (enrollment " + enrollId + ")");
        String anchorUrl = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/" + pin + "/" + enrollId;

        byte[] seed = bytes(message.get("Random"));
        byte[] url = anchorUrl.getBytes(StandardCharsets.UTF_8);
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(leafKey());
        signature.update(seed);
        signature.update(url);
        signature.update(seed);

        JsonObject out = new JsonObject();
        out.addProperty("AnchorUrl", anchorUrl);
        out.add("UrlSignature", bytes(signature.sign()));
        return success(out);
    }

    /** Checks PinHash = HMAC-SHA256(Random, PIN); answers Hash = HMAC-SHA256(Random, PIN + id). */
    private JsonObject enroll(JsonObject message) throws Exception {
        String enrollId = message.get("Id").getAsString();
        String pin = pending.get(enrollId);
        byte[] seed = bytes(message.get("Random"));
        if (pin == null || !MessageDigest.isEqual(hmac(seed, pin), bytes(message.get("PinHash")))) {
            return failure(403);
        }
        pending.remove(enrollId);
        byte[] key = new byte[32];
        random.nextBytes(key);
        enrolled.put(Base64.getEncoder().encodeToString(key), enrollId);

        JsonObject out = new JsonObject();
        out.addProperty("Uuid", UUID.randomUUID().toString());
        out.add("Key", bytes(key));
        out.add("Hash", bytes(hmac(seed, pin + enrollId)));
        return success(out);
    }

    private static byte[] hmac(byte[] key, String text) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
    }

    /** Leaf, its issuer, the intermediate and the root, as the app expects them. */
    private byte[] certificateChain() throws IOException {
        StringBuilder chain = new StringBuilder();
        for (String name : new String[] {"leaf.pem", "issuer.pem", "intermediate.pem", "root.pem"}) {
            chain.append(Files.readString(dataDir.resolve(name)));
        }
        return chain.toString().getBytes(StandardCharsets.US_ASCII);
    }

    private PrivateKey leafKey() throws Exception {
        String pem = Files.readString(dataDir.resolve("leaf.key"))
                .replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
        return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(pem)));
    }

    private static JsonObject success(JsonObject message) {
        JsonObject envelope = new JsonObject();
        envelope.add("Message", message);
        envelope.addProperty("Status", 0);
        envelope.addProperty("StatusCode", 200);
        return envelope;
    }

    private static JsonObject failure(int code) {
        JsonObject envelope = new JsonObject();
        envelope.add("Message", JsonNull.INSTANCE);
        envelope.addProperty("Status", -1);
        envelope.addProperty("StatusCode", FAILURE | code);
        return envelope;
    }

    private static JsonArray bytes(byte[] data) {
        JsonArray array = new JsonArray();
        for (byte b : data) {
            array.add(b);
        }
        return array;
    }

    private static byte[] bytes(JsonElement element) {
        if (element == null || !element.isJsonArray()) {
            return new byte[0];
        }
        JsonArray array = element.getAsJsonArray();
        byte[] data = new byte[array.size()];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) array.get(i).getAsInt();
        }
        return data;
    }

    /** Args: [--port N] [--handle URI] [--data DIR] CODE... (the support codes it knows). */
    public static void main(String[] args) throws Exception {
        int port = 8080;
        String handle = "";
        Path data = Paths.get("stubs/enrollment-server/data");
        List<String> codes = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--port": port = Integer.parseInt(args[++i]); break;
                case "--handle": handle = args[++i]; break;
                case "--data": data = Paths.get(args[++i]); break;
                default: codes.add(args[i]);
            }
        }
        int bound = new EnrollmentServer(data, handle, codes).start(port);
        System.out.println("Enrollment server on http://127.0.0.1:" + bound + " codes " + Arrays.toString(codes.toArray()));
    }
}
