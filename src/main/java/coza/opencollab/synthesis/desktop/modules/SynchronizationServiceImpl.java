/*
 * Talks to every registered depot that has a user profile in the app cache. For each active module
 * it posts the tool statuses and stores the content version and sync size that the server returns.
 * It also rebuilds the module list from the modules the server allows. forEachProfile is the loop
 * shared by all these operations. Version results are saved through ToolReferenceRepository and
 * then passed to SyncStatusCache on the FX thread. A ResourceAccessException reaches the caller
 * except in syncAllDepotVersionsAllowFail, which logs it for each depot and carries on.
 */
package coza.opencollab.synthesis.desktop.modules;

import coza.opencollab.synthesis.desktop.AppCache;
import coza.opencollab.synthesis.desktop.SyncStatusCache;
import coza.opencollab.synthesis.desktop.domain.Depot;
import coza.opencollab.synthesis.desktop.domain.RestServiceNames;
import coza.opencollab.synthesis.desktop.domain.module.Module;
import coza.opencollab.synthesis.desktop.domain.module.ToolReference;
import coza.opencollab.synthesis.desktop.domain.repository.DepotRepository;
import coza.opencollab.synthesis.desktop.domain.user.UserProfile;
import coza.opencollab.synthesis.desktop.module.repository.ModuleRepository;
import coza.opencollab.synthesis.desktop.module.repository.ToolReferenceRepository;
import coza.opencollab.synthesis.desktop.modules.repository.dto.ModuleStatusResponse;
import coza.opencollab.synthesis.desktop.modules.repository.dto.ToolStatusResponse;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import java.util.function.BiConsumer;
import javafx.application.Platform;
import javax.inject.Inject;
import org.apache.log4j.Logger;
import org.codehaus.jackson.map.ObjectMapper;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestTemplate;

/**
 * Brings the modules and the tools' server versions of every depot that has a user profile.
 */
public class SynchronizationServiceImpl implements SynchronizationService {

    private static final Logger log = Logger.getLogger(SynchronizationServiceImpl.class);
    private final ObjectMapper jacksonMapper = new ObjectMapper();

    @Inject
    private RestTemplate restTemplate;
    @Inject
    private DepotRepository depotRepository;
    @Inject
    private ModuleRepository moduleRepository;
    @Inject
    private ToolReferenceRepository toolReferenceRepository;
    @Inject
    private AppCache appCache;
    @Inject
    private SyncStatusCache syncStatusCache;

    /**
     * Depots that have no profile in the user cache are skipped without any message.
     */
    private void forEachProfile(BiConsumer<Depot, UserProfile> action) {
        depotRepository.getRegisteredDepots().forEach(depot -> {
            Optional<UserProfile> profile = appCache.users().getDepotProfile(depot.getId());
            if (profile.isPresent()) {
                action.accept(depot, profile.get());
            }
        });
    }

    @Override
    public void syncAllDepotVersions() {
        forEachProfile(this::syncDepotVersions);
    }

    @Override
    public void syncAllDepotVersionsAllowFail() {
        // Here a ResourceAccessException on one depot is logged and the next depot is still tried;
        // in syncAllDepotVersions the same exception stops the loop and reaches the caller.
        forEachProfile((depot, profile) -> {
            try {
                syncDepotVersions(depot, profile);
            } catch (ResourceAccessException ex) {
                log.warn("Cannot reach depot " + depot.getName() + " : " + ex.getMessage());
            }
        });
    }

    private void syncDepotVersions(Depot depot, UserProfile profile) {
        for (Module module : moduleRepository.getActiveModules(profile)) {
            List<ToolReference> tools = toolReferenceRepository.getTools(module);
            // The request is built from the module and maps each tool's name to a status built
            // from that tool, so the server's answer can be matched back by tool name.
            ModuleStatusResponse request = new ModuleStatusResponse(module);
            tools.forEach(tool -> request.getTools().put(tool.getName(), new ToolStatusResponse(tool)));
            HashMap result = restTemplate.postForObject(RestServiceNames.syncModuleVersionsAddress(
                    depot.getBaseUrl(), profile.getUsername(), module.getId()), request, HashMap.class);
            RestServiceNames.checkResultCodes(result, profile);
            // The untyped map is converted with Jackson into ModuleStatusResponse, so its tools
            // map can be read by name below.
            ModuleStatusResponse status = jacksonMapper.convertValue(result, ModuleStatusResponse.class);
            for (ToolReference tool : tools) {
                ToolStatusResponse toolStatus = status.getTools().get(tool.getName());
                // Tools that the server's answer does not list keep their old values and are not
                // stored again.
                if (toolStatus != null) {
                    tool.setServerContentVersion(toolStatus.getCurrentContentVersion());
                    tool.setContentSynchSize(toolStatus.getContentSynchSize());
                    toolReferenceRepository.updateToolReference(depot.getId(), tool);
                    // The cache's flags are bound to sync icons, so they change on the FX thread.
                    Platform.runLater(() -> syncStatusCache.updateToolRef(tool, module));
                }
            }
        }
    }

    /**
     * Stored modules keep their guid, active flag and tools; the server's list decides which
     * modules there are.
     */
    @Override
    public void synchronizeAllDepotModules() {
        forEachProfile((depot, profile) -> {
            List<Module> stored = moduleRepository.getAllModules();
            List<Module> modules = new ArrayList<>();
            for (Module module : moduleRepository.getAllowedModules(depot, profile)) {
                // indexOf uses Module.equals. When a server module matches a stored one, the local
                // guid, active flag and tool reference ids are copied onto the server's copy.
                // Unmatched modules are added exactly as getAllowedModules returned them.
                int index = stored.indexOf(module);
                if (index >= 0) {
                    Module known = stored.get(index);
                    module.setGuid(known.getGuid());
                    module.setActive(known.isActive());
                    module.setToolReferenceIds(known.getToolReferenceIds());
                }
                modules.add(module);
            }
            moduleRepository.updateModules(profile, modules);
        });
    }

    @Override
    public boolean checkNewAllDepotModules() {
        List<Module> stored = moduleRepository.getAllModules();
        // A one-element array is used because a lambda can only capture effectively final locals.
        // The |= keeps the result true once any depot reports a new module, but every depot is
        // still queried after a match.
        boolean[] found = {false};
        forEachProfile((depot, profile) -> found[0] |= moduleRepository.getAllowedModules(depot, profile).stream()
                .anyMatch(module -> !stored.contains(module)));
        return found[0];
    }
}
