package com.telrenex.firetv

import org.json.JSONArray
import org.json.JSONObject

/** An absent key and a JSON null both give null. */
fun JSONObject.optNullableString(key: String): String? = if (isNull(key)) null else getString(key)

fun JSONArray.strings(): List<String> = List(length()) { getString(it) }
