package com.cyvador.bubbook.data.sync

import android.content.Context
import com.cyvador.bubbook.data.babies.BabyDatabase
import com.cyvador.bubbook.data.supabase.SupabaseProvider

/** Points the app at an address where no server answers: it runs signed out on its local account. */
internal fun useSignedOutBackend(context: Context) {
    System.setProperty(SupabaseProvider.URL_PROPERTY, "http://127.0.0.1:9")
    System.setProperty(SupabaseProvider.ANON_KEY_PROPERTY, "test-key")
    SupabaseProvider.init(context)
}

/** Drops the sync engine and the local database, and forgets the backend [useSignedOutBackend] set. */
internal fun leaveSignedOutBackend(context: Context) {
    SyncEngine.resetForTest()
    BabyDatabase.wipeLocal(context)
    System.clearProperty(SupabaseProvider.URL_PROPERTY)
    System.clearProperty(SupabaseProvider.ANON_KEY_PROPERTY)
}
