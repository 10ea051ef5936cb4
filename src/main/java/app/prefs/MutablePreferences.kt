package app.prefs

/**
 * The values held in a DataStore<Preferences>, by key. A reader gets them through asMap(); an edit
 * works on a mutable copy.
 */
open class Preferences(internal val values: MutableMap<String, Any> = mutableMapOf()) {
    fun asMap(): Map<String, Any> = values.toMap()

    fun toMutablePreferences(): MutablePreferences = MutablePreferences(values.toMutableMap())
}

/**
 * Writable until freeze(), which the store calls before keeping it; a later set is refused.
 */
class MutablePreferences(values: MutableMap<String, Any>) : Preferences(values) {
    private var frozen = false

    operator fun set(key: String, value: Any) {
        check(!frozen) { "Preferences can not be changed once stored." }
        values[key] = value
    }

    fun freeze() {
        frozen = true
    }
}
