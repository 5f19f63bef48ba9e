/*
 * STAND-IN, NOT THE REAL BACKEND: a plain GoTrue-like e-mail/password sign-in for the cloud
 * stand-in (see CloudStandIn.kt). Sign-up (auto-confirmed, returns a session), password sign-in,
 * refresh-token rotation, current user, sign-out, password update, reset mail accepted (none is
 * sent), and account deletion (the `delete-account` edge function). Errors carry GoTrue's
 * error_code and msg, which the app matches by text.
 */
package com.cyvador.bubbook.stubs

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

internal class StandInUser(val id: String, val email: String, var password: String, val createdAt: String) {
    var updatedAt = createdAt
    var lastSignInAt: String? = null

    /** A purchased membership; the stand-in takes no payment, so it stays false: only tests set it. */
    var member: Boolean = false
}

internal class StandInAuth {
    private class Token(val userId: String, val sessionId: String, val expiresAtMs: Long)

    private val users = LinkedHashMap<String, StandInUser>()
    private val access = HashMap<String, Token>()
    private val refresh = HashMap<String, Token>()

    fun user(id: String): StandInUser? = users[id]

    fun userFor(accessToken: String): StandInUser? =
        access[accessToken]?.takeIf { it.expiresAtMs > System.currentTimeMillis() }?.let { users[it.userId] }

    fun tokenProblem(token: String): String =
        if (access[token] != null) "JWT expired" else "invalid JWT: unable to parse or verify signature"

    fun handle(req: Req, path: String): Res {
        val body = req.jsonObject
        // A recover request for a non-blank address answers 200 without sending anything. GoTrue
        // would send a password-reset mail.
        return when ("${req.method} $path") {
            "POST signup" -> signUp(body.str("email"), body.str("password"))
            "POST token" -> when (req.query["grant_type"]) {
                "password" -> signIn(body.str("email"), body.str("password"))
                "refresh_token" -> refreshSession(body.str("refresh_token"))
                else -> error(400, "unsupported_grant_type", "unsupported grant type")
            }
            "POST recover" -> if (body.str("email").isBlank()) error(422, "validation_failed", "Email must not be blank")
            else json(200, JsonObject(emptyMap())) // accepted; the stand-in sends no mail
            "GET user" -> withUser(req) { json(200, userJson(it)) }
            "PUT user" -> withUser(req) { updateUser(it, body) }
            "POST logout" -> withUser(req) { user -> logout(req.bearer!!, user, req.query["scope"] ?: "global") }
            else -> error(404, "not_found", "no auth route $path")
        }
    }

    private fun signUp(email: String, password: String): Res {
        val address = email.trim().lowercase()
        if (!Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(address)) return error(400, "validation_failed", "Unable to validate email address: invalid format")
        if (users.values.any { it.email == address }) return error(422, "user_already_exists", "User already registered")
        weakPassword(password)?.let { return it }
        val now = nowIso()
        val user = StandInUser(newId(), address, password, now)
        users[user.id] = user
        return session(user)
    }

    private fun signIn(email: String, password: String): Res {
        val user = users.values.firstOrNull { it.email == email.trim().lowercase() && it.password == password }
            ?: return error(400, "invalid_credentials", "Invalid login credentials")
        return session(user)
    }

    private fun refreshSession(token: String): Res {
        val old = refresh.remove(token)
        val user = old?.let { users[it.userId] }
            ?: return error(400, "refresh_token_not_found", "Invalid Refresh Token: Refresh Token Not Found")
        return session(user, old.sessionId)
    }

    private fun updateUser(user: StandInUser, body: JsonObject): Res {
        body["password"]?.text?.let { password ->
            weakPassword(password)?.let { return it }
            if (password == user.password) return error(422, "same_password", "New password should be different from the old password.")
            user.password = password
        }
        user.updatedAt = nowIso()
        return json(200, userJson(user))
    }

    private fun logout(token: String, user: StandInUser, scope: String): Res {
        val sessionId = access[token]?.sessionId
        val drop: (Token) -> Boolean = when (scope) {
            "local" -> { t -> t.sessionId == sessionId }
            "others" -> { t -> t.userId == user.id && t.sessionId != sessionId }
            else -> { t -> t.userId == user.id }
        }
        access.values.removeIf(drop)
        refresh.values.removeIf(drop)
        return noContent()
    }

    /** POST /functions/v1/delete-account: removes the caller's account, sessions and memberships; 401 once it is gone. */
    fun deleteAccount(req: Req, backend: StandInBackend): Res = withUser(req) { user ->
        users.remove(user.id)
        access.values.removeIf { it.userId == user.id }
        refresh.values.removeIf { it.userId == user.id }
        backend.rest.dropMember(user.id)
        json(200, buildJsonObject { put("deleted", true) })
    }

    private fun withUser(req: Req, block: (StandInUser) -> Res): Res {
        val token = req.bearer ?: return error(401, "no_authorization", "This endpoint requires a Bearer token")
        val user = userFor(token) ?: return error(401, "bad_jwt", tokenProblem(token))
        return block(user)
    }

    private fun weakPassword(password: String): Res? = if (password.length >= MIN_PASSWORD) null else json(422, buildJsonObject {
        put("code", 422); put("error_code", "weak_password")
        put("msg", "Password should be at least $MIN_PASSWORD characters.")
        putJsonObject("weak_password") { putJsonArray("reasons") { add(kotlinx.serialization.json.JsonPrimitive("length")) } }
    })

    private fun session(user: StandInUser, sessionId: String = newId()): Res {
        val now = System.currentTimeMillis()
        val token = Token(user.id, sessionId, now + TTL_SECONDS * 1000)
        // Tokens are random opaque strings looked up in these maps, unlike GoTrue, whose access
        // tokens are signed JWTs that carry the user and the expiry.
        val accessToken = "sa-" + newId()
        val refreshToken = "sr-" + newId()
        access[accessToken] = token
        refresh[refreshToken] = token
        user.lastSignInAt = nowIso()
        return json(200, buildJsonObject {
            put("access_token", accessToken)
            put("token_type", "bearer")
            put("expires_in", TTL_SECONDS)
            put("expires_at", token.expiresAtMs / 1000)
            put("refresh_token", refreshToken)
            put("user", userJson(user))
        })
    }

    private fun userJson(user: StandInUser) = buildJsonObject {
        put("id", user.id)
        put("aud", "authenticated")
        put("role", "authenticated")
        put("email", user.email)
        put("email_confirmed_at", user.createdAt)
        put("confirmed_at", user.createdAt)
        put("last_sign_in_at", user.lastSignInAt)
        put("created_at", user.createdAt)
        put("updated_at", user.updatedAt)
        putJsonObject("app_metadata") { put("provider", "email"); put("providers", buildJsonArray { add(kotlinx.serialization.json.JsonPrimitive("email")) }) }
        putJsonObject("user_metadata") {}
        putJsonArray("identities") {}
        put("is_anonymous", false)
    }

    private fun error(status: Int, code: String, message: String) = json(status, buildJsonObject {
        put("code", status); put("error_code", code); put("msg", message)
    })

    private fun JsonObject.str(key: String) = this[key].text.orEmpty()

    private companion object {
        const val MIN_PASSWORD = 6
        const val TTL_SECONDS = 3600L
    }
}
