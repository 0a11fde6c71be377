/*
 * Lets Room store a list of GameData.Server as one JSON text column and read it back, using Gson
 * both ways.
 */
package com.quatator.route.db

import androidx.room.TypeConverter
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.quatator.route.mode.GameData

class ServerConverters {
    @TypeConverter
    fun stringToObject(value: String): List<GameData.Server> {
        // The anonymous TypeToken subclass keeps the element type, which erasure would drop from a
        // plain List class.
        val listType = object : TypeToken<List<GameData.Server>>() {}.type
        return Gson().fromJson(value, listType)
    }

    @TypeConverter
    fun objectToString(list: List<GameData.Server>?): String {
        return Gson().toJson(list)
    }
}
