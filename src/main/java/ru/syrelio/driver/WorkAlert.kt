/*
 * Holds one alert's title, subtitle, level, optional document kind and button label.
 */
package ru.syrelio.driver

class WorkAlert(
    val title: String,
    val sub: String,
    val level: Int,
    val docKind: String?,
    val button: String,
)
