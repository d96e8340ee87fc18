/*
 * Carries a request URL and an optional header map, assembled through RequestBuilder, and converts
 * requests to and from two encodings: an Android Parcel (writeToParcel paired with the Parcel
 * constructor) and a JSON array string (toJsonArray paired with fromJsonArray). Both encodings
 * write the URL first and then the headers as key/value pairs. A request built without headers has
 * a null map, and both writers treat that as zero headers. Read back from a Parcel, such a request
 * gets an empty map; read back from JSON, its headers stay null.
 */
package ai.cyrifen.sdk.core;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Immutable instance of an API request, allowing getting the URL and headers */
public class ApiRequest implements Parcelable {

  private String url;
  private HashMap<String, String> headers;

  public ApiRequest(String url, HashMap<String, String> headers) {
    this.url = url;
    this.headers = headers;
  }

  public static RequestBuilder builder(String url) {
    return new RequestBuilder(url);
  }

  /**
   * Reads must follow the order writeToParcel writes: the URL string, an int count, then that many
   * key/value string pairs.
   */
  protected ApiRequest(Parcel in) {
    this.url = in.readString();
    int l = in.readInt();
    headers = new HashMap<>(l);
    for (int i = 0; i < l; i++) {
      String key = in.readString();
      String value = in.readString();
      headers.put(key, value);
    }
  }

  /** @return the url for the request */
  public String getUrl() {
    return this.url;
  }

  /** @return headers to be added to the request, or null when none were added */
  public HashMap<String, String> getHeaders() {
    return this.headers;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    out.writeString(this.url);
    if (this.headers == null) {
      // Built without headers
      out.writeInt(0);
      return;
    }
    // The count goes first so the Parcel constructor knows how many key/value pairs to read before
    // it stops.
    out.writeInt(this.headers.size());
    for (Map.Entry<String, String> entry : headers.entrySet()) {
      out.writeString(entry.getKey());
      out.writeString(entry.getValue());
    }
  }

  /**
   * Android looks up this static CREATOR field to rebuild instances from a Parcel;
   * createFromParcel hands the Parcel to the protected constructor.
   */
  public static final Parcelable.Creator<ApiRequest> CREATOR = new Parcelable.Creator<ApiRequest>() {
    @Override
    public ApiRequest createFromParcel(Parcel in) {
      return new ApiRequest(in);
    }

    @Override
    public ApiRequest[] newArray(int size) {
      return new ApiRequest[size];
    }
  };

  @Override
  public String toString(){
    // Only the URL is printed; headers are left out.
    return "{url:" + url + "}";
  }

  public static class RequestBuilder {

    private String url;
    private HashMap<String, String> headers;

    public RequestBuilder(String url) {
      this.url = url;
    }

    /**
     * The map is created on the first header, so a builder with no addHeader calls passes null
     * headers to build(). A repeated key replaces the earlier value, because HashMap.put
     * overwrites it.
     */
    public RequestBuilder addHeader(String key, String value) {
      if (this.headers == null) {
        this.headers = new HashMap<>();
      }
      this.headers.put(key, value);
      return this;
    }

    /**
     * The builder's own map reference is handed to the request, so a later addHeader on the same
     * builder also shows up in requests already built from it.
     */
    public ApiRequest build() {
      return new ApiRequest(url, headers);
    }
  }

  /**
   * Expects the shape toJsonArray produces: an array of objects, each with a "url" and a "headers"
   * array of {"key", "value"} objects. A missing "url" or "headers" throws JSONException.
   */
  public static List<ApiRequest> fromJsonArray(String responseData) throws JSONException {
    JSONArray requestJsonArray = new JSONArray(responseData);
    List<ApiRequest> requests = new ArrayList<>(requestJsonArray.length());
    for (int i = 0; i < requestJsonArray.length(); ++i) {
      JSONObject requestJson = requestJsonArray.getJSONObject(i);

      ApiRequest.RequestBuilder builder = ApiRequest.builder(requestJson.getString("url"));
      JSONArray headerJsonArray = requestJson.getJSONArray("headers");
      for (int h = 0; h < headerJsonArray.length(); ++h) {
        JSONObject header = headerJsonArray.getJSONObject(h);
        builder.addHeader(header.getString("key"), header.getString("value"));
      }
      requests.add(builder.build());
    }

    return requests;
  }

  public static String toJsonArray(List<ApiRequest> requests) throws JSONException {
    JSONArray requestsJsonArray = new JSONArray();
    for (ApiRequest request : requests) {
      JSONObject requestJson = new JSONObject();
      requestJson.put("url", request.url);

      JSONArray headerJsonArray = new JSONArray();
      // Null headers are written as an empty array, so fromJsonArray's getJSONArray("headers")
      // still finds the field.
      if (request.getHeaders() != null) {
        for (Map.Entry<String, String> entry : request.getHeaders().entrySet()) {
          JSONObject headerJson = new JSONObject();
          headerJson.put("key", entry.getKey());
          headerJson.put("value", entry.getValue());
          headerJsonArray.put(headerJson);
        }
      }

      requestJson.put("headers", headerJsonArray);
      requestsJsonArray.put(requestJson);
    }
    return requestsJsonArray.toString();
  }
}
