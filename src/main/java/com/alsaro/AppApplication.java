package com.alsaro;

/**
 * Custom application object built on {@link AppContext} that provides an {@link AppConfig}
 * as its core.
 */
public class AppApplication
    extends AppContext
{
    public static AppApplication getInstance()
    {
        // Casts the current context, so this throws ClassCastException if the running AppContext
        // is a different subclass.
        return (AppApplication) AppContext.getInstance();
    }

    @Override
    public AppCore createCore()
    {
        return new AppConfig();
    }
}
