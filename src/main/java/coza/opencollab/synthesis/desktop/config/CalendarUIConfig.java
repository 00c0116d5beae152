/*
 * Supplies the calendar UI beans: a controller built from the calendar FXML file by the inherited
 * loadController helper, and a file icon cache.
 */
package coza.opencollab.synthesis.desktop.config;

import coza.opencollab.synthesis.desktop.FileIconCache;
import coza.opencollab.synthesis.desktop.tools.calendar.CalendarController;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Scope;

@Configuration
public class CalendarUIConfig extends CommonUIConfig {

    @Bean
    @Scope("prototype")
    public CalendarController calendarController() {
        return loadController("/fxml/tools/calendar/calendar.fxml");
    }
    @Bean
    public FileIconCache fileIconCache(){
        return new FileIconCache();
    }

}
