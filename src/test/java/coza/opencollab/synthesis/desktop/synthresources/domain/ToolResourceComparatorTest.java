/*
 * Checks the order ToolResourceComparator gives by adding resources built from JSON to a TreeSet
 * that sorts with it, then reading back their ids.
 */
package coza.opencollab.synthesis.desktop.synthresources.domain;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.TreeSet;
import java.util.stream.Collectors;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Test;

/** The order of a resource's children: folders first, then title or name ignoring case, by id on a tie. */
public class ToolResourceComparatorTest {

    /**
     * Jackson's ObjectMapper fills a SynthResource from the JSON fields given; fields left out
     * keep their defaults.
     */
    private static SynthResource resource(String json) throws Exception {
        return new ObjectMapper().readValue(json, SynthResource.class);
    }

    @Test
    public void foldersFirstThenTitleOrNameIgnoringCaseAndDistinctIdsNeverEqual() throws Exception {
        // A TreeSet drops any element its comparator rates equal to one already present, so
        // getting all six ids back shows no two distinct ids compared as 0.
        TreeSet<SynthResource> children = new TreeSet<>(new ToolResourceComparator());
        children.addAll(Arrays.asList(
                resource("{\"id\":\"4\",\"name\":\"c.txt\"}"),
                resource("{\"id\":\"2\",\"title\":\"a FILE\"}"),
                resource("{\"id\":\"f2\",\"title\":\"Zeta\",\"directory\":true}"),
                resource("{\"id\":\"1\",\"title\":\"A file\"}"),
                resource("{\"id\":\"f1\",\"title\":\"beta\",\"directory\":true}"),
                resource("{\"id\":\"3\",\"title\":\"B\"}")));
        // Trace: the folders come first, "beta" before "Zeta" ignoring case; "A file" and "a FILE"
        // tie and are split by id, 1 before 2; then "B"; then "c.txt", ordered by name because it
        // has no title.
        assertEquals(Arrays.asList("f1", "f2", "1", "2", "3", "4"),
                children.stream().map(SynthResource::getId).collect(Collectors.toList()));
        // With the same id, titles that differ only in case compare as 0.
        assertEquals(0, new ToolResourceComparator().compare(resource("{\"id\":\"1\",\"title\":\"A\"}"),
                resource("{\"id\":\"1\",\"title\":\"a\"}")));
    }
}
