/*
 * Stand-in for the licence server, on loopback, for tests and the start command (not the real
 * service). It reads the JSON that Licence.call posts and always refuses: it never grants a trial
 * or accepts a key, and its message says what it refused.
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class LicenceStub {
  /** Starts on 127.0.0.1 (port 0 picks a free one); the app reaches it at url(server). */
  public static HttpServer start(int port) throws Exception {
    HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    s.createContext("/api.php", ex -> {
      String message;
      try {
        JSONObject j = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        message = "refused " + j.optString("action") + " for " + j.optString("username")
            + (j.has("licence_key") ? " (key " + j.optString("licence_key") + ")" : "");
      } catch (Exception e) { message = "refused: bad request"; }
      try { GeminiStub.send(ex, 200, new JSONObject().put("active", false).put("message", message).toString()); }
      catch (org.json.JSONException e) { throw new RuntimeException(e); }
    });
    s.start();
    return s;
  }

  public static String url(HttpServer s) { return "http://127.0.0.1:" + s.getAddress().getPort() + "/api.php"; }
}
