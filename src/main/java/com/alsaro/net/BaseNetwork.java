/*
 * Builds and sends one POST request per instance. Parameters from the constructor's defaults and
 * from addParam are zipped as params.json and posted to each configured server in turn. The first
 * 2xx reply is parsed from name:value lines into a Response. Every instance shares the static
 * server list, and a server that answers 2xx is moved to the front so later requests try it first.
 * The static helpers build requests through AppCore.newNetwork for settings, messages and message
 * status. A throttle kept in a setting holds automatic settings polls back for five minutes after
 * each settings request, unless that request fails.
 */
package com.alsaro.net;

import android.os.Build;

import com.alsaro.AppCore;
import com.alsaro.AppLog;
import com.alsaro.data.ClientData;
import com.alsaro.data.MessageData;
import com.alsaro.data.MessageStore;
import com.alsaro.util.AppUtils;
import com.alsaro.util.BackgroundTask;
import com.alsaro.util.MainThreadTask;
import com.alsaro.util.TextPair;

import app.prefs.InstantSetting;
import app.prefs.KeyedSettingStore;

import java.time.Instant;
import java.time.temporal.ChronoUnit;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Base, reusable network class. Supports sharing server names between instances, also
 * moves a successful server to the top of the list so working servers are tried first.
 *
 * Adds several default parameters: appid, appver, did, uid, hid and a unique request ID.
 */
public class BaseNetwork {
    /**
     * Shared by instances created after it is set, through initServer. It starts empty, so
     * requests fail with the NCFG message until setServers is called.
     */
    private static ServerConfig serverConfig = new ServerConfig(true, new ArrayList<String>(), "/");

    // Parameters set by the client
    private RequestParameterMap params;
    /**
     * Named blobs, each written as a bin/<name> zip entry after params.json.
     */
    private HashMap<String,byte[]> binaries;

    // server list and path used by this request
    private ServerConfig settings;

    // Results from the server
    private ArrayList<TextPair> resultPairs = new ArrayList<>();
    /**
     * Set to -1 at the start of each postToHost attempt, then to the HTTP status. parseResults
     * accepts only 200.
     */
    private int responseCode;
    /**
     * Copy of the latest 'mode' value. It is used in log text and to keep failures of 'ack'
     * requests out of the error log.
     */
    private String mode = "";
    /**
     * Random UUID per instance, sent as the requestid parameter.
     */
    private String requestId;

    /** Automatic polls are skipped until this time has passed (set 5 minutes ahead on each sync). */
    private static final InstantSetting throttle = new InstantSetting(new KeyedSettingStore("owpar231"));

    /**
     * Replaces the shared config with a new object, so instances already built keep their old
     * list. The array is copied into the config, so reordering never touches the caller's array.
     * An empty array is accepted, but requests then fail with NCFG.
     */
    public static void setServers(boolean secure, String[] servers, String path)
    {
        serverConfig = new ServerConfig(secure, Arrays.asList(servers), path);

        if (servers.length > 0)
            AppLog.infoFor(BaseNetwork.class, "Server set to: " + servers.length + " hosts starting with " + servers[0]);
        else AppLog.infoFor(BaseNetwork.class, "Empty server list");

        // Each server change schedules a settings poll three seconds later, and that poll still
        // obeys the throttle.
        schedulePoll();
    }

    /** Request updated settings from the server. */
    public static void updateSettings(ResponseCallback callback)
    {
        // Moved ahead before sending, so polls made during this request are skipped.
        // handleUpdateResult resets it to now if the request fails.
        throttle.setValue( Instant.now().plus(5L, ChronoUnit.MINUTES) );
        // actionListId falls back to a fixed early timestamp when none is stored. The reply
        // reaches handleUpdateResult through CallbackAdapter.
        AppCore.getInstance().newNetwork("updateSettings").addParam("clientData", AppCore.getInstance().getClientData().collectDeviceInfo().toJson())
                .addParam("actionListId", AppCore.getInstance().actionListIdPref.getValueOr("2000-01-01 00:00:00"))
                .sendWithCallback( (r) -> handleUpdateResult(callback, r) );
    }

