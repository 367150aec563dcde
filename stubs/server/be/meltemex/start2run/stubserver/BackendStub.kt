// Stand-in for the app's REST backend, not the real service: a small working
// replacement on 127.0.0.1 built on okhttp's MockWebServer, with in-memory state loaded from seed.json.
// It serves every endpoint ApiManager calls (auth, user, plans, run sessions, storage, chat, medals,
// promotions, articles, coaches, bundles, subscriptions, integrations, treadmills, app update info,
// coach audio). Tests and the start command run it in-process: `val baseUrl = BackendStub.start()`.
package be.meltemex.start2run.stubserver

import com.android.billingclient.api.StandInStore
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.security.MessageDigest
import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.UUID
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.imageio.ImageIO

object BackendStub {
    private var server: MockWebServer? = null

    /** Starts a fresh stand-in (seed state) on a free port of 127.0.0.1; returns its base URL, ending in "/". */
    @Synchronized
    fun start(): String {
        stop()
        val mockWebServer = MockWebServer()
        java.util.logging.Logger.getLogger(MockWebServer::class.java.name).level = java.util.logging.Level.WARNING // no log line a request
        mockWebServer.start(InetAddress.getByName("127.0.0.1"), 0)
        val baseUrl = "http://127.0.0.1:${mockWebServer.port}/"
        mockWebServer.setDispatcher(Backend(baseUrl))
        server = mockWebServer
        return baseUrl
    }

    @Synchronized
    fun stop() {
        server?.shutdown()
        server = null
    }
}

private class Fail(val response: MockResponse) : Exception()

private class Account(val id: Int, val profile: JsonObject, val passwordHash: String?, val socialId: String?, val legacyToken: String?, var coachId: Int) {
    var selectedTrainingId: Int? = null
    val subscriptions = mutableListOf<JsonObject>()
    val integrations = mutableListOf<JsonObject>()
    val messages = mutableListOf<JsonObject>() // newest first
    val codes = mutableMapOf<Int, String>() // promotion id -> code handed out
}

private class Session(val id: Int, val userId: Int, val trainingId: Int?, val coachId: Int, val startedAt: Long, val json: JsonObject) {
    var countsForProgress = true
    val deleted get() = !json["deleted_at"].isJsonNull
}

private class Earned(val id: Int, val userId: Int, val medalId: Int, val sessionId: Int, val createdAt: String)

private class Call(request: RecordedRequest) {
    val method: String = request.method
    val url = request.requestUrl
    val path: String = url.encodedPath().trimStart('/')
    val bytes: ByteArray = request.body.readByteArray()
    val contentType: String? = request.getHeader("Content-Type")
    val token: String? = request.getHeader("Authorization")?.removePrefix("Bearer")?.trim()?.takeIf { it.isNotEmpty() }
    val body: JsonObject by lazy {
        if (bytes.isEmpty()) JsonObject() else JsonParser.parseString(String(bytes)).let { if (it.isJsonObject) it.asJsonObject else JsonObject() }
    }
    val page get() = (url.queryParameter("page")?.toIntOrNull() ?: 1).coerceAtLeast(1)
}

private class Backend(private val base: String) : Dispatcher() {
    private val gson = GsonBuilder().serializeNulls().create()
    private val seed = JsonParser.parseString(
        BackendStub::class.java.getResource("/seed.json")!!.readText().replace("{base}", base)
    ).asJsonObject
    private val client = seed.obj("client")
    private val perPage = client["per_page"].asInt
    private val coaches = seed.list("coaches")
    private val schemes = seed.list("scheme_categories").flatMap { it.list("schemes") }
    private val trainings = schemes.flatMap { scheme -> scheme.list("_trainings").map { it to scheme } }
    private val medals = seed.list("medals")
    private val promotions = seed.list("promotions")
    private val chat = seed.obj("chat")
    private val audio = seed.obj("audio_package")
    private val startedAt = Instant.now()

    private val accounts = mutableListOf<Account>()
    private val sessions = mutableListOf<Session>()
    private val earned = mutableListOf<Earned>()
    private val accessTokens = mutableMapOf<String, Pair<Int, Long>>() // token -> user id, expiry (epoch s)
    private val refreshTokens = mutableMapOf<String, Pair<Int, String>>() // token -> user id, its access token
    private val passwordResets = mutableMapOf<String, String>() // email -> reset token
    private val issuedUploads = mutableSetOf<String>()
    private val storage = mutableMapOf<String, Pair<String?, ByteArray>>() // key -> content type, bytes
    private var nextId = 1000

    init {
        seed.list("users").forEach { u ->
            val account = Account(u["id"].asInt, newProfile(u.str("firstname"), u.str("lastname"), u.str("email")), u.str("_password")?.let(::hash),
                null, u.str("_legacy_session_token"), u["_coach"]?.asInt ?: defaultCoach())
            u.entrySet().filter { !it.key.startsWith("_") && it.key != "id" }.forEach { (k, v) -> account.profile.add(k, v) }
            account.selectedTrainingId = u["_selected_training"]?.asInt
            accounts += account
        }
    }

