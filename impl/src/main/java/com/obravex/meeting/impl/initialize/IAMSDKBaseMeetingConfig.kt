/*
 * The common part every init config carries; AMSDKHttpMeetingInitializer narrows it to the HTTP
 * variant.
 */
package com.obravex.meeting.impl.initialize

interface IAMSDKBaseMeetingConfig {
    val commonConfig: AMSDKCommonMeetingConfig
}
