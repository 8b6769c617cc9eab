/*
 * Parses a preferences protobuf map from a stream, and turns malformed input into a
 * CorruptionException.
 */
package app.datastore

import androidx.datastore.core.CorruptionException
import androidx.datastore.preferences.PreferencesProto.PreferenceMap
import androidx.datastore.preferences.protobuf.InvalidProtocolBufferException
import java.io.InputStream

internal abstract class PreferenceMapParser {

    companion object {
        @Suppress("unused")
        fun parseFrom(input: InputStream): PreferenceMap {
            try {
                return PreferenceMap.parseFrom(input)
            } catch (e: InvalidProtocolBufferException) {
                // DataStore hands a CorruptionException to a ReplaceFileCorruptionHandler when one
                // is set.
                throw CorruptionException("Unable to parse preferences proto.", e)
            }
        }
    }
}
