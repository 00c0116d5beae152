/*
 * Keeps each user's module list in a map keyed by depot and username, and also answers guid
 * lookups across all users. getModules returns the stored list for a profile, or an empty list.
 * replaceOrAddModule and setModules change the map. @JsonIgnore keeps the derived list of all
 * modules out of the JSON.
 */
package coza.opencollab.synthesis.desktop.modules.domain;

import coza.opencollab.synthesis.desktop.domain.module.Module;
import coza.opencollab.synthesis.desktop.domain.user.UserProfile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * The modules of each user profile, stored in modules.json.
 */
public class UserModules {

    private Map<String, List<Module>> userModules = new HashMap<>();

    /**
     * Example: depot "d1" and username "user1" give the key "d1/user1".
     */
    private static String userKey(UserProfile user) {
        return user.getDepot() + "/" + user.getUsername();
    }

    public Module getModule(String guid) {
        // Returns the first module with that guid in map iteration order, or null when none match;
        // the guid must not be null.
        return getAllModules().stream().filter(module -> guid.equals(module.getGuid())).findFirst().orElse(null);
    }

    @JsonIgnore
    public List<Module> getAllModules() {
        return userModules.values().stream().flatMap(List::stream).collect(Collectors.toList());
    }

    public List<Module> getModules(UserProfile user) {
        // An unknown user gets a new empty list that is not put into the map, so adding to that
        // list stores nothing.
        return userModules.getOrDefault(userKey(user), new ArrayList<>());
    }

    /**
     * A stored module with the same guid is replaced; otherwise the module is added.
     */
    public void replaceOrAddModule(UserProfile user, Module module) {
        List<Module> modules = userModules.computeIfAbsent(userKey(user), key -> new ArrayList<>());
        // Removing by guid first means the list does not gain a second module with that guid; the
        // new module goes to the end.
        modules.removeIf(stored -> stored.getGuid().equals(module.getGuid()));
        modules.add(module);
    }

    public void setModules(UserProfile user, List<Module> modules) {
        // The given list is copied, so later changes to the caller's list do not reach the map.
        userModules.put(userKey(user), new ArrayList<>(modules));
    }
}
