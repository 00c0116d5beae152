/*
 * Shows short desktop pop-ups through ControlsFX, titled with the synthesisDesktopName property
 * unless a title is given. Information messages are dropped when the stored settings turn
 * notifications off, but warnings are shown whatever that setting says.
 */
package coza.opencollab.synthesis.desktop.notifications;

import coza.opencollab.synthesis.desktop.SynthesisLocator;
import coza.opencollab.synthesis.desktop.settings.SettingsRepository;

import javafx.util.Duration;

import org.controlsfx.control.Notifications;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;

public class NotificationsService {

    @Autowired
    private SettingsRepository settingsRespository;

    @Autowired
    private SynthesisLocator synthesisLocator;

    @Autowired
    protected Environment env;

    /**
     * Reads the setting on every call, so a change saved in the settings dialog applies to the
     * next message.
     */
    private boolean mayNotNotify() {
        return !settingsRespository.getSynthSettings().getNotificationsActive();
    }

    /**
     * Uses a display time of five seconds.
     */
    public void notify(String message) {
        notify(env.getProperty("synthesisDesktopName"), 5, message);
    }

    public void notify(int duration, String message) {
        notify(env.getProperty("synthesisDesktopName"), duration, message);
    }

    public void notify(String title, int duration, String message) {
        if (mayNotNotify()) {
            return;
        }

        try {
            Notifications.create()
                    .title(title)
                    .text(message)
                    .hideAfter(Duration.seconds(duration))
                    .showInformation();
        } catch (NullPointerException ex) {
            // If building or showing the ControlsFX pop-up throws a NullPointerException, the same
            // title and message go to the application's own showNotification instead, and the
            // duration is not passed on.
            synthesisLocator.getApp().showNotification(title, message);
        }

    }

    /**
     * No display time is set and the notifications setting is not checked.
     */
    public void warn(String title, String message) {

        Notifications.create()
                .title(title)
                .text(message)
                .showWarning();
    }

}
