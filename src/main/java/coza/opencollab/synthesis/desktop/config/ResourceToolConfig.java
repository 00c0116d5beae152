/*
 * Declares the Spring beans for the resources tool, with properties read from
 * synthesis-desktop.properties. It creates a repository instance and a SupportedTool entry that
 * ties the id "resources" and the label "Resources" to a controller bean and an icon path.
 */
package coza.opencollab.synthesis.desktop.config;

import coza.opencollab.synthesis.desktop.synthresources.repository.SynthResourceRepository;
import coza.opencollab.synthesis.desktop.tools.SupportedTool;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;

@Configuration
@PropertySource(value = {"classpath:/synthesis-desktop.properties"})
/**
 * This class contains all the spring beans that is used by the resources tool.
 */
public class ResourceToolConfig extends CommonConfig {

    private final String largeIcon = "images/open131_24.png";

    @Bean
    public SynthResourceRepository synthResourceRepository() {
        return new SynthResourceRepository();
    }
    
    @Bean
    public SupportedTool resources() {
        // The third argument is the bean name of the controller. Spring names a bean after its
        // method, so this must match synthResourceManagerController in ResourceToolUiIConfig, and
        // renaming that method breaks the link.
        return new SupportedTool("resources", "Resources", "synthResourceManagerController", largeIcon);
    }
}
