/*
 * Registers the calendar tool as Spring beans: one calendar repository and a SupportedTool entry
 * that carries the tool's labels, a controller bean name and an icon path.
 */
package coza.opencollab.synthesis.desktop.config;

import coza.opencollab.synthesis.desktop.tools.SupportedTool;
import coza.opencollab.synthesis.desktop.tools.calendar.repository.CalendarRepository;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class CalendarConfig extends CommonConfig {

    private final String largeIcon = "images/calendar68_24.png";

    @Bean
    public CalendarRepository calendarRepository() {
        return new CalendarRepository();
    }

    @Bean
    public SupportedTool calendar(){
        // The third argument equals the bean name of the calendarController defined in
        // CalendarUIConfig.
        return new SupportedTool("schedule", "Calendar", "calendarController", largeIcon);
    }
}
