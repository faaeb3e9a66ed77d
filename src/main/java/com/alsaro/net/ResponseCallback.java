package com.alsaro.net;

/** Receives the response of a network request. */
public interface ResponseCallback
{
    /**
     * Also called for failed responses, so check success before reading fields.
     */
    public void onResponse(Response response);
}
