/*
 * Checks how ApiFailure.from maps an HTTP status and error body to the failure type, code, field
 * messages and detail the screens use.
 */
package tech.dorvinix.dpp.api

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ApiFailureTest {
    /**
     * Builds an error envelope; extra is pasted raw before the closing brace, so it must begin
     * with a comma.
     */
    private fun body(status: Int, code: String, extra: String = "") =
        """{"type":"about:blank","title":"t","status":$status,"code":"$code"$extra}"""

    @Test
    fun errorBodiesMapToTheFailuresTheScreensBranchOn() {
        val upgrade = ApiFailure.from(426, body(426, "invalid", ""","download_url":"https://x/app.apk""""))
        assertTrue(upgrade is ApiFailure.UpgradeRequired)
        assertEquals("https://x/app.apk", upgrade.downloadUrl)

        // Only the unauthorized code makes a 401 a SessionExpired; other 401 codes keep their own
        // ErrorCode.
        assertTrue(ApiFailure.from(401, body(401, "unauthorized")) is ApiFailure.SessionExpired)
        val otherAuth = ApiFailure.from(401, body(401, "login_failed"))
        assertTrue(otherAuth !is ApiFailure.SessionExpired)
        assertEquals(ErrorCode.LoginFailed, otherAuth.code)

        val invalid = ApiFailure.from(422, body(422, "invalid", ""","fields":{"title":"Пусто"},"detail":"d""""))
        assertEquals(ErrorCode.Invalid, invalid.code)
        assertEquals(mapOf("title" to "Пусто"), invalid.fields)
        assertEquals("d", invalid.detail)

        val unknown = ApiFailure.from(409, body(409, "brand_new"))
        assertEquals(ErrorCode.Unknown, unknown.code)

        // A body that is not JSON still gives a failure, with code Internal, the HTTP status kept
        // and no detail.
        val notEnvelope = ApiFailure.from(502, "<html>bad gateway</html>")
        assertEquals(ErrorCode.Internal, notEnvelope.code)
        assertEquals(502, notEnvelope.status)
        assertNull(notEnvelope.detail)
    }
}
