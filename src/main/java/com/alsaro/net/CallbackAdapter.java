/*
 * Adapts a ResponseCallback to NetworkCallback: each result is wrapped in a UiResultRunnable,
 * which posts the Response to the wrapped callback.
 */
package com.alsaro.net;

class CallbackAdapter extends NetworkCallback
{
    final ResponseCallback callback;

    CallbackAdapter(BaseNetwork network, ResponseCallback callback)
    {
        // The network itself is not stored.
        this.callback = callback;
    }

    @Override
    public void onResult(boolean success, String message, Response response)
    {
        new UiResultRunnable(this, response);
    }
}
