package com.cyvador.bubbook.data.payment

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

// Local DataStore for the Alipay checkout state.
private val Context.alipayCheckoutStore: DataStore<Preferences> by preferencesDataStore(name = "alipay_checkout")
