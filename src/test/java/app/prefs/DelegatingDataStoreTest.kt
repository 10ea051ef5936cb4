/*
 * Checks that DelegatingDataStore writes each edit through to the store it wraps and that the
 * value it stores cannot be changed afterwards. InMemory keeps its value in a MutableStateFlow, so
 * a test can read the wrapped store's current value directly and compare it with what the wrapper
 * reports.
 */
package app.prefs

import androidx.datastore.core.DataStore
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class DelegatingDataStoreTest {
    /** The store a caller hands in, kept in memory. */
    private class InMemory : DataStore<Preferences> {
        override val data = MutableStateFlow(Preferences())
        /**
         * Applies transform to the current value and publishes the result as the new value, which
         * the tests then read back from data.
         */
        override suspend fun updateData(transform: suspend (Preferences) -> Preferences) =
            transform(data.value).also { data.value = it }
    }

    @Test
    fun editStoresTheValueAndTheStoredValueRefusesChanges() = runBlocking {
        val memory = InMemory()
        val store = DelegatingDataStore(memory)
        store.edit { it["theme"] = "dark" }
        assertEquals(mapOf("theme" to "dark"), store.data.first().asMap())
        // Casting the stored value back to MutablePreferences and writing to it must throw
        // IllegalStateException, so the value edit stored is frozen and only a further edit can
        // change it.
        assertThrows(IllegalStateException::class.java) { (memory.data.value as MutablePreferences)["theme"] = "light" }
        store.edit { it["theme"] = "light" }
        assertEquals(mapOf("theme" to "light"), memory.data.value.asMap())
    }

    @Test
    fun anUpdateMustHandBackMutablePreferences() {
        val store = DelegatingDataStore(InMemory())
        // A transform that returns a plain Preferences must fail with ClassCastException, so the
        // wrapper only accepts MutablePreferences back from an update.
        assertThrows(ClassCastException::class.java) { runBlocking { store.updateData { Preferences() } } }
    }
}
