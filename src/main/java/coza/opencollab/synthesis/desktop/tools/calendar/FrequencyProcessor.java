/*
 * Expands recurring calendar events into separate occurrence events and appends them to the same
 * collection the caller passed in. getFrequentEvents maps each event's frequency code to a step
 * unit and, for the weekday codes, a set of allowed days. getFrequentEventList then walks forward
 * from the event's start and copies the event's data into a new event at each allowed step. It
 * keeps going while a recurrence end date, a recurrence count or, when neither is set, a
 * three-year horizon allows. Dates are parsed by getLocalDateTime and written back in the same
 * millisecond pattern.
 */
package coza.opencollab.synthesis.desktop.tools.calendar;

import coza.opencollab.synthesis.desktop.tools.calendar.domain.Event;

import java.time.DayOfWeek;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class FrequencyProcessor {

	/**
	 * Step units understood by incrementDateTime.
	 */
	private static final int DAILY = 1;
	private static final int WEEKLY = 2;
	private static final int MONTHLY = 3;
	private static final int YEARLY = 4;

	/**
	 * New occurrences are gathered separately and appended after the loop, since adding to events
	 * while iterating it would break the iteration. Unknown codes add nothing, and a null
	 * frequency makes the string switch throw NullPointerException.
	 */
	public static void getFrequentEvents(Collection<Event> events) {
		Collection<Event> frequentEvents = new ArrayList<>();
		for (Event event : events) {
			switch (event.getFrequency()) {
			case "day":
				frequentEvents.addAll(getFrequentEventList(event, null, DAILY, getFrequencyInterval(event)));
				break;
			// Weekday codes step one day at a time. They use the recurrence interval only to skip
			// whole weeks, inside getFrequentEventList.
			case "SMW":
				frequentEvents.addAll(
						getFrequentEventList(event, Arrays.asList(DayOfWeek.SUNDAY, DayOfWeek.MONDAY, DayOfWeek.WEDNESDAY), DAILY, 1));
				break;
			case "SMTW":
				frequentEvents.addAll(getFrequentEventList(event,
						Arrays.asList(DayOfWeek.SUNDAY, DayOfWeek.MONDAY,
								DayOfWeek.TUESDAY, DayOfWeek.WEDNESDAY),
								DAILY, 1));
				break;
			case "STT":
				frequentEvents.addAll(
						getFrequentEventList(event, Arrays.asList(DayOfWeek.SUNDAY, DayOfWeek.TUESDAY, DayOfWeek.THURSDAY), DAILY, 1));
				break;
			case "MW":
				frequentEvents.addAll(
						getFrequentEventList(event, Arrays.asList(DayOfWeek.MONDAY, DayOfWeek.WEDNESDAY), DAILY, 1));
				break;
			case "MWF":
				frequentEvents.addAll(
						getFrequentEventList(event, Arrays.asList(DayOfWeek.MONDAY, DayOfWeek.WEDNESDAY, DayOfWeek.FRIDAY), DAILY, 1));
				break;
			case "TT":
				frequentEvents.addAll(
						getFrequentEventList(event, Arrays.asList(DayOfWeek.TUESDAY, DayOfWeek.THURSDAY), DAILY, 1));
				break;
			case "week":
				frequentEvents.addAll(getFrequentEventList(event, null, WEEKLY, getFrequencyInterval(event)));
				break;
			case "month":
				frequentEvents.addAll(getFrequentEventList(event, null, MONTHLY, getFrequencyInterval(event)));
				break;
			case "year":
				frequentEvents.addAll(getFrequentEventList(event, null, YEARLY, getFrequencyInterval(event)));
				break;
			}
		}

		events.addAll(frequentEvents);

	}

	/**
	 * A null weekDays makes every step an occurrence. Otherwise only steps that land on a listed
	 * day, in a week whose count is a multiple of the interval, count as occurrences.
	 */
	private static Collection<Event> getFrequentEventList(Event event, List<DayOfWeek> weekDays, int increment,
			int frequencyInterval) {

		List<Event> frequentEvents = new ArrayList<>();
		LocalDateTime untilDate = getLocalDateTime(event.getRecurs_until());
		LocalDateTime startDate = getLocalDateTime(event.getStart());
		LocalDateTime endDate = getLocalDateTime(event.getEnd());

		int recCount = getRecurrenceCount(event);
		int currentCount = 0;
		int weekCount = 0;

		// The loop runs while the end date is still after the current start, or while fewer
		// matched steps than the recurrence count have been seen. With neither set, it runs until
		// the start passes three years from now. An end date on or before the start with no count
		// yields no occurrences.
		while ((untilDate != null && untilDate.isAfter(startDate)) || (recCount != 0 && currentCount < recCount)
				|| (recCount == 0 && untilDate == null && startDate.isBefore(LocalDateTime.now().plusYears(3)))) {

			if (weekDays == null || (weekDays.contains(startDate.getDayOfWeek())
					&& weekCount % getFrequencyInterval(event) == 0)) {
				Event newEvent = new Event();
				newEvent.setStart(startDate.format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS")));
				newEvent.setEnd(endDate.format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS")));
				copyEventData(event, newEvent);
				if (currentCount > 0) {
					// Don't add the first ocurence as it has already been added
					frequentEvents.add(newEvent);
				}
				// With a recurrence count of 3, matched steps 0, 1 and 2 run, and only steps 1 and
				// 2 are returned.
				currentCount++;
			}

			startDate = incrementDateTime(startDate, increment, frequencyInterval);
			endDate = incrementDateTime(endDate, increment, frequencyInterval);
			if (startDate.getDayOfWeek().compareTo(DayOfWeek.SATURDAY) == 0) {
				weekCount++;
			}
		}

		return frequentEvents;
	}

	/**
	 * Copies everything except start and end, including the id, so every occurrence carries the
	 * original event's id. Each occurrence is also given the attachment list exactly as
	 * getAttachments returns it.
	 */
	private static void copyEventData(Event fromEvent, Event toEvent) {
		toEvent.setDescription(fromEvent.getDescription());
		toEvent.setAttachments(fromEvent.getAttachments());
		toEvent.setLocation(fromEvent.getLocation());
		toEvent.setTitle(fromEvent.getTitle());
		toEvent.setType(fromEvent.getType());
		toEvent.setOwner(fromEvent.getOwner());
		toEvent.setId(fromEvent.getId());
		toEvent.setDepotId(fromEvent.getDepotId());
	}

	/**
	 * A missing or non-numeric count gives 0, which the loop treats as no count limit.
	 */
	private static int getRecurrenceCount(Event event) {
		try {
			return Integer.parseInt(event.getRecurrence_count());
		} catch (Exception e) {
		}
		return 0;
	}

	/**
	 * A missing, non-numeric, zero or negative interval falls back to 1.
	 */
	private static int getFrequencyInterval(Event event) {
		try {
			int interval = Integer.parseInt(event.getRecurrence_interval());
			return interval > 0 ? interval : 1;
		} catch (Exception e) {
			return 1;
		}
	}

	/**
	 * Month and year steps follow java.time clamping, so the 31st plus one month lands on the last
	 * day of a shorter month, and later steps continue from that earlier day. Unknown units step
	 * by days.
	 */
	private static LocalDateTime incrementDateTime(LocalDateTime current, int increment, int interval) {

		switch (increment) {
		case DAILY:
			return current.plusDays(interval);
		case WEEKLY:
			return current.plusWeeks(interval);
		case MONTHLY:
			return current.plusMonths(interval);
		case YEARLY:
			return current.plusYears(interval);
		default:
			return current.plusDays(interval);
		}

	}

	/**
	 * Drops everything from the last dot, which is the fractional seconds, then parses the rest as
	 * an ISO local date-time. A null input, a value without a dot or an unparseable value gives
	 * null.
	 */
	public static LocalDateTime getLocalDateTime(String dateTime) {
		try {
			dateTime = dateTime.substring(0, dateTime.lastIndexOf("."));
			return LocalDateTime.parse(dateTime);
		} catch (Exception e) {

		}

		return null;
	}

}
