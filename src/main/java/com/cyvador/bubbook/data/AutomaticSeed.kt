/*
 * Applies a remote seed result only while the local value still matches the sent one.
 */
package com.cyvador.bubbook.data

const val AUTOMATIC_SEED_UPDATED_AT = 0L

// Returns remote only while current still equals what was sent; otherwise null.
internal fun <T : Any> automaticSeedResult(
    sent: T,
    current: T?,
    remote: T,
): T? = remote.takeIf { current == sent }
