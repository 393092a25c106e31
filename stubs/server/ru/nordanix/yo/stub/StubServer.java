// Stand-in for the app's server, https://server.example (the real one can't be had here): ajax.php, api.php and
// app.php over HTTPS on 127.0.0.1:443, with the users, offers and texts of stubs/server/data.json kept in memory.
// The build's hosts file points server.example here and its trust store holds this server's key.
// Start it inside Robolectric's environment (a test, or the start command Launch).
package ru.nordanix.yo.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer
{
    private final HttpsServer server;
    private final JSONObject texts;
    private final JSONArray offers;
    private final JSONArray users;
    private final SecureRandom random = new SecureRandom();

    private StubServer() throws Exception
    {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get(System.getProperty("stub.data"))), StandardCharsets.UTF_8));
        texts = data.getJSONObject("texts");
        offers = data.getJSONArray("offers");
        users = data.getJSONArray("users");

        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("stub.keystore")))
        {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
    }

    /** Starts a server with the data file's users, offers and texts. */
    public static StubServer start() throws Exception
    {
        StubServer stub = new StubServer();
        stub.server.start();
        return stub;
    }

    public void stop()
    {
        server.stop(0);
    }

    /** The texts and settings that app.php answers with. */
    public synchronized JSONObject texts()
    {
        return texts;
    }

    /** The user of that email, as the server keeps it, or null. */
    public synchronized JSONObject user(String email)
    {
        for (int i = 0; i < users.length(); i++)
        {
            if (users.optJSONObject(i).optString("email").equalsIgnoreCase(email))
            {
                return users.optJSONObject(i);
            }
        }
        return null;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException
    {
        JSONObject answer;
        try
        {
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            switch (exchange.getRequestURI().getPath())
            {
                case "/ajax.php":
                    answer = "login_google".equals(query.get("sub_task")) ? loginGoogle(query.get("token")) : failure("Неизвестная задача");
                    break;
                case "/api.php":
                    answer = api(query);
                    break;
                case "/app.php":
                    answer = appInfo(query);
                    break;
                default:
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                    return;
            }
        }
        catch (JSONException e)
        {
            throw new IOException(e);
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(body);
        }
    }

    /** Signs in the account that the Google ID token names, creating its user on the first sign-in. */
    private JSONObject loginGoogle(String idToken) throws JSONException
    {
        String email;
        try
        {
            String payload = new String(Base64.getUrlDecoder().decode(idToken.split("\\.")[1]), StandardCharsets.UTF_8);
            email = new JSONObject(payload).getString("email");
        }
        catch (RuntimeException | JSONException e)
        {
            return failure("Неверный токен Google");
        }
        JSONObject user = user(email);
        if (user == null)
        {
            int id = users.getJSONObject(users.length() - 1).getInt("id_user") + 1;
            user = new JSONObject().put("id_user", id).put("email", email).put("name_first", email.substring(0, email.indexOf('@')))
                    .put("name_last", "").put("balance", "0").put("balance_hold", "0").put("balance_ref", "0")
                    .put("count_buy", "0").put("count_pay", "0").put("count_pay_money", "0").put("photo", "")
                    .put("purse_type", 0).put("purse", "").put("purse_wm", "").put("purse_qiwi", "")
                    .put("device_id", "").put("id_partner", 0).put("promocode", "YO" + id);
            users.put(user);
        }
        String token = Long.toHexString(random.nextLong());
        user.put("token", token);
        return new JSONObject().put("iSuccess", 1).put("token", token).put("id_user", user.getInt("id_user"));
    }

    private JSONObject api(Map<String, String> query) throws JSONException
    {
        JSONObject user = signedIn(query);
        if (user == null)
        {
            return failure("Войдите заново");
        }
        if (query.containsKey("push"))
        {
            user.put("device_id", query.getOrDefault("device_id", ""));
            return new JSONObject().put("iSuccess", 1);
        }
        if (query.containsKey("info"))
        {
            JSONObject info = new JSONObject(user.toString());
            info.remove("token");
            info.remove("promocode");
            return new JSONObject().put("info", info);
        }
        if (query.containsKey("offers"))
        {
            return new JSONObject().put("items", offers);
        }
        if (query.containsKey("promocode"))
        {
            return promocode(user, query.get("promocode"));
        }
        return failure("Неизвестный запрос");
    }

    /** A promocode names the user who invited this one; each user may enter one code, not their own. */
    private JSONObject promocode(JSONObject user, String code) throws JSONException
    {
        JSONObject owner = null;
        for (int i = 0; i < users.length(); i++)
        {
            if (users.getJSONObject(i).getString("promocode").equalsIgnoreCase(code.trim()))
            {
                owner = users.getJSONObject(i);
            }
        }
        if (owner == null)
        {
            return failure("Такого промокода нет");
        }
        if (owner == user)
        {
            return failure("Свой промокод ввести нельзя");
        }
        if (user.getInt("id_partner") > 0)
        {
            return failure("Промокод уже введён");
        }
        user.put("id_partner", owner.getInt("id_user"));
        return new JSONObject().put("iSuccess", 1).put("sMessage", "Промокод принят");
    }

    /** The app's texts and settings; a signed-in user also gets their own promocode. */
    private JSONObject appInfo(Map<String, String> query) throws JSONException
    {
        JSONObject item = new JSONObject(texts.toString());
        JSONObject user = signedIn(query);
        if (user != null)
        {
            item.put("promocode", user.getString("promocode"));
        }
        return new JSONObject().put("items", new JSONArray().put(item));
    }

    private JSONObject signedIn(Map<String, String> query) throws JSONException
    {
        String token = query.get("token");
        for (int i = 0; token != null && i < users.length(); i++)
        {
            JSONObject user = users.getJSONObject(i);
            if (String.valueOf(user.getInt("id_user")).equals(query.get("id_user")) && token.equals(user.optString("token")))
            {
                return user;
            }
        }
        return null;
    }

    private static JSONObject failure(String message) throws JSONException
    {
        return new JSONObject().put("iSuccess", 0).put("sMessage", message);
    }

    private static Map<String, String> query(String rawQuery)
    {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null)
        {
            for (String pair : rawQuery.split("&"))
            {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                query.put(URLDecoder.decode(key, StandardCharsets.UTF_8), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }
}
