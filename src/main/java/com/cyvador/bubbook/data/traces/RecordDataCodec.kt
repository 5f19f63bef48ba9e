/*
 * Converts record payloads to and from JSON text, with each record's kind carried outside the text
 * as a separate type string. encode picks the concrete serializer from the payload's class, and
 * decode picks it from the type string. decodeExternal wraps decode for incoming traces: it checks
 * the type with supportsExternalType, then checks fields against the parent trace and the allowed
 * values. Custom payloads go through decodeCustom, which moves a legacy value key into amount
 * before decoding. Every path shares one Json configuration, so encoding and decoding follow the
 * same rules.
 */
package com.cyvador.bubbook.data.traces

import com.cyvador.bubbook.data.diagnostics.AppLog
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

object RecordDataCodec {
    private val json =
        Json {
            // Properties still equal to their defaults, such as a null lotId, are left out of the
            // encoded text.
            encodeDefaults = false
            // Keys the target class lacks are skipped instead of failing the decode.
            ignoreUnknownKeys = true
        }

    /**
     * The when is exhaustive over the sealed interface, so a new subtype needs a branch here.
     * Passing the concrete serializer writes no class discriminator, so decode has to be told the
     * type separately.
     */
    fun encode(data: RecordData): String =
        when (data) {
            is BreastRecordData -> json.encodeToString(BreastRecordData.serializer(), data)
            is BottleRecordData -> json.encodeToString(BottleRecordData.serializer(), data)
            is PumpRecordData -> json.encodeToString(PumpRecordData.serializer(), data)
            is DiaperRecordData -> json.encodeToString(DiaperRecordData.serializer(), data)
            is MedicineRecordData -> json.encodeToString(MedicineRecordData.serializer(), data)
            is TonicRecordData -> json.encodeToString(TonicRecordData.serializer(), data)
            is SleepRecordData -> json.encodeToString(SleepRecordData.serializer(), data)
            is GrowthRecordData -> json.encodeToString(GrowthRecordData.serializer(), data)
            is VaccineRecordData -> json.encodeToString(VaccineRecordData.serializer(), data)
            is TemperatureRecordData -> json.encodeToString(TemperatureRecordData.serializer(), data)
            is FirstRecordData -> json.encodeToString(FirstRecordData.serializer(), data)
            is DiaryRecordData -> json.encodeToString(DiaryRecordData.serializer(), data.normalized())
            is FoodRecordData -> json.encodeToString(FoodRecordData.serializer(), data)
            is WalkRecordData -> json.encodeToString(WalkRecordData.serializer(), data)
            is BathRecordData -> json.encodeToString(BathRecordData.serializer(), data)
            is JaundiceRecordData -> json.encodeToString(JaundiceRecordData.serializer(), data)
            is CustomRecordData -> json.encodeToString(CustomRecordData.serializer(), data)
        }

    /**
     * These are the only diaperType values decodeExternal accepts; any other string rejects the
     * whole record.
     */
    private val validDiaperTypes = setOf("pee", "poop", "mixed")

    /**
     * 外部记录多一层校验：类型闭集、与父记录一致（日记时间）、业务枚举取值。
     * 不合格的记录记日志后返回 null。
     */
    fun decodeExternal(trace: TraceEntity): RecordData? {
        // Unknown types stop here before any parsing, and supportsExternalType has already logged
        // them.
        if (!supportsExternalType(trace.type)) return null
        return try {
            val decoded = decode(trace.type, trace.recordData)
            // A diary payload's own time must equal the enclosing trace's time; a mismatch rejects
            // the record.
            if (decoded is DiaryRecordData) {
                require(decoded.time == trace.time) { "日记时刻与记录不一致" }
            }
            if (decoded is DiaperRecordData) {
                require(decoded.diaperType in validDiaperTypes) { "未知尿布类型: ${decoded.diaperType}" }
            }
            decoded
        } catch (e: IllegalArgumentException) {
            // kotlinx.serialization's SerializationException is an IllegalArgumentException, so
            // malformed JSON and the require failures above both land here and yield null instead
            // of throwing.
            AppLog.w("RecordDataCodec", "跳过格式不对的记录 ${trace.id} type=${trace.type}", e)
            null
        }
    }

