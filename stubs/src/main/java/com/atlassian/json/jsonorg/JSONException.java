/* Small replacement of an outside library class, for this test module. */
package com.atlassian.json.jsonorg;

/**
 * Thrown when JSON text cannot be parsed or a value is missing or of the wrong kind.
 */
public class JSONException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public JSONException(String message) {
        super(message);
    }

    public JSONException(String message, Throwable cause) {
        super(message, cause);
    }
}
