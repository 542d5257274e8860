package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the app server's API, which cannot be had here: a small working server on the
 * JDK's HTTP server with its state in memory, seeded from seed.json beside this file. It listens
 * at the api_url of the tenant config. The MFA codes, usernames and reset tokens that it "sends"
 * go to its log and to outbox.
 */
public class ApiStandIn {

  private static final String CONFIG = "src/main/res/raw/config.json";
  private static final String SEED = "stubs/standin/seed.json";

  /** The last message sent to each user, by username. */
  public final Map<String, String> outbox = new ConcurrentHashMap<>();

  private final JsonObject mData;
  private final Map<String, JsonObject> mTokens = new HashMap<>();
  private final Map<String, String> mCodes = new HashMap<>();
  private final Set<String> mRemembered = new HashSet<>();
  private final Map<String, JsonObject> mResetTokens = new HashMap<>();
  private final SecureRandom mRandom = new SecureRandom();
  private final Map<String, String> mFaults = new ConcurrentHashMap<>();
  private HttpServer mServer;

  public ApiStandIn() throws IOException {
    mData = read(SEED);
  }

  public ApiStandIn start() throws IOException {
    URI url = URI.create(read(CONFIG).get("api_url").getAsString());
    mServer = HttpServer.create(new InetSocketAddress(url.getHost(), url.getPort()), 0);
    mServer.createContext("/", this::handle);
    mServer.start();
    return this;
  }

  public void stop() {
    mServer.stop(0);
  }

  /** For tests: the next call to the route, such as "POST /password/forgot", gets this answer. */
  public void failNext(String route, int status, String body) {
    mFaults.put(route, status + " " + body);
  }

  /** An error answer. */
  private static class Failure extends RuntimeException {
    final int status;
    final String code;

    Failure(int status, String code, String detail) {
      super(detail);
      this.status = status;
      this.code = code;
    }
  }

  private void handle(HttpExchange exchange) throws IOException {
    Map<String, String> query = new HashMap<>();
    String rawQuery = exchange.getRequestURI().getRawQuery();
    if (rawQuery != null) {
      for (String pair : rawQuery.split("&")) {
        String[] kv = pair.split("=", 2);
        query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
      }
    }
    String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    JsonObject body = text.isEmpty() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
    String auth = exchange.getRequestHeaders().getFirst("Authorization");
    String route = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
    String fault = mFaults.remove(route);
    if (fault != null) {
      reply(exchange, Integer.parseInt(fault.substring(0, 3)), fault.substring(4));
      return;
    }
    int status = 200;
    JsonElement answer;
    try {
      synchronized (this) {
        answer = route(route, query, body, auth);
      }
    } catch (Failure f) {
      status = f.status;
      JsonObject error = new JsonObject();
      error.addProperty("code", f.code);
      error.addProperty("detail", f.getMessage());
      if (f instanceof MFARequired) {
        error.add("mfa", ((MFARequired) f).mfa);
      }
      answer = error;
    }
    reply(exchange, status, answer.toString());
  }

