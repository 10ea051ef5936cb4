/*
 * Passes reads straight through to another preferences DataStore and freezes each result returned
 * from an update before the delegate stores it.
 */
package app.prefs

import androidx.datastore.core.DataStore
import kotlinx.coroutines.flow.Flow

class DelegatingDataStore(private val delegate: DataStore<Preferences>) : DataStore<Preferences> {
  override val data: Flow<Preferences>
    get() = delegate.data
  override suspend fun updateData(transform: suspend (Preferences) -> Preferences): Preferences {
    // The cast fails unless transform returns MutablePreferences.
    return delegate.updateData { transform(it).apply { (this as MutablePreferences).freeze() } }
  }
}
