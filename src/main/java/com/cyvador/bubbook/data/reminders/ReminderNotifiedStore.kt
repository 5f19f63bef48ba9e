/*
 * Records of which reminder rules already fired are kept per user and baby in a Preferences
 * DataStore, as strings under keys of the form userId/babyId/type. get reads one snapshot, set
 * overwrites a value, and clearBaby drops every type for one user and baby by key prefix.
 */
package com.cyvador.bubbook.data.reminders

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import java.util.UUID
import kotlinx.coroutines.flow.first

private val Context.reminderNotifiedDataStore by preferencesDataStore(name = "reminder_notified")

/**
 * 各提醒规则的已发记录，用于防止重复提醒，存于 DataStore。
 *
 * key = `userId/babyId/type`（每用户独立）；value 为调用方写入的字符串。
 */
class ReminderNotifiedStore(context: Context) {
  private val appContext = context.applicationContext

  // first() takes the store's current snapshot. The result is null when no value was ever written
  // for that key.
  suspend fun get(userId: String, babyId: UUID, type: String): String? =
    appContext.reminderNotifiedDataStore.data.first()[key(userId, babyId, type)]

  suspend fun set(userId: String, babyId: UUID, type: String, value: String) {
    appContext.reminderNotifiedDataStore.edit { prefs -> prefs[key(userId, babyId, type)] = value }
  }

  /** 删除该用户下该宝宝的全部记录。 */
  suspend fun clearBaby(userId: String, babyId: UUID) {
    // The trailing slash limits the match to this exact user and baby, e.g. the prefix "u1/<id>/"
    // removes "u1/<id>/feed".
    val prefix = "$userId/$babyId/"
    appContext.reminderNotifiedDataStore.edit { prefs ->
      prefs.asMap().keys.filter { it.name.startsWith(prefix) }.forEach { k -> prefs.remove(k) }
    }
  }

  companion object {
    private fun key(userId: String, babyId: UUID, type: String) =
      stringPreferencesKey("$userId/$babyId/$type")
  }
}

/** 清空全部已发记录，供测试使用。 */
internal suspend fun clearReminderNotifiedForTest(context: Context) {
  context.applicationContext.reminderNotifiedDataStore.edit { prefs -> prefs.clear() }
}
