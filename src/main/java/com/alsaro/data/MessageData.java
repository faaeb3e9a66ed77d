/*
 * Holds one message as an immutable record with a local processing state that round-trips through
 * JSON. Each change (read, cleared, uncleared, new state) returns a new instance, or the same one
 * when nothing would change. The constructor forces the state to done whenever a read or clear
 * time is set, so the timestamps take precedence over any requested state. LocalState values are
 * stored in JSON as small integer codes through two lookup tables filled once in the static block.
 */
package com.alsaro.data;

import androidx.collection.SparseArrayCompat;

import com.alsaro.AppLog;
import com.alsaro.util.AppUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MessageData
{
    public static enum LocalState {
        newmessage,
        alerted,
        skipped,
        done
    }

    /**
     * register() fills both tables together so that each state and its code map to each other; a
     * new LocalState must be registered here to get its own code.
     */
    private static final Map<LocalState, Integer> stateCodes = new HashMap<>();
    private static final SparseArrayCompat<LocalState> stateByCode = new SparseArrayCompat<>();

    static
    {
        register( LocalState.newmessage, 1 );
        register( LocalState.alerted, 2 );
        register( LocalState.skipped, 3 );
        register( LocalState.done, 4 );
    }

    private static void register( final LocalState s, final int c )
    {
        stateCodes.put( s, c );
        stateByCode.put( c, s );
    }

    /**
     * A null state becomes code 0, which stateOf() reads back as newmessage.
     */
    private static int codeOf( final LocalState s )
    {
        final Integer c = stateCodes.get( s );
        return c == null ? 0 : c;
    }

    /**
     * Codes without a mapping, including 0 from a missing "state" key, fall back to newmessage.
     */
    private static LocalState stateOf( final int code )
    {
        final LocalState s = stateByCode.get( code );
        return s == null ? LocalState.newmessage : s;
    }

    public final String messageId;
    public final Date createdAt;
    public final String title;
    public final String body;
    public final Date readAt;
    public final Date clearAt;
    public final LocalState state;

    public MessageData( String a_messageId, Date a_createdAt, String a_title, String a_body, Date a_readAt, Date a_clearAt, LocalState a_state )
    {
        messageId   = a_messageId;
        createdAt   = a_createdAt;
        title       = a_title;
        body        = a_body;
        readAt      = a_readAt;
        clearAt     = a_clearAt;

        // For example, a message with readAt set and a_state alerted ends up done.
        state       = readAt != null || clearAt != null ? LocalState.done : a_state;
    }

    /**
     * Returns null when "msgid" is missing or empty, or when the text is not valid JSON.
     */
    public static MessageData fromJson( String json )
    {
        try
        {
            final JSONObject obj = new JSONObject( json );
            final String messageId = obj.optString( "msgid" );

            if( AppUtils.isEmpty( messageId ))
                return null;

            final Date parsedCreatedAt = AppUtils.parseDateUtc( obj.optString( "createdAt" ) );
            // A missing or unparsable creation time is replaced by the current time, so parsing
            // the same text twice can give different createdAt values.
            final Date createdAt = parsedCreatedAt == null ? new Date() : parsedCreatedAt;
            final String title = obj.optString( "title" );
            final String body = obj.optString( "body" );
            final Date readAt = AppUtils.parseDateUtc( obj.optString( "readAt" ) );
            final Date clearAt = AppUtils.parseDateUtc( obj.optString( "clearAt" ) );
            final LocalState state = stateOf( obj.optInt( "state" ) );

            return new MessageData( messageId, createdAt, title, body, readAt, clearAt, state );
        }
        catch( Exception e )
        {
            AppLog.errorFor( MessageData.class, "Failed to create MessageData from json: " + json, e );
            return null;
        }
    }

    public String toJson()
    {
        try
        {
            final JSONObject obj = new JSONObject();

            obj.put( "msgid", messageId );
            obj.put( "createdAt", AppUtils.formatDateUtc( createdAt ) );
            obj.put( "title", title );
            obj.put( "body", body );
            obj.put( "readAt", AppUtils.formatDateUtc( readAt ) );
            obj.put( "clearAt", AppUtils.formatDateUtc( clearAt ) );
            // The state is stored as its integer code, for example done as 4.
            obj.put( "state", codeOf( state ) );

            return obj.toString();
        }
        catch( Exception e )
        {
            AppLog.errorFor( this, "Failed to create json for message " + messageId, e );
            return null;
        }
    }

    @Override
    public boolean equals( Object other )
    {
        if( other == null )
            return false;

        // Instances of subclasses of MessageData pass this check, so a subclass instance with the
        // same field values compares equal.
        if( !MessageData.class.isAssignableFrom( other.getClass() ))
            return false;

        final MessageData o = (MessageData) other;

        return AppUtils.equalsNullable( messageId, o.messageId )
                && AppUtils.equalsNullable( createdAt, o.createdAt )
                && AppUtils.equalsNullable( title, o.title )
                && AppUtils.equalsNullable( body, o.body )
                && AppUtils.equalsNullable( readAt, o.readAt )
                && AppUtils.equalsNullable( clearAt, o.clearAt )
                && state == o.state;
    }

    /**
     * Setting clearAt also forces the new instance's state to done through the constructor.
     */
    public MessageData markCleared()
    {
        if( clearAt != null )
            return this;

        final Date clearAt = new Date();
        return new MessageData( messageId, createdAt, title, body, readAt, clearAt, state );
    }

    public MessageData markRead()
    {
        if( readAt != null )
            return this;

        final Date readAt = new Date();
        return new MessageData( messageId, createdAt, title, body, readAt, clearAt, state );
    }

    /**
     * The state passed on is the current one, which was already forced to done by clearAt, so
     * uncleared messages stay done.
     */
    public MessageData unmarkCleared()
    {
        if( clearAt == null )
            return this;

        return new MessageData( messageId, createdAt, title, body, readAt, null, state );
    }

    /**
     * On a message with readAt or clearAt set, any requested state still comes back as done,
     * because the constructor overrides it.
     */
    public MessageData withState( final LocalState newState )
    {
        if( state == newState )
            return this;

        return new MessageData( messageId, createdAt, title, body, readAt, clearAt, newState );
    }
}
