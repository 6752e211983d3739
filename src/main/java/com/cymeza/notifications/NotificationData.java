/*
 * Holds one notification event and converts it to and from a compact JSON object with
 * single-letter keys: i id, d receiving time, l local, t type, c campaign, a action, s client push
 * status, f failed. ToJson and the one-argument FromJson round-trip all eight fields. The
 * two-argument FromJson ignores "a" and takes the action from its argument instead. Errors are
 * logged and give a null result, so callers must check for null.
 */
package com.cymeza.notifications;

import android.util.Log;

import java.util.UUID;

import org.json.JSONObject;

public class NotificationData {

    private final static String TAG = "NotificationData";

    public String Id;
    public boolean IsLocal;
    public int TypeId;
    public int CampaignId;
    public int ActionId;
    public int ClientPushStatus;
    public boolean IsFailed;
    /**
     * Milliseconds since the epoch, taken from System.currentTimeMillis when built by the
     * constructor.
     */
    public long ReceivingDate;

    public NotificationData() {

    }

    public NotificationData(
            boolean isLocal,
            int typeId,
            int campaignId,
            int action) {
        // Each instance gets a new random UUID, so two notifications built from the same values
        // still have distinct ids.
        this.Id = UUID.randomUUID().toString();
        this.IsLocal = isLocal;
        this.TypeId = typeId;
        this.CampaignId = campaignId;
        this.ActionId = action;
        // The client push status starts out equal to the action.
        this.ClientPushStatus = action;
        this.IsFailed = false;
        this.ReceivingDate = System.currentTimeMillis();
    }


    /**
     * With org.json, a missing key or wrong type makes the getters throw, so a single bad field
     * makes the whole result null.
     */
    public static NotificationData FromJson(String jsonStr, int action)
    {
        try {
            JSONObject json = new JSONObject(jsonStr);

            NotificationData messageObject = new NotificationData();
            messageObject.Id = json.getString("i");
            messageObject.ReceivingDate = json.getLong("d");
            messageObject.IsLocal = json.getBoolean("l");
            messageObject.TypeId = json.getInt("t");
            messageObject.CampaignId = json.getInt("c");
            messageObject.ActionId = action;
            messageObject.ClientPushStatus = json.getInt("s");
            messageObject.IsFailed = json.getBoolean("f");
            return messageObject;
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
            return null;
        }
    }

    public static NotificationData FromJson(String jsonStr)
    {
        try {
            JSONObject json = new JSONObject(jsonStr);

            NotificationData messageObject = new NotificationData();
            messageObject.Id = json.getString("i");
            messageObject.ReceivingDate = json.getLong("d");
            messageObject.IsLocal = json.getBoolean("l");
            messageObject.TypeId = json.getInt("t");
            messageObject.CampaignId = json.getInt("c");
            messageObject.ActionId = json.getInt("a");
            messageObject.ClientPushStatus = json.getInt("s");
            messageObject.IsFailed = json.getBoolean("f");
            return messageObject;
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
            return null;
        }
    }

    public static String GetReceivingDate(JSONObject object)
    {
        // Returns "d" as text, so a stored 1500 comes back as "1500", or null when the key is
        // absent.
        return object.optString("d", null);
    }

    public String ToJson() {
        try {
            JSONObject messageObject = new JSONObject();
            messageObject.put("i", Id);
            messageObject.put("d", ReceivingDate);
            messageObject.put("l", IsLocal);
            messageObject.put("t", TypeId);
            messageObject.put("c", CampaignId);
            messageObject.put("a", ActionId);
            messageObject.put("s", ClientPushStatus);
            messageObject.put("f", IsFailed);
            return messageObject.toString();
        } catch (Exception ex) {
            Log.w(TAG, ex.getMessage());
            return null;
        }
    }
}