  private static void reply(HttpExchange exchange, int status, String answer) throws IOException {
    System.out.println("[api stand-in] " + exchange.getRequestMethod() + " "
        + exchange.getRequestURI().getPath() + " -> " + status);
    byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, bytes.length > 0 ? bytes.length : -1);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  private JsonElement route(String route, Map<String, String> query, JsonObject body, String auth) {
    if (route.startsWith("GET /onboarding/") && !route.equals("GET /onboarding/lookup")) {
      checkTenant(query.get("tenant_id"));
      JsonObject record = find(mData.getAsJsonArray("onboarding"), "onboarding_code",
          route.substring("GET /onboarding/".length()));
      if (record == null) {
        throw new Failure(404, "ONBOARD_NOT_FOUND", "No onboarding record for this code");
      }
      JsonObject info = new JsonObject();
      info.add("email", record.get("email"));
      info.add("mobile_phone_number", record.get("mobile_phone_number"));
      return wrap("onboarding", info);
    }
    switch (route) {
      case "POST /token":
        return token(query, body, auth);
      case "POST /mfa/send": {
        checkTenant(query.get("tenant_id"));
        JsonObject user = basicUser(auth);
        JsonObject answer = new JsonObject();
        answer.addProperty("mfa_info", "A new code was sent to " + sendCode(user, string(body, "protocol")));
        return answer;
      }
      case "PUT /users/commprefs": {
        checkTenant(query.get("tenant_id"));
        JsonObject user = basicUser(auth);
        String email = string(body, "email");
        if (email != null && !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
          throw new Failure(400, "INVALID_EMAIL", "Not a valid email address: " + email);
        }
        if (email != null) {
          user.addProperty("email", email);
        }
        if (string(body, "mobile_phone_number") != null) {
          user.add("phone", body.get("mobile_phone_number"));
        }
        return new JsonObject();
      }
      case "GET /users/me": {
        JsonObject user = tokenUser(auth);
        JsonObject answer = new JsonObject();
        for (String key : new String[] {"id", "username", "locale"}) {
          answer.add(key, user.get(key));
        }
        return wrap("users", answer);
      }
      case "PUT /users/me/settings":
        tokenUser(auth).add("locale", body.get("locale"));
        return new JsonObject();
      case "GET /sso": {
        tokenUser(auth);
        JsonObject answer = new JsonObject();
        answer.add("sso_configs", mData.get("sso_configs"));
        return answer;
      }
      case "GET /applications":
        tokenUser(auth);
        return versions("application", "applications/content");
      case "GET /applications/public":
        checkTenant(query.get("tenant_id"));
        return versions("public_application", "applications/public/content");
      case "GET /applications/content":
        tokenUser(auth);
        return mData.getAsJsonObject("application").get("content");
      case "GET /applications/public/content":
        return mData.getAsJsonObject("public_application").get("content");
      case "POST /password/forgot":
        return forgotPassword(body);
      case "POST /password/reset": {
        JsonObject user = mResetTokens.remove(string(body, "token"));
        if (user == null) {
          throw new Failure(400, "INVALID_TOKEN", "This reset link is not valid");
        }
        user.add("password", body.get("password"));
        JsonObject answer = new JsonObject();
        answer.add("username", user.get("username"));
        return answer;
      }
      case "GET /onboarding/lookup":
        return lookup(query);
      default:
        throw new Failure(404, "NOT_FOUND", "No such call: " + route);
    }
  }

  private JsonElement token(Map<String, String> query, JsonObject body, String auth) {
    checkTenant(query.get("tenant_id"));
    JsonObject user = basicUser(auth);
    String username = string(user, "username");
    if (user.get("mfa").getAsBoolean() && !mRemembered.contains(username)) {
      String code = string(body, "code");
      if (code == null) {
        sendCode(user, user.has("email") ? "email" : "sms");
        JsonObject mfa = new JsonObject();
        JsonArray methods = contact(user);
        mfa.add("methods", methods);
        if (user.has("email")) {
          mfa.addProperty("sanitized_email", mask(string(user, "email")));
        }
        if (user.has("phone")) {
          mfa.addProperty("sanitized_sms", mask(string(user, "phone")));
        }
        throw new MFARequired(mfa);
      }
      if (!code.equals(mCodes.get(username))) {
        throw new Failure(401, "MFA_CODE_INVALID", "The code is not valid");
      }
      mCodes.remove(username);
      if (body.has("remember_me") && body.get("remember_me").getAsBoolean()) {
        mRemembered.add(username);
      }
    }
    String token = UUID.randomUUID().toString();
    mTokens.put(token, user);
    JsonObject answer = new JsonObject();
    answer.addProperty("access_token", token);
    answer.addProperty("token_type", "Bearer");
    answer.addProperty("expires_in", 0);
    answer.add("contact", contact(user));
    return answer;
  }

  private static class MFARequired extends Failure {
    final JsonObject mfa;

    MFARequired(JsonObject mfa) {
      super(401, "MFA_ENABLED", "Multi-factor authentication is required");
      this.mfa = mfa;
    }
  }

  private JsonElement forgotPassword(JsonObject body) {
    checkTenant(string(body, "tenant_id"));
    String name = string(body, "username");
    JsonObject user = find(mData.getAsJsonArray("users"), "username", name);
    if (user != null) {
      String token = UUID.randomUUID().toString();
      mResetTokens.put(token, user);
      send(user, "Reset your password with token " + token);
      return new JsonObject();
    }
    user = find(mData.getAsJsonArray("users"), "email", name);
    if (user == null) {
      throw new Failure(404, "USER_NOT_FOUND", "No account matches " + name);
    }
    send(user, "Your username is " + string(user, "username"));
    return new JsonObject();
  }

