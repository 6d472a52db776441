// A stand-in for the Xiaozhi backend's content-safety check: a small word list instead of the real
// moderation service.
package com.sollelix.xiaozhi.stubs

import org.json.JSONObject

class ContentSafetyStub(server: StubServer) {
    private val flaggedWords = listOf("赌博", "毒品", "枪支", "色情")
    /** Test hook: while true the check answers 503, as when the moderation service is down. */
    @Volatile var down = false

    init {
        server.route("POST", "/content-safety/check") { call ->
            call.user()
            if (down) throw StubError(503, "content_safety_unavailable", "内容安全服务暂时不可用")
            jsonResponse(JSONObject().put("allowed", allowed(call.body.optString("text"))))
        }
    }

    /** Spaces between the characters of a flagged word do not hide it. */
    fun allowed(text: String): Boolean {
        val plain = text.filterNot { it.isWhitespace() }.lowercase()
        return flaggedWords.none { plain.contains(it) }
    }
}
