/*
 * Applies the user's module selection and reconciles each module's tool id list with the tools its
 * depot enables and this software supports. registerAndMergeModules activates the selected modules
 * (reconciling them without notifications) and deactivates the rest, clearing their tool lists.
 * toggleToolsForModule gives every tool a status: ACTIVE for known ids, then INACTIVE if no longer
 * enabled, NEW if enabled but unknown, and NOT_SUPPORTED if its id doesn't match a supported name.
 * Each status then edits the module's ids, may load or create a tool reference and may notify, and
 * the module is saved at the end. retrieveCurrentDepotTools groups the current modules' tool
 * references by depot.
 */
package coza.opencollab.synthesis.desktop.modules;

import coza.opencollab.synthesis.desktop.domain.Depot;
import coza.opencollab.synthesis.desktop.domain.module.Module;
import coza.opencollab.synthesis.desktop.domain.module.ToolReference;
import coza.opencollab.synthesis.desktop.domain.repository.DepotRepository;
import coza.opencollab.synthesis.desktop.module.repository.ModuleRepository;
import coza.opencollab.synthesis.desktop.module.repository.ToolReferenceRepository;
import coza.opencollab.synthesis.desktop.modules.domain.ToolReferenceFactory;
import coza.opencollab.synthesis.desktop.notifications.NotificationsService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.apache.log4j.Logger;

/**
 * Checks which module or tool is now new or disabled and takes action.
 *
 */
public class ModuleToolService {

    private static final Logger log = Logger.getLogger(ModuleToolService.class);

    @Inject
    private DepotRepository depotRepository;

    @Inject
    private ModuleRepository moduleRepository;

    @Inject
    private ToolReferenceRepository toolReferenceRepository;

    @Inject
    private ToolReferenceFactory toolReferenceFactory;

    @Inject
    private NotificationsService notificationsService;

    public ModuleToolService() {
    }

    public void registerAndMergeModules(List<Module> modules, Boolean removeLocalStorage) {
        // Selected modules are handled before unselected ones. Each is re-read from the repository
        // by guid, so the changes go to the stored module rather than to the list item.
        modules.stream().filter(m -> m.isActive()).forEach(m -> activateModule(m));
        modules.stream().filter(m -> !m.isActive()).forEach(m -> deactivateModule(m, removeLocalStorage));
    }

    protected void activateModule(Module module) {
        Module storedModule = moduleRepository.getModule((module.getGuid()));
        storedModule.setActive(true);
        // Notifications are off here; the stored module is saved at the end of
        // toggleToolsForModule.
        toggleToolsForModule(storedModule, false);
    }

    /**
     * Empties the module's tool list; the tools' folders are deleted only when removeLocalStorage
     * is set.
     */
    protected void deactivateModule(Module module, Boolean removeLocalStorage) {
        Module storedModule = moduleRepository.getModule((module.getGuid()));
        Depot depot = depotRepository.getDepot(storedModule.getDepot());
        storedModule.setActive(false);
        // The filter depends only on the flag, so either every tool reference of the module is
        // removed or none is.
        storedModule.getToolReferenceIds().stream().filter(tool -> removeLocalStorage).forEach((tool) -> {
            toolReferenceRepository.removeToolRef(depot.getId(), tool);
        });
        // The ids are cleared even when the files are kept, so a later activation finds an empty
        // list and every enabled tool comes back as NEW.
        storedModule.getToolReferenceIds().clear();
        moduleRepository.saveModule(storedModule);
    }

    public void checkAllTools() {
        try {
            Collection<Module> modules = moduleRepository.getCurrentModules();
            // Runs with notifications on. An exception is logged rather than thrown, and it also
            // skips the modules not yet processed.
            modules.forEach(mod -> toggleToolsForModule(mod, true));
        } catch (RuntimeException re) {
            log.error("Cannot check tools", re);
        }
    }

    public void toggleToolsForModule(Module module, boolean notify) {
        log.trace("toggleToolsForModule " + module.getDepot() + " " + module.getId());
        Map<String, ToolStatusChange> toolActivationMap = new HashMap<>();
        // Every id the module already has starts as ACTIVE; the next two steps may change that.
        module.getToolReferenceIds().forEach(ref -> toolActivationMap.put(ref, new ToolStatusChange(
                ref, "ACTIVE")));
        handleEnabledTools(module, toolActivationMap);
        // Runs after the enabled check, so it also covers the keys just added as NEW.
        deactiveNotSupportedTools(module, toolActivationMap);
        toolActivationMap.values().stream().forEach(status -> processToolStatusChange(status, module, notify));
        moduleRepository.saveModule(module);
    }