    public static void schedulePoll()
    {
        AppUtils.runDelayed(3000L, () -> pollUpdates());
    }

    /** Format the holding log records for transmission to server.
     * Each record is separated by a tab character
     * Fields are written with colon separators. If a field includes a colon, data about the
     * record is lost.
     * The timestamp is converted to milliseconds relative to the time the log records are uploaded. */
    private static String encodeLogs(ArrayList<AppLog.LogEntry> logs)
    {
        // Offsets are negative for past entries. Example: an entry logged 2500 ms before upload
        // with tag W, location net and detail x becomes -2500:W:net:x followed by a tab.
        long baseTime = new Date().getTime();
        StringBuilder sb = new StringBuilder();
        for(AppLog.LogEntry e : logs)
        {
            sb.append( (e.timestamp.getTime() - baseTime) + ":" + e.tag + ":" + e.location + ":" + e.detail );
            sb.append("\t");
        }
        return sb.toString();
    }

    // Fetches settings unless the throttle time is still in the future.
    private static void pollUpdates()
    {
        // A missing stored value defaults to now, which is not after now, so the first poll
        // proceeds. Only a stored future time blocks the poll.
        if (throttle.getValueOr( Instant.now() ).isAfter( Instant.now() ))
            return;

        // handleUpdateResult accepts the null callback and skips the notification.
        updateSettings(null);
    }

    /**
     * Runs as the ResponseCallback of fetchMessages. The finally block hands the response to the
     * caller's callback after an early return, a normal finish or an exception.
     */
    private static void handleMessagesResult(ResponseCallback callback, Response r)
    {
        try {
            // A reply without msgid entries gives an empty list. Once past the checks below, that
            // empty list clears the stored messages.
            List<String> msgIds = r.getList("msgid");
            if (msgIds == null)
                msgIds = new ArrayList<>();

            // If not successful or the hashes match there is nothing to do.
            if (!r.success) return;
            // A hashmatch of true means the hash sent by fetchMessages is still current, so the
            // stored messages stay untouched.
            if (AppUtils.equalsNullable(r.get("hashmatch"), "true"))
                return;

            // If the hash doesn't match then the server is sharing a list with us.
            ArrayList<MessageData> messages = new ArrayList<>();
            // The new hash is stored before the list is rebuilt, so the next fetchMessages sends
            // it.
            MessageStore.setMessageId(r.get("hash"));

            for (String id : msgIds) {
                // Each message's fields arrive as separate keys suffixed with its id. For example,
                // id 42 reads msgd_42, msgr_42, msgc_42, msgt_42 and msgm_42.
                String dateStr = r.get("msgd_" + id);
                String seenDateStr = r.get("msgr_" + id);
                String dismissedDateStr = r.get("msgc_" + id);
                String title = r.get("msgt_" + id);
                String message = r.get("msgm_" + id);

                Date created = AppUtils.parseDateUtc(dateStr);
                // A missing or unparseable creation date falls back to the current time. Seen and
                // dismissed dates are left as whatever parseDateUtc returns.
                if (created == null)
                    created = new Date();

                Date seenDate = AppUtils.parseDateUtc(seenDateStr);
                Date dismissedDate = AppUtils.parseDateUtc(dismissedDateStr);
                MessageData.LocalState state = MessageData.LocalState.newmessage;
                // Local state survives refreshes by id: a message already stored keeps its state,
                // and only unknown ids start as newmessage.
                MessageData oldMessage = MessageStore.getMessage(id);
                if (oldMessage != null)
                    state = oldMessage.state;

                messages.add(new MessageData(id, created, title, message, seenDate, dismissedDate, state));
            }

            // Replaces the whole stored list, so messages absent from this reply are dropped.
            MessageStore.setMessages(messages);
        } finally {
            if (callback != null)
                callback.onResponse(r);
        }
    }

