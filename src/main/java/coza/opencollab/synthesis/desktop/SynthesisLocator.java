/*
 * Spring-aware lookup point that lets code outside injection reach notifications, settings,
 * repositories, the workspace controller, the running SynthesisDesktop and tool tiles. Most
 * accessors ask the ApplicationContext on each call, the two repositories are field-injected, and
 * the tool repository and app are set from outside, the app by SynthesisDesktop.start.
 */
package coza.opencollab.synthesis.desktop;

import coza.opencollab.synthesis.desktop.domain.Depot;
import coza.opencollab.synthesis.desktop.home.ToolTile;
import coza.opencollab.synthesis.desktop.module.repository.ModuleRepository;
import coza.opencollab.synthesis.desktop.module.repository.ToolReferenceRepository;
import coza.opencollab.synthesis.desktop.notifications.NotificationsService;
import coza.opencollab.synthesis.desktop.settings.SettingsRepository;
import coza.opencollab.synthesis.desktop.settings.SynthSettings;
import coza.opencollab.synthesis.desktop.tools.SynthToolRepository;
import coza.opencollab.synthesis.desktop.workspace.MenuDrivenWorkspaceController;

import javax.inject.Inject;

import org.apache.log4j.Logger;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * This class is used as a way to get at parts of the application that otherwise
 * get a bit hairy to get at. Really best avoided.
 *
 */
public class SynthesisLocator implements ApplicationContextAware {

    private static final Logger log = Logger.getLogger(SynthesisLocator.class);

    private ApplicationContext context;
    @Inject
    private ModuleRepository moduleRepository;
    @Inject
    private ToolReferenceRepository toolReferenceRepository;
    private SynthToolRepository synthToolReposity;
    private SynthesisDesktop app;

    /**
     * Called by Spring while the bean is initialised; every accessor that uses getBean depends on
     * this having run.
     */
    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.context = applicationContext;
    }

    public NotificationsService notifications() {
        return context.getBean(NotificationsService.class);
    }

    /**
     * Reads the settings from the repository on every call rather than keeping a copy here.
     */
    public SynthSettings settings() {
        return context.getBean(SettingsRepository.class).getSynthSettings();
    }

    public ModuleRepository getModuleRepository() {
        return moduleRepository;
    }

    public ToolReferenceRepository getToolReferenceRepository() {
        return toolReferenceRepository;
    }

    public MenuDrivenWorkspaceController workspace() {
        return context.getBean(MenuDrivenWorkspaceController.class);
    }

    public SynthToolRepository getSynthToolReposity() {
        return synthToolReposity;
    }

    /**
     * Any second call throws, even with the same repository, because only a null field accepts a
     * value.
     */
    public void setSynthToolReposity(SynthToolRepository synthToolReposity) {
        if(this.synthToolReposity != null){
            throw new RuntimeException("Tool Repository only allowed to be set once.");
        }
        this.synthToolReposity = synthToolReposity;
    }

    public SynthesisDesktop getApp() {
        return app;
    }

    public void setApp(SynthesisDesktop app) {
        this.app = app;
    }

    /**
     * Requests the bean named "toolTile" with the depot's id and toolRef as its explicit arguments.
     */
    public ToolTile getToolTile(Depot depot, String toolRef){
        log.debug("Getting ToolTile " + toolRef);
        // Extra getBean arguments go to the bean's constructor or factory method; the depot must
        // be non-null because its id is read here.
        return (ToolTile) context.getBean("toolTile", depot.getId(), toolRef);
    }

}
