package com.symevel.uploader.internal.gson

import com.google.gson.Gson
import com.google.gson.GsonBuilder

/**
 * The Gson that Retrofit converts with and that work output is written with.
 */
val gson: Gson = Gson()

/**
 * Same defaults as gson, with line breaks and indentation added to the output.
 */
val gsonPrettyPrinting: Gson = GsonBuilder().setPrettyPrinting().create()
