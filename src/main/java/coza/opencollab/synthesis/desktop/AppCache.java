/*
 * Holds the shared user profiles, creating an empty UserProfiles on first read if none was set.
 */
package coza.opencollab.synthesis.desktop;

import coza.opencollab.synthesis.desktop.domain.user.UserProfiles;

public class AppCache {
	private UserProfiles users;
	
	public void setUsers(UserProfiles users) {
		this.users = users;
	}
	
	public UserProfiles users() {
		if (users == null) {
			users = new UserProfiles();
		}
		return users;
	}
}
