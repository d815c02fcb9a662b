/*
 * Maps a notification code string to its constant, with lookup falling back to MN for any
 * unmatched or null code.
 */
package com.torravio.authorizations.types;

public enum NotificationTypes {

    MN("MN"), FN("FN"), FMN("FMN");

    private String event;

    private NotificationTypes(String pevent) {
        this.event = pevent;
    }

    public static NotificationTypes getNotificationTypes(String event) {
        for (NotificationTypes authtypes : NotificationTypes.values()) {
            if (authtypes.getEvent().equals(event)) {
                return authtypes;
            }
        }
        return NotificationTypes.MN;
    }

    public String getEvent() {
        return event;
    }
}