    /**
     * The names and intro audio routes answer with the plain text "name:<name>" or "intro:<path>"
     * under the type audio/mp4; those bytes are not MPEG-4 audio, so a player handed them cannot
     * decode them.
     */
    private val routes: List<Triple<String, Regex, (Call, List<String>) -> MockResponse>> = listOf(
        route("POST", "oauth/token") { c, _ -> token(c) },
        route("POST", "api/user") { c, _ -> register(c) },
        route("POST", "api/password/forgot") { c, _ -> forgotPassword(c) },
        route("GET", "api/user/current") { c, _ -> ok(userJson(auth(c))) },
        route("PATCH", "api/user") { c, _ -> patchUser(c) },
        route("POST", "api/logout") { c, _ -> logout(c) },
        route("GET", "api/scheme-category") { c, _ -> optionalAuth(c).let { a -> ok(seed.list("scheme_categories").map { cat -> clean(cat).asJsonObject.apply { add("schemes", array(cat.list("schemes").map { schemeJson(it, a) })) } }) } },
        route("GET", "api/scheme/(\\d+)") { c, g -> optionalAuth(c).let { a -> ok(schemeJson(scheme(g[0].toInt()), a)) } },
        route("GET", "api/scheme/(\\d+)/trainings") { c, g -> optionalAuth(c).let { a -> ok(scheme(g[0].toInt()).list("_trainings").map { trainingJson(it["id"].asInt, a) }) } },
        route("GET", "api/training/(\\d+)") { c, g -> ok(trainingJson(g[0].toInt(), optionalAuth(c))) },
        route("POST", "api/scheme/(\\d+)/reset") { c, g -> resetProgress(auth(c), scheme(g[0].toInt())) },
        route("POST", "api/scheme/reset") { c, _ -> resetProgress(auth(c), null) },
        route("POST", "api/signed-storage-url") { c, _ -> auth(c).let { ok(JsonObject().apply { addProperty("url", "${base}storage/${UUID.randomUUID().also { issuedUploads += it.toString() }}") }) } },
        route("(PUT|POST)", "storage/([\\w-]+)") { c, g -> upload(c, g[0]) },
        route("GET", "storage/([\\w-]+)") { _, g -> storage[g[0]]?.let { (type, data) -> bytes(data, type) } ?: notFound() },
        route("POST", "api/training-session") { c, _ -> saveSession(c) },
        route("GET", "api/training-session") { c, _ -> auth(c).let { a -> page(c, userSessions(a).map { sessionJson(it) }) } },
        route("GET", "api/training-session/(\\d+)") { c, g -> ok(sessionJson(ownSession(auth(c), g[0].toInt()))) },
        route("DELETE", "api/training-session/(\\d+)") { c, g -> ownSession(auth(c), g[0].toInt()).json.addProperty("deleted_at", now()).let { noContent() } },
        route("GET", "api/message") { c, _ -> page(c, auth(c).messages.map { clean(it) }) },
        route("POST", "api/message/ping") { c, _ -> ping(c) },
        route("GET", "api/medal") { c, _ -> auth(c).let { a -> page(c, medals.map { awardJson(it, a) }) } },
        route("GET", "api/promotions") { c, _ -> optionalAuth(c).let { a -> page(c, promotions.map { promotionJson(it, a) }) } },
        route("GET", "api/promotion/(\\d+)") { c, g -> ok(promotionJson(promotion(g[0].toInt()), optionalAuth(c))) },
        route("POST", "api/promotion/(\\d+)/claim") { c, g -> claim(auth(c), promotion(g[0].toInt())) },
        route("GET", "api/articles") { _, _ -> ok(seed.list("articles").map { clean(it) }) },
        route("GET", "api/coach") { c, _ -> ok((if (c.url.queryParameter("sort_by_relevance") == "1") coaches.sortedByDescending { it["_relevance"].asInt } else coaches).map { clean(it) }) },
        route("GET", "api/bundle") { _, _ -> ok(seed.list("bundles").map { clean(it) }) },
        route("POST", "api/subscription") { c, _ -> subscribe(c) },
        route("POST", "api/integration") { c, _ -> addIntegration(c) },
        route("DELETE", "api/integration/(\\d+)") { c, g -> auth(c).integrations.run { removeAll { it["id"].asInt == g[0].toInt() } }.let { if (it) noContent() else notFound() } },
        route("GET", "api/treadmill") { _, _ -> ok(seed["treadmills"]) },
        route("GET", "app-update-info.json") { _, _ -> json(200, clean(seed["app_update_info"])) },
        route("GET", "app-update-info-staging.json") { _, _ -> json(200, clean(seed["app_update_info"])) },
        route("GET", "audio/(\\d+)/([\\w.]+)\\.zip") { _, g -> audioPackage(g[0].toInt(), g[1]) },
        route("GET", "audio/(\\d+)/names/(\\w+)\\.m4a") { _, g -> if (audio.strings("names").any { it.equals(g[1], true) }) bytes("name:${g[1]}".toByteArray(), "audio/mp4") else notFound() },
        route("GET", "audio/intro/[\\w.]+") { c, _ -> if (trainings.any { (t, _) -> t.str("audio_intro") == base + c.path }) bytes("intro:${c.path}".toByteArray(), "audio/mp4") else notFound() },
        route("GET", "img/([\\w-]+)\\.png") { _, g -> bytes(png(g[0]), "image/png") }
    )

