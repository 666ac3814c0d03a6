/*
 * Converts ScreenGeometry to and from a JSON object holding width, height and rotation, reading it
 * from a "display" key and returning null when that key is absent.
 */
package jp.renrevio.transport

import jp.renrevio.poc.remote.ScreenGeometry
import org.json.JSONObject

fun ScreenGeometry.toWire(): JSONObject = JSONObject()
    .put("width", width)
    .put("height", height)
    .put("rotation", rotation)

fun JSONObject.screenGeometry(): ScreenGeometry? {
    if (!has("display")) return null
    val value = getJSONObject("display")
    return ScreenGeometry(
        width = value.getInt("width"),
        height = value.getInt("height"),
        rotation = value.getInt("rotation")
    )
}
