/*
 * The app's single preferences DataStore. The delegate keeps one instance per process, so every
 * SettingsStore (and ScheduleWorker) reads and writes the same file.
 */
package com.velbeza.app.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "settings")