    private static void handleUpdateResult(ResponseCallback callback, Response r)
    {
        // A failed update resets the throttle to now, so the next scheduled poll runs instead of
        // waiting five minutes.
        if (!r.success)
            throttle.setNow();

        // Parsed even when the request failed. The result is applied only when fromJson returns
        // non-null.
        ClientData newClientData = AppCore.getInstance().getClientData().fromJson(r.get("clientData"));
        if (newClientData != null) newClientData.applyToApp();

        if (callback != null)
            callback.onResponse(r);
    }

    /** Send a message status control request */
    public static void sendMessageClear(String messageId, NetworkCallback callback)
    {
        // The four setMessage helpers differ only in their flag parameters, and all of them send
        // asynchronously.
        AppCore.getInstance().newNetwork("setMessage")
                .addParam("msgid", messageId).addParam("cleared", "true")
                .sendAsync(callback);
    }

    public static void sendMessageReceived(String messageId, Date now, NetworkCallback callback)
    {
        // The receipt time comes from the caller's date, formatted as UTC, not from the moment of
        // sending.
        AppCore.getInstance().newNetwork("setMessage")
                .addParam("msgid", messageId).addParam("received", "true")
                .addParam("receivedutc", AppUtils.formatDateUtc(now))
                .sendAsync(callback);
    }

    public static void sendMessageUncleared(String messageId, NetworkCallback callback)
    {
        AppCore.getInstance().newNetwork("setMessage")
                .addParam("msgid", messageId).addParam("cleared", "false")
                .sendAsync(callback);
    }

    public static void sendMessageViewed(String messageId, NetworkCallback callback)
    {
        AppCore.getInstance().newNetwork("setMessage")
                .addParam("msgid", messageId).addParam("viewed", "true")
                .sendAsync(callback);
    }

    public static void fetchMessages(ResponseCallback callback)
    {
        // Sends the stored hash so the server can answer hashmatch when nothing has changed.
        AppCore.getInstance().newNetwork("getMessages")
                .addParam("hash", MessageStore.getMessageId())
                .sendWithCallback((r) -> handleMessagesResult(callback, r));
    }

    /**
     * Order matters here. initServer sets settings before anything else, and requestId must exist
     * before addDefaultParams sends it. Pending log entries are then drained into this request.
     */
    public BaseNetwork(String newMode)
    {
        params = new RequestParameterMap();
        binaries = new HashMap<>();
        requestId = UUID.randomUUID().toString();

        initServer();
        addDefaultParams();
        addLogParam();
        // Added last, after the defaults; addParam also copies it into the mode field.
        addParam("mode", newMode);
    }

    public void sendAsync(NetworkCallback callback)
    {
        // execute refuses to run on the main thread, so calls from there move to a BackgroundTask.
        // Other threads send in place and block until done.
        if (AppCore.isMainThread())
            new BackgroundTask() {
                @Override
                public void run()
                {
                    sendSync(callback);
                }
            };
        else
            sendSync(callback);
    }

    public boolean sendSync(NetworkCallback callback)
    {
        Response r;

        // Blocks until the servers have been tried. The return value is only the Response's
        // success flag.
        r = execute(callback);

        if (r == null)
            return false;

        return r.success;
    }

