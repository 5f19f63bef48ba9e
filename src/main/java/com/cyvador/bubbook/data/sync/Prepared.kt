/*
 * Pairs a cloud trace row with the local photo string used when mapping it.
 */
package com.cyvador.bubbook.data.sync

data class Prepared(val remote: CloudTraceDto, val localPhoto: String)
