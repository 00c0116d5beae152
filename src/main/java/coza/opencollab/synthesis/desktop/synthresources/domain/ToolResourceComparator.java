package coza.opencollab.synthesis.desktop.synthresources.domain;

import java.util.Comparator;

/**
 * Order of the children of a SynthResource: folders first, then by title (or name when there is
 * no title) ignoring case. Resources with distinct ids never compare equal, so none of them
 * collapse into another in a TreeSet.
 */
public class ToolResourceComparator implements Comparator<SynthResource> {

    private static final Comparator<String> ID_ORDER = Comparator.nullsFirst(Comparator.naturalOrder());

    @Override
    public int compare(SynthResource resource1, SynthResource resource2) {
        boolean directory1 = Boolean.TRUE.equals(resource1.isDirectory());
        boolean directory2 = Boolean.TRUE.equals(resource2.isDirectory());
        if (directory1 != directory2) {
            return directory1 ? -1 : 1;
        }
        int result = String.CASE_INSENSITIVE_ORDER.compare(getText(resource1), getText(resource2));
        if (result == 0) {
            result = ID_ORDER.compare(resource1.getId(), resource2.getId());
        }
        return result;
    }

    private String getText(SynthResource resource) {
        // titleProperty falls back to the name when the title is empty
        String text = resource.titleProperty().get();
        return text == null ? "" : text;
    }
}
