/*
 * Immutable record of one client session: user id, last-seen time, device name and client UUID,
 * all set once in the constructor and only read afterwards.
 */
package com.weldero.mobile.android.models;

import java.util.Date;
import java.util.UUID;

public class Sessions {

    private String userId;
    private Date lastSeen;
    private String device;
    private UUID clientUUID;

    /**
     * Arguments are stored as given, with no null checks or copies.
     */
    public Sessions(UUID clientUUID, Date lastSeen, String device, String userId) {
        this.clientUUID = clientUUID;
        this.lastSeen = lastSeen;
        this.device = device;
        this.userId = userId;

    }

    public String getUserId() {
        return userId;
    }

    public Date getLastSeen() {
        return lastSeen;
    }

    public String getDevice() {
        return device;
    }

    public UUID getClientUUID() {
        return clientUUID;
    }

}
