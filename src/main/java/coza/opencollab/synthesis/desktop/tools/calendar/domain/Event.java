/*
 * Holds one calendar event, with most fields kept as JavaFX string properties behind plain getters
 * and setters, so Jackson can fill them from JSON while UI code binds to the same values. Unknown
 * JSON fields are skipped. The event carries a list of Attachment objects and counts it on demand.
 * Start and end strings are parsed through FrequencyProcessor, read as UTC and shifted to the
 * default time zone. Display text and searchable text are built from those parsed values and
 * marked JsonIgnore, so they are never written back.
 */
package coza.opencollab.synthesis.desktop.tools.calendar.domain;

import coza.opencollab.synthesis.desktop.toolresource.ToolResource;
import coza.opencollab.synthesis.desktop.tools.calendar.FrequencyProcessor;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.logging.Logger;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Event extends ToolResource {

    private static final Logger LOG = Logger.getLogger(Event.class.getName());
    /**
     * A plain string rather than a property. CalendarRepository matches events by this id when
     * merging, and uses it as the folder name for the event's attachments.
     */
    private String id;
    private final StringProperty title = new SimpleStringProperty(this, "title");
    private final StringProperty description = new SimpleStringProperty(this, "description");
    private final StringProperty range = new SimpleStringProperty(this, "range");
    private final StringProperty start = new SimpleStringProperty(this, "start");
    private final StringProperty end = new SimpleStringProperty(this, "end");
    private final StringProperty frequency
            = new SimpleStringProperty(this,
                    "frequency");

    private final StringProperty allDay
            = new SimpleStringProperty(this,
                    "allDay");
    private final StringProperty type
            = new SimpleStringProperty(this,
                    "type");
    private final StringProperty site
            = new SimpleStringProperty(this,
                    "site");
    private final StringProperty location
            = new SimpleStringProperty(this,
                    "location");
    private final StringProperty frequency_description
            = new SimpleStringProperty(this,
                    "frequency_description");
    private final StringProperty recurrence_interval
            = new SimpleStringProperty(this,
                    "recurrence_interval");
    private final StringProperty recurrence_count
            = new SimpleStringProperty(this,
                    "recurrence_count");

    private final StringProperty recurs_until
            = new SimpleStringProperty(this,
                    "recurs_until");

    private final StringProperty owner
            = new SimpleStringProperty(this,
                    "owner");

    private Integer order;

    public void createCopy() {

    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Integer getOrder() {
        return order;
    }

    public void setOrder(Integer order) {
        this.order = order;
    }

    /**
     * The list starts empty, but setAttachments may store null, so both counting methods below
     * check for null. A null list reads as no attachments and a count of zero.
     */
    private List<Attachment> attachments = new ArrayList<>();

    public List<Attachment> getAttachments() {
        return attachments;
    }

    public boolean hasAttachments() {
        try {
            return null != attachments && !attachments.isEmpty();
        } catch (Exception e) {
            LOG.info(e.getMessage());
            return false;
        }
    }

    public int getAttachmentCountInt() {
        if (null == attachments) {
            return 0;

        } else {
            return attachments.size();
        }
    }

    /**
     * The value is refreshed from the list only when getAttachmentCount runs, so anything bound to
     * this property sees a new count after that getter is called.
     */
    @JsonIgnore
    private final StringProperty attachmentCount = new SimpleStringProperty(this, "attachmentCount");

    public String getAttachmentCount() {
        attachmentCount.setValue(String.valueOf(getAttachmentCountInt()));
        return attachmentCount.get();
    }

    public void setAttachments(List<Attachment> attachments) {
        this.attachments = attachments;
    }

    /**
     * Holds this event as its own value, so getProperty gives callers an observable wrapper around
     * the whole event.
     */
    @JsonIgnore
    private final ObjectProperty self = new SimpleObjectProperty(this);

    @JsonIgnore
    public ObjectProperty<Event> getProperty() {
        return self;
    }

    /**
     * Each getter and setter below reads or writes the value of its backing property, so values
     * loaded from JSON reach anything bound to those properties.
     */
    public String getTitle() {
        return title.get();
    }

    public void setTitle(String title) {
        this.title.set(title);
    }

    public String getDescription() {
        return description.get();
    }

    public void setDescription(String description) {
        this.description.set(description);
    }

    public String getRange() {
        return range.get();
    }

    public void setRange(String range) {
        this.range.set(range);
    }

    public String getStart() {
        return start.get();
    }

    public void setStart(String start) {
        this.start.set(start);
    }

    public String getEnd() {
        return end.get();
    }

    public void setEnd(String end) {
        this.end.set(end);
    }

    public String getFrequency() {
        return frequency.get();
    }

    public void setFrequency(String frequency) {
        this.frequency.set(frequency);
    }

    public String getAllDay() {
        return allDay.get();
    }

    public void setAllDay(String allDay) {
        this.allDay.set(allDay);
    }

    public String getType() {
        return type.get();
    }

    public void setType(String type) {
        this.type.set(type);
    }

    public String getSite() {
        return site.get();
    }

    public void setSite(String site) {
        this.site.set(site);
    }

    public String getLocation() {
        return location.get();
    }

    public void setLocation(String location) {
        this.location.set(location);
    }

    public String getFrequency_description() {
        return frequency_description.get();
    }

    public void setFrequency_description(String frequency_description) {
        this.frequency_description.set(frequency_description);
    }

    public String getRecurrence_interval() {
        return recurrence_interval.get();
    }

    public void setRecurrence_interval(String recurrence_interval) {
        this.recurrence_interval.set(recurrence_interval);
    }

    public String getRecurrence_count() {
        return recurrence_count.get();
    }

    public void setRecurrence_count(String recurrence_count) {
        this.recurrence_count.set(recurrence_count);
    }

    public String getRecurs_until() {
        return recurs_until.get();
    }

    public void setRecurs_until(String recurs_until) {
        this.recurs_until.set(recurs_until);
    }

    public String getOwner() {
        return owner.get();
    }

    public void setOwner(String owner) {
        this.owner.set(owner);
    }

    @JsonIgnore
    public String getHumanReadableDate() {
        // Only the start date is printed, so an event that ends on a later day still shows a
        // single date, followed by the end clock time.
        LocalDateTime startDateTime = getStartDate();
        // getEndDate has already added one second, and this line adds another. An end that is
        // 10:59:58 after the zone shift therefore prints as 11:00.
        LocalDateTime endDateTime = getEndDate().plusSeconds(1);
        String startDate = startDateTime.format(DateTimeFormatter.ISO_LOCAL_DATE);
        String startTime, endTime;
        // HH:mm is a 24-hour clock without seconds, giving text such as 2024-03-05 09:00-10:30.
        startTime = startDateTime.format(DateTimeFormatter.ofPattern("HH:mm"));
        endTime = endDateTime.format(DateTimeFormatter.ofPattern("HH:mm"));
        return startDate + " " + startTime + "-" + endTime;
    }

    // Offset of the default time zone from UTC at the given UTC date-time, in minutes
    long minutesOffset(LocalDateTime dateTime) {
        // The date-time is read as UTC to get an instant. getOffset returns milliseconds, which
        // integer division turns into whole minutes: 19 800 000 ms gives 330.
        return TimeZone.getDefault().getOffset(dateTime.toInstant(ZoneOffset.UTC).toEpochMilli()) / 1000 / 60;
    }

    /**
     * minutesOffset is taken at the date it converts, so dates in another daylight-saving season
     * get their own offset. Example: a +7 200 000 ms offset becomes 120 minutes.
     */
    @JsonIgnore
    public LocalDateTime getStartDate() {
        // The parsed value is taken as UTC wall time. With the default zone at UTC+2, a parsed
        // 08:00 comes back as 10:00.
        LocalDateTime startDateTime = FrequencyProcessor.getLocalDateTime(getStart());
        return startDateTime.plusMinutes(minutesOffset(startDateTime));
    }

    @JsonIgnore
    public LocalDateTime getEndDate() {
        LocalDateTime endDateTime = FrequencyProcessor.getLocalDateTime(getEnd());
        // One second is added before the zone shift, and the offset is looked up at the unshifted
        // parsed time.
        return endDateTime.plusSeconds(1).plusMinutes(minutesOffset(endDateTime));
    }

    @JsonIgnore
    public String getSearchableText() {
        // String concatenation turns a null description or title into the text "null".
        return description.getValue() + " " + title.getValue();
    }
}
