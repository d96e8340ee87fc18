/*
 * Enum of request verbs; toString returns the stored text, so POST prints as POST.
 */
package ai.cyrifen.sdk.core;

public enum HttpMethod {
    POST("POST");

    private final String value;

    HttpMethod(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
