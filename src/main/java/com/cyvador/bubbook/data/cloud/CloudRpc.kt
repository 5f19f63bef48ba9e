/*
 * Function names passed to CloudBackend.rpc and the rpcAs helpers, kept in one place so every
 * caller uses the same spelling. Each value must match a function the backend exposes, so renaming
 * one here alone changes which function is called.
 */
package com.cyvador.bubbook.data.cloud

/** RPC 函数名集中管理。 */
object CloudRpc {
    const val CREATE_BABY = "create_baby"
    const val REDEEM_CODE = "redeem_code"
    const val REQUEST_JOIN_BABY = "request_join_baby"
    const val REVIEW_JOIN_REQUEST = "review_join_request"
    const val LIST_BABY_JOIN_REQUESTS = "list_baby_join_requests"
    const val LIST_MY_JOIN_REQUESTS = "list_my_join_requests"
    const val CANCEL_JOIN_REQUEST = "cancel_join_request"
    const val SET_MY_BABY_RELATION = "set_my_baby_relation"
    const val LIST_BABY_MEMBER_EMAILS = "list_baby_member_emails"
    const val REPORT_INSTALL_HEARTBEAT = "report_install_heartbeat"
    const val DEV_SET_MY_MEMBERSHIP = "dev_set_my_membership"
    const val SYNC_ACCESS = "sync_access"
    const val SYNC_SNAPSHOT = "sync_snapshot"
}
