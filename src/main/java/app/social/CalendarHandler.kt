/*
 * Answers the plug-in's calendar calls through Android's calendar provider: checking and
 * requesting the calendar permissions, listing calendars, listing a calendar's events with
 * optional date and id filters, and creating, updating and deleting events. Every method answers
 * through the MethodChannel.Result it is given. requestPermissions may instead keep its Result
 * until the activity reports the user's answer to onRequestPermissionsResult, which reaches this
 * handler only while it is registered as a listener. Ids travel as strings and dates as epoch
 * milliseconds.
 */
package app.social

import android.Manifest
import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.provider.CalendarContract.Calendars
import android.provider.CalendarContract.Events
import app.calendar.CalendarEvent
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry
import java.util.TimeZone

/** The plug-in's calendar calls over Android's calendar provider, each answering through its Result. */
class CalendarHandler(private val activity: Activity, private val context: Context) :
    PluginRegistry.RequestPermissionsResultListener {

    private val permissions = arrayOf(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)

    private val requestCode = 2901

    /**
     * Holds one pending request at a time; a later request made while one is pending takes its
     * place.
     */
    private var permissionsResult: MethodChannel.Result? = null

    /**
     * Both the id and the calendar must match. An event id from another calendar therefore touches
     * no row, and the call answers NOT_FOUND.
     */
    private val eventOfCalendar = "${Events._ID} = ? AND ${Events.CALENDAR_ID} = ?"

    fun hasPermissions(): Boolean =
        permissions.all { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }

    fun requestPermissions(result: MethodChannel.Result) {
        if (hasPermissions()) {
            result.success(true)
            return
        }
        // The answer comes back through onRequestPermissionsResult.
        permissionsResult = result
        activity.requestPermissions(permissions, requestCode)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ): Boolean {
        if (requestCode != this.requestCode) return false
        // An empty grantResults, as when the request is cancelled, counts as refused. Results of
        // [0, -1] also give false.
        val granted = grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }
        // This is null when no request is pending. The field is cleared afterwards, so a stray
        // later result answers nothing.
        permissionsResult?.success(granted)
        permissionsResult = null
        return true
    }

    fun retrieveCalendars(result: MethodChannel.Result) {
        val calendars = ArrayList<Map<String, String?>>()
        val projection = arrayOf(Calendars._ID, Calendars.CALENDAR_DISPLAY_NAME)
        context.contentResolver.query(Calendars.CONTENT_URI, projection, null, null, null)?.use {
            while (it.moveToNext()) {
                calendars.add(mapOf("id" to it.getLong(0).toString(), "name" to it.getString(1)))
            }
        }
        result.success(calendars)
    }

    fun retrieveEvents(
        calendarId: String,
        startDate: Long?,
        endDate: Long?,
        eventIds: List<String>?,
        result: MethodChannel.Result
    ) {
        // An event overlaps the range when it ends after its start and starts before its end.
        var selection = "${Events.CALENDAR_ID} = ?"
        // Placeholders and args are added in step, so their orders always agree. For example,
        // startDate 1000 and endDate 2000 give "calendar_id = ? AND dtend > ? AND dtstart < ?"
        // with [id, "1000", "2000"]. Both comparisons are strict, so an event that ends exactly at
        // startDate is left out.
        val args = arrayListOf(calendarId)
        if (startDate != null) {
            selection += " AND ${Events.DTEND} > ?"
            args.add(startDate.toString())
        }
        if (endDate != null) {
            selection += " AND ${Events.DTSTART} < ?"
            args.add(endDate.toString())
        }
        if (eventIds != null) {
            // There is one "?" per id, so ["2","3"] gives "_id IN (?, ?)".
            selection += " AND ${Events._ID} IN (${eventIds.joinToString { "?" }})"
            args.addAll(eventIds)
        }
        val projection = arrayOf(
            Events._ID, Events.CALENDAR_ID, Events.TITLE, Events.DESCRIPTION,
            Events.DTSTART, Events.DTEND, Events.EVENT_LOCATION
        )
        val events = ArrayList<Map<String, Any?>>()
        context.contentResolver.query(Events.CONTENT_URI, projection, selection, args.toTypedArray(), Events.DTSTART)
            ?.use {
                while (it.moveToNext()) {
                    events.add(
                        mapOf(
                            "eventId" to it.getLong(0).toString(),
                            "calendarId" to it.getLong(1).toString(),
                            "eventTitle" to it.getString(2),
                            "eventDescription" to it.getString(3),
                            "eventStartDate" to if (it.isNull(4)) null else it.getLong(4),
                            "eventEndDate" to if (it.isNull(5)) null else it.getLong(5),
                            "eventLocation" to it.getString(6)
                        )
                    )
                }
            }
        result.success(events)
    }

    fun createOrUpdateEvent(calendarId: String, calendarEvent: CalendarEvent, result: MethodChannel.Result) {
        val values = ContentValues()
        values.put(Events.CALENDAR_ID, calendarId)
        values.put(Events.TITLE, calendarEvent.title)
        values.put(Events.DESCRIPTION, calendarEvent.description)
        values.put(Events.EVENT_LOCATION, calendarEvent.location)
        values.put(Events.DTSTART, calendarEvent.startDate)
        values.put(Events.DTEND, calendarEvent.endDate)
        val eventId = calendarEvent.eventId
        // A null or "" id inserts a new event. Only an insert writes the device time zone, so an
        // update keeps the stored zone. The answer is the new row id taken from the returned URI,
        // or null if the insert gives no URI.
        if (eventId.isNullOrEmpty()) {
            values.put(Events.EVENT_TIMEZONE, TimeZone.getDefault().id)
            result.success(context.contentResolver.insert(Events.CONTENT_URI, values)?.lastPathSegment)
        } else if (context.contentResolver.update(Events.CONTENT_URI, values, eventOfCalendar, arrayOf(eventId, calendarId)) > 0) {
            result.success(eventId)
        } else {
            notFound(calendarId, eventId, result)
        }
    }

    fun deleteEvent(calendarId: String, eventId: String, result: MethodChannel.Result) {
        if (context.contentResolver.delete(Events.CONTENT_URI, eventOfCalendar, arrayOf(eventId, calendarId)) > 0) {
            result.success(true)
        } else {
            notFound(calendarId, eventId, result)
        }
    }

    private fun notFound(calendarId: String, eventId: String, result: MethodChannel.Result) {
        result.error("NOT_FOUND", "No event $eventId in calendar $calendarId", null)
    }
}
