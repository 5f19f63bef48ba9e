/*
 * STAND-IN, NOT THE REAL BACKEND: the 13 RPCs of the cloud stand-in (see CloudStandIn.kt), POST
 * /rest/v1/rpc/<name> with a JSON object of p_ parameters, each computed from the stored rows.
 * Membership is a purchase the stand-in can't take: no call here grants it (redeem_code knows no
 * valid code, dev_set_my_membership is refused), and the free plan's one owned baby holds.
 */
package com.cyvador.bubbook.stubs

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

internal class StandInRpc(private val backend: StandInBackend) {
    private class JoinRequest(val id: String, val babyId: String, val userId: String, var relation: String, val createdAt: String) {
        var status = "pending"
    }

    private val rest get() = backend.rest
    private val joinRequests = LinkedHashMap<String, JoinRequest>()

    /** Install heartbeats by install id (the last one wins). */
    val heartbeats = LinkedHashMap<String, JsonObject>()

    fun handle(req: Req, function: String): Res {
        val p = req.jsonObject
        val caller = backend.caller(req)
        if (caller is Caller.Refused) return caller.res
        if (function == "report_install_heartbeat") {
            val installId = p.entries.firstOrNull { it.key.replace("_", "").endsWith("installid", ignoreCase = true) }?.value.text
                ?: return raise("install id is required")
            heartbeats[installId] = p
            return noContent()
        }
        val user = (caller as? Caller.User)?.user ?: return pgError(401, "42501", "permission denied for function $function")
        val me = user.id
        return when (function) {
            "sync_access" -> json(200, buildJsonObject {
                val myBabies = babiesOf(me)
                put("is_member", user.member)
                // Nothing is frozen here: freezing follows a lapsed membership, and none exists.
                putJsonArray("frozen_baby_ids") {}
                putJsonArray("frozen_owner_ids") {}
                put("writable_baby_ids", strings(myBabies.filter { ownerIsMember(it) }))
                put("writable_owner_ids", strings(rest.supplyOwners(me).filter { backend.auth.user(it)?.member == true }))
            })
            "sync_snapshot" -> json(200, buildJsonObject {
                val myBabies = babiesOf(me)
                put("user_id", me)
                put("revision", backend.revision)
                put("members", JsonArray(rest.rows("baby_members").filter { it["baby_id"].text in myBabies }))
                put("supply_owner_ids", strings(rest.supplyOwners(me)))
                putJsonObject("pending_join_counts") {
                    joinRequests.values.filter { it.status == "pending" && rest.babyOwner(it.babyId) == me }
                        .groupingBy { it.babyId }.eachCount().forEach { (baby, n) -> put(baby, n) }
                }
            })
            "create_baby" -> createBaby(me, user.member, p)
            "request_join_baby" -> requestJoin(me, p.str("p_share_code"), p.str("p_relation"))
            "list_my_join_requests" -> json(200, JsonArray(joinRequests.values.filter { it.userId == me && it.status != "cancelled" }.reversed().map { r ->
                buildJsonObject {
                    put("id", r.id); put("baby_id", r.babyId); put("baby_name", babyName(r.babyId))
                    put("relation", r.relation); put("status", r.status); put("created_at", r.createdAt)
                }
            }))
            "cancel_join_request" -> {
                val r = joinRequests[p.str("p_request_id")]?.takeIf { it.userId == me } ?: return raise("join request not found")
                if (r.status == "pending") r.status = "cancelled"
                noContent()
            }
            "list_baby_join_requests" -> {
                val babyId = p.str("p_baby_id")
                if (rest.babyOwner(babyId) != me) return raise("only the owner can list join requests", "42501")
                json(200, JsonArray(joinRequests.values.filter { it.babyId == babyId && it.status == "pending" }.map { r ->
                    buildJsonObject {
                        put("id", r.id); put("baby_id", r.babyId); put("requester_user_id", r.userId)
                        put("email", backend.auth.user(r.userId)?.email); put("relation", r.relation); put("created_at", r.createdAt)
                    }
                }))
            }
            "review_join_request" -> {
                val r = joinRequests[p.str("p_request_id")] ?: return raise("join request not found")
                if (rest.babyOwner(r.babyId) != me) return raise("only the owner can review join requests", "42501")
                if (r.status == "pending") {
                    r.status = if (p["p_approve"].text == "true") "approved" else "rejected"
                    if (r.status == "approved" && !rest.isMember(r.userId, r.babyId)) addMember(r.babyId, r.userId, "member", r.relation)
                }
                json(200, JsonPrimitive(r.status))
            }
            "set_my_baby_relation" -> {
                val row = rest.memberRow(p.str("p_baby_id"), me) ?: return raise("not a member of this baby", "42501")
                val relation = p.str("p_relation")
                rest.store("baby_members", JsonObject(row + ("relation" to JsonPrimitive(relation))))
                json(200, JsonPrimitive(relation))
            }
            "list_baby_member_emails" -> {
                val babyId = p.str("p_baby_id")
                if (!rest.isMember(me, babyId)) return raise("not a member of this baby", "42501")
                json(200, JsonArray(rest.rows("baby_members").filter { it["baby_id"].text == babyId }.map { m ->
                    buildJsonObject {
                        put("user_id", m["user_id"]!!); put("email", backend.auth.user(m["user_id"].text!!)?.email.orEmpty()); put("role", m["role"]!!)
                    }
                }))
            }
            // Codes are sold with memberships; the stand-in sells none, so it knows no valid code.
            "redeem_code" -> json(200, JsonPrimitive(if (user.member) "already_member" else "invalid"))
            "dev_set_my_membership" -> pgError(403, "42501", "permission denied for function dev_set_my_membership")
            else -> pgError(404, "PGRST202", "Could not find the function public.$function in the schema cache")
        }
    }

