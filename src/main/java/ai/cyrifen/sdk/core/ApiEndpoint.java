package ai.cyrifen.sdk.core;

import java.util.Map;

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
   * Replaces the first ":key" in the path with that key's value; a null value becomes empty.
   * replaceFirst reads the key as a regex and treats '$' and '\' in the value specially.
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
      path = path.replaceFirst(":" + key, value.toString());
    }
    return path;
  }
}
