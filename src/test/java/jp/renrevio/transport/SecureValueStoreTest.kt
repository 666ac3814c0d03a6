/*
 * Checks under Robolectric that SecureValueStore returns a stored value, never writes it as
 * readable text to the "remotelink_secure_values" preferences, and reads removed or never-stored
 * keys as null.
 */
package jp.renrevio.transport

import android.content.Context
import java.security.Security
import jp.renrevio.stubs.AndroidKeyStoreStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SecureValueStoreTest {
    @Test
    fun valuesAreStoredEncryptedAndCanBeRemoved() {
        // The AndroidKeyStoreStandIn provider is registered before the store is built, so key
        // lookups made through the JCA find it.
        Security.addProvider(AndroidKeyStoreStandIn())
        val context = RuntimeEnvironment.getApplication()
        val store = SecureValueStore(context)
        store.put("targetToken", "秘密のトークン")
        assertEquals("秘密のトークン", store.get("targetToken"))
        val saved = context.getSharedPreferences("remotelink_secure_values", Context.MODE_PRIVATE).all.values
        // No saved value may contain even part of the stored text.
        assertFalse(saved.any { it.toString().contains("秘密") })
        store.remove("targetToken")
        assertNull(store.get("targetToken"))
        assertNull(store.get("neverPut"))
    }
}
