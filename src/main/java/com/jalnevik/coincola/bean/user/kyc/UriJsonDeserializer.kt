/*
 * Jackson deserializer that parses the current JSON value's string form into an Android Uri. It
 * returns null when the parser or that string is null.
 */
package com.jalnevik.coincola.bean.user.kyc

import android.net.Uri
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer

class UriJsonDeserializer : JsonDeserializer<Uri>() {
    override fun deserialize(p: JsonParser?, ctxt: DeserializationContext?): Uri? {
        return p?.valueAsString?.let { Uri.parse(it) }

    }
}
