package coza.opencollab.synthesis.desktop.tools.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import coza.opencollab.synthesis.desktop.tools.calendar.domain.Event;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;
import java.util.stream.Collectors;
import org.junit.Test;

/** The recurrence rules FrequencyProcessor applies before the Calendar tool shows its events. */
public class FrequencyProcessorTest {

    private static Event event(String frequency, String start, String interval, String count, String until) {
        Event event = new Event();
        event.setId("ev");
        event.setTitle("Recurring");
        event.setFrequency(frequency);
        event.setStart(start + "T09:00:00.000");
        event.setEnd(start + "T10:00:00.000");
        event.setRecurrence_interval(interval);
        event.setRecurrence_count(count);
        event.setRecurs_until(until == null ? null : until + "T23:59:59.000");
        return event;
    }

    /** The start dates of the event and of the copies FrequencyProcessor adds for it. */
    private static List<String> expand(Event event) {
        List<Event> events = new ArrayList<>(Arrays.asList(event));
        FrequencyProcessor.getFrequentEvents(events);
        events.stream().skip(1).forEach(copy -> assertEquals(Arrays.asList("ev", "Recurring", "10:00"),
                Arrays.asList(copy.getId(), copy.getTitle(), copy.getEnd().substring(11, 16))));
        return events.stream().map(e -> e.getStart().substring(0, 10)).collect(Collectors.toList());
    }

    @Test
    public void dailyAndWeekdayRulesRepeatUntilTheCountOrDate() {
        // every second day, count times in all, the event first
        assertEquals(Arrays.asList("2027-01-04", "2027-01-06", "2027-01-08"),
                expand(event("day", "2027-01-04", "2", "3", null)));
        // the weekday sets from a Monday, up to and including the until date
        assertEquals(Arrays.asList("2027-01-04", "2027-01-06", "2027-01-08", "2027-01-11", "2027-01-13"),
                expand(event("MWF", "2027-01-04", null, null, "2027-01-13")));
        assertEquals(Arrays.asList("2027-01-04", "2027-01-06", "2027-01-11"), expand(event("MW", "2027-01-04", null, "3", null)));
        assertEquals(Arrays.asList("2027-01-03", "2027-01-05", "2027-01-07", "2027-01-10"),
                expand(event("STT", "2027-01-03", null, "4", null)));
        assertEquals(Arrays.asList("2027-01-03", "2027-01-04", "2027-01-06", "2027-01-10"),
                expand(event("SMW", "2027-01-03", null, "4", null)));
        assertEquals(Arrays.asList("2027-01-03", "2027-01-04", "2027-01-05", "2027-01-06", "2027-01-10"),
                expand(event("SMTW", "2027-01-03", null, "5", null)));
        // an interval of 2 on a weekday set skips every other week
        assertEquals(Arrays.asList("2027-01-05", "2027-01-07", "2027-01-19", "2027-01-21"),
                expand(event("TT", "2027-01-05", "2", "4", null)));
        // a single event, or a frequency the processor does not know, adds nothing
        assertEquals(Arrays.asList("2027-01-04"), expand(event("once", "2027-01-04", null, "3", null)));
    }

    @Test
    public void weeklyMonthlyAndYearlyRulesRepeatUntilTheCountDateOrThreeYears() {
        assertEquals(Arrays.asList("2027-01-04", "2027-01-18", "2027-02-01"),
                expand(event("week", "2027-01-04", "2", null, "2027-02-01")));
        assertEquals(Arrays.asList("2027-01-31", "2027-02-28", "2027-03-28"), expand(event("month", "2027-01-31", null, "3", null)));
        assertEquals(Arrays.asList("2027-03-01", "2029-03-01"), expand(event("year", "2027-03-01", "2", "2", null)));
        // without a count or an until date, the copies run up to three years from now
        List<String> unbounded = expand(event("month", "2027-01-15", null, null, null));
        LocalDateTime last = LocalDate.parse(unbounded.get(unbounded.size() - 1)).atTime(9, 0);
        LocalDateTime limit = LocalDateTime.now().plusYears(3);
        assertTrue(last.isBefore(limit) && !last.plusMonths(1).isBefore(limit));
    }

    @Test
    public void eventTimesTakeTheZoneOffsetOfTheirOwnDate() {
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        try {
            // a winter start (UTC+1) and a summer end (UTC+2), whatever the season now
            Event event = event("once", "2027-01-15", null, null, null);
            event.setEnd("2027-07-15T09:00:00.000");
            assertEquals(Arrays.asList(LocalDateTime.of(2027, 1, 15, 10, 0), LocalDateTime.of(2027, 7, 15, 11, 0, 1)),
                    Arrays.asList(event.getStartDate(), event.getEndDate()));
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