    /** Main execution method. Executes the built parameters. */
    public Response execute(NetworkCallback callback)
    {
        Response response = new Response();
        // A blocking request on the main thread fails at once with the NRUI message. The callback
        // gets the result but no begin or end.
        if (AppCore.isMainThread()) {
            response.message = "Internal error - NRUI";
            AppLog.errorFor(this, "synchronous network request (" + mode + ") made on UI thread", new Exception());
            if (callback != null)
                callback.fireResult(response);
            return response;
        }

        // An empty server list, as before setServers is called, fails with the NCFG message.
        if (settings.servers.isEmpty()) {
            response.message = "Internal error - NCFG";
            AppLog.errorFor(this, "network request (" + mode + ") pre-configuration", new Exception());
            if (callback != null)
                callback.fireResult(response);
            return response;
        }

        try {
            if (callback != null) {
                // fireBegin is posted to the main thread while the request carries on in this
                // thread.
                new MainThreadTask() {
                    public void run() { callback.fireBegin(); }
                };

                AppUtils.sleepSafely(1L);
            }

            int httpResponse = tryServers();
            // Only 200 goes on to parsing. Any other code fails here, including another 2xx
            // accepted by tryServers or 0 when no server answered. Failure records the time in
            // serverFailedAt and calls NetworkChecker.checkIfDue.
            if (httpResponse != 200) {
                response.message = "Failed to contact server.";
                AppCore.getInstance().serverFailedAt.setNow();
                NetworkChecker.checkIfDue();
            } else {
                parseResults(response);
                // Server info is applied even when the result field later reports failure.
                applyServerInfo(response);

                // Result values are matched by prefix, except success, which isSuccess compares
                // exactly. Example: 'failed quota' takes the failed branch and reports reason, or
                // the default text if reason is absent. 'successful' falls through to the
                // unexpected branch.
                String result = response.get("result");
                if (result == null) response.message = "No response from server. Please try again.";
                else if (isSuccess(result)) {
                    response.success = true;
                    response.message = AppUtils.orDefault(response.get("reason"), "");
                } else if (result.startsWith("failed")) response.message = AppUtils.orDefault(response.get("reason"), "Server responded with failed result.");
                else if (result.startsWith("error")) response.message = AppUtils.orDefault(response.get("reason"), "Server responded with error result.");
                else if (result.startsWith("request error")) response.message = AppUtils.orDefault(response.get("reason"), "Server responded with error result.");
                else if (result.startsWith("invalid")) {
                    AppUtils.sleepSafely(1L);
                    response.message = "Unexpected response from server: " + result;
                } else {
                    response.message = "Unexpected response from server: " + result;
                }
            }

            // Failures are logged for every mode except ack.
            if (!((response.success) || (AppUtils.equalsNullable(mode,"ack")))) {
                AppLog.errorFor(this, "Network request failed (" + mode + "): " + response.message);
            }
        } catch (Exception e) {
            response.message = "Failed to parse returned data.";
            AppLog.errorOnceOrRepeat(this, "network request failed (" + mode + ")", e);
            if (callback != null)
                callback.fireResult(response);
            return response;
        }

        if (callback != null) {
            try {
                // fireResult runs on this worker thread, and only fireEnd is posted to the main
                // thread. CallbackAdapter posts its result to the main thread itself.
                callback.fireResult(response);

                new MainThreadTask() {
                    public void run() { callback.fireEnd(); }
                };
            } catch (Exception e) {
                // An exception thrown by the callback is logged and does not change the returned
                // response.
                AppLog.errorOnceOrRepeat(this, "exception in network result callback (" + mode + ")", e);
            }
        }

        return response;
    }

    /**************************************************************************
     *   Request Customization Features
     **************************************************************************/

    /** Sets the starting value of the instances server list. This is per request. In order to do
     * this with different initializers you can use your own initServer override
     */
    protected void initServer()
    {
        // Shares the static config object rather than copying it, so the reordering done by
        // tryServers is seen by every instance holding the same config.
        settings = serverConfig;
    }

