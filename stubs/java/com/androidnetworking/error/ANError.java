// Library replacement for Fast Android Networking: a failed request, with the server's response if one came.
package com.androidnetworking.error;

import okhttp3.Response;

public class ANError extends Exception {
    private final Response myResponse;

    /** An answer with an error status; its body is already closed. */
    public ANError(Response response) {
        super("HTTP " + response.code() + " " + response.message());
        myResponse = response;
    }

    /** No answer came. */
    public ANError(Throwable cause) {
        super(cause);
        myResponse = null;
    }

    /** Null when no answer came. */
    public Response getResponse() {
        return myResponse;
    }
}