  private JsonElement lookup(Map<String, String> query) {
    checkTenant(query.get("tenant_id"));
    for (JsonElement element : mData.getAsJsonArray("onboarding")) {
      JsonObject record = element.getAsJsonObject();
      if (string(record, "last_name").equalsIgnoreCase(query.get("last_name"))
          && string(record, "second_identifier").equals(query.get("second_identifier"))) {
        if (!string(record, "third_identifier").equals(query.get("third_identifier"))) {
          throw new Failure(400, "ONBOARD_PIN_MISMATCH", "The PIN does not match");
        }
        JsonObject link = new JsonObject();
        link.add("onboarding_code", record.get("onboarding_code"));
        return wrap("onboarding_links", link);
      }
    }
    throw new Failure(404, "ONBOARD_NOT_FOUND", "No onboarding record matches");
  }

  /** Sends a new MFA code by the given method; returns where it went, masked. */
  private String sendCode(JsonObject user, String method) {
    String to = string(user, "sms".equals(method) ? "phone" : "email");
    if (to == null) {
      throw new Failure(400, "MFA_METHOD_UNAVAILABLE", "No destination for " + method);
    }
    String code = String.format("%06d", mRandom.nextInt(1000000));
    mCodes.put(string(user, "username"), code);
    send(user, "Your code is " + code);
    return mask(to);
  }

  private void send(JsonObject user, String message) {
    outbox.put(string(user, "username"), message);
    System.out.println("[api stand-in] to " + string(user, "username") + ": " + message);
  }

  private JsonObject basicUser(String auth) {
    if (auth != null && auth.startsWith("Basic ")) {
      String[] credentials = new String(Base64.getDecoder().decode(auth.substring(6)),
          StandardCharsets.UTF_8).split(":", 2);
      JsonObject user = find(mData.getAsJsonArray("users"), "username", credentials[0]);
      if (user != null && credentials.length == 2 && credentials[1].equals(string(user, "password"))) {
        return user;
      }
    }
    throw new Failure(403, "INVALID_CREDENTIALS", "Invalid username or password");
  }

  private JsonObject tokenUser(String auth) {
    JsonObject user = auth != null && auth.startsWith("Bearer ") ? mTokens.get(auth.substring(7)) : null;
    if (user == null) {
      throw new Failure(401, "INVALID_TOKEN", "Not authorized");
    }
    return user;
  }

  private void checkTenant(String tenantId) {
    if (!string(mData, "tenant_id").equals(tenantId)) {
      throw new Failure(404, "TENANT_NOT_FOUND", "Unknown tenant " + tenantId);
    }
  }

  private JsonObject versions(String key, String url) {
    JsonObject application = mData.getAsJsonObject(key);
    JsonObject version = new JsonObject();
    version.add("version", application.get("version"));
    version.add("hash", application.get("hash"));
    version.addProperty("url", url);
    return wrap("applications", version);
  }

  private static JsonArray contact(JsonObject user) {
    JsonArray contact = new JsonArray();
    if (user.has("email")) {
      contact.add("email");
    }
    if (user.has("phone")) {
      contact.add("sms");
    }
    return contact;
  }

  private static String mask(String to) {
    int at = to.indexOf('@');
    return at > 0 ? to.charAt(0) + "***" + to.substring(at) : "***" + to.substring(to.length() - 4);
  }

  private static JsonObject wrap(String key, JsonObject item) {
    JsonArray list = new JsonArray();
    list.add(item);
    JsonObject answer = new JsonObject();
    answer.add(key, list);
    return answer;
  }

  private static JsonObject find(JsonArray items, String key, String value) {
    for (JsonElement item : items) {
      if (value != null && value.equalsIgnoreCase(string(item.getAsJsonObject(), key))) {
        return item.getAsJsonObject();
      }
    }
    return null;
  }

  private static String string(JsonObject object, String key) {
    JsonElement value = object.get(key);
    return value == null || value.isJsonNull() ? null : value.getAsString();
  }

  private static JsonObject read(String path) throws IOException {
    return JsonParser.parseString(Files.readString(Paths.get(path))).getAsJsonObject();
  }
}
