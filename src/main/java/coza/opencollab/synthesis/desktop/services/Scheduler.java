/*
 * Runs the module status update service once straight away and then again on every cycle of a
 * JavaFX Timeline. The timeline's period is the sync interval, in minutes, read from the settings.
 * Calling startStatusTimeLine again replaces the timeline, which is how a changed interval takes
 * effect.
 */
package coza.opencollab.synthesis.desktop.services;

import coza.opencollab.synthesis.desktop.SynthesisLocator;
import coza.opencollab.synthesis.desktop.modules.ModuleStatusUpdateService;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.concurrent.Worker;
import javafx.util.Duration;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class Scheduler {

    @Autowired
    private SynthesisLocator locator;

    private Timeline statusTimeline = null;

    @Autowired
    private ModuleStatusUpdateService moduleStatusService;

    private void initialize() {
    }

    public void startStatusTimeLine() {

        initialize();

        // Stops the old timeline so that repeated starts don't leave two timelines running.
        if (statusTimeline != null) {
            statusTimeline.stop();
        }

        Integer durationInMinutes = locator.settings().getSyncInterval();

        // Example: an interval of 5 gives runs at 0, 5, 10 minutes and so on, because runService
        // is also called directly before play.
        statusTimeline = new Timeline(new KeyFrame(Duration.minutes(durationInMinutes), event -> runService()));
        statusTimeline.setCycleCount(Animation.INDEFINITE);
        runService();
        statusTimeline.play();
    }

    private void runService() {

        // The auto-sync flag is copied in before each run, so toggling it applies from the next
        // run.
        moduleStatusService.setAutoSync(locator.settings().getAutoSync());

        // A JavaFX Service may only be started from READY; otherwise restart cancels any running
        // task, resets the service and starts it again.
        if (Worker.State.READY.equals(moduleStatusService.getState())) {
            moduleStatusService.start();
        } else {
            moduleStatusService.restart();
        }
    }

    public void stopAll() {
        statusTimeline.stop();
    }

}
