/*
 * Runs a Facebook login through the SDK's Session and, once the session opens, fetches the user's
 * profile, picture and friends in one asynchronous batch into a SocialUser that is handed to
 * native code. Control flows from openSession to the status callback and onSessionStateChange,
 * then to updateUserData, whose three request callbacks fill the shared socialUser field. The host
 * activity must pass its results to onActivityResult so the login can complete. A failed login is
 * reported to native code through facebookLoginCanceled.
 */
package com.cymeza.totaldom;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.crittercism.app.Crittercism;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;

import org.json.JSONObject;

import java.util.Arrays;
import java.util.List;

public class FacebookController 
{	
	private Activity applicationActivity;
	private static final String TAG = "FacebookController";
	private Session facebookSession;
	private int stage = 0;
			
	/**
	 * The callbacks are fields, so each request reuses one instance that forwards to the private
	 * handlers below.
	 */
	private Session.StatusCallback callback = new Session.StatusCallback() 
	{		
		public void call(Session session, SessionState state, Exception exception) 
		{
			onSessionStateChange(session, state, exception);
		}
	};
	
	private Request.GraphUserCallback getUserCallback = new Request.GraphUserCallback() 
	{
	  public void onCompleted(GraphUser user, Response response) 
	  {			        	
	       onUserGet(user, response);
	  }
	};
	
	private Request.Callback getUserPicCallback = new Request.Callback() 
	{
		  public void onCompleted(Response response) 
		  {
			  
			  // The response carries JSON because the request sets redirect to false, and the URL
			  // is read from its data.url entry. A missing key throws and is only logged, which
			  // leaves the earlier picture URL in place.
			  GraphObject go = response.getGraphObject();
		        if (go != null) 
		        {
		        	try
					{
		        		JSONObject  jso =  go.getInnerJSONObject();
		        		JSONObject data = jso.getJSONObject("data");
		        		String url = data.getString("url");
		        		onGetUserPic(url);
		        		Log.i("",url);
					}
					catch (Exception ex)
					{
						Log.e(TAG, ex.getMessage());
						Crittercism.logHandledException(ex);
					}
		        }
		  }
	};
	
	private Request.GraphUserListCallback getFriendsCallback = new Request.GraphUserListCallback() 
	{
		  public void onCompleted(List<GraphUser> users, Response response) 
		  {			        	
			  onGetFriends(users, response);
		  }
	};
	
	
	/**
	 * Shared by all the callbacks, and replaced with a new instance each time a session opens.
	 */
	private SocialUser socialUser = new SocialUser();
	
	FacebookController(Activity activity) 
	{		
		applicationActivity = activity;
	}	
	
	 private void onSessionStateChange(Session session, SessionState state, Exception exception) 
	 {
		    try
		    {
		    	Log.i("", state.toString());
		    	if (state.isOpened()) 
			    {
			    	Log.i("","Logged in...");				    		
			    	// A fresh object for each login keeps friend ids from an earlier session out
			    	// of the new data.
			    	socialUser = new SocialUser();
			    	updateUserData();
			    } 
			    else if (state.isClosed()) 
			    {
			    	Log.i("","Logged out...");
			    }
		    }
		    catch (Exception ex)
			{
		    	Log.e(TAG, ex.getMessage());
		    	Crittercism.logHandledException(ex);
			}
		    
		    // Checked outside the try so the cancel is still reported even if the logging above
		    // throws.
		    if(state == SessionState.CLOSED_LOGIN_FAILED) 
		    {
		    	facebookLoginCanceled();
		    }		    
	 }
	 
	 private void onUserGet(GraphUser user, Response response)
	 {
		 if (user != null) 
		 {
			 try
			 {
				 socialUser.setUid("fb" + user.getId());
				 socialUser.setName(user.getName());
				 // Sets a default picture URL built from the user id. The picture request's
				 // callback may replace it.
				 socialUser.setPic("https://graph.facebook.com/" + user.getId() + "/picture");
			 }
			 catch (Exception ex)
			 {
				 Log.e(TAG, ex.getMessage());	 
				 Crittercism.logHandledException(ex);
			 }
		 }
	 }
	 
