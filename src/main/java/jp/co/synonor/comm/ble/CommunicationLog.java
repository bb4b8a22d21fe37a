/*
 * Keeps the diagnostic record of one connection session. It holds a list of finished LogEntry
 * objects, capped at the newest 30, plus the entry still open and the LogPacket list that goes
 * with it. startEntry opens an entry, first filing any open one as "aborted", and creates a
 * session UUID the first time it runs. endEntry files the open entry and trims the list. reset
 * empties everything tied to the session, so the shown manager sends the log before it calls
 * reset.
 */
package jp.co.synonor.comm.ble;

import java.util.ArrayList;
import java.util.Objects;
import java.util.UUID;

final class CommunicationLog {

    /**
     * Cap on kept entries: filing a 31st entry removes the oldest one.
     */
    private static final int MAX_ENTRY_COUNT = 30;

    /**
     * Raw list of LogEntry objects, cast back on read; index 0 is the oldest.
     */
    private ArrayList        entries         = new ArrayList();

    private ArrayList        packets         = new ArrayList();

    private UUID             sessionUuid;

    /**
     * Copy of the session UUID that reset does not clear, so getSessionUuid still returns the
     * previous session's UUID after a reset until a new entry starts.
     */
    private UUID             generatedUuid;

    private UUID             userResponseUuid;

    private LogEntry         currentEntry;

    private TNTDeviceInformation deviceInfo;

    private String           statusText;

    public final LogEntry getEntry(int index) {
        return (LogEntry) this.entries.get(index);
    }

    public final LogPacket getPacket(int index) {
        return (LogPacket) this.packets.get(index);
    }

    /**
     * Leaves generatedUuid, userResponseUuid and statusText as they were.
     */
    public final void reset() {
        this.sessionUuid = null;
        this.entries.clear();
        this.packets.clear();
        this.currentEntry = null;
        this.deviceInfo = null;
    }

    public final boolean isNewSession() {
        return this.sessionUuid == null;
    }

    public final void setStatusText(String statusText) {
        this.statusText = statusText;
    }

    public final void startEntry(String label, long timestamp) {

        // Only one entry can be open; an unfinished one is filed with result "aborted", and its
        // packets are cleared.
        if (this.currentEntry != null) {
            this.endEntry("aborted", true);
        }

        // A session starts with the first entry after construction or reset.
        if (this.sessionUuid == null) {
            generatedUuid = sessionUuid = UUID.randomUUID();
            Objects.toString(sessionUuid);
        }

        this.currentEntry = new LogEntry(label, timestamp);

    }

    public final void endEntry(String result, boolean clearPackets) {

        if (this.currentEntry != null) {
            this.currentEntry.setResult(result);
            this.entries.add(this.currentEntry);
            this.currentEntry = null;

            // Keep only the most recent entries.
            int extraCount = (this.entries.size() - MAX_ENTRY_COUNT);
            // Worked example: with 30 kept and one more filed, size is 31, so extraCount is 1 and
            // the oldest entry at index 0 is removed.
            if (extraCount > 0) {
                for (int i = 0; i < extraCount; i++) {
                    this.entries.remove(0);
                }
            }

        }

        // Packets are cleared even when no entry was open.
        if (clearPackets) {
            this.packets.clear();
        }

    }

    public final void setUserResponseUuid(UUID userResponseUuid) {
        this.userResponseUuid = userResponseUuid;
    }

    public final void addPacket(LogPacket packet) {
        this.packets.add(packet);
    }

    public final void setDeviceInfo(TNTDeviceInformation deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    public final UUID getSessionUuid() {
        // After reset, sessionUuid is null and this falls back to the last generated UUID.
        return this.sessionUuid != null ? this.sessionUuid : this.generatedUuid;
    }

    public final UUID getUserResponseUuid() {
        return this.userResponseUuid;
    }

    public final TNTDeviceInformation getDeviceInfo() {
        return this.deviceInfo;
    }

    public final int getEntryCount() {
        return this.entries.size();
    }

    public final LogEntry getCurrentEntry() {
        return this.currentEntry;
    }

    public final int getPacketCount() {
        return this.packets.size();
    }

    public final LogPacket getLastPacket() {
        // Returns null when no packet has been added.
        return this.packets.size() > 0 ? (LogPacket) this.packets.get(this.packets.size() - 1) : null;
    }

    public final String getStatusText() {
        return this.statusText;
    }

}
