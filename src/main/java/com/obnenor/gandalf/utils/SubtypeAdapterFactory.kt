package com.obnenor.gandalf.utils

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.google.gson.TypeAdapter
import com.google.gson.TypeAdapterFactory
import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter

/**
 * Reads a base type as the subclass that the label under labelKey names (the base type itself for
 * an unknown label), and writes each object as its own class. The label is one of the object's own
 * fields, so several labels may share a class.
 */
internal open class SubtypeAdapterFactory(
        private val baseType: Class<*>,
        private val labelKey: String,
        private val subtypes: Map<String, Class<*>>) : TypeAdapterFactory {

    override fun <T> create(gson: Gson, type: TypeToken<T>): TypeAdapter<T>? {
        if (type.rawType != baseType) return null
        val factory = this
        return object : TypeAdapter<T>() {
            override fun write(out: JsonWriter, value: T?) {
                if (value == null) out.nullValue() else adapter(value.javaClass).write(out, value)
            }

            override fun read(reader: JsonReader): T? {
                val tree = JsonParser.parseReader(reader)
                if (!tree.isJsonObject) return null
                val label = tree.asJsonObject.get(labelKey)?.asString
                return adapter(subtypes[label] ?: baseType).fromJsonTree(tree)
            }

            @Suppress("UNCHECKED_CAST")
            private fun adapter(subtype: Class<*>) =
                    gson.getDelegateAdapter(factory, TypeToken.get(subtype)) as TypeAdapter<T>
        }
    }
}
