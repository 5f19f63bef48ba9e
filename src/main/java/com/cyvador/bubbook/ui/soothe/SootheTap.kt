/*
 * Fixed set of soothe tap kinds; any exhaustive when over it must cover a new value.
 */
package com.cyvador.bubbook.ui.soothe

enum class SootheTap {
    Toggle,
    Remove,
    Single,
    Layer,
    Full,
}
