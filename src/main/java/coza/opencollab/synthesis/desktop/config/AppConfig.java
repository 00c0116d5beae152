/*
 * Spring configuration that builds each desktop service as a singleton bean; all but the status
 * update service are created with no-argument constructors, while that service receives its six
 * collaborators through its constructor, one of them from the depotRepository() bean inherited
 * from CommonConfig.
 */
package coza.opencollab.synthesis.desktop.config;

import coza.opencollab.synthesis.desktop.SynthesisLocator;
import coza.opencollab.synthesis.desktop.download.DownloadManager;
import coza.opencollab.synthesis.desktop.module.repository.ModuleRepository;
import coza.opencollab.synthesis.desktop.module.repository.ToolReferenceRepository;
import coza.opencollab.synthesis.desktop.modules.ModuleToolService;
import coza.opencollab.synthesis.desktop.modules.SynchronizationServiceImpl;
import coza.opencollab.synthesis.desktop.modules.domain.ToolReferenceFactory;
import coza.opencollab.synthesis.desktop.modules.repository.ModuleRepositoryImpl;
import coza.opencollab.synthesis.desktop.modules.repository.ToolReferenceRepositoryImpl;
import coza.opencollab.synthesis.desktop.notifications.NotificationsService;
import coza.opencollab.synthesis.desktop.settings.SettingsRepository;
import coza.opencollab.synthesis.desktop.workspace.download.DownloadManagerImpl;
import coza.opencollab.synthesis.desktop.workspace.download.ToolResourceDownloadService;
import coza.opencollab.synthesis.desktop.workspace.download.ToolResourceDownloadServiceImpl;
import coza.opencollab.synthesis.desktop.modules.ModuleStatusUpdateService;
import coza.opencollab.synthesis.desktop.services.Scheduler;
import coza.opencollab.synthesis.desktop.tools.SynthToolRepository;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;

/**
 * Spring configuration for the desktop services. Keys in synthesis-desktop.properties on the
 * classpath are added to the Environment; ModuleManagerController reads "noModuleMessage" from
 * there.
 */
@Configuration
@PropertySource("classpath:/synthesis-desktop.properties")
public class AppConfig extends CommonConfig{
    
	@Bean
	public ToolReferenceRepository toolReferenceRepository() {
		return new ToolReferenceRepositoryImpl();
	}

	@Bean
	public ModuleRepository moduleRepository() {
		return new ModuleRepositoryImpl();
	}

	@Bean
	public SettingsRepository settingsRepository() {
		return new SettingsRepository();
	}

	@Bean
	public NotificationsService notificationsService() {
		return new NotificationsService();
	}

	@Bean
	public SynthesisLocator locator() {return new SynthesisLocator(); }

	@Bean
	public DownloadManager downloadManager() {return new DownloadManagerImpl(); }

    /**
     * ModuleToolService uses this factory for the supported tool names and to build tool
     * references that are not yet stored.
     */
    @Bean
    public ToolReferenceFactory toolReferenceFactory() { return new ToolReferenceFactory(); }

	@Bean
	public ToolResourceDownloadService toolResourceDownloadService() { return new ToolResourceDownloadServiceImpl(); }

    @Bean
    public ModuleToolService moduleToolService() { return new ModuleToolService(); }

	/**
	 * Declared with the implementation type so that it can be injected as
	 * SynchronizationServiceImpl, as ModuleManagerController does.
	 */
	@Bean
	public SynchronizationServiceImpl synchronizationService() { return new SynchronizationServiceImpl(); }

	@Bean
	public SynthToolRepository synthToolRepository() { return new SynthToolRepository(); }

	/**
	 * ModuleManagerController calls startStatusTimeLine on this bean once a module selection has
	 * been registered.
	 */
	@Bean
	public Scheduler scheduler() { return new Scheduler(); }

	@Bean
	public ModuleStatusUpdateService moduleStatusUpdateService() {
		// Because the class is a @Configuration, these calls go through Spring's proxy and return
		// the same singleton beans that other classes receive, not fresh copies;
		// synchronizationService() supplies the implementation bean where the
		// SynchronizationService type is expected.
		return new ModuleStatusUpdateService(synchronizationService(), moduleRepository(), toolReferenceRepository(),
				notificationsService(), synthToolRepository(), depotRepository());
	}
}
