package coza.opencollab.synthesis.desktop.config;

import coza.opencollab.synthesis.desktop.tools.announcements.AnnouncementsController;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Scope;

/**
 * The UI beans of the announcements tool. The FileIconCache its controller injects comes from
 * the resources and calendar UI configurations.
 */
@Configuration
public class AnnouncementsUIConfig extends CommonUIConfig {

    /**
     * Prototype scope makes every lookup reload the FXML and return a fresh controller.
     */
    @Bean
    @Scope("prototype")
    public AnnouncementsController announcementsController() {
        return loadController("/fxml/tools/announcements/Announcements.fxml");
    }

}