    /** Adds the default parameters sent with every request.
     */
    protected void addDefaultParams()
    {
        addParam("requestid", requestId);
        addParam("utcms", AppUtils.formatDateUtcMillis(new Date()));
        addParam("apptype", "android");
        addParam("appid", AppCore.getInstance().getAppId());
        addParam("appver", AppCore.getInstance().getVersionString());
        // Sends the Android SDK level as a decimal string.
        addLongParam("rt", Build.VERSION.SDK_INT);
        addParam("did", AppCore.getInstance().getDeviceId());
        addParam("uid", AppCore.getInstance().getSessionId());
        addParam("hid", AppCore.getInstance().getAndroidId());
        
        // The active flag is cleared by the first request built after it was set, so newsession
        // goes out once.
        if (AppCore.getInstance().active)
        {
            addBoolParam("newsession", true);
            AppCore.getInstance().active = false;
        }

        if (AppCore.getInstance().debugCheck.isDebug())
        {
            addParam("testmode", "true");
        }
    }


    public BaseNetwork addLongParam(String name, long value)
    {
        return addParam(name, "" + value);
    }

    /** Handles parameter names and values. null values are stored as empty string.
     * <br>
     * 'mode' is also recorded as the request mode
     */
    public BaseNetwork addParam(String name, String value)
    {
        // A null or empty name is logged with a stack trace and ignored, and the builder keeps
        // chaining.
        if (AppUtils.isEmpty(name))
        {
            AppLog.errorFor(this, "Missing parameter name in addParam request", new Exception());
            return this;
        }
        
        value = AppUtils.nullToEmpty(value);
        
        AppLog.debugFor(this, "req of: " + name + "=" + value);
        
        // Repeated names accumulate in order: addParam("x","1") then addParam("x","2") sends x
        // with both values.
        ArrayList<String> plist = params.get(name);
        if (plist == null)
        {
            plist = new ArrayList<String>();
            params.put(name, plist);
        }
        
        plist.add(value);

        // Each 'mode' call overwrites the field with the latest value, while every value stays in
        // params.
        if (AppUtils.equalsNullable(name,"mode"))
            mode = value;

        return this;
    }

    public BaseNetwork addParams(String name, Collection<String> values)
    {
        if (AppUtils.isEmpty(name))
        {
            AppLog.errorFor(this, "Missing parameter name in addParam request", new Exception());
            return this;
        }

        // An empty collection still registers the name, with a single empty value. A null
        // collection throws at size().
        if (values.size() == 0)
            return addParam(name, "");

        AppLog.debugFor(this, "req of: " + name + "=[" + String.join(",", values) + "]");

        ArrayList<String> plist = params.get(name);
        if (plist == null)
        {
            plist = new ArrayList<String>();
            params.put(name, plist);
        }

        plist.addAll(values);

        // Several mode values are joined, so ["a","b"] gives "a,b".
        if (AppUtils.equalsNullable(name,"mode"))
            mode = String.join(",", values);

        return this;
    }

    public BaseNetwork addBoolParam(String name, boolean value)
    {
        return addParam(name, value ? "true" : "false");
    }

    protected void addLogParam()
    {
        // Entries drained from AppLog travel with this request as the logs parameter. Nothing is
        // added when there are none.
        ArrayList<AppLog.LogEntry> allLogs = AppLog.drainLogs(false);
        if (allLogs.size() > 0)
            addParam("logs", encodeLogs(allLogs));
    }

    /** Calls postToHost, tries each server in the list until it succeeds, moves the successful
     * server to the top of the shared list.
     * As postToHost is not thread safe, this is not thread safe.
     *
     * @return the HTTP response code of the successful server, otherwise the lowest non-zero code,
     * or 0 if no server was reached. When non-zero, use parseResults to see results.
     */
    public int tryServers()
    {
        // 0 means no server was reached. Otherwise the lowest non-zero code is kept.
        int result = 0;

        ArrayList<String> localServerList;
        synchronized (settings)
        {
            // The loop iterates over a snapshot, so another thread reordering the shared list
            // cannot disturb it. postToHost runs outside the lock.
            localServerList = new ArrayList<String>(settings.servers);
        }

        for (String server : localServerList)
        {
            int httpResult = postToHost(server);

            // accept all 2xx codes as successful.
            if ((httpResult >= 200) && (httpResult < 300))
            {
                // move the successful server to the top of the shared list.
                synchronized (settings)
                {
                    // Example: servers [a, b, c] where a gives 0, b gives 503 and c gives 200. c
                    // moves to the front, giving [c, a, b], and 200 is returned.
                    int currentPosition = settings.servers.indexOf(server);
                    if (currentPosition > 0)
                        settings.servers.add(0, settings.servers.remove(currentPosition));
                    return httpResult;
                }
            }

            // httpResult will be zero if we did not connect.
            if ((httpResult != 0) && ((httpResult < result) || (result == 0)))
            {
                // With codes 404 then 503 and no 2xx, 404 is returned.
                result = httpResult;
            }
        }

        return result;
    }