	 private void onGetUserPic(String userpicurl)
	 {
		 socialUser.setPic(userpicurl);
	 }

	 private void onGetFriends(List<GraphUser> users, Response response)
	 {
		 if (users != null) 
		 {
			 for(int i = 0; i < users.size(); 	++i)
			 {
				 try
				 {
					 GraphUser user = users.get(i); 
					 String friendId = user.getId();
					 socialUser.addFriendId(friendId);
				 }
				 catch (Exception ex)
				 {
					 Log.e(TAG, ex.getMessage()); 
					 Crittercism.logHandledException(ex);
				 }
			 }
		 }
		 // Runs even when users is null, so native code still gets the user. It receives
		 // socialUser as filled at this moment.
		 updateFacebookUserData(socialUser);
	 }
	 
	 public void openSession() 
	 {
		 try
		 {
			 // Requests the friend read permissions and routes every state change to
			 // onSessionStateChange through callback.
			 Session.OpenRequest openRequest = new Session.OpenRequest(getActivity()).
					 setPermissions(Arrays.asList("user_friends", "read_friendlists")).
					 setCallback(callback);	 
			 
			 facebookSession = new Session.Builder(getActivity()).build();
			 // Made the active session because the methods below all reach the session through
			 // Session.getActiveSession().
			 Session.setActiveSession(facebookSession);
			 facebookSession.openForRead(openRequest);
		 }
		 catch (Exception ex)
		 {
			 Log.e(TAG, ex.getMessage());
			 Crittercism.logHandledException(ex);
		 }
	 }
	 
	 public void closeSession(boolean endsession) 
	 {
		 try
		 {
			 if(Session.getActiveSession() != null)
			 {
				 // Clearing the token information means the next openSession must log in again
				 // instead of reusing a stored token.
				 Session.getActiveSession().closeAndClearTokenInformation();
				 Session.setActiveSession(null);
			 }
		 }
		 catch (Exception ex)
		 {
			 Log.e(TAG, ex.getMessage());
			 Crittercism.logHandledException(ex);
		 }
	 }
	 
	 public boolean IsValidSession() 
	 {
		 return (Session.getActiveSession() != null) ? Session.getActiveSession().isOpened() : false;
	 } 
	 
	 public void updateUserData()
	 {
		 try
		 {
			 Bundle picParams = new Bundle();
			 picParams.putBoolean("redirect", false);
			 picParams.putString("height", "200");
			 picParams.putString("type", "normal");
			 picParams.putString("width", "200");
			 Request meReq = Request.newMeRequest(Session.getActiveSession(), getUserCallback);
			 Request picReq = new Request(Session.getActiveSession(), "/me/picture", picParams, HttpMethod.GET, getUserPicCallback);
			 Request friendsReq = Request.newMyFriendsRequest(Session.getActiveSession(), getFriendsCallback);
			 // All three requests go out as one asynchronous batch, and each response goes to its
			 // own callback.
			 Request.executeBatchAsync(meReq, picReq, friendsReq);
		 }
		 catch (Exception ex)
		 {
			 Log.e(TAG, ex.getMessage());
			 Crittercism.logHandledException(ex);
		 }
	 }
	 
	 void  onActivityResult(int requestCode, int resultCode, Intent data)
	 {
		 assert(getActivity() != null);
		 try
		 {
			 if(Session.getActiveSession() != null)
			 {
				 // Needed so the SDK can finish the login started by openForRead.
				 Session.getActiveSession().onActivityResult(getActivity(), requestCode, resultCode, data);
			 }
		 }
		 catch (Exception ex)
		 {
			 Log.e(TAG, ex.getMessage());
			 Crittercism.logHandledException(ex);
		 }
	 }
	 
	 public Activity getActivity()
	 {
		 return applicationActivity;
		 
	 }
	 
	 /**
	  * Implemented in native code. These methods report the collected user data or a failed login.
	  */
	 private static native void updateFacebookUserData(SocialUser socialUser);
	 private static native void facebookLoginCanceled();
}
