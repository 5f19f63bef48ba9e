/*
 * Forwards each baby entity downstream as its nickname, emitting null when the entity is null.
 */
package com.cyvador.bubbook.data.babies

import kotlinx.coroutines.flow.FlowCollector

/** 把收到的宝宝实体转为昵称（实体为空时发出 null）。 */
internal class NickNameCollector(
    private val collector: FlowCollector<String?>,
) : FlowCollector<BabyEntity?> {
    override suspend fun emit(value: BabyEntity?) {
        collector.emit(value?.nickName)
    }
}
