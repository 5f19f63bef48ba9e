/*
 * Kinds of record that a LedgerRow can represent.
 */
package com.cyvador.bubbook.ui.stats

enum class LedgerKind { Diaper, Sleep, Walk, Bath, Custom }
