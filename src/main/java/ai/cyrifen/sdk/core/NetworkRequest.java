/*
 * Holds one HTTP call's method, path, optional body string, headers and success and error
 * callbacks, assembled by the nested Builder; no setters exist, so values stay as built.
 */
package ai.cyrifen.sdk.core;

import java.util.Map;

public final class NetworkRequest {

  private HttpMethod method;
  private String     path;
  private String     body;
  private ResultCallback onSuccess;
  private ResultCallback onError;
  private Map        headers;

  private NetworkRequest(HttpMethod method, String path, String body, Map headers, ResultCallback onSuccess,
      ResultCallback onError) {
    this.method = method;
    this.path = path;
    this.body = body;
    this.headers = headers;
    this.onSuccess = onSuccess;
    this.onError = onError;
  }

  HttpMethod getMethod() {
    return method;
  }

  String getPath() {
    return path;
  }

  String getBody() {
    return body;
  }

  ResultCallback getOnSuccess() {
    return onSuccess;
  }

  ResultCallback getOnError() {
    return onError;
  }

  Map getHeaders() {
    return headers;
  }

  /**
   * Only a POST with a non-null body counts; any other method reports false even when a body was
   * set.
   */
  boolean hasBody() {
    return this.getMethod() == HttpMethod.POST && this.getBody() != null;
  }

  /**
   * Setters return this for chaining; unset fields stay null, and build can run repeatedly, each
   * result sharing the same headers map reference.
   */
  static class Builder {

    private HttpMethod method;
    private String     path;
    private String     body;
    private Map        headers;
    private ResultCallback onSuccess;
    private ResultCallback onError;

    Builder setMethod(HttpMethod method) {
      this.method = method;
      return this;
    }

    Builder setPath(String path) {
      this.path = path;
      return this;
    }

    Builder setBody(String body) {
      this.body = body;
      return this;
    }

    Builder setOnSuccess(ResultCallback onSuccess) {
      this.onSuccess = onSuccess;
      return this;
    }

    Builder setOnError(ResultCallback onError) {
      this.onError = onError;
      return this;
    }

    Builder setHeaders(Map headers) {
      this.headers = headers;
      return this;
    }

    NetworkRequest build() {
      return new NetworkRequest(method, path, body, headers, onSuccess, onError);
    }
  }
}
