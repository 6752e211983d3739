package com.cymeza.totaldom;

import java.util.ArrayList;

/**
 * The social network user that native code receives: id, name, picture and friends' ids.
 */
public class SocialUser
{
	private String mUid;
	private String mName;
	private String mPic;
	private ArrayList<String> mFriendIds = new ArrayList<String>();
	
	public void setUid(String uid) { mUid = uid; }
	public void setName(String name) { mName = name; }
	public void setPic(String pic) { mPic = pic; }
	public void addFriendId(String friendId) { mFriendIds.add(friendId); }
}
