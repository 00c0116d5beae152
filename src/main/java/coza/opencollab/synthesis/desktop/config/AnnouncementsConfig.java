package coza.opencollab.synthesis.desktop.config;

import coza.opencollab.synthesis.desktop.tools.SupportedTool;
import coza.opencollab.synthesis.desktop.tools.announcements.repository.AnnouncementsRepository;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The Spring beans of the announcements tool: its repository and the supported tool entry.
 */
@Configuration
public class AnnouncementsConfig extends CommonConfig {

    private final String largeIcon = "images/announcements_24.png";

    @Bean
    public AnnouncementsRepository announcementsRepository() {
        return new AnnouncementsRepository();
    }

    @Bean
    public SupportedTool announcements() {
        // The third argument matches the announcementsController bean name in
        // AnnouncementsUIConfig.
        return new SupportedTool("announcements", "Announcements", "announcementsController", largeIcon);
    }
}
