/*
 * Declares the Context-bound preferences DataStore stored under the name "membership".
 */
package com.cyvador.bubbook.data.datastore

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

private val Context.membershipDataStore by preferencesDataStore("membership")
