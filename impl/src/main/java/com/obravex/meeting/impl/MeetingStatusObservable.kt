/*
 * A property delegate that forwards every status assignment to the manager's main callback. The
 * starting status comes from initialStatus.
 */
package com.obravex.meeting.impl

import com.obravex.meeting.api.AMSDKMeetingStatus
import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

internal class MeetingStatusObservable(
        val initialValue: AMSDKMeetingStatus,
        initialStatus: AMSDKMeetingStatus,
        private val manager: AMSDKMeetingManagerImpl
) : ObservableProperty<AMSDKMeetingStatus>(initialStatus) {

    /**
     * ObservableProperty calls this after each assignment, even one that sets the same status
     * again, on the assigning thread.
     */
    override fun afterChange(property: KProperty<*>, oldValue: AMSDKMeetingStatus, newValue: AMSDKMeetingStatus) {
        manager.mainCallback.onMeetingStatusChange(newValue)
    }
}
