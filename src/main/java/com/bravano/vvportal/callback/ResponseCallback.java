package com.bravano.vvportal.callback;

import java.util.HashMap;

public abstract class ResponseCallback {

    public abstract void onFailure();

    public abstract void onSuccess(String response);

    /**
     * Answers that carry signed headers (login) arrive here with the response headers.
     */
    public void onSuccessWithParams(String response, HashMap<String, String> headers) {
    }
}
