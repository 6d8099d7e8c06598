/*
 * Lets Kotlin's Grouping operations, such as eachCount or fold, run over JSON objects keyed by the
 * id found inside each element's fromZone object.
 */
package ru.syrelio.driver

import org.json.JSONObject
import kotlin.collections.Grouping

/** Группировка зон по fromZone.id — аналог `zonesList.groupingBy { it.fromZone?.id ?: "" }`. */
class ZonesListGrouping(private val source: Iterable<JSONObject>) : Grouping<JSONObject, String> {
    override fun sourceIterator(): Iterator<JSONObject> { return source.iterator() }
    /**
     * Elements that lack a fromZone object all fall into the "" group.
     */
    override fun keyOf(element: JSONObject): String { return element.optJSONObject("fromZone")?.optString("id") ?: "" }
}
