/*
 * Keeps the user's modules in one JSON store file on disk, and fetches over REST the modules a
 * depot allows for a user. Each read method loads the whole store through retrieveModuleStore.
 * Each write method loads the store, changes it and rewrites the whole file through
 * persistModuleStore. Modules built from a depot response get a fresh GUID, a name prefixed with
 * the depot name, and start inactive; they reach the store only when saveModule or updateModules
 * is called.
 */
package coza.opencollab.synthesis.desktop.modules.repository;

import coza.opencollab.synthesis.desktop.AppCache;
import coza.opencollab.synthesis.desktop.GUIDGenerator;
import coza.opencollab.synthesis.desktop.domain.AbstractRepository;
import coza.opencollab.synthesis.desktop.domain.Depot;
import coza.opencollab.synthesis.desktop.domain.RestServiceNames;
import coza.opencollab.synthesis.desktop.domain.module.Module;
import coza.opencollab.synthesis.desktop.domain.user.UserProfile;
import coza.opencollab.synthesis.desktop.module.repository.ModuleRepository;
import coza.opencollab.synthesis.desktop.module.repository.ToolReferenceRepository;
import coza.opencollab.synthesis.desktop.modules.domain.UserModules;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.inject.Inject;

import org.apache.commons.io.IOUtils;
import org.springframework.context.annotation.PropertySource;
import org.springframework.stereotype.Component;

@Component
@PropertySource("classpath:/synthesis-desktop.properties")
public class ModuleRepositoryImpl extends AbstractRepository implements ModuleRepository {

    @Inject
    private AppCache appCache;
    @Inject
    private ToolReferenceRepository toolReferenceRepository;
    /**
     * Only the write half of this lock is used, and only by saveModule, so two saves through this
     * instance cannot interleave their load-change-write steps and lose one change.
     */
    private final ReentrantReadWriteLock rwl = new ReentrantReadWriteLock();
    private final Lock writelock = rwl.writeLock();

    @Override
    public Module getModule(String guid) {
        return retrieveModuleStore().getModule(guid);
    }

    @Override
    public List<Module> getAllowedModules(Depot depot, UserProfile user) {
        this.LOG.trace(RestServiceNames.allowedModulesAddressPost(depot.getBaseUrl(), user.getUsername()));
        final HashMap<String, String> map = new HashMap<>();
        map.put("authToken", user.getAuthToken());
        // The auth token map is the request body and is also passed as the URI variables, so a
        // placeholder named authToken in the address would be filled from it.
        final Map allowedModuleResponse = this.restTemplate.postForObject(RestServiceNames.allowedModulesAddressPost(depot.getBaseUrl(), user.getUsername()), 
            map, HashMap.class, map);
        // An error response, as judged by isException, becomes a RuntimeException carrying the
        // server's message field.
        if(this.isException(allowedModuleResponse)) {
            throw new RuntimeException((String) allowedModuleResponse.get("message"));
        }
        
        // A response without a "modules" entry passes null, which the converter turns into an
        // empty list.
        return this.convertResponseToModuleList(depot, (List) allowedModuleResponse.get("modules"));
    }
    
    /**
     * The GUID is generated locally on each call, so converting the same response twice gives
     * different GUIDs for the same server id; for example, depot "main" and module "maths" give
     * the name "main-maths".
     */
    List<Module> convertResponseToModuleList(Depot depot, List<Map<String, String>> moduleMapList){
        List<Module> moduleList = new ArrayList<>();
        if(moduleMapList != null){
            moduleMapList.forEach(moduleMap -> {
                Module module = new Module();
                module.setGuid(GUIDGenerator.generate());
                module.setId(moduleMap.get("id"));
                module.setName(depot.getName() + "-" + moduleMap.get("name"));
                module.setCreatedDate(moduleMap.get("createdDate"));
                module.setActive(false);
                module.setDepot(depot.getId());
                moduleList.add(module);
            });
        }
        return moduleList;
    }
    
    /**
     * Never returns null. A missing file yields an empty UserModules; one that cannot be read or
     * parsed throws, so that no save writes an empty store over it.
     */
    private UserModules retrieveModuleStore(){
        Path moduleFilePath = getFileLocations().getModuleStoreLocation();
        // With NOFOLLOW_LINKS a symbolic link counts as present even if its target is missing, and
        // the read below then throws.
        if(Files.exists(moduleFilePath, LinkOption.NOFOLLOW_LINKS)){
            try (InputStream is = Files.newInputStream(moduleFilePath, StandardOpenOption.READ)) {
                // Commons IO's toString without a charset decodes with the platform default
                // charset.
                String modulesStore = IOUtils.toString(is);
                return this.jacksonMapper.readValue(modulesStore, UserModules.class);
            } catch (IOException ex) {
                this.LOG.error("Could not read module store file ", ex);
                throw new RuntimeException("Could not read the module store file.", ex);
            }
        }
        return new UserModules();
    }
    
    private void persistModuleStore(UserModules userModules){
        Path moduleFilePath = getFileLocations().getModuleStoreLocation();
        // TRUNCATE_EXISTING empties the old file as soon as it opens, so the new JSON replaces the
        // content entirely rather than being appended.
        try (OutputStream os = Files.newOutputStream(moduleFilePath, StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING)) {
            this.jacksonMapper.writeValue(os, userModules);
        } catch (IOException ex) {
            this.LOG.error("Could not read userProfile file ", ex);
        }
    }

    @Override
    public List<Module> getCurrentModules() {
        UserModules moduleStore = retrieveModuleStore();
        if(moduleStore != null){
            // Active modules of every user in the store are returned, not just the current one's.
            return moduleStore.getAllModules().stream().filter((module) -> (module.isActive())).collect(Collectors.toList());
        }
        return new ArrayList<>();
    }

    @Override
    public List<Module> getActiveModules(UserProfile user) {
        UserModules moduleStore = retrieveModuleStore();
        Stream<Module> modules = moduleStore.getModules(user).stream().filter((module) -> (module.isActive()));
        return modules.collect(Collectors.toList());
    }

    @Override
    public List<Module> getAllModules() {
        UserModules moduleStore = retrieveModuleStore();
        // A new list is returned, covering all users and both active and inactive modules.
        return new ArrayList<>(moduleStore.getAllModules());
    }

    @Override
    public void saveModule(Module module) {
        this.writelock.lock();
        try {
            // The owner is the profile cached for the module's depot; if none is cached,
            // Optional.get throws before any file access, and the finally block still releases the
            // lock.
            UserProfile user = this.appCache.users().getDepotProfile(module.getDepot()).get();
            UserModules moduleStore = this.retrieveModuleStore();
            moduleStore.replaceOrAddModule(user, module);
            this.persistModuleStore(moduleStore);
        } finally {
            this.writelock.unlock();
        }
    }

    @Override
    public void updateModules(UserProfile user, List<Module> moduleList) {
        UserModules modules = this.retrieveModuleStore();
        modules.setModules(user, moduleList);
        persistModuleStore(modules);
    }
    
}
