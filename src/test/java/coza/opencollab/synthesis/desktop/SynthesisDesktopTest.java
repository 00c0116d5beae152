/*
 * Checks a plain start of the program against the stub server: with no stored profile the stage
 * shows the login view, the tool reference factory supports exactly three tool names, and each
 * supported tool's Spring lookup yields a SynthTool bean.
 */
package coza.opencollab.synthesis.desktop;

import static coza.opencollab.synthesis.desktop.DesktopTestSupport.bean;
import static coza.opencollab.synthesis.desktop.DesktopTestSupport.fx;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import coza.opencollab.synthesis.desktop.login.LoginController;
import coza.opencollab.synthesis.desktop.modules.domain.ToolReferenceFactory;
import coza.opencollab.synthesis.desktop.tools.SupportedTool;
import coza.opencollab.synthesis.desktop.tools.SynthTool;
import java.util.Arrays;
import java.util.HashSet;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.ApplicationContext;

public class SynthesisDesktopTest {

    @BeforeClass
    public static void setUp() throws Exception {
        DesktopTestSupport.init();
    }

    @Test
    public void startBuildsEveryBeanAndShowsLoginWithoutProfile() throws Exception {
        SynthesisDesktop app = DesktopTestSupport.startProgram();

        assertSame(bean(app, LoginController.class).getRoot(), fx(() -> DesktopTestSupport.stage.getScene().getRoot()));
        // Both sides are turned into sets, so the order in which the factory gives the names does
        // not matter.
        assertEquals(new HashSet<>(Arrays.asList("resources", "schedule", "announcements")),
                new HashSet<>(bean(app, ToolReferenceFactory.class).getSupportedToolNames()));
        ApplicationContext context = DesktopTestSupport.context(app);
        for (SupportedTool tool : context.getBeansOfType(SupportedTool.class).values()) {
            // Each lookup goes through fx, so it runs on the FX application thread and anything it
            // throws fails the test here.
            assertTrue(fx(() -> context.getBean(tool.getSpringLookup())) instanceof SynthTool);
        }
    }
}
