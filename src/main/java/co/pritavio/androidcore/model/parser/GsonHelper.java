package co.pritavio.androidcore.model.parser;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

/**
 * Reads and writes the API's JSON.
 */
public class GsonHelper {

  private static final GsonHelper INSTANCE = new GsonHelper();

  private final Gson mGson = new Gson();

  public static GsonHelper getInstance() {
    return INSTANCE;
  }

  /**
   * @return the object, or null when the JSON cannot be read as the given class
   */
  public <T> T getObjectFromJson(String json, Class<T> type) {
    try {
      return mGson.fromJson(json, type);
    } catch (JsonParseException e) {
      return null;
    }
  }

  public String toJson(Object object) {
    return mGson.toJson(object);
  }
}
