/*
 * Declares the UI beans for the resources tool and imports ResourceToolConfig, so the repository
 * and tool entry load with them. Each controller comes from its FXML file through the inherited
 * loadController. The icon cache is a plain singleton.
 */
package coza.opencollab.synthesis.desktop.config;

import coza.opencollab.synthesis.desktop.FileIconCache;
import coza.opencollab.synthesis.desktop.synthresources.SyncConfirmController;
import coza.opencollab.synthesis.desktop.synthresources.SynthResourceManagerController;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.PropertySource;
import org.springframework.context.annotation.Scope;

@Configuration
@PropertySource(value = {"classpath:/synthesis-desktop.properties"})
@Import({ResourceToolConfig.class})
public class ResourceToolUiIConfig extends CommonUIConfig {

    /**
     * This controller is prototype scoped - a new instance is created for each request.
     *
     * @return The resource manager controller loaded from its FXML.
     */
    @Bean
    @Scope("prototype")
    public SynthResourceManagerController synthResourceManagerController() {
        return (SynthResourceManagerController) loadController("/fxml/synthresources/SynthResourceManager.fxml");
    }

    @Bean
    public SyncConfirmController syncConfirmController() {
        // This bean has no scope annotation, so it is a singleton. Every caller shares one confirm
        // controller and its view, which is why its two updateMessage overloads reset the checkbox
        // visibility each time.
        return loadController("/fxml/synthresources/SyncConfirm.fxml");
    }

    @Bean
    public FileIconCache fileIconCache() {
        return new FileIconCache();
    }

}
