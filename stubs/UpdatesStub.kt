// A stand-in for the Xiaozhi backend's app release service and its download hosts: released builds per
// channel, each with an APK-like payload generated from its build number, whose size and sha256 the
// record states.
package com.sollelix.xiaozhi.stubs

import java.security.MessageDigest
import java.util.Random
import java.util.concurrent.ConcurrentHashMap
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

class StubRelease(val version: String, val build: Int, val notes: List<String>, val force: Boolean, val mode: String = "direct_apk") {
    /** A zip signature, then bytes that only this build number produces. */
    val apk: ByteArray = ByteArray(200_000).also { Random(build.toLong()).nextBytes(it); "PK\u0003\u0004".toByteArray().copyInto(it) }
}

/**
 * GET /app-updates/latest?platform=android&channel=&version_code= answers the newest build of the channel;
 * the file is at /app-updates/files/<build> (primary) and /app-updates/mirror/<build> (fallback).
 */
class UpdatesStub(private val server: StubServer) {
    /** Channel -> its newest release; the shipped build 1.0 (1) to begin with. */
    val latest = ConcurrentHashMap(mapOf("direct" to StubRelease("1.0", 1, emptyList(), false)))
    private val builds = ConcurrentHashMap(latest.values.associateBy { it.build })
    /** Test hook: the primary download host answers 503. */
    @Volatile var primaryBroken = false
    /** Test hook: the record states a sha256 that the served bytes don't have. */
    @Volatile var corruptHash = false

    /** Test hook: releases a build on the channel, delivered as an APK ("direct_apk") or through the store (any other mode). */
    fun publish(version: String, build: Int, notes: List<String> = emptyList(), force: Boolean = false, channel: String = "direct", mode: String = "direct_apk") =
        StubRelease(version, build, notes, force, mode).also { latest[channel] = it; builds[build] = it }

    init {
        server.route("GET", "/app-updates/latest") { call ->
            if (call.query("platform") != "android") throw StubError(400, "validation_error", "不支持的平台")
            call.query("version_code")?.toIntOrNull() ?: throw StubError(400, "validation_error", "缺少 version_code")
            val release = latest[call.query("channel").orEmpty()] ?: throw StubError(404, "channel_not_found", "没有该渠道的版本")
            val sha = MessageDigest.getInstance("SHA-256").digest(release.apk).joinToString("") { "%02x".format(it) }
            jsonResponse(JSONObject()
                .put("version", release.version)
                .put("build", release.build)
                .put("notes", JSONArray(release.notes))
                .put("force", release.force)
                .put("delivery", if (release.mode != "direct_apk") JSONObject().put("mode", release.mode).put("primary_url", STORE_PAGE)
                else JSONObject()
                    .put("mode", "direct_apk")
                    .put("primary_url", "${server.url}/app-updates/files/${release.build}")
                    .put("fallback_url", "${server.url}/app-updates/mirror/${release.build}")
                    .put("file_size", release.apk.size)
                    .put("sha256", if (corruptHash) sha.reversed() else sha)))
        }
        server.route("GET", "/app-updates/files/*") { call ->
            if (primaryBroken) throw StubError(503, "unavailable", "下载服务器维护中")
            apk(call)
        }
        server.route("GET", "/app-updates/mirror/*") { call -> apk(call) }
    }

    private fun apk(call: StubCall): MockResponse {
        val release = call.params[0].toIntOrNull()?.let { builds[it] } ?: throw StubError(404, "not_found", "安装包不存在")
        return MockResponse().setHeader("Content-Type", "application/vnd.android.package-archive").setBody(Buffer().write(release.apk))
    }

    companion object {
        /** The app's page in the store, which a store release answers as its primary_url. */
        const val STORE_PAGE = "market://details?id=com.sollelix.xiaozhi"
    }
}
