package com.cyvador.bubbook.ui.home

/**
 * 最近一次喂奶的记录摘要。
 *
 * 仅描述"那次喂奶是什么"的事实。
 */
sealed interface HomeNoteFeedBrief {
    /** 母乳那次喂的左/右分钟数。 */
    data class Breast(val leftMin: Int, val rightMin: Int) : HomeNoteFeedBrief

    /** 瓶喂那次的类型与奶量（ml）。 */
    data class Bottle(val bottleType: String, val amountMl: Int) : HomeNoteFeedBrief
}
