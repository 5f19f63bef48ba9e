/*
 * STAND-IN, NOT THE REAL BACKEND. The app's cloud backend (a Supabase project: GoTrue auth,
 * PostgREST tables and RPCs, Storage, edge functions) can't be had here, so this small in-memory
 * server answers what the app calls, on 127.0.0.1 and a free port, for the tests and for a local
 * run. This file: start/stop, the request dispatch, and the helpers the other stand-in files share.
 * Nothing here grants membership: membership is a purchase, and the stand-in takes no payment.
 */
package com.cyvador.bubbook.stubs

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.Parameters
import io.ktor.server.application.call
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.request.httpMethod
import io.ktor.server.request.path
import io.ktor.server.request.receive
import io.ktor.server.response.header
import io.ktor.server.response.respondBytes
import io.ktor.server.routing.route
import io.ktor.server.routing.routing
import java.security.MessageDigest
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.UUID
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Starts and stops the stand-in; each start begins with an empty backend. */
object CloudStandIn {
    /** The anon key the stand-in accepts in the `apikey` header (the app's backend key setting points here). */
    const val ANON_KEY = "stand-in-anon-key"

    private var server: EmbeddedServer<*, *>? = null

    @Volatile var port: Int = 0
        private set

    val baseUrl: String get() = "http://127.0.0.1:$port"

    /** In-memory backend data; replaced on every [start]. */
    @Volatile internal var backend = StandInBackend()
        private set

    /** Starts on 127.0.0.1 ([port] 0 = a free port) and returns the port. */
    @Synchronized
    fun start(port: Int = 0): Int {
        stop()
        backend = StandInBackend()
        val engine = embeddedServer(CIO, port = port, host = "127.0.0.1") {
            routing {
                route("{...}") {
                    handle {
                        val req = Req(
                            method = call.request.httpMethod.value,
                            path = call.request.path(),
                            query = call.request.queryParameters,
                            header = { name -> call.request.headers[name] },
                            body = call.receive<ByteArray>(),
                        )
                        val res = synchronized(backend) { backend.dispatch(req) }
                        res.headers.forEach { (k, v) -> call.response.header(k, v) }
                        call.respondBytes(res.body, ContentType.parse(res.type), HttpStatusCode.fromValue(res.status))
                    }
                }
            }
        }.start(wait = false)
        server = engine
        this.port = runBlocking { engine.engine.resolvedConnectors().first().port }
        return this.port
    }

    @Synchronized
    fun stop() {
        server?.stop(0, 1_000)
        server = null
    }
}

/** Start command (README): `mvn -B -o test-compile antrun:run@stand-in [-Dstandin.port=N]`; prints the URL and key, runs until stopped. */
fun main(args: Array<String>) {
    val port = CloudStandIn.start(args.firstOrNull()?.toIntOrNull() ?: 0)
    println("Cloud stand-in on http://127.0.0.1:$port  anon key: ${CloudStandIn.ANON_KEY}")
    println("Run the app with -Dbubbook.backend.url=http://127.0.0.1:$port -Dbubbook.backend.anonKey=${CloudStandIn.ANON_KEY}")
    Thread.currentThread().join()
}

internal class Req(
    val method: String,
    val path: String,
    val query: Parameters,
    val header: (String) -> String?,
    val body: ByteArray,
) {
    val json: JsonElement? get() = body.takeIf { it.isNotEmpty() }?.let { Json.parseToJsonElement(it.decodeToString()) }
    val jsonObject: JsonObject get() = json as? JsonObject ?: JsonObject(emptyMap())
    val bearer: String? get() = header("Authorization")?.removePrefix("Bearer ")?.trim()
}

internal class Res(
    val status: Int,
    val body: ByteArray,
    val type: String = "application/json",
    val headers: Map<String, String> = emptyMap(),
)

internal fun json(status: Int, body: JsonElement?) = Res(status, (body ?: JsonNull).toString().encodeToByteArray())
internal fun noContent() = Res(204, ByteArray(0))

/** What the whole stand-in holds, behind one lock (the dispatch runs under `synchronized`). */
internal class StandInBackend {
    val auth = StandInAuth()
    val rest = StandInRest(this)
    val rpc = StandInRpc(this)
    val files = StandInFiles(this)

    /** The global, increasing sync_revision: every row write takes the next one. */
    var revision = 0L
        private set

    fun nextRevision(): Long = ++revision

    fun dispatch(req: Req): Res {
        val p = req.path
        // Plain files (update check, remote config, the checkout page) need no key.
        if (!p.startsWith("/auth/") && !p.startsWith("/rest/") && !p.startsWith("/storage/") && !p.startsWith("/functions/")) {
            return files.plain(req)
        }
        if (req.header("apikey") != CloudStandIn.ANON_KEY) {
            return json(401, buildJsonObject { put("message", "Invalid API key") })
        }
        return when {
            p.startsWith("/auth/v1/") -> auth.handle(req, p.removePrefix("/auth/v1/"))
            p.startsWith("/rest/v1/rpc/") -> rpc.handle(req, p.removePrefix("/rest/v1/rpc/"))
            p.startsWith("/rest/v1/") -> rest.handle(req, p.removePrefix("/rest/v1/"))
            p.startsWith("/storage/v1/") -> files.storage(req, p.removePrefix("/storage/v1/"))
            p == "/functions/v1/delete-account" -> auth.deleteAccount(req, this)
            p.startsWith("/functions/v1/") -> files.function(req, p.removePrefix("/functions/v1/"))
            else -> json(404, buildJsonObject { put("message", "no route $p") })
        }
    }

    /** Signed-in caller of a data request, null for the anon key; a bad token answers 401 as PostgREST does. */
    fun caller(req: Req): Caller {
        val token = req.bearer ?: return Caller.Refused(jwtError("No authorization header"))
        if (token == CloudStandIn.ANON_KEY) return Caller.Anon
        val user = auth.userFor(token) ?: return Caller.Refused(jwtError(auth.tokenProblem(token)))
        return Caller.User(user)
    }

    private fun jwtError(message: String) = json(401, buildJsonObject {
        put("code", "PGRST301"); put("message", message); put("details", JsonNull); put("hint", JsonNull)
    })
}

internal sealed interface Caller {
    data object Anon : Caller
    data class User(val user: StandInUser) : Caller
    data class Refused(val res: Res) : Caller
}

/** Server time as Postgres timestamptz text (microseconds, UTC). */
internal fun nowIso(): String = Instant.now().truncatedTo(ChronoUnit.MICROS).toString()

internal fun newId(): String = UUID.randomUUID().toString()

internal fun sha256Hex(bytes: ByteArray): String =
    MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

internal val JsonElement?.text: String?
    get() = (this as? JsonPrimitive)?.takeUnless { it is JsonNull }?.content
