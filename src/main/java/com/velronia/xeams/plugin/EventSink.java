package com.velronia.xeams.plugin;

/**
 * <p>Title: EventSink </p>
 *
 * <p>Description: Interface for sinking events</p>
 */

public interface EventSink {
    /**
     * Called before processing of the message begins.
     *
     * @param emailMessage The message being processed
     *
     * @param smProfile    The profile in use
     *
     * @param senderAddressCode Code describing the sender address
     *
     * @return int Status code
     */
    int handleEntry(EmailMessage emailMessage, SMProfile smProfile, int senderAddressCode);

    /**
     * Called after the message has been processed.
     *
     * @param emailMessage The message being processed
     *
     * @param rpScore int Score assigned by the engine
     *
     * @param smProfile The profile in use
     *
     * @param rpStatus Status returned by the engine
     *
     * @return int Status code
     */
    public int handleExit(EmailMessage emailMessage, int rpScore, SMProfile smProfile, int rpStatus);
}
