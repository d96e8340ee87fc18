/*
 * Names the two request methods, GET and POST, with no extra data.
 */
package app.api;

public enum HttpMethod {
    GET, POST
}