    override fun dispatch(request: RecordedRequest): MockResponse = synchronized(this) {
        try {
            val call = Call(request)
            val methodFits = routes.filter { (_, pattern, _) -> pattern.matches(call.path) }
            val match = methodFits.firstOrNull { Regex(it.first).matches(call.method) }
                ?: return if (methodFits.isEmpty()) notFound() else json(405, message("Method not allowed."))
            match.third(call, match.second.matchEntire(call.path)!!.groupValues.drop(1))
        } catch (e: Fail) {
            e.response
        } catch (e: com.google.gson.JsonParseException) {
            json(400, message("Malformed JSON."))
        } catch (e: Exception) {
            json(500, message("Server error: $e"))
        }
    }

    // ---- auth

    private fun token(c: Call): MockResponse {
        val b = c.body
        if (b.str("client_id") != client.str("id") || b.str("client_secret") != client.str("secret")) {
            return oauthError(401, "invalid_client", "Client authentication failed")
        }
        val account = when (b.str("grant_type")) {
            "password" -> accounts.find { it.profile.str("email").equals(b.str("username"), true) && it.passwordHash == b.str("password")?.let(::hash) }
            "social" -> socialAccount(b)
            "legacy" -> accounts.find { it.legacyToken != null && it.legacyToken == b.str("session_token") }
                ?.also { a -> a.profile.getAsJsonObject("legacy_data")?.addProperty("user_imported", true) }
            "refresh_token" -> refreshTokens.remove(b.str("refresh_token"))?.let { (userId, access) -> accessTokens.remove(access); account(userId) }
                ?: return oauthError(400, "invalid_request", "The refresh token is invalid.")
            else -> return oauthError(400, "unsupported_grant_type", "The authorization grant type is not supported.")
        } ?: return oauthError(400, "invalid_grant", "The user credentials were incorrect.")
        val ttl = client["token_ttl_seconds"].asLong
        val access = randomToken()
        val refresh = randomToken()
        accessTokens[access] = account.id to Instant.now().epochSecond + ttl
        refreshTokens[refresh] = account.id to access
        return json(200, JsonObject().apply {
            addProperty("token_type", "Bearer"); addProperty("expires_in", ttl)
            addProperty("access_token", access); addProperty("refresh_token", refresh)
        })
    }

    /** Facebook: the token stands for the Facebook account. Apple: Base64 JSON checked for the app's client id. */
    private fun socialAccount(b: JsonObject): Account? {
        val token = b.str("access_token")?.takeIf { it.isNotBlank() } ?: return null
        var email: String? = null
        var name: JsonObject? = null
        // Each provider's token becomes an account key without any call to the provider. A
        // Facebook token string is the key itself, so every new string makes a new account,
        // whereas Facebook gives one user fresh access tokens as old ones expire.
        val socialId = when (b.str("provider")) {
            "facebook-hme" -> "facebook:$token"
            "apple-hme" -> {
                // The Apple token must be MIME Base64 of one JSON object. Its client id field is
                // compared, and its id_token, identityToken or code becomes the account key. A
                // Sign in with Apple identity token is a JWT signed by Apple, and no signature is
                // checked here.
                val apple = runCatching { JsonParser.parseString(String(Base64.getMimeDecoder().decode(token))).asJsonObject }.getOrNull() ?: return null
                if (apple.str("client_id", "clientId") != client.str("apple_client_id")) return null
                val user = apple["user"]?.takeIf { it.isJsonObject }?.asJsonObject
                email = user?.str("email")
                name = user?.get("name")?.takeIf { it.isJsonObject }?.asJsonObject
                "apple:" + (apple.str("id_token", "identityToken", "code") ?: return null)
            }
            else -> return null
        }
        return accounts.find { it.socialId == socialId } ?: Account(++nextId, newProfile(name?.str("firstName") ?: "", name?.str("lastName") ?: "", email),
            null, socialId, null, defaultCoach()).also { accounts += it }
    }

