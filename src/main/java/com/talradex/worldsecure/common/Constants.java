package com.talradex.worldsecure.common;

/**
 * Enums shared across the app.
 */
public class Constants {
    /**
     * Kinds of account; the string form prefixes each key that SubscriberSettings stores.
     */
    public enum AccountType {
        Personal
    }

    /**
     * Profiles named in the interop data the companion apps send.
     */
    public enum ProfileType {
        Personal
    }

    /**
     * Levels of messages sent to the server's log.
     */
    public enum LogLevel {
        info
    }
}