    /** Single POST request to a host. This is designed to be easily overridden.
     *
     * @param host the servers host name from the server list
     * @return 0 if the request failed, otherwise the http status code.
     * This sets responseCode and resultPairs.
     */
    public int postToHost(String host)
    {
        // Reset per attempt so a failed host never leaves results from an earlier host.
        responseCode = -1;
        resultPairs = new ArrayList<>();

        String addressText = host + settings.path;
        if (settings.secure)
            addressText = "https://" + addressText;
        else addressText = "http://" + addressText;

        try {
            URL serverAddress = new URL(addressText);
            
            AppLog.debugFor(this, "doPost (" + mode + "): Creating POST connection " + addressText);
            
            //set up inner server connection
            HttpURLConnection connection = (HttpURLConnection) serverAddress.openConnection();
            // Reads may take up to 60 seconds and connecting up to 15, per server tried.
            connection.setReadTimeout(60000);//in milliseconds
            connection.setConnectTimeout(15000);//in milliseconds
            connection.setRequestMethod("POST");
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/octet-stream");

            // The body is a zip: params.json holds the Gson-serialized parameters in UTF-8, then
            // one bin/<name> entry per binary. Closing the zip completes the upload before the
            // status is read.
            try (ZipOutputStream zip = new ZipOutputStream(new BufferedOutputStream(connection.getOutputStream())))
            {
                zip.putNextEntry(new ZipEntry("params.json"));
                String paramJson = AppUtils.createGson().toJson(params);
                zip.write(paramJson.getBytes("UTF-8"));
                zip.closeEntry();
                for(Map.Entry<String,byte[]> binary : binaries.entrySet())
                {
                    zip.putNextEntry(new ZipEntry("bin/" + binary.getKey()));
                    zip.write(binary.getValue());
                    zip.closeEntry();
                }
            }

            //prepare to receive response
            ArrayList<TextPair> nvp = new ArrayList<>();

            // For statuses of 400 and above, getInputStream throws. The catch below then logs the
            // error, nvp stays empty and this status is still returned.
            responseCode = connection.getResponseCode();

            // if it's good or bad, if we got anything, parse it.
            try (BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()), 10000))
            {
                    String line;
                    while ((line = in.readLine()) != null)
                    {
                        try
                        {
                            if (line.length() < 100)
                                AppLog.debugFor(this, "ret: " + line);
                            else
                                AppLog.debugFor(this, "ret: " + line.substring(0, 100) + "...");
                            
                            // Each line is name:value, split at the first colon, with both parts
                            // URL-decoded. For example, 'a%3Ab:c:d' gives name 'a:b' and value
                            // 'c:d'. A line with no colon gives a name with a null value.
                            String[] field = line.split(":", 2);

                            if (field.length == 1) {
                                String param = URLDecoder.decode(field[0], "UTF-8");
                                TextPair p = new TextPair(param, null);
                                nvp.add(p);
                            } else if (field.length == 2) {
                                String param = URLDecoder.decode(field[0], "UTF-8");
                                String value = URLDecoder.decode(field[1], "UTF-8");
                                TextPair p = new TextPair(param, value);
                                nvp.add(p);
                            }
                        } catch (IOException e)
                        {
                            // Read or decode failures disable logging and call
                            // NetworkChecker.checkIfDue. A later 200 response enables logging
                            // again.
                            AppLog.setEnabled(false);
                            AppLog.errorOnceOrRepeat(this, "doPost (" + mode + ") - parsePairs: IOException", e);
                            NetworkChecker.checkIfDue();
                        }
                    }
            } catch (Exception e)
            {
                AppLog.setEnabled(false);
                AppLog.errorOnceOrRepeat(this, "doPost (" + mode + ") - parsePairs: Exception", e);
                NetworkChecker.checkIfDue();
            }

