/*
 * Six grades in rising order, so each grade's ordinal equals its number.
 */
package com.obravex.meeting.api

/**
 * A member's network grade, from GRADE_ZERO (no network) up to GRADE_FIVE.
 */
enum class AMSDKNetworkQuality {
    GRADE_ZERO,
    GRADE_ONE,
    GRADE_TWO,
    GRADE_THREE,
    GRADE_FOUR,
    GRADE_FIVE
}
