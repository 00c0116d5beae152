package coza.opencollab.synthesis.desktop.domain.user;

import java.util.Objects;

/**
 * A user logged in to one depot, stored in userProfile.json. Two profiles are the same when the
 * username and depot match, so a new login replaces the old token.
 */
public class UserProfile {

	private String username;
	private String authToken;
	private String depot;

	UserProfile() {
	}

	public UserProfile(String username, String authToken, String depot) {
		this.username = username;
		this.authToken = authToken;
		this.depot = depot;
	}

	public String getUsername() {
		return username;
	}

	public String getAuthToken() {
		return authToken;
	}

	public String getDepot() {
		return depot;
	}

	@Override
	public int hashCode() {
		return Objects.hash(username, depot);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		final UserProfile other = (UserProfile) obj;
		return Objects.equals(username, other.username) && Objects.equals(depot, other.depot);
	}

	@Override
	public String toString() {
		return "UserProfile{" + "username=" + username + ", depot=" + depot + '}';
	}
}
