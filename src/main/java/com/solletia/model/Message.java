/*
 * Immutable record of one message: local and server ids, text, time, folder code, response flag,
 * and optional audio and image paths. The TCP manager creates inbox messages with device id 0 and
 * null paths, and the adapter and fragments read them through the getters.
 */
package com.solletia.model;

public class Message {

    private final long deviceMessageID;
    private final long serverMessageID;
    private final String text;
    /**
     * Milliseconds since the epoch; the TCP manager stamps it with the arrival time.
     */
    private final long timestamp;
    /**
     * InboxMessagesFragment lists only messages whose value here is 0.
     */
    private final int inboxOutboxCloud;
    private final boolean responded;
    private final String audioPath;
    private final String imagePath;

    public Message(long deviceMessageID, long serverMessageID, String text, long timestamp,
                   int inboxOutboxCloud, boolean responded, String audioPath, String imagePath) {
        this.deviceMessageID = deviceMessageID;
        this.serverMessageID = serverMessageID;
        this.text = text;
        this.timestamp = timestamp;
        this.inboxOutboxCloud = inboxOutboxCloud;
        this.responded = responded;
        this.audioPath = audioPath;
        this.imagePath = imagePath;
    }

    public long getDeviceMessageID() {
        return deviceMessageID;
    }

    public long getServerMessageID() {
        return serverMessageID;
    }

    public String getText() {
        return text;
    }

    public long getTimestamp() {
        return timestamp;
    }

    // 0 = inbox
    public int getInboxOutboxCloud() {
        return inboxOutboxCloud;
    }

    public boolean hasResponded() {
        return responded;
    }

    public String getAudioPath() {
        return audioPath;
    }

    public String getImagePath() {
        return imagePath;
    }
}
