/*
 * Drives CalendarHandler through TestHost's line commands against the in-memory calendar provider
 * and compares the printed replies. Each test starts from two calendars, Work and Home, which get
 * ids 1 and 2 in that order. Events get ids from 1 in the order they are created, and the expected
 * strings rely on that.
 */
package app.social

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CalendarHandlerTest {
    private val hour = 3_600_000L
    private val day = 1_767_225_600_000L
    private lateinit var host: TestHost

    /**
     * Each event lasts one hour. A null eventId makes the handler insert.
     */
    private fun event(calendarId: String, title: String, start: Long, eventId: String? = null) =
        "createOrUpdateEvent " + JSONObject(
            mapOf(
                "calendarId" to calendarId, "eventId" to eventId, "eventTitle" to title, "eventDescription" to "Notes",
                "eventLocation" to "Room", "eventStartDate" to start, "eventEndDate" to start + hour
            )
        )

    private fun titles(arguments: String) =
        Regex("eventTitle=([^,]+)").findAll(host.run("retrieveEvents $arguments").single()).map { it.groupValues[1] }.toList()

    @Before
    fun start() {
        host = TestHost()
        host.run("calendar Work", "calendar Home")
    }

    @Test
    fun retrieveCalendars() {
        assertEquals(listOf("success [{id=1, name=Work}, {id=2, name=Home}]"), host.run("retrieveCalendars"))
    }

    @Test
    fun createdEventIsRetrieved() {
        assertEquals(listOf("success 1"), host.run(event("1", "Standup", day)))
        val stored = "{eventId=1, calendarId=1, eventTitle=Standup, eventDescription=Notes, " +
            "eventStartDate=$day, eventEndDate=${day + hour}, eventLocation=Room}"
        assertEquals(listOf("success [$stored]"), host.run("""retrieveEvents {"calendarId":"1"}"""))
    }

    @Test
    fun eventsAreNarrowedByCalendarDatesAndIds() {
        host.run(event("1", "Early", day), event("1", "Late", day + 5 * hour), event("2", "Other", day))
        assertEquals(listOf("Early", "Late"), titles("""{"calendarId":"1"}"""))
        // Early ends exactly at day + hour, and the end must be strictly after startDate, so only
        // Late is left.
        assertEquals(listOf("Late"), titles("""{"calendarId":"1","startDate":${day + hour}}"""))
        // Late starts exactly at day + 5 hours, and the start must be strictly before endDate, so
        // only Early is left.
        assertEquals(listOf("Early"), titles("""{"calendarId":"1","endDate":${day + 5 * hour}}"""))
        // Late has id 2. Id 3 is Other, which the calendar filter removes.
        assertEquals(listOf("Late"), titles("""{"calendarId":"1","eventIds":["2","3"]}"""))
    }

    @Test
    fun updateChangesOnlyAnEventOfThatCalendar() {
        host.run(event("1", "Standup", day))
        assertEquals(listOf("success 1"), host.run(event("1", "Moved", day + hour, "1")))
        assertEquals(listOf("Moved"), titles("""{"calendarId":"1"}"""))
        // Event 1 belongs to calendar 1, so the update under calendar 2 matches no row.
        assertEquals(listOf("error NOT_FOUND No event 1 in calendar 2"), host.run(event("2", "Moved", day, "1")))
    }

    @Test
    fun deleteRemovesTheEventOnce() {
        host.run(event("1", "Standup", day))
        val delete = """deleteEvent {"calendarId":"1","eventId":"1"}"""
        assertEquals(listOf("success true", "error NOT_FOUND No event 1 in calendar 1"), host.run(delete, delete))
        assertEquals(listOf("success []"), host.run("""retrieveEvents {"calendarId":"1"}"""))
    }

    @Test
    fun callWithoutCalendarIdAnswersAnError() {
        // With no calendarId, the handler throws a NullPointerException, which the messenger turns
        // into error code "error" with the exception's text.
        assertEquals(listOf("error error java.lang.NullPointerException"), host.run("""retrieveEvents {"startDate":$day}"""))
    }
}
