/*
 * Gives every household list item a null content type.
 */
package com.cyvador.bubbook.ui.inventory

private val NullHouseholdContentType: (Any?) -> Nothing? = { null }
