// Replacement for the Firebase Realtime Database SDK (not served here): an in-memory tree on this
// machine with value listeners (added and removed), ".info/connected" and onDisconnect operations
// that run when the connection ends (goOffline).
package com.google.firebase.database

import android.os.Handler
import android.os.Looper

class FirebaseDatabase private constructor() {

    private val root = mutableMapOf<String, Any?>()
    private val listeners = mutableListOf<Pair<String, ValueEventListener>>()
    private val onDisconnect = mutableListOf<() -> Unit>()
    private val main = Handler(Looper.getMainLooper())
    private var connected = true

    fun getReference(path: String): DatabaseReference = DatabaseReference(this, path.trim('/'))

    /** Ends the connection: the queued onDisconnect operations run, as the server would run them. */
    fun goOffline() {
        connected = false
        onDisconnect.toList().forEach { it() }
        onDisconnect.clear()
        notify(".info/connected")
    }

    fun goOnline() {
        connected = true
        notify(".info/connected")
    }

    internal fun read(path: String): Any? {
        if (path == ".info/connected") return connected
        var node: Any? = root
        for (key in path.split('/').filter { it.isNotEmpty() }) node = (node as? Map<*, *>)?.get(key)
        return node
    }

    internal fun write(path: String, value: Any?) {
        val keys = path.split('/').filter { it.isNotEmpty() }
        var node = root
        for (key in keys.dropLast(1)) {
            @Suppress("UNCHECKED_CAST")
            node = node.getOrPut(key) { mutableMapOf<String, Any?>() } as MutableMap<String, Any?>
        }
        // Removing the last child leaves an empty map behind, so the parent still exists here; the
        // real database drops nodes with no children.
        if (value == null) node.remove(keys.last()) else node[keys.last()] = value
        notify(path)
    }

    internal fun listen(path: String, listener: ValueEventListener) {
        listeners.add(path to listener)
        main.post { listener.onDataChange(DataSnapshot(path.substringAfterLast('/'), read(path))) }
    }

    internal fun unlisten(path: String, listener: ValueEventListener) {
        listeners.remove(path to listener)
    }

    internal fun queueOnDisconnect(action: () -> Unit) {
        onDisconnect.add(action)
    }

    private fun notify(changed: String) {
        listeners.filter { (path, _) -> path.startsWith(changed) || changed.startsWith(path) }.forEach { (path, listener) ->
            val snapshot = DataSnapshot(path.substringAfterLast('/'), read(path))
            main.post { listener.onDataChange(snapshot) }
        }
    }

    companion object {
        private val instance = FirebaseDatabase()

        @JvmStatic
        fun getInstance(): FirebaseDatabase = instance
    }
}

class DatabaseReference internal constructor(private val database: FirebaseDatabase, val path: String) {
    /**
     * Stores [value] as given and returns nothing; the real setValue converts objects to plain
     * values and returns a Task.
     */
    fun setValue(value: Any?) = database.write(path, value)
    fun removeValue() = database.write(path, null)
    fun addValueEventListener(listener: ValueEventListener): ValueEventListener = listener.also { database.listen(path, it) }
    fun removeEventListener(listener: ValueEventListener) = database.unlisten(path, listener)
    fun onDisconnect(): OnDisconnect = OnDisconnect(database, path)
}

class OnDisconnect internal constructor(private val database: FirebaseDatabase, private val path: String) {
    fun removeValue() = database.queueOnDisconnect { database.write(path, null) }
    fun setValue(value: Any?) = database.queueOnDisconnect { database.write(path, value) }
}

class DataSnapshot internal constructor(val key: String?, private val value: Any?) {
    fun exists(): Boolean = value != null
    fun getValue(): Any? = value
    /**
     * Returns the value only when it already is of [type], else null; the real SDK also converts
     * numbers and maps into objects, and throws DatabaseException where it cannot.
     */
    fun <T> getValue(type: Class<T>): T? = when {
        value == null -> null
        type.isInstance(value) -> type.cast(value)
        type == java.lang.Boolean::class.java || type == Boolean::class.javaPrimitiveType -> @Suppress("UNCHECKED_CAST") (value as? Boolean as T?)
        else -> null
    }
}

class DatabaseError(val code: Int, val message: String)

interface ValueEventListener {
    fun onDataChange(snapshot: DataSnapshot)
    fun onCancelled(error: DatabaseError)
}
