package ai.cyrifen.sdk.core;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ApiEndpoint {
  private String path;

  public ApiEndpoint(String path) {
    this.path = path;
  }

  public String getUrl() {
    return getUrl(null);
  }

  public String getUrl(Map<String, ?> mappings) {
    return app.config.ApiConfig.baseUrl + getPath(mappings);
  }

  public String getPath() {
    return getPath(null);
  }

  /**
   * Replaces the first whole ":key" placeholder in the path with that key's value, taken
   * literally; a null value becomes empty.
   */
  public String getPath(Map<String, ?> mappings) {
    String path = "/api/2/" + this.path;
    if (mappings == null) {
      return path;
    }

    for (String key : mappings.keySet()) {
      if (key == null || key.isEmpty()) {
        continue;
      }
      Object value = mappings.get(key);
      if (value == null) {
        value = "";
      }
      path = path.replaceFirst(":" + Pattern.quote(key) + "(?!\\w)", Matcher.quoteReplacement(value.toString()));
    }
    return path;
  }
}
