/*
 * Unchecked exception that carries a UserProfile, readable through getUser, and has no message of
 * its own.
 */
package coza.opencollab.synthesis.desktop.login.domain;

import coza.opencollab.synthesis.desktop.domain.user.UserProfile;

public class AuthorizationRequiredException extends RuntimeException {
    private final UserProfile user;

    public AuthorizationRequiredException(UserProfile user){
        this.user = user;
    }

    public UserProfile getUser() {
        return user;
    }
}
