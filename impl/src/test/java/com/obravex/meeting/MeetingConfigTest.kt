/*
 * Checks how AMSDKMeetingConfig.Builder turns its calls into the plain key-to-value map the SDK
 * reads. Typed setters fill fixed keys, extra params override them whatever order the calls come
 * in, and build() rejects an empty meeting id or a missing EGL base. No server is involved;
 * RuntimeEnvironment supplies the application context, which must end up under KEY_APP_CONTEXT.
 */
package com.obravex.meeting

import com.obravex.meeting.api.AMSDKMeetingConfig
import com.obravex.meeting.api.logger.AMSDKLoggerPrinter
import com.obravex.meeting.api.render.AMSDKEglBase
import com.obravex.meeting.impl.AMSDKMeetingConfigExtension
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MeetingConfigTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * One EglBase instance is shared, so the expected map can hold the very object that the
     * builder stored.
     */
    private val egl = AMSDKEglBase()

    @Test
    fun typedSettersLandUnderTheirKeys() {
        val printer = object : AMSDKLoggerPrinter {
            override fun printInfo(tag: String, msg: String) {}
            override fun printDebug(tag: String, msg: String) {}
            override fun printWarn(tag: String, msg: String) {}
            override fun printError(tag: String, msg: String, throwable: Throwable?) {}
            override fun event(module: String, event: String, params: Map<String, String>?) {}
        }
        // setEnableAecDump sets three keys at once: the enabled flag, the size limit and the file
        // path.
        val map = AMSDKMeetingConfig.Builder(context, "m1").setEglBase(egl)
            .setMemberUuid("mu").setUserId("uid").setAppId("app").setMeetingToken("tok")
            .setMeetingDomain("127.0.0.1:1").setClientType("ct").setLoggerPrinter(printer)
            .setOpenSpeakerDefault(false).setOpenCameraDefault(false).setDefaultMuteAudio(true)
            .setSupportVideo(false).setReceiveVideoDefault(false).setSecurityTransport(false)
            .setEnableAecDump(true, 1024, "/tmp/a.aecdump").build()
        val expected = mapOf(
            AMSDKMeetingConfig.KEY_APP_CONTEXT to context, AMSDKMeetingConfig.KEY_EGL_BASE to egl,
            AMSDKMeetingConfig.KEY_MEETING_UUID to "m1", AMSDKMeetingConfig.KEY_MEMBER_UUID to "mu",
            AMSDKMeetingConfig.KEY_USER_ID to "uid", AMSDKMeetingConfig.KEY_APP_ID to "app",
            AMSDKMeetingConfig.KEY_MEETING_TOKEN to "tok", AMSDKMeetingConfig.KEY_MEETING_DOMAIN to "127.0.0.1:1",
            AMSDKMeetingConfig.KEY_CLIENT_TYPE to "ct", AMSDKMeetingConfig.KEY_LOGGER_PRINTER to printer,
            AMSDKMeetingConfig.KEY_SPEAKER_ENABLED to false, AMSDKMeetingConfig.KEY_CAMERA_OPEN to false,
            AMSDKMeetingConfig.KEY_MUTE_AUDIO to true, AMSDKMeetingConfig.KEY_SUPPORT_VIDEO to false,
            AMSDKMeetingConfig.KEY_RECEIVE_VIDEO to false, AMSDKMeetingConfig.KEY_SECURE_TRANSPORT to false,
            AMSDKMeetingConfig.KEY_AEC_DUMP_ENABLED to true, AMSDKMeetingConfig.KEY_AEC_DUMP_FILE_LIMITED_SIZE to 1024,
            AMSDKMeetingConfig.KEY_AEC_DUMP_FILE_PATH to "/tmp/a.aecdump"
        )
        // Map equality compares every entry, so build() must produce exactly these nineteen keys
        // and no others.
        assertEquals(expected, map)
    }

    @Test
    fun extraParamsTakePrecedenceOverTypedSetters() {
        val networkClient = Any()
        // Extra params are added first and typed setters after them, so the extras winning shows
        // precedence does not depend on call order.
        val map = AMSDKMeetingConfig.Builder(context, "m1").setEglBase(egl)
            .addExtraParams(AMSDKMeetingConfig.KEY_USER_ID, "extra")
            .addExtraParams(AMSDKMeetingConfig.KEY_SPEAKER_ENABLED, false)
            .addExtraParams(AMSDKMeetingConfigExtension.KEY_MEMBER_TYPE, 2)
            .addExtraParams(AMSDKMeetingConfigExtension.KEY_APPOINTMENT_ID, 7L)
            .addExtraParams(AMSDKMeetingConfigExtension.KEY_NETWORK_CLIENT, networkClient)
            .setUserId("typed").setOpenSpeakerDefault(true).build()
        assertEquals("extra", map[AMSDKMeetingConfig.KEY_USER_ID])
        assertEquals(false, map[AMSDKMeetingConfig.KEY_SPEAKER_ENABLED])
        // Extension keys keep any value type: an Int, a Long, and an arbitrary object kept by
        // identity, which assertSame checks.
        assertEquals(2, map[AMSDKMeetingConfigExtension.KEY_MEMBER_TYPE])
        assertEquals(7L, map[AMSDKMeetingConfigExtension.KEY_APPOINTMENT_ID])
        assertSame(networkClient, map[AMSDKMeetingConfigExtension.KEY_NETWORK_CLIENT])
    }

    @Test
    fun emptyMeetingIdOrNoEglBaseThrows() {
        assertThrows(IllegalArgumentException::class.java) {
            // An empty meeting id throws even though an EGL base is set.
            AMSDKMeetingConfig.Builder(context, "").setEglBase(egl).build()
        }
        assertThrows(IllegalArgumentException::class.java) {
            // With no setEglBase call, build() throws even though the meeting id is valid.
            AMSDKMeetingConfig.Builder(context, "m1").build()
        }
    }
}
