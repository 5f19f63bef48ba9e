/*
 * Reasons a jaundice site entry is rejected: empty or duplicate name, out of range, or off-step.
 */
package com.cyvador.bubbook.data.traces

enum class JaundiceReject {
    /** 名称为空。 */
    Empty,

    Name,

    /** 名称重复。 */
    Duplicate,

    /** 超出单位量程。 */
    Range,

    /** 未保持单位步进。 */
    Step,
}
