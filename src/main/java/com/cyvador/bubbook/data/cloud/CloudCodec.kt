/*
 * Type-directed JSON text conversion used by the CloudBackend helpers.
 */
package com.cyvador.bubbook.data.cloud

import kotlin.reflect.KType

/** 按给定类型在 JSON 文本与对象之间编解码。 */
interface CloudCodec {
    fun <T> decode(type: KType, value: String): T

    fun <T> encode(type: KType, value: T): String
}
