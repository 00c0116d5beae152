package coza.opencollab.synthesis.desktop;

import java.util.UUID;

/**
 * Gives the local ids of modules.
 */
public class GUIDGenerator {

    public static String generate() {
        return UUID.randomUUID().toString();
    }
}
