/*
 * Stores gesture templates in private SharedPreferences as one JSON string under "templates". Each
 * template becomes an object with name, threshold and data, and data holds one [x, y, z] array per
 * sample. save replaces the whole stored list. load rebuilds templates from that string.
 */
package ru.tormeto.callmer2.gesture

import android.content.Context

import org.json.JSONArray
import org.json.JSONObject

class GestureTemplateStore(context: Context) {

    private val prefs = context.getSharedPreferences("gesture_templates", Context.MODE_PRIVATE)

    fun save(templates: List<GestureTemplate>) {
        val arr = JSONArray()
        templates.forEach { t ->
            val obj = JSONObject().apply {
                put("name", t.name)
                put("threshold", t.threshold.toDouble())
                val dataArr = JSONArray()
                t.normalizedData.forEach { sample ->
                    val s = JSONArray().apply {
                        // Only the first three values of each sample array are written.
                        put(sample[0].toDouble()); put(sample[1].toDouble()); put(sample[2].toDouble())
                    }
                    dataArr.put(s)
                }
                put("data", dataArr)
            }
            arr.put(obj)
        }
        // apply commits in the background. A later load in the same process reads the in-memory
        // preferences.
        prefs.edit().putString("templates", arr.toString()).apply()
    }

    fun load(): List<GestureTemplate> {
        // Returns an empty list when nothing has been saved yet.
        val raw = prefs.getString("templates", null) ?: return emptyList()
        // Any parse failure, such as a missing key or malformed JSON, discards every template
        // rather than returning the ones read so far.
        return try {
            val arr = JSONArray(raw)
            (0 until arr.length()).map { i ->
                val obj = arr.getJSONObject(i)
                val name = obj.getString("name")
                // The threshold is stored as a double and narrowed back to Float here.
                val threshold = obj.getDouble("threshold").toFloat()
                val dataArr = obj.getJSONArray("data")
                val data = (0 until dataArr.length()).map { j ->
                    val s = dataArr.getJSONArray(j)
                    floatArrayOf(s.getDouble(0).toFloat(), s.getDouble(1).toFloat(), s.getDouble(2).toFloat())
                }
                GestureTemplate(name, data, threshold)
            }
        } catch (e: Exception) { emptyList() }
    }
}
