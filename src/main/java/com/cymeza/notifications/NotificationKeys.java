/*
 * Shared names for Intent extras, preference entries and JSON fields used by the notification
 * classes, plus integer codes for how the app was opened.
 */
package com.cymeza.notifications;

public class NotificationKeys {

    public static final String NOTIFICATION_SET_KEY = "notification_set";
    public static final String P_KAYAKO_TICKET = "ti";

    public static final String P_EXTRA_DATE = "date";
    public static final String P_EXTRA_SOUND = "sound";
    public static final String P_EXTRA_MESSAGE = "message";
    public static final String L_SOUND_KEY = "sound_key";
    public static final String L_TYPE_KEY = "type_key";
    public static final String L_TYPE_ID_KEY = "typeid_key";
    public static final String L_MESSAGE_KEY = "message_key";
    public static final String L_TITLE_KEY = "title_key";
    public static final String P_ACTION_ID = "a";
    public static final String P_CAMPAIGN_ID = "c";
    public static final String P_TYPE_ID = "t";
    public static final String C_SERVER_ID = "cli";

    /**
     * Passed to the activity as "open_from_key"; NotificationSender uses
     * LaunchAfterNotificationClick when no reason is given.
     */
    public static final int LaunchAfterNotificationClick = 1;
    public static final int OpenAfterNotificationClick = 2;
    public static final int InGame = 3;
    public static final int LaunchAfterIconClick = 4;

    public static final int NotEffective = 0;
    /**
     * Marks a notification that has no server id; LocalNotifier uses it when the extras carry
     * none.
     */
    public static final int ServerIdNone = -1;
}