    private fun createBaby(me: String, member: Boolean, p: JsonObject): Res {
        val id = p.str("p_id")
        rest.tables.getValue("babies")[id]?.let { existing ->
            // A retried create returns the row it made; someone else's id is refused.
            return if (existing["owner_id"].text == me) json(200, existing)
            else pgError(403, "42501", "new row violates row-level security policy for table \"babies\"")
        }
        val owned = rest.rows("babies").count { it["owner_id"].text == me && it["deleted"].text != "true" }
        if (!member && owned >= FREE_OWNED_BABIES && p["p_deleted"].text != "true") return raise("membership required to own more babies", "42501")
        val row = rest.store("babies", JsonObject(p.filterKeys { it.startsWith("p_") }.mapKeys { it.key.removePrefix("p_") } + mapOf(
            "owner_id" to JsonPrimitive(me),
            "fridge_ttl_days" to JsonPrimitive(4),
            "vaccine_plan" to JsonPrimitive("cn"),
            "title" to JsonPrimitive(""),
        )))
        addMember(id, me, "owner", null)
        return json(200, row)
    }

    private fun requestJoin(me: String, code: String, relation: String): Res {
        val wanted = code.uppercase().filter { it.isLetterOrDigit() }
        val baby = rest.rows("babies").firstOrNull { it["deleted"].text != "true" && it["share_code"].text?.uppercase()?.filter { c -> c.isLetterOrDigit() } == wanted }
            ?: return raise("分享码无效 (share code not found)")
        val babyId = baby["id"].text!!
        val result = { status: String, request: JoinRequest?, rel: String? ->
            json(200, buildJsonObject {
                put("status", status); put("request_id", request?.id); put("baby_id", babyId)
                put("baby_name", baby["nick_name"]!!); put("relation", rel)
            })
        }
        rest.memberRow(babyId, me)?.let { return result("already_member", null, it["relation"].text) }
        val request = joinRequests.values.firstOrNull { it.babyId == babyId && it.userId == me && it.status == "pending" }
            ?.also { it.relation = relation }
            ?: JoinRequest(newId(), babyId, me, relation, nowIso()).also { joinRequests[it.id] = it }
        return result("pending", request, relation)
    }

    private fun addMember(babyId: String, userId: String, role: String, relation: String?) {
        rest.store("baby_members", buildJsonObject {
            put("baby_id", babyId); put("user_id", userId); put("role", role); put("created_at", nowIso()); put("relation", relation)
        })
    }

    private fun babiesOf(userId: String): Set<String> =
        rest.rows("baby_members").filter { it["user_id"].text == userId }.mapNotNullTo(linkedSetOf()) { it["baby_id"].text }

    private fun ownerIsMember(babyId: String) = rest.babyOwner(babyId)?.let { backend.auth.user(it)?.member } == true

    private fun babyName(babyId: String) = rest.tables.getValue("babies")[babyId]?.get("nick_name") ?: JsonNull

    private fun strings(values: Collection<String>) = buildJsonArray { values.forEach { add(JsonPrimitive(it)) } }

    private fun raise(message: String, code: String = "P0001") = pgError(if (code == "42501") 403 else 400, code, message)

    private fun JsonObject.str(key: String) = this[key].text.orEmpty()

    private companion object {
        /** MembershipAccess.FREE_OWNED_BABIES in the app. */
        const val FREE_OWNED_BABIES = 1
    }
}
