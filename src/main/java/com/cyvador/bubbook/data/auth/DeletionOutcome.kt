package com.cyvador.bubbook.data.auth

/**
 * 删除账号请求的结果。
 */
enum class DeletionOutcome {
    /** 删除成功。 */
    Deleted,

    /** 账号已不存在。 */
    AlreadyDeleted,

    /** 删除未成功；账号可能仍存在。 */
    Failed
}
