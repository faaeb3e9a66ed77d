package com.alsaro.net;

import com.alsaro.util.MainThreadTask;

class UiResultRunnable extends MainThreadTask
{
    final Response response;
    final CallbackAdapter adapter;

    UiResultRunnable(CallbackAdapter adapter, Response response)
    {
        this.adapter = adapter;
        this.response = response;
    }

    public void run()
    {
            // The ResponseCallback reads success and message from the response itself.
            adapter.callback.onResponse(response);
    }
}
