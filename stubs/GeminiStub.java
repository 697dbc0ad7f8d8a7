/*
 * Stand-in for the Gemini generateContent endpoint, on loopback, for tests and the start command
 * (no speech recognition or language model). For audio (inline_data) it answers the base64 data
 * decoded as UTF-8 text; for a text-only request it answers the part after "Raw transcript:".
 * A key other than the one it was started with gets HTTP 400; models named as unavailable get 404.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;

public class GeminiStub {
  public static HttpServer start(int port, String key, String... unavailableModels) throws Exception {
    HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    s.createContext("/v1beta/models/", ex -> {
      try {
        String path = ex.getRequestURI().getPath();
        String model = path.substring("/v1beta/models/".length()).replace(":generateContent", "");
        String query = ex.getRequestURI().getQuery();
        if (Arrays.asList(unavailableModels).contains(model)) {
          send(ex, 404, error(404, "models/" + model + " is not found", "NOT_FOUND")); return;
        }
        if (query == null || !query.equals("key=" + key)) {
          send(ex, 400, error(400, "API key not valid. Please pass a valid API key.", "INVALID_ARGUMENT")); return;
        }
        JSONArray parts = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
            .getJSONArray("contents").getJSONObject(0).getJSONArray("parts");
        String text = "";
        for (int i = 0; i < parts.length(); i++) {
          JSONObject p = parts.getJSONObject(i);
          if (p.has("inline_data"))
            text = new String(Base64.getDecoder().decode(p.getJSONObject("inline_data").getString("data")), StandardCharsets.UTF_8);
          else if (p.optString("text").contains("Raw transcript:"))
            text = p.getString("text").split("Raw transcript:", 2)[1];
        }
        send(ex, 200, new JSONObject().put("candidates", new JSONArray().put(new JSONObject().put("content",
            new JSONObject().put("parts", new JSONArray().put(new JSONObject().put("text", text.trim())))))).toString());
      } catch (Exception e) { send(ex, 500, "{\"error\":{\"code\":500,\"message\":" + JSONObject.quote(e.toString()) + "}}"); }
    });
    s.start();
    return s;
  }

  /** The base address GeminiClient takes, up to and including /v1beta/models/. */
  public static String url(HttpServer s) { return "http://127.0.0.1:" + s.getAddress().getPort() + "/v1beta/models/"; }

  static String error(int code, String message, String status) throws Exception {
    return new JSONObject().put("error", new JSONObject().put("code", code).put("message", message).put("status", status)).toString();
  }

  static void send(HttpExchange ex, int code, String body) throws java.io.IOException {
    byte[] out = body.getBytes(StandardCharsets.UTF_8);
    ex.getResponseHeaders().set("Content-Type", "application/json");
    ex.sendResponseHeaders(code, out.length);
    try (OutputStream os = ex.getResponseBody()) { os.write(out); }
  }
}
