/*
 * Holds one event's fields on their way to CalendarHandler.createOrUpdateEvent. The title is fixed
 * when the object is built, and every other field is set afterwards or stays null. Start and end
 * are boxed Longs, so a date that was not given stays null and is stored as an empty column. A
 * null or empty eventId makes the handler insert a new event, and any other id makes it update
 * that event.
 */
package app.calendar;

/** An event as the plug-in hands it to CalendarHandler for creating or updating. */
public class CalendarEvent {

    private final String title;
    private String calendarId;
    private String eventId;
    private String location;
    private String description;
    private Long startDate;
    private Long endDate;

    public CalendarEvent(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setCalendarId(String calendarId) {
        this.calendarId = calendarId;
    }

    public String getEventId() {
        return eventId;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Long getStartDate() {
        return startDate;
    }

    public void setStartDate(Long startDate) {
        this.startDate = startDate;
    }

    public Long getEndDate() {
        return endDate;
    }

    public void setEndDate(Long endDate) {
        this.endDate = endDate;
    }
}
