package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Facebook SDK's graph requests (Facebook's servers are not here). "me",
 * "me/picture" and "me/friends" are answered from the account that the session's login carried;
 * without an open session, or on any other path, the answer holds no object. Callbacks arrive on
 * the main thread.
 */
public class Request {
    public interface Callback {
        void onCompleted(Response response);
    }

    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    public interface GraphUserListCallback {
        void onCompleted(List<GraphUser> users, Response response);
    }

    private final Session mSession;
    private final String mGraphPath;
    private final Callback mCallback;

    /**
     * Parameters and httpMethod are ignored here and nothing is sent, whereas the SDK sends both
     * with the request to Facebook's graph server.
     */
    public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        mSession = session;
        mGraphPath = graphPath.startsWith("/") ? graphPath.substring(1) : graphPath;
        mCallback = callback;
    }

    public static Request newMeRequest(Session session, final GraphUserCallback callback) {
        return new Request(session, "me", null, HttpMethod.GET, response -> callback.onCompleted(
                response.getGraphObject() == null ? null : new GraphUser(response.getGraphObject().getInnerJSONObject()),
                response));
    }

    public static Request newMyFriendsRequest(Session session, final GraphUserListCallback callback) {
        return new Request(session, "me/friends", null, HttpMethod.GET, response -> {
            List<GraphUser> friends = null;
            if (response.getGraphObject() != null) {
                friends = new ArrayList<>();
                JSONArray data = response.getGraphObject().getInnerJSONObject().optJSONArray("data");
                for (int i = 0; i < data.length(); i++)
                    friends.add(new GraphUser(data.optJSONObject(i)));
            }
            callback.onCompleted(friends, response);
        });
    }

    public static void executeBatchAsync(final Request... requests) {
        new Handler(Looper.getMainLooper()).post(() -> {
            for (Request request : requests)
                request.mCallback.onCompleted(new Response(request.answer()));
        });
    }

    private GraphObject answer() {
        // Without an open session, or on a path other than the three below, this stub gives a
        // Response whose object is null and carries no error, where the SDK would send the request
        // and get an error from the server.
        Bundle account = mSession == null || !mSession.isOpened() ? null : mSession.getAccount();
        if (account == null)
            return null;
        try {
            switch (mGraphPath) {
                case "me":
                    return new GraphObject(new JSONObject().put("id", account.getString("id")).put("name", account.getString("name")));
                case "me/picture":
                    return new GraphObject(new JSONObject().put("data", new JSONObject().put("url", account.getString("picture"))));
                case "me/friends":
                    JSONArray data = new JSONArray();
                    String[] friends = account.getStringArray("friends");
                    for (int i = 0; friends != null && i < friends.length; i++)
                        data.put(new JSONObject().put("id", friends[i]));
                    return new GraphObject(new JSONObject().put("data", data));
                default:
                    return null;
            }
        } catch (JSONException e) {
            return null;
        }
    }
}
