/*
 * Holds a user id and a raw set of user details; the set's setter is named setUserInfo, without
 * the trailing s.
 */
package dorlato.wskit.server.auth;

import java.util.Set;

public class WAuthUser {
	protected String userId;
	protected Set userInfos;
	
	public String getUserId() {
		return userId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
	public Set getUserInfos() {
		return userInfos;
	}
	public void setUserInfo(Set userInfos) {
		this.userInfos = userInfos;
	}
	
}
