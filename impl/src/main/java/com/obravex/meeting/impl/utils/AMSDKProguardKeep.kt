package com.obravex.meeting.impl.utils

/**
 * Marker for entity and state classes whose names and fields must survive obfuscation, because
 * they are read and written as JSON.
 */
interface AMSDKProguardKeep
