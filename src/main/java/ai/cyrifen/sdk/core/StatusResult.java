/*
 * Pairs an HTTP status code with an optional Error, filled in through the nested Builder.
 */
package ai.cyrifen.sdk.core;

public final class StatusResult {

  private Error error;
  private int   statusCode;

  private StatusResult(int statusCode, Error error) {
    this.statusCode = statusCode;
    this.error = error;
  }

  int getStatusCode() {
    return statusCode;
  }

  boolean isSuccess() {
    // Only 2xx succeeds: 200 and 299 pass, 199 and 300 fail, as does an unset code of 0.
    return statusCode >= 200 && statusCode < 300;
  }

  Error getError() {
    return error;
  }

  static class Builder {

    private Error error;
    private int   statusCode;

    Builder setStatusCode(int statusCode) {
      this.statusCode = statusCode;
      return this;
    }

    Builder setError(Error error) {
      this.error = error;
      return this;
    }

    StatusResult build() {
      return new StatusResult(statusCode, error);
    }
  }
}
