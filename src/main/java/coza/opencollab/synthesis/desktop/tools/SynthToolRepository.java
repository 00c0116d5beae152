/*
 * Hands out SynthTool beans from the Spring application context, keeping one instance per depot
 * and tool so that repeat requests reuse it. getTool fills the cache on a miss and resets the
 * cached instance on a hit. getToolIfCached only looks and never creates or resets. The context
 * arrives through setApplicationContext, which must happen before the first cache miss.
 */
package coza.opencollab.synthesis.desktop.tools;

import coza.opencollab.synthesis.desktop.domain.Depot;
import coza.opencollab.synthesis.desktop.domain.module.ToolReference;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class SynthToolRepository implements ApplicationContextAware {

    private ApplicationContext applicationContext;

    /**
     * Keyed by buildCacheKey. Nothing in this class ever removes an entry.
     */
    private Map<String, SynthTool> toolCache = null;

    public SynthToolRepository() {
        this.toolCache = new HashMap<>();
    }

    private String buildCacheKey(String depotId, ToolReference toolref) {
        // Joins the two ids with no separator, so depot "d1" and tool "t9" give the key "d1t9".
        return depotId + toolref.getToolId();
    }

    public SynthTool getTool(String depotId, ToolReference reference) {
        String key = buildCacheKey(depotId, reference);
        if (toolCache.containsKey(key)) {
            SynthTool cachedTool = toolCache.get(key);
            // A reused instance is reset before it is handed out again, while a freshly fetched
            // bean skips this step.
            cachedTool.reset();
            return cachedTool;
        }
        SynthTool synthTool =  getTool(reference.getLookupName());
        synthTool.setReference(depotId, reference.getToolId());
        toolCache.put(key, synthTool);
        return synthTool;
    }

    public Optional<SynthTool> getToolIfCached(Depot depot, ToolReference toolref) {
        String key = buildCacheKey(depot.getId(), toolref);
        if (toolCache.containsKey(key)) {
            return Optional.of(toolCache.get(key));
        }
        return Optional.empty();
    }

    private SynthTool getTool(String lookupName) {
        return applicationContext.getBean(lookupName, SynthTool.class);
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }
}
