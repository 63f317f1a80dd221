/*
 * Jackson serializer that writes an Android Uri as a JSON string holding its toString() text.
 */
package com.jalnevik.coincola.bean.user.kyc

import android.net.Uri
import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.databind.JsonSerializer
import com.fasterxml.jackson.databind.SerializerProvider

class UriJsonSerializer : JsonSerializer<Uri>() {
    override fun serialize(value: Uri?, generator: JsonGenerator?, serializers: SerializerProvider?) {
        // If either the value or the generator is null, nothing is written at all, not even a JSON
        // null.
        if (value != null && generator != null) {
            generator.writeString(value.toString())
        }
    }
}
