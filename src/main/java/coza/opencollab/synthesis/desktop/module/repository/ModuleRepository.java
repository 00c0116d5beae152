/*
 * Declares storage operations for Module entities: saving one, fetching one by string id, and
 * listing the current, all, profile-active or depot-and-profile-allowed modules. It also updates
 * the list of modules held for a user profile.
 */
package coza.opencollab.synthesis.desktop.module.repository;

import coza.opencollab.synthesis.desktop.domain.Depot;
import coza.opencollab.synthesis.desktop.domain.module.Module;
import coza.opencollab.synthesis.desktop.domain.user.UserProfile;

import java.util.List;

/**
 * Methods for managing {@link Module} entities
 *
 */
public interface ModuleRepository {

    public void saveModule(Module module);

    public Module getModule(String id);

    public List<Module> getCurrentModules();
    
    public List<Module> getAllModules();

    public List<Module> getActiveModules(UserProfile profile);
    
    public List<Module> getAllowedModules(Depot depot, UserProfile profile);

    public void updateModules(UserProfile profile, List<Module> modules);
}
