/*
 * JavaFX Service whose task checks the current modules' tools for new content each time it runs.
 * It first records whether each tool is in sync, then synchronizes all depot versions while
 * allowing failures, and re-reads every tool reference to find those that are out of sync.
 * Out-of-sync tools are synced on the FX thread when autoSync is on. Tools that were in sync
 * before the run, or not seen then, are listed in one notification posted on the FX thread.
 * Runtime exceptions are logged and the task returns null.
 */
package coza.opencollab.synthesis.desktop.modules;

import coza.opencollab.synthesis.desktop.domain.module.Module;
import coza.opencollab.synthesis.desktop.domain.module.ToolReference;
import coza.opencollab.synthesis.desktop.domain.repository.DepotRepository;
import coza.opencollab.synthesis.desktop.module.repository.ModuleRepository;
import coza.opencollab.synthesis.desktop.module.repository.ToolReferenceRepository;
import coza.opencollab.synthesis.desktop.notifications.NotificationsService;
import coza.opencollab.synthesis.desktop.tools.SynthToolRepository;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;
import javafx.concurrent.Service;
import javafx.concurrent.Task;

import org.apache.log4j.Logger;

public class ModuleStatusUpdateService extends Service {

    private static final Logger logger = Logger.getLogger(ModuleStatusUpdateService.class.getName());
    private final SynchronizationService synchronizationService;
    private final ModuleRepository moduleRepository;
    private final ToolReferenceRepository toolReferenceRepository;
    private final NotificationsService notificationsService;
    private final SynthToolRepository synthToolRepository;
    private final DepotRepository depotRepository;
    /**
     * Volatile because it is set from the caller's thread and read on the task's background
     * thread; a change also affects a task that is already running.
     */
    private volatile boolean autoSync = false;

    public ModuleStatusUpdateService(SynchronizationService synchronizationService, 
            ModuleRepository moduleRepository,
            ToolReferenceRepository toolReferenceRepository, 
            NotificationsService notificationsService, 
            SynthToolRepository synthToolRepository,
            DepotRepository depotRepository) {
        this.synchronizationService = synchronizationService;
        this.moduleRepository = moduleRepository;
        this.toolReferenceRepository = toolReferenceRepository;
        this.notificationsService = notificationsService;
        this.synthToolRepository = synthToolRepository;
        this.depotRepository = depotRepository;
    }

    @Override
    protected Task createTask() {
        Task task = new Task() {
            @Override
            protected Object call() throws Exception {
                logger.info("Excecuting ModuleStatusUpdateService");
                try {
                    // Captured before the depot sync, so the later comparison shows only tools
                    // that went stale during this run.
                    Map<String, Boolean> currentStatus = buildCurrentStatusMap();
                    synchronizationService.syncAllDepotVersionsAllowFail();
                    List<Module> modules = moduleRepository.getCurrentModules();
                    List<ToolReference> notifyTools = new ArrayList<>();

                    for (Module module : modules) {
                        depotRepository.getDepot(module.getDepot());
                        for (String toolId : module.getToolReferenceIds()) {
                            ToolReference toolRef = toolReferenceRepository.getToolReference(module.getDepot(), toolId);
                            if (toolRef.isOutOfSync()) {
                                autoSync(module.getDepot(), toolRef);
                                // only notify tools that were not already stale before this run
                                if (currentStatus.getOrDefault(toolRef.getToolId(), true)) {
                                    notifyTools.add(toolRef);
                                }
                            }
                        }
                    }
                    // The UI notification must be made on the FX thread; the message lists one
                    // display name per line and is sent only if at least one tool qualifies.
                    Platform.runLater(() -> {
                        String message = "New content available for";
                        for(ToolReference toolRef: notifyTools){
                            message = message + "\n"+ toolRef.getDisplayName();
                        }
                        if(!notifyTools.isEmpty()) {
                            notificationsService.notify(20, message);
                        }
                    });

                } catch (RuntimeException re) {
                    logger.error("Failed running ModuleStatusUpdateService", re);
                }
                return null;
            }

            private Map<String, Boolean> buildCurrentStatusMap() {
                Map<String, Boolean> currentStatusMap = new HashMap<>();
                List<Module> moduleList = moduleRepository.getCurrentModules();
                moduleList.forEach(m -> {
                    for (String toolId : m.getToolReferenceIds()) {
                        ToolReference toolRef = toolReferenceRepository.getToolReference(m.getDepot(), toolId);
                        // Keyed by tool id alone, so a tool id seen in two modules keeps the last
                        // status read.
                        currentStatusMap.put(toolRef.getToolId(), toolRef.isInSync());
                    }
                });
                return currentStatusMap;
            }

            private void autoSync(String depotId, ToolReference toolRef) {
                // With autoSync off this does nothing; otherwise the tool's sync runs later on the
                // FX thread, not inside the background task.
                if (autoSync) {
                    Platform.runLater(
                            ()->synthToolRepository.getTool(depotId, toolRef).sync());
                }

            }
            @Override
            protected void succeeded() {
                super.succeeded();
            }
        };
        return task;

    }

    public void setAutoSync(boolean autoSync) {
        this.autoSync = autoSync;
    }

}