    private void handleEnabledTools(Module module, Map<String, ToolStatusChange> toolActivationMap) {
        Depot depot = depotRepository.getDepot(module.getDepot());
        Collection<String> enabledTools = toolReferenceRepository.getEnabledTools(depot, module);
        toolActivationMap.keySet()
                .stream()
                .filter(key -> !enabledTools.contains(key))
                .forEach(key -> {
                    toolActivationMap.get(key).changeStatus("INACTIVE");
                });
        // Enabled tools the module doesn't list yet are added as NEW.
        enabledTools.stream().filter(key -> (!toolActivationMap.containsKey(key)))
                .forEach(key -> {
                    toolActivationMap.put(key, new ToolStatusChange(key, "NEW"));
                });
    }

    private void deactiveNotSupportedTools(Module module, Map<String, ToolStatusChange> toolActivationMap) {
        Collection<String> supportedToolNames = toolReferenceFactory.getSupportedToolNames().stream()
            .map(s -> module.getGuid() + "-" + s).collect(Collectors.toList());
        toolActivationMap.keySet().stream().filter(key -> !supportedToolNames.contains(key))
        .forEach(key -> {
            toolActivationMap.get(key).changeStatus("NOT_SUPPORTED");
        });
    }
    
    private void processToolStatusChange(ToolStatusChange status, Module module, boolean notify) {
        String toolId = status.getToolId();
        // This is a substring test; ids that don't contain the module guid are rebuilt with
        // generateToolId before use.
        if (!toolId.contains(module.getGuid())) {
            toolId = ToolReference.generateToolId(module.getGuid(), status.getToolId());
        }
        applyModuleChanges(status, module, toolId);
        // Only these states need a tool reference and a notification; the rest only change the
        // module's id list. A removed tool is only reported when its reference is saved, as
        // building one would put its id back into the module.
        if (status.isActive() || ((status.hasBecomeNotSupported() || status.hasBeenDeactivated())
                && toolReferenceRepository.isToolReferenceSaved(module.getDepot(), toolId))) {
            ToolReference toolRef = findOrCreateToolReference(module, toolId);
            notifyChange(status, toolRef, notify);
        }
    }
    
    private void applyModuleChanges(ToolStatusChange status, Module module, String toolId) {
        // NEW ids are added to the module; statuses that call for removal take the id out.
        if (status.isNew()) {
            module.addToolReferenceId(toolId);
        } else if (status.shouldRemoveFromModule()) {
            module.removeToolRefId(toolId);
        }
    }
    
    /**
     * Returns the saved reference if there is one; otherwise it adds the id to the module and
     * builds and persists a new reference.
     */
    private ToolReference findOrCreateToolReference(Module module, String toolId) {
        Depot depot = depotRepository.getDepot(module.getDepot());
        boolean saved = toolReferenceRepository.isToolReferenceSaved(depot.getId(), toolId);
        ToolReference toolRef = null;
        if (!saved) {
            module.addToolReferenceId(toolId);
            toolRef = toolReferenceFactory.buildToolReference(module, toolId);
            toolReferenceRepository.createToolReference(depot.getId(), toolRef);
            return toolRef;
        } else {
            toolRef = toolReferenceRepository.getToolReference(depot.getId(), toolId);
            return toolRef;
        }
    }

    /**
     * At most one message per status; a tool that stays ACTIVE produces none.
     */
    private void notifyChange(ToolStatusChange status, ToolReference toolRef, boolean notify) {
        if (status.isNew()) {
            notify("New Tool", toolRef.getDisplayName() + " has been activated.", notify);
        } else if (status.hasBeenDeactivated()) {
            notify("Tool Deactivated", toolRef.getDisplayName() + " has been de-activated.", notify);
        } else if (status.hasBecomeNotSupported()) {
            notify("Tool Not Supported", toolRef.getDisplayName()
                    + " is not supported by your version of the software.", notify);
        }

    }

    /**
     * Every message is logged; it is shown to the user only when shouldNotify is set.
     */
    private void notify(String title, String message, boolean shouldNotify) {
        log.info(message);
        if (shouldNotify) {
            notificationsService.notify(title, 10, message);

        }
    }

    public Map<Depot, List<ToolReference>> retrieveCurrentDepotTools() {
        Map<Depot, List<ToolReference>> depotMap = new HashMap<>();
        // Every registered depot gets a list, even if no module uses it.
        depotRepository.getRegisteredDepots().forEach(depot -> depotMap.put(depot, new ArrayList<>()));
        List<Module> moduleList = moduleRepository.getCurrentModules();
        moduleList.forEach(module -> {
            List<ToolReference> toolList = toolReferenceRepository.getTools(module);
            // Each current module's depot must be registered; otherwise get() throws
            // NoSuchElementException.
            Depot depot = depotMap.keySet().stream()
                    .filter(d -> d.getId().equals(module.getDepot())).findFirst().get();
            depotMap.get(depot).addAll(toolList);
        });
        return depotMap;

    }
}
