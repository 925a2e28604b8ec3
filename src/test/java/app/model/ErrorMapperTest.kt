/*
 * Checks ErrorMapper with an activity that Robolectric builds but never starts: each negative
 * transport code and 408 must map to its ErrorCode, 500 must become SERVER_ERROR with the default
 * text keyed "500", and buildErrorWithMessage must keep an empty message empty.
 */
package app.model

import org.fensatra.sdk.LivenessCheckActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ErrorMapperTest {
  @Test
  fun mapsTransportCodesStatusTextsAndUnmappedStatuses() {
    val activity = Robolectric.buildActivity(LivenessCheckActivity::class.java).get()
    val mapped = mapOf(
      -1001 to ErrorCode.REQUEST_TIMEOUT, -1002 to ErrorCode.DNS_ERROR, -1003 to ErrorCode.NETWORK_ERROR,
      -1004 to ErrorCode.TLS_HANDSHAKE_FAILED, -1005 to ErrorCode.SERVER_ERROR, -1009 to ErrorCode.NO_INTERNET,
      408 to ErrorCode.REQUEST_TIMEOUT,
    )
    mapped.forEach { (status, code) -> assertEquals("$status", code, ErrorMapper.mapHttpError(activity, status, "m").code) }
    // A found code drops the caller's message for its default.
    assertEquals(SdkError(ErrorCode.SERVER_ERROR, SdkError.defaultMessages()["500"]!!), ErrorMapper.mapHttpError(activity, 500, "boom"))
    // 418 has no mapping, so the result is UNKNOWN_ERROR carrying the caller's text unchanged.
    assertEquals(SdkError(ErrorCode.UNKNOWN_ERROR, "teapot"), ErrorMapper.mapHttpError(activity, 418, "teapot"))
    assertEquals("", ErrorMapper.buildErrorWithMessage(activity, ErrorCode.CAPTURE_FAILED, "").message)
  }
}
