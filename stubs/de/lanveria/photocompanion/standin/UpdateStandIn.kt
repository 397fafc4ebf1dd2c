// Stand-in for the vendor's update check at www.companion-vendor.example, for runs and tests only
// (not a copy of any real service): GET /photo-companion-update.php answers the JSON the app reads,
// for the version a run or test publishes here. With no version published it answers 404.
package de.lanveria.photocompanion.standin

import org.json.JSONObject

object UpdateStandIn : StandInHost {
    /** The published versionCode; null means no update is published. */
    @Volatile var versionCode: Long? = null
    @Volatile var versionName: String = ""
    @Volatile var packageName: String = "de.lanveria.photocompanion"
    /** How many update checks arrived. */
    @Volatile var requests: Int = 0

    override fun handle(request: StandInRequest): StandInResponse {
        requests++
        val code = versionCode
        if (request.method != "GET" || request.path != "/photo-companion-update.php" || code == null) {
            return StandInResponse.json(404, """{"error":"no update published"}""")
        }
        val answer = JSONObject()
            .put("app", "photo-companion")
            .put("packageName", packageName)
            .put("versionCode", code)
            .put("versionName", versionName)
            .put("downloadUrl", "https://www.companion-vendor.example/photo-companion-$versionName.apk")
        return StandInResponse.json(200, answer.toString())
    }
}
