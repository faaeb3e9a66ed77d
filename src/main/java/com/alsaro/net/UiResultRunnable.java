package com.alsaro.net;

import com.alsaro.util.MainThreadTask;

class UiResultRunnable implements Runnable
{
    final Response response;
    final CallbackAdapter adapter;

    UiResultRunnable(CallbackAdapter adapter, Response response)
    {
        this.adapter = adapter;
        this.response = response;
        // posted once the fields are set, so the main thread never sees them unset
        MainThreadTask.runOnMainThread(this);
    }

    public void run()
    {
            // The ResponseCallback reads success and message from the response itself.
            adapter.callback.onResponse(response);
    }
}