            AppLog.debugFor(this, "found (" + mode + ") " + nvp.size() + " result pairs");
            resultPairs = nvp;
            
            // a good response enables logging again.
            if (responseCode == 200)
                AppLog.setEnabled(true);
            
            return responseCode;
        } catch (Exception e)
        {
            // Failures to open, write or read the connection end here and return 0, meaning no
            // server was reached.
            AppLog.setEnabled(false);
            AppLog.errorOnceOrRepeat(this, "doPost failed (" + mode + ") " + addressText, e);
            NetworkChecker.checkIfDue();
        }

        return 0;
    }

    public boolean parseResults(Response target)
    {
        // Rejects a non-200 status, and below, a 200 that produced no lines.
        if (responseCode != 200)
        {
            AppLog.errorFor(this, "No result pairs (" + mode + ") - server returned code " + responseCode);
            return false;
        }

        if (resultPairs.isEmpty())
        {
            AppLog.errorFor(this, "No result pairs (" + mode + ") - invalid or null server response");
            return false;
        }

        try
        {
            for(TextPair pair : resultPairs) {
                // Duplicate names keep all their values, and Response.get returns the first one.
                target.add(pair.first, pair.second);
            }
        }
        catch(Exception e)
        {
            AppLog.errorOnceOrRepeat(this, "getResultPairs (" + mode + "): Exception", e);
        }
        
        // Returns true after a 200 with pairs, even if adding them threw partway.
        return true;
    }

    /** lightweight way to see if a value is set. */
    public boolean hasParam(String param)
    {
        // True once a name has been added, even with an empty value.
        return params.containsKey(param);
    }

    /** Subclasses can customize what string is success. */
    protected boolean isSuccess(String value)
    {
        // Exact, case-sensitive match. execute runs this check before its prefix checks.
        return AppUtils.equalsNullable(value, "success");
    }

    public void sendWithCallback(ResponseCallback callback)
    {
        // The adapter forwards only the Response, through UiResultRunnable, so the callback sees
        // no begin or end events.
        sendAsync(new CallbackAdapter(this, callback));
    }

    /** Any received result fields that require further logic are updated now */
    protected void applyServerInfo(Response response)
    {
        // Any of these values is null when the server omitted its key.
        AppCore.getInstance().setServerVersion(response.get("version"));
        AppCore.getInstance().setSessionId(response.get("uid"));
        AppCore.getInstance().recordServerTimeOffset(response.get("tmd"));
        AppCore.getInstance().setUpdateStamp(response.get("upgrade"));
        AppCore.getInstance().setRateInfo(response.get("rateid"), AppUtils.toBoolean(response.get("ratewanted")));
    }

    /**
     * Sends with no callback, so the outcome shows only in logs and in applyServerInfo's effects.
     */
    public void sendAndForget() { sendAsync(null); }

    /**
     * Maps each parameter name to its values, kept in the order they were added.
     */
    class RequestParameterMap extends HashMap<String, ArrayList<String>> {

    }

    /**
     * Groups the scheme flag, host list and path. The list is copied on construction and reordered
     * only inside blocks synchronized on the config.
     */
    private static class ServerConfig
    {
        private final boolean secure;
        private final ArrayList<String> servers;
        private final String path;

        ServerConfig(boolean secure, List<String> servers, String path)
        {
            this.secure = secure;
            this.servers = new ArrayList<>(servers);
            this.path = path;
        }
    }
}