    /**
     * Returns true only for strings in TraceTypes.declared, and logs every other type each time it
     * is called.
     */
    fun supportsExternalType(type: String): Boolean =
        if (type in TraceTypes.declared) {
            true
        } else {
            // 未声明的类型：记日志并跳过。
            AppLog.w("RecordDataCodec", "跳过未知记录类型：$type")
            false
        }

    /**
     * The type string alone selects the serializer, and diary results pass through normalized()
     * just as they do in encode. A type with no branch throws IllegalStateException from error.
     */
    fun decode(
        traceType: String,
        raw: String,
    ): RecordData =
        when (traceType) {
            "breast" -> json.decodeFromString(BreastRecordData.serializer(), raw)
            "bottle" -> json.decodeFromString(BottleRecordData.serializer(), raw)
            "pump" -> json.decodeFromString(PumpRecordData.serializer(), raw)
            "diaper" -> json.decodeFromString(DiaperRecordData.serializer(), raw)
            "medicine" -> json.decodeFromString(MedicineRecordData.serializer(), raw)
            "tonic" -> json.decodeFromString(TonicRecordData.serializer(), raw)
            "sleep" -> json.decodeFromString(SleepRecordData.serializer(), raw)
            "growth" -> json.decodeFromString(GrowthRecordData.serializer(), raw)
            "vaccine" -> json.decodeFromString(VaccineRecordData.serializer(), raw)
            "temperature" -> json.decodeFromString(TemperatureRecordData.serializer(), raw)
            "first" -> json.decodeFromString(FirstRecordData.serializer(), raw)
            "diary" -> json.decodeFromString(DiaryRecordData.serializer(), raw).normalized()
            "food" -> json.decodeFromString(FoodRecordData.serializer(), raw)
            "walk" -> json.decodeFromString(WalkRecordData.serializer(), raw)
            "bath" -> json.decodeFromString(BathRecordData.serializer(), raw)
            "jaundice" -> json.decodeFromString(JaundiceRecordData.serializer(), raw)
            // 动态类型统一使用 CustomRecordData 载荷。
            "custom" -> decodeCustom(raw)
            else -> error("未知记录类型: $traceType")
        }

    /**
     * 兼容旧数据：对象里带 `value` 键时把它剥掉；若没有有效的 `amount`，
     * 把可规范成数字的 `value` 搬进 `amount`，否则原样解码。
     */
    private fun decodeCustom(raw: String): CustomRecordData {
        // Parses the text once into a tree, so keys can be inspected and rewritten before the
        // typed decode.
        val element = json.parseToJsonElement(raw)
        val obj = element as? JsonObject
        val value = obj?.get("value")
        if (obj == null || value == null) {
            // 非对象或无 value：原样解码。
            return json.decodeFromJsonElement(CustomRecordData.serializer(), element)
        }
        val amount = obj["amount"]
        // An explicit JSON null amount counts as missing, so a legacy value can still be moved
        // into it.
        val hasAmount = amount != null && amount !is JsonNull
        val migrated =
            if (hasAmount) {
                // 已有 amount：直接剥掉 value。
                JsonObject(obj.filterKeys { it != "value" })
            } else {
                // value 是 JSON 数值时规范成字符串搬进 amount；其余形态原样解码。
                val legacy = value.toLegacyAmount()?.let { it } ?: return json.decodeFromJsonElement(CustomRecordData.serializer(), element)
                // Map addition overwrites an existing amount key, so a null amount is replaced by
                // the new string primitive.
                JsonObject(obj.filterKeys { it != "value" } + ("amount" to JsonPrimitive(legacy)))
            }
        return json.decodeFromJsonElement(CustomRecordData.serializer(), migrated)
    }

    /** 把非字符串的 JSON 数值规范成字符串；字符串、null、非 primitive 或无法解析为数字时返回 null。 */
    private fun JsonElement.toLegacyAmount(): String? {
        val p = this as? JsonPrimitive ?: return null
        // JsonNull is itself a JsonPrimitive whose isString is false, so it needs this separate
        // check.
        if (p.isString || this is JsonNull) return null
        // stripTrailingZeros alone turns 100 into 1E+2, and toPlainString brings back "100".
        // Non-numeric content such as true yields null.
        return p.content.toBigDecimalOrNull()?.stripTrailingZeros()?.toPlainString()
    }
}
