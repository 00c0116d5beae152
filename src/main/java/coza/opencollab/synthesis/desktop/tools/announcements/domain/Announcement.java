/*
 * Holds one announcement read from JSON by Jackson and serves it to the announcements table.
 * Unknown keys are ignored, and the JSON keys saved_by and create_date are mapped to savedBy and
 * createDate. Most values sit in JavaFX StringProperty fields behind plain getters and setters.
 * The attachment count and the readable date are computed each time they are read. equals and
 * hashCode use the id alone, and a status of "DELETED" marks the announcement as deleted without
 * removing it.
 */
package coza.opencollab.synthesis.desktop.tools.announcements.domain;

import coza.opencollab.synthesis.desktop.toolresource.ToolResource;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.logging.Logger;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Announcement POJO.
 * 
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Announcement extends ToolResource {

    private static final Logger LOG = Logger.getLogger(Announcement.class.getName());
    private String id;
    private final StringProperty subject = new SimpleStringProperty(this, "subject");
    private final StringProperty url = new SimpleStringProperty(this, "url");
    private final StringProperty body = new SimpleStringProperty(this, "body");
    @JsonProperty("saved_by")
    private final StringProperty savedBy = new SimpleStringProperty(this, "savedBy");
    @JsonProperty("create_date")
    private final StringProperty createDate = new SimpleStringProperty(this, "createDate");
    private Integer order;
    private final StringProperty status = new SimpleStringProperty(this, "status");
    /**
     * Starts empty, but setAttachments can store null. The count and hasAttachments check for
     * null, and displayAttachments catches the resulting exception.
     */
    private List<Attachment> attachments = new ArrayList<>();
    @JsonIgnore
    private final StringProperty attachmentCount = new SimpleStringProperty(this, "attachmentCount");//used for graph only
    @JsonIgnore
    private final ObjectProperty self = new SimpleObjectProperty(this); //used for graph for Observable

    /**
     * @return the id
     */
    public String getId() {
        return id;
    }

    /**
     * @param id the id to set
     */
    public void setId(String id) {
        this.id = id;
    }

    /**
     * @return the subject
     */
    public String getSubject() {
        return subject.get();
    }

    /**
     * @param subject the subject to set
     */
    public void setSubject(String subject) {
        this.subject.setValue(subject);
    }

    /**
     * @return the url
     */
    public String getUrl() {
        return url.get();
    }

    /**
     * @param url the url to set
     */
    public void setUrl(String url) {
        this.url.setValue(url);
    }

    /**
     * @return the body
     */
    public String getBody() {
        return body.get();
    }

    /**
     * @param body the body to set
     */
    public void setBody(String body) {
        this.body.setValue(body);
    }

    /**
     * @return the savedBy
     */
    public String getSavedBy() {
        return savedBy.get();
    }

    /**
     * @param savedBy the savedBy to set
     */
    public void setSavedBy(String savedBy) {
        this.savedBy.set(savedBy);
    }

    /**
     * @return the createDate
     */
    public String getCreateDate() {
        return createDate.get();
    }

    /**
     * @param createDate the createDate to set
     */
    public void setCreateDate(String createDate) {
        this.createDate.setValue(createDate);
    }

    /**
     * @return the order
     */
    public Integer getOrder() {
        return order;
    }

    /**
     * @param order the order to set
     */
    public void setOrder(Integer order) {
        this.order = order;
    }

    /**
     * @return the status
     */
    public String getStatus() {
        return status.get();
    }

    /**
     * @param status the status to set
     */
    public void setStatus(String status) {
        this.status.setValue(status);
    }

    @JsonIgnore
    public boolean isDeleted() {
        // Putting the constant first makes a null status give false instead of throwing.
        return "DELETED".equals(status.getValue());
    }

    @JsonIgnore
    public void delete() {
        // Changes only this object's status; nothing is removed from the attachment list or the
        // stored data.
        status.setValue("DELETED");
    }

    /**
     * @return the attachments
     */
    public List<Attachment> getAttachments() {
        return attachments;
    }

    public boolean hasAttachments() {
        try {
            // A null list and an empty list both give false.
            return !(null == attachments || attachments.isEmpty());
        } catch (Exception e) {
            LOG.info(e.getMessage());
        }
        return false;
    }

    public int getAttachmentCountInt() {
        if (null == attachments) {
            return 0;
        }
        return attachments.size();
    }

    public String getAttachmentCount() {
        // For example, three attachments give "3" and a null list gives "0".
        attachmentCount.setValue(String.valueOf(getAttachmentCountInt()));
        return attachmentCount.get();
    }

    /**
     * @param attachments the attachments to set
     */
    public void setAttachments(List<Attachment> attachments) {
        this.attachments = attachments;
    }

    @Override
    public String toString() {
        return "Announcement{" + "id=" + id + ", subject=" + subject.get() + ", "
                + "url=" + url.get() + ", body=" + body.get() + ", savedBy=" + savedBy.get() + ", createDate=" + createDate.get() + ", "
                + "order=" + order + ", attachments=" + displayAttachments() + '}';
    }

    @Override
    public int hashCode() {
        // Depends only on id, matching equals. For example, a null id gives 19*3+0 = 57, so all
        // announcements without an id hash and compare alike.
        int hash = 3;
        hash = 19 * hash + Objects.hashCode(this.id);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        // Exact class match, so an instance of a subclass never equals an Announcement.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final Announcement other = (Announcement) obj;
        if (!Objects.equals(this.id, other.id)) {
            return false;
        }
        return true;
    }

    private String displayAttachments() {
        StringBuilder sb = new StringBuilder();
        try {
            // An empty list gives "". A null list throws here, is logged, and also gives "".
            if (!attachments.isEmpty()) {
                sb.append("Attachments:{");
                attachments.stream().forEach((att) -> {
                    sb.append(att.toString());
                });
                sb.append("}");
            }
        } catch (Exception e) {
            LOG.info(e.getMessage());
        }
        return sb.toString();
    }

    /**
     * Return the human readable date. Build for the announcement UI.
     *
     * @return the formatted create date, or an empty string if it is missing or cannot be parsed
     */
    @JsonIgnore
    public String getHumanReadableDate() {

        // Null, empty or blank dates give "" without trying to parse.
        if (null == this.createDate || null == this.createDate.get() || this.createDate.get().trim().length() == 0) {
            return "";
        }

        try {

            // The Z is quoted as literal text, so the time is read in the default time zone, not
            // as UTC. A new formatter is made on each call because SimpleDateFormat is not
            // thread-safe.
            SimpleDateFormat parserSDF = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

            Date date = parserSDF.parse(createDate.getValue());
            // For example, a time part of T14:05:09.123Z comes out as 14:05:09; the milliseconds
            // are dropped.
            SimpleDateFormat date_format = new SimpleDateFormat("yyyy/MM/dd, HH:mm:ss");
            return date_format.format(date);

        } catch (ParseException ex) {
            return "";
        }
    }

    @JsonIgnore
    public ObjectProperty<Announcement> getProperty() {
        return self;
    }
}
