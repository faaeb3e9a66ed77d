/*
 * Holds a request's outcome: a success flag, a message and the server fields. Each key keeps every
 * value in the order added, and the single-value getters read the first.
 */
package com.alsaro.net;

import com.alsaro.util.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** The result of a request. */
public class Response {
    private HashMap<String,List<String>> params = new HashMap<>();
    public boolean success = false;
    public String message = "";

    public void add(String key, String value)
    {
        // A repeated key appends: after add("k","a") and add("k","b"), get("k") gives "a" and
        // getList("k") gives [a, b].
        List<String> list = params.get(key);
        if (list == null)
        {
            list = new ArrayList<>();
            params.put(key, list);
        }

        list.add(value);
    }

    public String get(String key)
    {
        List<String> list = params.get(key);
        if (list != null)
            return list.get(0);

        return null;
    }

    public boolean getBoolean(String key)
    {
        return AppUtils.toBoolean(get(key));
    }

    public List<String> getList(String key)
    {
        // Returns the stored list itself, or null for an unknown key.
        return params.get(key);
    }

    /** Long 64 bit integer type */
    public long getLong(String key)
    {
        return AppUtils.toLong( get(key) );
    }

    /**
     * Marks the response failed with the given message and returns it for chaining.
     */
    public Response fail(String message) {
        success = false;
        this.message = message;
        return this;
    }

}