    private fun register(c: Call): MockResponse {
        val b = c.body
        val first = b.str("firstname", "first_name")
        val last = b.str("lastname", "last_name")
        val email = b.str("email")
        val password = b.str("password")
        val errors = mutableMapOf<String, String>()
        if (first.isNullOrBlank()) errors["firstname"] = "The firstname field is required."
        if (last.isNullOrBlank()) errors["lastname"] = "The lastname field is required."
        if (password.isNullOrEmpty()) errors["password"] = "The password field is required."
        when {
            email.isNullOrBlank() -> errors["email"] = "The email field is required."
            !Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email) -> errors["email"] = "The email must be a valid email address."
            accounts.any { it.profile.str("email").equals(email, true) } -> errors["email"] = "The email has already been taken."
        }
        if (errors.isNotEmpty()) return invalid(errors)
        val account = Account(++nextId, newProfile(first, last, email), hash(password!!), null, null, defaultCoach())
        accounts += account
        return json(201, data(userJson(account)))
    }

    private fun forgotPassword(c: Call): MockResponse {
        val email = c.body.str("email")?.takeIf { it.isNotBlank() } ?: return invalid(mapOf("email" to "The email field is required."))
        val account = accounts.find { it.profile.str("email").equals(email, true) }
            ?: return invalid(mapOf("email" to "We can't find a user with that email address."))
        // No email is sent here, despite the success message. The reset token only goes into
        // passwordResets, and no route reads it back, so a reset cannot be finished through this
        // server.
        passwordResets[account.profile.str("email")!!] = randomToken()
        return json(200, message("We have emailed your password reset link!"))
    }

    private fun logout(c: Call): MockResponse {
        auth(c)
        accessTokens.remove(c.token)
        refreshTokens.values.removeAll { it.second == c.token }
        return noContent()
    }

    private fun auth(c: Call): Account {
        val (userId, expiry) = c.token?.let { accessTokens[it] } ?: throw Fail(json(401, message("Unauthenticated.")))
        if (expiry < Instant.now().epochSecond) throw Fail(json(401, message("Unauthenticated.")))
        return account(userId)
    }

    private fun optionalAuth(c: Call): Account? = c.token?.let { auth(c) }

    // ---- user

    private fun newProfile(first: String?, last: String?, email: String?) = JsonObject().apply {
        addProperty("firstname", first); addProperty("lastname", last); addProperty("email", email)
        listOf("avatar", "birthdate", "gender", "rest_heartbeat", "max_heartbeat", "heartbeat_zones", "legacy_data").forEach { add(it, JsonNull.INSTANCE) }
        addProperty("body_weight", 70); addProperty("receive_newsletter", false); addProperty("completed", false)
        add("feature_flags", JsonArray())
    }

    private fun userJson(a: Account): JsonObject = a.profile.deepCopy().apply {
        addProperty("id", a.id)
        val own = userSessions(a)
        add("statistics", JsonObject().apply {
            addProperty("total_distance", own.sumOf { it.json["distance"].asDouble })
            addProperty("total_time", own.sumOf { it.json["effective_time"].asLong })
            addProperty("total_calories", own.sumOf { it.json["calories"].asInt })
            addProperty("training_sessions_count", own.size)
        })
        add("subscriptions", array(a.subscriptions.map { clean(it) }))
        add("selected_training", a.selectedTrainingId?.let { trainingJson(it, a) } ?: JsonNull.INSTANCE)
        add("coach", coachJson(a.coachId))
        add("integrations", array(a.integrations.map { clean(it) }))
        addProperty("request_review", own.size >= 3)
    }

    /** One PATCH for every user change; only the keys sent change. Keys the app may use for the same field are aliases. */
    private fun patchUser(c: Call): MockResponse {
        val a = auth(c)
        val aliases = mapOf("first_name" to "firstname", "last_name" to "lastname", "weight" to "body_weight", "min_bpm" to "rest_heartbeat",
            "max_bpm" to "max_heartbeat", "zones" to "heartbeat_zones", "training_id" to "selected_training", "selected_training_id" to "selected_training",
            "coach_id" to "coach", "receive_news_letter" to "receive_newsletter")
        val changes = c.body.entrySet().associate { (k, v) -> (aliases[k] ?: k) to v }
        val errors = mutableMapOf<String, String>()
        val p = a.profile.deepCopy()
        var selected = a.selectedTrainingId
        var coach = a.coachId
        for ((key, v) in changes) {
            val isNull = v.isJsonNull
            when (key) {
                "firstname", "lastname" -> if (isNull || v.asString.isBlank()) errors[key] = "The $key field is required." else p.add(key, v)
                "avatar" -> when {
                    isNull -> p.add(key, v)
                    storage.containsKey(v.asString.substringAfterLast("storage/")) && v.asString.startsWith(base) ->
                        p.add(key, JsonObject().apply { listOf("original", "medium", "small").forEach { size -> addProperty(size, v.asString) } })
                    else -> errors[key] = "The avatar must be an uploaded file."
                }
                "gender" -> if (isNull || v.asString in listOf("male", "female", "other")) p.add(key, v) else errors[key] = "The selected gender is invalid."
                "birthdate" -> if (isNull || runCatching { LocalDate.parse(v.asString) }.isSuccess) p.add(key, v) else errors[key] = "The birthdate is not a valid date."
                "body_weight" -> if (!isNull && v.asDouble > 0) p.add(key, v) else errors[key] = "The body weight must be positive."
                "receive_newsletter" -> p.addProperty(key, !isNull && v.asBoolean)
                "rest_heartbeat", "max_heartbeat" -> if (isNull || v.asInt in 20..250) p.add(key, v) else errors[key] = "The heart rate must be between 20 and 250."
                "heartbeat_zones" -> if (isNull || (v.isJsonObject && listOf("recovery", "extensive", "intensive", "interval", "resistance").all { v.asJsonObject[it]?.isJsonArray == true })) p.add(key, v)
                    else errors[key] = "The heartbeat zones are invalid."
                "selected_training" -> if (isNull) selected = null else if (trainings.any { it.first["id"].asInt == v.asInt }) selected = v.asInt else errors[key] = "The selected training is invalid."
                "coach" -> if (!isNull && coaches.any { it["id"].asInt == v.asInt }) coach = v.asInt else errors[key] = "The selected coach is invalid."
            }
        }
        if (errors.isNotEmpty()) return invalid(errors)
        // An empty PATCH ("not now") or one with only the complete-profile fields completes the profile.
        if (changes.keys.all { it in listOf("gender", "birthdate", "receive_newsletter") }) p.addProperty("completed", true)
        p.entrySet().forEach { (k, v) -> a.profile.add(k, v) }
        a.selectedTrainingId = selected
        a.coachId = coach
        return ok(userJson(a))
    }

    private fun subscribe(c: Call): MockResponse {
        val a = auth(c)
        val d = listOf("data", "subscription", "subscription_data").firstNotNullOfOrNull { c.body[it]?.takeIf { e -> e.isJsonObject }?.asJsonObject } ?: c.body
        val productId = d.str("product_id", "productId")
        val purchaseToken = d.str("purchase_token", "purchaseToken")
        if (purchaseToken.isNullOrBlank()) return invalid(mapOf("purchase_token" to "The purchase token field is required."))
        // The store confirms only the purchases that the billing stand-in made.
        if (synchronized(StandInStore.owned) { StandInStore.owned.none { it.purchaseToken == purchaseToken } }) return invalid(mapOf("purchase_token" to "The store knows no such purchase."))
        val bundle = seed.list("bundles").find { b -> b.obj("google_product_ids").entrySet().any { (_, ids) -> ids.asJsonObject.entrySet().any { it.value.asString == productId } } }
            ?: return invalid(mapOf("product_id" to "The product is unknown."))
        val owner = accounts.find { o -> o.subscriptions.any { it.str("_purchase_token") == purchaseToken } }
        if (owner != null && owner != a) return invalid(mapOf("purchase_token" to "This purchase is linked to another account."))
        if (owner == null) a.subscriptions += JsonObject().apply {
            add("bundle", clean(bundle)); addProperty("type", "google"); addProperty("product_id", productId); add("ended_at", JsonNull.INSTANCE)
            addProperty("_purchase_token", purchaseToken); addProperty("_package_name", d.str("package_name", "packageName"))
        }
        return noContent()
    }

    private fun addIntegration(c: Call): MockResponse {
        val a = auth(c)
        val type = c.body.str("type")
        if (type != "strava") return invalid(mapOf("type" to "The selected type is invalid."))
        if (c.body.str("client_id", "clientId").isNullOrBlank()) return invalid(mapOf("client_id" to "The client id field is required."))
        a.integrations.removeAll { it.str("type") == type }
        val integration = JsonObject().apply { addProperty("id", ++nextId); addProperty("type", type) }
        a.integrations += integration
        return json(201, data(clean(integration)))
    }

    // ---- plans

    private fun scheme(id: Int) = schemes.find { it["id"].asInt == id } ?: throw Fail(notFound())

    /** Per-user progress of a training: (sessions, completed sessions) since the last reset. */
    private fun progress(a: Account?, trainingId: Int): Pair<Int, Int> {
        val own = a?.let { userSessions(it) }.orEmpty().filter { it.trainingId == trainingId && it.countsForProgress }
        return own.size to own.count { it.json["completed"].asBoolean }
    }

    private fun schemeJson(s: JsonObject, a: Account?) = clean(s).asJsonObject.apply {
        val ids = s.list("_trainings").map { it["id"].asInt }
        addProperty("trainings_count", ids.size)
        addProperty("completed_trainings_count", ids.count { progress(a, it).second > 0 })
    }

    private fun trainingJson(id: Int, a: Account?): JsonObject {
        val (training, scheme) = trainings.find { it.first["id"].asInt == id } ?: throw Fail(notFound())
        val (count, completed) = progress(a, id)
        return clean(training).asJsonObject.apply {
            addProperty("training_sessions_count", count)
            addProperty("completed_training_sessions_count", completed)
            add("scheme", schemeJson(scheme, a))
        }
    }

    private fun resetProgress(a: Account, scheme: JsonObject?): MockResponse {
        val ids = (scheme?.list("_trainings") ?: trainings.map { it.first }).map { it["id"].asInt }
        sessions.filter { it.userId == a.id && it.trainingId in ids }.forEach { it.countsForProgress = false }
        return noContent()
    }

    // ---- run sessions and storage

    private fun upload(c: Call, key: String): MockResponse {
        if (key !in issuedUploads) return json(403, message("This upload URL was not handed out."))
        storage[key] = c.contentType to c.bytes
        return json(200, message("Stored."))
    }

    private fun userSessions(a: Account) = sessions.filter { it.userId == a.id && !it.deleted }.sortedWith(compareByDescending<Session> { it.startedAt }.thenByDescending { it.id })

    private fun ownSession(a: Account, id: Int) = sessions.find { it.id == id && it.userId == a.id && !it.deleted } ?: throw Fail(notFound())

    private fun saveSession(c: Call): MockResponse {
        val a = auth(c)
        val b = c.body
        val errors = mutableMapOf<String, String>()
        val distance = b.num("distance")
        val time = b.num("time", "effective_time")
        val started = b.str("start_date", "started_at")?.let(::parseDate)
        val ended = b.str("end_date", "ended_at")?.let(::parseDate)
        val type = b.str("type")
        val trainingId = b.num("training_id", "training")?.toInt()
        val coachId = b.num("coach", "coach_id")?.toInt() ?: a.coachId
        if (distance == null || distance < 0) errors["distance"] = "The distance must be at least 0."
        if (time == null || time < 0) errors["time"] = "The time must be at least 0."
        if (started == null) errors["start_date"] = "The start date is not a valid date."
        if (type !in listOf("outdoor", "indoor")) errors["type"] = "The selected type is invalid."
        if (trainingId != null && trainings.none { it.first["id"].asInt == trainingId }) errors["training_id"] = "The selected training is invalid."
        if (coaches.none { it["id"].asInt == coachId }) errors["coach"] = "The selected coach is invalid."
        val traces = listOf("trace" to b.str("trace_url", "trace"), "raw_trace" to b.str("raw_trace_url", "raw_trace"),
            "heartbeat_trace" to b.str("heartbeat_trace_url", "heart_rate_trace_url", "heartbeat_trace"))
        traces.forEach { (key, url) ->
            if (!url.isNullOrEmpty() && !(url.startsWith(base) && storage.containsKey(url.substringAfterLast("storage/")))) errors[key] = "The $key must be an uploaded file."
        }
        if (errors.isNotEmpty()) return invalid(errors)
        val completed = b["completed"]?.let { if (it.asJsonPrimitive.isBoolean) it.asBoolean else it.asInt == 1 } ?: false
        val json = JsonObject().apply {
            addProperty("distance", distance); addProperty("effective_time", time!!.toLong()); addProperty("average_speed", b.num("average_speed") ?: 0.0)
            addProperty("calories", (b.num("burnt_calories", "calories") ?: 0.0).toInt()); addProperty("completed", completed)
            addProperty("started_at", formatDate(started!!)); addProperty("ended_at", ended?.let(::formatDate))
            traces.forEach { (key, url) -> addProperty(key, url?.takeIf { it.isNotEmpty() }) }
            addProperty("type", type); add("deleted_at", JsonNull.INSTANCE)
            addProperty("average_heartbeat", b.num("average_heartbeat", "average_heart_beat")?.toInt())
            addProperty("max_heartbeat", b.num("max_heartbeat", "max_heart_beat")?.toInt())
            add("_location", b["location"] ?: JsonNull.INSTANCE)
            add("_meta", b["meta"]?.takeIf { it.isJsonPrimitive }?.let { runCatching { JsonParser.parseString(it.asString) }.getOrNull() } ?: b["meta"] ?: JsonNull.INSTANCE)
        }
        val session = Session(++nextId, a.id, trainingId, coachId, started!!.toEpochSecond(), json)
        sessions += session
        awardMedals(a, session)
        return json(201, data(sessionJson(session)))
    }

    private fun sessionJson(s: Session): JsonObject = clean(s.json).asJsonObject.apply {
        val a = account(s.userId)
        addProperty("id", s.id)
        add("training", s.trainingId?.let { trainingJson(it, a) } ?: JsonNull.INSTANCE)
        add("coach", coachJson(s.coachId))
        add("earned_medals", array(earned.filter { it.sessionId == s.id }.map { e ->
            earnedJson(e, medals.first { it["id"].asInt == e.medalId }.let { clean(it).asJsonObject.apply { add("earned_medal", JsonNull.INSTANCE) } }, JsonNull.INSTANCE)
        }))
    }

    private fun earnedJson(e: Earned, medal: JsonElement, session: JsonElement) = JsonObject().apply {
        addProperty("id", e.id); addProperty("created_at", e.createdAt); add("medal", medal); add("training_session", session)
    }

    private fun awardMedals(a: Account, session: Session) {
        val own = userSessions(a)
        medals.filter { m -> earned.none { it.userId == a.id && it.medalId == m["id"].asInt } }.forEach { m ->
            val rule = m.obj("_rule")
            val reached = rule["sessions"]?.let { own.size >= it.asInt } ?: false ||
                rule["total_distance"]?.let { own.sumOf { s -> s.json["distance"].asDouble } >= it.asDouble } ?: false ||
                rule["distance"]?.let { session.json["distance"].asDouble >= it.asDouble } ?: false
            if (reached) earned += Earned(++nextId, a.id, m["id"].asInt, session.id, now())
        }
    }

    private fun awardJson(m: JsonObject, a: Account) = clean(m).asJsonObject.apply {
        val e = earned.find { it.userId == a.id && it.medalId == m["id"].asInt }
        add("earned_medal", e?.let { earnedJson(it, JsonNull.INSTANCE, sessionJson(sessions.first { s -> s.id == it.sessionId })) } ?: JsonNull.INSTANCE)
    }

    // ---- chat

    /** A ping with an option that the latest coach message offers, or with a key, gets a coach answer filled in from the user's state. */
    private fun ping(c: Call): MockResponse {
        val a = auth(c)
        val optionId = c.body.num("option_id", "optionId")?.toInt()
        val key = c.body.str("key")
        val out = mutableListOf<JsonObject>()
        val template = when {
            optionId != null -> {
                val offered = a.messages.firstOrNull { it.str("type") == "coach" }?.getAsJsonArray("options")?.map { it.asJsonObject["id"].asInt }.orEmpty()
                val option = chat.list("options").find { it["id"].asInt == optionId }
                if (option == null || optionId !in offered) return invalid(mapOf("option_id" to "The selected option is invalid."))
                out += chatMessage(a, "user", option.str("text")!!, null)
                option.deepCopy().apply { add("message", get("answer")) }
            }
            key != null -> chat.obj("keys")[key]?.asJsonObject?.deepCopy()?.apply { addProperty("_key", key) }
                ?: return invalid(mapOf("key" to "The selected key is invalid."))
            else -> return invalid(mapOf("option_id" to "An option or a key is required."))
        }
        // The home greeting is not repeated while it is still the latest message.
        if (key == "home:open" && a.messages.firstOrNull()?.str("_key") == key) return ok(JsonArray())
        a.messages.forEach { it.add("options", JsonArray()) }
        out.add(0, chatMessage(a, "coach", fill(template.str("message")!!, a), template))
        out.reversed().forEach { a.messages.add(0, it) }
        return ok(out.map { clean(it) })
    }

    private fun chatMessage(a: Account, type: String, text: String, template: JsonObject?) = JsonObject().apply {
        addProperty("id", ++nextId); addProperty("message", text); addProperty("created_at", now()); addProperty("type", type)
        add("options", array(template?.get("options")?.asJsonArray?.map { id ->
            chat.list("options").first { it["id"].asInt == id.asInt }.let { o -> JsonObject().apply { addProperty("id", o["id"].asInt); addProperty("text", o.str("text")) } }
        }.orEmpty()))
        addProperty("action_type", template?.str("action_type")); addProperty("action", template?.str("action"))
        add("coach", if (type == "coach") coachJson(a.coachId) else JsonNull.INSTANCE)
        template?.str("_key")?.let { addProperty("_key", it) }
    }

    private fun fill(text: String, a: Account): String {
        val own = userSessions(a)
        val last = own.firstOrNull()?.json
        val values = mapOf(
            "firstname" to a.profile.str("firstname").orEmpty(),
            "sessions" to own.size.toString(),
            "total_km" to "%.1f".format(java.util.Locale.ROOT, own.sumOf { it.json["distance"].asDouble } / 1000),
            "last_km" to "%.1f".format(java.util.Locale.ROOT, (last?.get("distance")?.asDouble ?: 0.0) / 1000),
            "last_minutes" to ((last?.get("effective_time")?.asLong ?: 0L) / 60).toString(),
            "next_training" to (a.selectedTrainingId?.let { id -> trainings.first { it.first["id"].asInt == id }.first.str("name") } ?: "a free run")
        )
        return values.entries.fold(text) { acc, (k, v) -> acc.replace("{$k}", v) }
    }

    // ---- promotions

    private fun promotion(id: Int) = promotions.find { it["id"].asInt == id } ?: throw Fail(notFound())

    private fun promotionJson(p: JsonObject, a: Account?) = clean(p).asJsonObject.apply {
        addProperty("has_promotion_code", p.has("_codes"))
        add("promotion_code", a?.codes?.get(p["id"].asInt)?.let { JsonObject().apply { addProperty("code", it) } } ?: JsonNull.INSTANCE)
    }

    /** Hands out the next free code of the promotion, once per user: a second claim gets the same code. */
    private fun claim(a: Account, p: JsonObject): MockResponse {
        val id = p["id"].asInt
        val code = a.codes[id] ?: run {
            val now = Instant.now().epochSecond
            if (!p.has("_codes")) return invalid(mapOf("promotion" to "This promotion has no codes."))
            if (now < parseDate(p.str("start_date")!!)!!.toEpochSecond() || now > parseDate(p.str("end_date")!!)!!.toEpochSecond()) return invalid(mapOf("promotion" to "This promotion is not running."))
            val taken = accounts.mapNotNull { it.codes[id] }
            p.strings("_codes").firstOrNull { it !in taken } ?: return invalid(mapOf("promotion" to "No codes are left."))
        }
        a.codes[id] = code
        return ok(JsonObject().apply { addProperty("code", code) })
    }

    // ---- coaches and audio

    private fun defaultCoach() = coaches.maxByOrNull { it["_relevance"].asInt }!!["id"].asInt

    private fun coachJson(id: Int) = clean(coaches.first { it["id"].asInt == id })

    /** The coach's audio package, zipped now from the seed: audio_<lang>/sentences.json and one .m4a a sound file. */
    private fun audioPackage(coachId: Int, version: String): MockResponse {
        val coach = coaches.find { it["id"].asInt == coachId } ?: return notFound()
        if (version !in audio.strings("versions")) return notFound()
        val lang = coach.str("locale")!!
        val sentences = JsonObject().apply {
            addProperty("language", lang)
            audio.obj("sentences").entrySet().forEach { (k, v) -> add(k, JsonParser.parseString(v.toString().replace("{lang}", lang))) }
        }
        val files = audio.strings("files").map { it.replace("{lang}", lang) } +
            sentences.list("events").flatMap { it.list("sentences") }.flatMap { it.list("parts") }.filter { it.str("type") == "resource" }.map { it.str("name")!! } +
            (0..audio["numbers"].asInt).flatMap { listOf("${lang}_num_$it", "${lang}_num_${it}_fem") }
        val zip = ByteArrayOutputStream()
        ZipOutputStream(zip).use { out ->
            out.putNextEntry(ZipEntry("audio_$lang/sentences.json"))
            out.write(gson.toJson(JsonArray().apply { add(sentences) }).toByteArray())
            // Each .m4a entry holds only the text "audio:<name>", not MPEG-4 audio. The package
            // unzips and its file names can be checked, but no entry plays.
            files.distinct().forEach { name -> out.putNextEntry(ZipEntry("audio_$lang/$name.m4a")); out.write("audio:$name".toByteArray()) }
        }
        return bytes(zip.toByteArray(), "application/zip").addHeader("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME.format(startedAt.atOffset(ZoneOffset.UTC)))
    }

    /** A plain square in a colour taken from the image name. */
    private fun png(name: String): ByteArray {
        val image = BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().apply { color = Color(name.hashCode() and 0xFFFFFF); fillRect(0, 0, 64, 64); dispose() }
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }

    // ---- helpers

    private fun route(method: String, pattern: String, handler: (Call, List<String>) -> MockResponse) = Triple(method, Regex(pattern), handler)

    private fun account(id: Int) = accounts.first { it.id == id }

    /** Drops the keys that stay on the server (those starting with "_"). */
    private fun clean(e: JsonElement): JsonElement = when {
        e.isJsonObject -> JsonObject().also { o -> e.asJsonObject.entrySet().filter { !it.key.startsWith("_") }.forEach { (k, v) -> o.add(k, clean(v)) } }
        e.isJsonArray -> array(e.asJsonArray.map { clean(it) })
        else -> e
    }

    private fun array(items: List<JsonElement>) = JsonArray().apply { items.forEach { add(it) } }

    private fun data(e: JsonElement, meta: JsonElement = JsonNull.INSTANCE) = JsonObject().apply { add("data", e); add("meta", meta) }

    private fun ok(e: JsonElement) = json(200, data(e))

    private fun ok(items: List<JsonElement>) = ok(array(items))

    private fun page(c: Call, items: List<JsonElement>): MockResponse {
        val page = c.page
        val slice = items.drop((page - 1) * perPage).take(perPage)
        val from = if (slice.isEmpty()) 0 else (page - 1) * perPage + 1
        return json(200, data(array(slice), JsonObject().apply {
            addProperty("current_page", page); addProperty("from", from); addProperty("last_page", maxOf(1, (items.size + perPage - 1) / perPage))
            addProperty("path", base + c.path); addProperty("per_page", perPage); addProperty("to", if (slice.isEmpty()) 0 else from + slice.size - 1)
            addProperty("total", items.size)
        }))
    }

    private fun json(code: Int, e: JsonElement) = MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(gson.toJson(e))

    private fun bytes(data: ByteArray, type: String?) = MockResponse().setResponseCode(200).setHeader("Content-Type", type ?: "application/octet-stream").setBody(Buffer().write(data))

    private fun noContent() = MockResponse().setResponseCode(204)

    private fun notFound() = json(404, message("Not found."))

    private fun message(text: String) = JsonObject().apply { addProperty("message", text) }

    private fun invalid(errors: Map<String, String>) = json(422, message("The given data was invalid.").apply {
        add("errors", JsonObject().apply { errors.forEach { (k, v) -> add(k, JsonArray().apply { add(v) }) } })
    })

    private fun oauthError(code: Int, error: String, text: String) = json(code, message(text).apply { addProperty("error", error); addProperty("error_description", text) })

    private fun hash(password: String) = MessageDigest.getInstance("SHA-256").digest(password.toByteArray()).joinToString("") { "%02x".format(it) }

    private fun randomToken() = UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", "")

    private fun now() = formatDate(OffsetDateTime.now(ZoneOffset.UTC))

    private fun formatDate(d: OffsetDateTime): String = d.withOffsetSameInstant(ZoneOffset.UTC).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx"))

    /** The app's API dates: ISO offsets ("Z", "+01:00") and the JVM's "+0100" alike. */
    private fun parseDate(s: String): OffsetDateTime? = listOf(DateTimeFormatter.ISO_OFFSET_DATE_TIME, DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss[.SSS]xx"))
        .firstNotNullOfOrNull { runCatching { OffsetDateTime.parse(s, it) }.getOrNull() }
}

private fun JsonObject.obj(key: String): JsonObject = getAsJsonObject(key)

private fun JsonObject.list(key: String): List<JsonObject> = get(key)?.takeIf { it.isJsonArray }?.asJsonArray?.filter { it.isJsonObject }?.map { it.asJsonObject }.orEmpty()

private fun JsonObject.strings(key: String): List<String> = get(key)?.takeIf { it.isJsonArray }?.asJsonArray?.map { it.asString }.orEmpty()

private fun JsonObject.str(vararg keys: String): String? = keys.firstNotNullOfOrNull { k -> get(k)?.takeIf { it.isJsonPrimitive }?.asString }

private fun JsonObject.num(vararg keys: String): Double? = keys.firstNotNullOfOrNull { k -> get(k)?.takeIf { it.isJsonPrimitive }?.asString?.toDoubleOrNull() }
