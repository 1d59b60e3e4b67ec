// Stand-in for the app's PHP backend (portal.example/mob/login.php, portal.example/class/register.php
// and api.example/mob/*.php), which can't be had here: a JDK HTTP server on loopback that the app
// reaches through the JVM proxy setting (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT), so the
// app's URLs stay as they are. Its data lives in memory, seeded from stubs/backend/data.json; every
// reply is computed from that data and the request, in the shapes Connection.onPostExecute reads.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class BackendServer implements HttpHandler {

    private final HttpServer server;
    private final List<JSONObject> users = new ArrayList<>();
    /** "clientId-advertiserId" of every like. */
    private final Set<String> likes = new LinkedHashSet<>();
    /** Photos sent by advertisers, by image name, kept until someone reviews them. */
    public final Map<String, String> pendingPhotos = new HashMap<>();

    public BackendServer(int port) throws IOException, JSONException {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/backend/data.json")), StandardCharsets.UTF_8));
        for (int i = 0; i < data.getJSONArray("users").length(); i++) {
            users.add(data.getJSONArray("users").getJSONObject(i));
        }
        for (int i = 0; i < data.getJSONArray("likes").length(); i++) {
            likes.add(data.getJSONArray("likes").getString(i));
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        BackendServer backend = new BackendServer(Integer.parseInt(args[0]));
        System.out.println("backend on 127.0.0.1:" + backend.getPort());
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] reply;
        int status;
        try {
            Map<String, String> form = parseForm(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
            if (exchange.getRequestURI().getRawQuery() != null) {
                form.putAll(parseForm(exchange.getRequestURI().getRawQuery()));
            }
            String text = answer(path.substring(path.lastIndexOf('/') + 1), form);
            status = text == null ? 404 : 200;
            reply = (text == null ? "no such page: " + path : text).getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            status = 500;
            reply = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(status, reply.length == 0 ? -1 : reply.length);
        OutputStream out = exchange.getResponseBody();
        out.write(reply);
        out.close();
    }

    private synchronized String answer(String endpoint, Map<String, String> form) throws JSONException {
        switch (endpoint) {
            case "login.php":
                return login(form.get("email"), form.get("password"));
            case "register.php":
                return register(form);
            case "confirm.php":
                for (JSONObject user : users) {
                    if (user.optString("code").equals(form.get("code"))) {
                        user.put("confirmed", true);
                        return "E-mail confirmado!";
                    }
                }
                return "Link inválido.";
            case "classified.php":
                return classified(form.get("user_id"), form.get("state"), form.get("city"));
            case "clientfav.php": {
                JSONArray favourites = new JSONArray();
                for (JSONObject adv : advertisers()) {
                    if (likes.contains(form.get("user_id") + "-" + adv.get("id"))) {
                        favourites.put(fields(adv, "id", "name", "age", "state", "city", "photo", "isonline"));
                    }
                }
                return favourites.length() == 0 ? "molieres_null" : "clientfav_ok" + wrap("CLIENT_FAV", favourites);
            }
            case "like.php": {
                JSONObject adv = user(form.get("adv_id"));
                boolean liked = likes.remove(form.get("client_id") + "-" + form.get("adv_id"));
                if (!liked) {
                    likes.add(form.get("client_id") + "-" + form.get("adv_id"));
                }
                adv.put("likes", adv.getInt("likes") + (liked ? -1 : 1));
                return liked ? "deslike_ok" : "like_ok";
            }
            case "advprofile.php":
                return "advprofile_ok" + wrap("ADV_PROFILE", fields(user(form.get("id")), "name", "description", "age", "likes",
                        "weight", "height", "hair", "eyes", "bust", "waist", "hip", "feets", "photo1", "photo2", "photo3", "photo4", "photo5"));
            case "geolocation.php":
                return "geolocation_ok" + wrap("GEOLOCATION", fields(user(form.get("id")), "name", "age",
                        "weight", "height", "hair", "eyes", "bust", "waist", "hip", "feets"));
            case "client_ep.php": {
                JSONObject client = user(form.get("id"));
                client.put("name", form.get("name"));
                if (!form.get("photo").isEmpty()) {
                    client.put("photo", form.get("photo"));
                }
                return "oc_clientep";
            }
            case "adv_ep.php": {
                JSONObject adv = user(form.get("id"));
                for (String key : new String[]{"name", "description", "hair", "eyes"}) {
                    adv.put(key, form.get(key));
                }
                for (String key : new String[]{"app_id", "feets"}) {
                    adv.put(key, Integer.parseInt(form.get(key)));
                }
                for (String key : new String[]{"weight", "height", "bust", "waist", "hip"}) {
                    adv.put(key, Double.parseDouble(form.get(key)));
                }
                // With its whole profile saved, a pre-registered advertiser is a full one.
                adv.put("type", "adv");
                return "oc_advep";
            }
            case "newphoto.php":
                pendingPhotos.put(form.get("imageName"), form.get("image"));
                return "IMAGEM recebida, aguardando avaliação";
            case "advstatus.php":
                user(form.get("id")).put("isonline", form.get("isonline"));
                return "";
            case "chatlist.php": {
                JSONArray chats = new JSONArray();
                for (String id : form.get("ids").split(",")) {
                    chats.put(fields(user(id), "name", "photo"));
                }
                return "oc_chatlist" + wrap("CHATLIST", chats);
            }
            default:
                return null;
        }
    }

    private String login(String email, String password) throws JSONException {
        JSONObject user = null;
        for (JSONObject candidate : users) {
            if (candidate.getString("email").equalsIgnoreCase(email)) {
                user = candidate;
            }
        }
        if (user == null || !user.getString("password").equals(password)) {
            return "99_loginE-mail ou senha incorretos!";
        }
        if (!user.optBoolean("confirmed", true)) {
            return "99_loginConfirme seu cadastro pelo link enviado ao seu e-mail.&break&" + confirmationLink(user);
        }
        switch (user.getString("type")) {
            case "client":
                return "99_loginoc_clientlogin" + wrap("USER_INFORMATION", fields(user, "id", "name", "age", "photo"));
            case "adv":
                return "99_loginoc_advlogin" + wrap("USER_INFORMATION", fields(user, "id", "app_id", "name", "age", "description", "likes",
                        "weight", "height", "hair", "eyes", "waist", "hip", "bust", "feets", "photo1", "photo2", "photo3", "photo4", "photo5"));
            default:
                return "99_loginoc_preadvlogin" + wrap("USER_INFORMATION", fields(user, "id", "name", "age", "description", "likes",
                        "photo1", "photo2", "photo3", "photo4", "photo5"));
        }
    }

    private String register(Map<String, String> form) throws JSONException {
        for (JSONObject user : users) {
            if (user.getString("email").equalsIgnoreCase(form.get("email"))) {
                return "Email ja cadastrado!";
            }
        }
        // birth comes as d-m-yyyy
        String[] birth = form.get("birth").split("-");
        Calendar today = Calendar.getInstance();
        int age = today.get(Calendar.YEAR) - Integer.parseInt(birth[2]);
        int month = today.get(Calendar.MONTH) + 1;
        if (month < Integer.parseInt(birth[1]) || (month == Integer.parseInt(birth[1]) && today.get(Calendar.DAY_OF_MONTH) < Integer.parseInt(birth[0]))) {
            age--;
        }
        int id = 0;
        for (JSONObject user : users) {
            id = Math.max(id, user.getInt("id"));
        }
        JSONObject client = new JSONObject().put("id", id + 1).put("type", "client").put("email", form.get("email"))
                .put("password", form.get("password")).put("name", form.get("name")).put("age", age)
                .put("state", form.get("state")).put("city", form.get("city")).put("photo", form.get("photo"))
                .put("confirmed", false).put("code", UUID.randomUUID().toString());
        users.add(client);
        System.out.println("confirmation e-mail to " + form.get("email") + ": " + confirmationLink(client));
        return "clientreg_ok confirmation_email_ok";
    }

    private String classified(String clientId, String state, String city) throws JSONException {
        JSONArray found = new JSONArray();
        for (JSONObject adv : advertisers()) {
            if ((state.equals("*") || state.equals(adv.optString("state"))) && (city.equals("*") || city.equals(adv.optString("city")))) {
                found.put(fields(adv, "id", "name", "age", "state", "city", "photo", "isonline")
                        .put("likeclicked", likes.contains(clientId + "-" + adv.get("id")) ? "1" : "0"));
            }
        }
        return found.length() == 0 ? "molieres_null" : "classified_ok" + wrap("CLASSIFIED", found);
    }

    private static String confirmationLink(JSONObject user) {
        return "http://portal.example/class/confirm.php?code=" + user.optString("code");
    }

    /** Advertisers with a whole profile: the pre-registered ones have no place to be listed under. */
    private List<JSONObject> advertisers() throws JSONException {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject user : users) {
            if (user.getString("type").equals("adv")) {
                found.add(user);
            }
        }
        return found;
    }

    private JSONObject user(String id) throws JSONException {
        for (JSONObject user : users) {
            if (String.valueOf(user.getInt("id")).equals(id)) {
                return user;
            }
        }
        throw new JSONException("no user " + id);
    }

    /** The user's values under the given keys; "photo" of an advertiser is its first photo, a missing value "". */
    private static JSONObject fields(JSONObject user, String... keys) throws JSONException {
        JSONObject picked = new JSONObject();
        for (String key : keys) {
            Object value = user.opt(key);
            if (value == null && key.equals("photo")) {
                value = user.opt("photo1");
            }
            picked.put(key, value == null ? "" : value);
        }
        return picked;
    }

    private static String wrap(String name, Object content) throws JSONException {
        return new JSONObject().put(name, content instanceof JSONArray ? content : new JSONArray().put(content)).toString();
    }

    /** A form body's fields, URL-decoded as a web server does, or taken raw where they don't decode. */
    static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int equals = pair.indexOf('=');
            if (equals < 0) {
                continue;
            }
            String key = pair.substring(0, equals);
            String value = pair.substring(equals + 1);
            try {
                form.put(key, URLDecoder.decode(value, "UTF-8"));
            } catch (IllegalArgumentException | java.io.UnsupportedEncodingException e) {
                form.put(key, value.replace("%20", " "));
            }
        }
        return form;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toByteArray();
    }
}
