/*
 * Adds edit, which runs the caller's changes on toMutablePreferences() of the current value and
 * stores the result through updateData.
 */
package app.prefs

import androidx.datastore.core.DataStore

suspend fun DataStore<Preferences>.edit(transform: suspend (MutablePreferences) -> Unit): Preferences {
    return updateData {
        it.toMutablePreferences().apply { transform(this) }
    }
}
