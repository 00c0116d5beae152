/*
 * Maps each resource kind to the type string the backend uses for it. getType does the reverse
 * lookup from a backend string to a constant.
 */
package coza.opencollab.synthesis.desktop.synthresources.domain;

import java.util.Optional;

public enum ResourceType {
    FILE("org.sakaiproject.content.types.fileUpload")           /* download resource */
    , FOLDER("org.sakaiproject.content.types.folder")           /* folder */
    , URL("org.sakaiproject.content.types.urlResource")         /* url link */
    , HTML("org.sakaiproject.content.types.HtmlDocumentType")   /* html */
    , TEXT("org.sakaiproject.content.types.TextDocumentType")   /* text document */
    , CITATION("org.sakaiproject.citation.impl.CitationList")   /* citation list */;

    String resourceType;

    private ResourceType(String resourceType) {
        this.resourceType = resourceType;
    }

    public String getResourceType() {
        return resourceType;
    }


    /**
     * Scans all constants in declaration order and compares each stored string with equals.
     * Unknown input gives Optional.empty rather than an exception. So does null, because
     * equals(null) is false.
     */
    public static Optional<ResourceType> getType(String resourceType) {
        for (ResourceType type : ResourceType.values()) {
            if (type.getResourceType().equals(resourceType)) {
                return Optional.of(type);
            }
        }
        return Optional.empty();
    }

}
