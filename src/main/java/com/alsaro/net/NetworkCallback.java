package com.alsaro.net;

/**
 * A network request can have a callback in addition to the return value.
 */
public abstract class NetworkCallback
{
    protected final NetworkCallback next = null;

    /** Called through fireBegin; a request with a callback fires it before contacting the server. */
    public void onBegin() {}

    /**
     * Called through fireResult when the result is ready.
     *
     * @param success  whether the request succeeded
     * @param message  string indicating the result
     */
    public abstract void onResult(boolean success, String message, Response data);

    /** Called through fireEnd; a request with a callback fires it after the result. */
    public void onEnd() {
    }

    public final void fireBegin()
    {
        onBegin();
        if (next != null)
            next.fireBegin();
    }

    /* Passes the result to this callback, then to the next one. */
    public final void fireResult(Response data)
    {
        // data must not be null. Its success and message are passed as separate arguments, and the
        // whole response as the third.
        onResult(data.success, data.message, data);
        if (next != null)
            next.fireResult(data);
    }


    public final void fireEnd()
    {
        onEnd();
        if (next != null)
            next.fireEnd();
    }
}
