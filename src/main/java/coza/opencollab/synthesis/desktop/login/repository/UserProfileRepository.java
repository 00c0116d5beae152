/*
 * Logs users in against a depot's REST service and keeps the resulting profiles in a local file.
 * registerProfile posts the password to the depot's login address. On success it builds a
 * UserProfile from the returned auth token and merges it into the stored UserProfiles; on a
 * rejection it throws a LoginException carrying the server's message. Each write reads the whole
 * store, changes it and persists it again, starting from an empty UserProfiles when retrieveStore
 * returns nothing. init must run first, since it sets the file path.
 */
package coza.opencollab.synthesis.desktop.login.repository;

import coza.opencollab.synthesis.desktop.domain.AbstractRepository;
import coza.opencollab.synthesis.desktop.domain.Depot;
import coza.opencollab.synthesis.desktop.domain.RestServiceNames;
import coza.opencollab.synthesis.desktop.domain.user.UserProfile;
import coza.opencollab.synthesis.desktop.domain.user.UserProfiles;
import coza.opencollab.synthesis.desktop.login.domain.LoginException;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.springframework.context.annotation.PropertySource;
import org.springframework.stereotype.Component;

@Component
@PropertySource({"classpath:/synthesis-desktop.properties"})
public class UserProfileRepository extends AbstractRepository {

    private Path userFile;

    public void init() {
        // The path comes from the configured file locations, and every store read and write uses
        // it.
        userFile = FileSystems.getDefault().getPath(getFileLocations().getUserProfileFileLocation());
    }

    @SuppressWarnings("unchecked")
	HashMap login(String name, String password, Depot depot) {

        String address = RestServiceNames.loginAddress
                (depot.getBaseUrl(), name, "");

        LOG.info("Login Calling : " + address);

        Map<String, String> vars = new HashMap<>();
        vars.put("password", password);

        // vars is sent as the request body and also passed as the URI-variable map, and the reply
        // is read into a raw HashMap.
        return restTemplate.postForObject(
                address, vars, HashMap.class, vars);
    }

    public Optional<UserProfiles> getRegisteredProfiles() {
        try {
            return retrieveStore(UserProfiles.class, userFile);
        } catch (IOException ex) {
            LOG.error(ex);
            // An unreadable store is logged and rethrown unchecked with a fixed message.
            throw new RuntimeException("Unable to load user profiles");
        }
    }

    public UserProfile registerProfile(String username, String password, Depot depot) {
		Map<String, String> resultMap = login (username, password, depot);
        if (isSuccess(resultMap)) {
			return createOrUpdateUserProfile(username, depot, resultMap);
		} else {
			// On failure the reply's message entry becomes the LoginException text, which the
			// login screens show.
			throw new LoginException(resultMap.get("message"));
		}
	}

    public void deregisterProfile(UserProfile profile) {
        try {
            Optional<UserProfiles> profileOpt = retrieveStore(UserProfiles.class, userFile);
            UserProfiles profiles;
            if (profileOpt.isPresent()) {
                profiles = profileOpt.get();
            } else {
                profiles = new UserProfiles();
            }
            profiles.removeProfile(profile);
            persistStore(profiles, userFile);
        } catch (IOException ex) {
            LOG.error("Could not write to local user profile file", ex);
            throw new RuntimeException("Cannot remove local user profile");
        }
    }

    private UserProfile createOrUpdateUserProfile
        (String username, Depot depot, Map<String, String> resultMap) {
        // The profile keeps only the depot's id, not the whole Depot, along with the authToken
        // from the reply.
        UserProfile profile = new UserProfile(username,
                resultMap.get("authToken"),
                depot.getId());

        try {
            Optional<UserProfiles> profileOpt = retrieveStore(UserProfiles.class, userFile);

            UserProfiles profiles;
            if (profileOpt.isPresent()) {
                profiles = profileOpt.get();
            } else {
                profiles = new UserProfiles();
            }

            profiles.registerProfile(profile);

            persistStore(profiles, userFile);
        } catch (IOException ex) {
            LOG.error("Could not write to local user profile file", ex);
            // A write failure is raised as a LoginException, so the login screens show it as a
            // login error dialog.
            throw new LoginException("Cannot create local user profile file");
        }

        return profile;
    }
}
