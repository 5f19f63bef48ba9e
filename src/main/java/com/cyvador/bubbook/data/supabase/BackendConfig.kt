package com.cyvador.bubbook.data.supabase

/** Supabase backend target: project URL and anon key. */
data class BackendConfig(val url: String, val anonKey: String)
