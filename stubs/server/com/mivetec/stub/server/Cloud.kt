// Stand-in for the app's cloud: the state and the endpoints of the local replacement server
// (see StubServer.kt). Each answer is computed from the request and the state held here.
package com.mivetec.stub.server

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import java.util.zip.CRC32
import javax.imageio.ImageIO

/**
 * Serves the app's cloud API from memory for the local server. The constructor reads cloud.json
 * from dir and seeds users, download counts and redeem-code use counts from it. route picks a
 * handler by path, and signedIn resolves the bearer token through tokens, where each entry expires
 * two hours after sign-in, to a user map. Users, sessions, favourites, orders and uploads live
 * only in these concurrent maps, so a restart loses them. Orders start as pending, and only
 * markPaid, called from outside, marks one paid and then grants the membership days or the bought
 * dial.
 */
private typealias Obj = MutableMap<String, Any?>

internal class Cloud(private val dir: File, private val base: String) {
    private val data: JsonObject = JsonParser.parseString(File(dir, "cloud.json").readText()).asJsonObject
    private val ids = AtomicInteger(1000)
    private val users = ConcurrentHashMap<Int, Obj>()
    private val passwords = ConcurrentHashMap<Int, String>()
    val codes = ConcurrentHashMap<String, String>()
    private val tokens = ConcurrentHashMap<String, Pair<Int, Long>>() // token to (user id, expiry ms)
    private val favourites = ConcurrentHashMap.newKeySet<Pair<Int, String>>()
    private val installed = ConcurrentHashMap.newKeySet<Pair<Int, String>>()
    private val purchased = ConcurrentHashMap.newKeySet<Pair<Int, String>>()
    private val downloads = ConcurrentHashMap<String, Int>()
    private val orders = ConcurrentHashMap<String, Obj>()
    private val redeemUses = ConcurrentHashMap<String, Int>()
    private val files = ConcurrentHashMap<String, Pair<String, ByteArray>>()
    private val feedbacks = mutableListOf<JsonObject>()
    private val fileSecret = UUID.randomUUID().toString()

    private val dials: List<JsonObject> = data.getAsJsonArray("dials").map { it.asJsonObject }
    private val projects: List<JsonObject> = data.getAsJsonArray("projects").map { it.asJsonObject }

    init {
        data.getAsJsonArray("users").forEach { u -> val o = u.asJsonObject
            newUser(o.s("contact"), o.s("password"), o.s("nickname"), o.i("sex"), o.get("birthday")?.asLong ?: 0L, o.i("region"))
        }
        dials.forEach { downloads[it.s("id")] = it.i("downloads") }
        data.getAsJsonArray("redeem_codes").forEach { redeemUses[it.asJsonObject.s("code")] = it.asJsonObject.i("uses") }
    }

    fun route(r: Req): Res {
        val p = r.path
        return when {
            p.startsWith("/api/v1/auth/") || p.startsWith("/api/v1/oauth/") -> auth(r, p.removePrefix("/api/v1/"))
            p == "/api/v1/user/profile" -> signedIn(r) { u -> if (r.method == "PUT") updateProfile(u, r) else Res.ok(profile(u)) }
            p == "/api/v1/user/set-password" -> signedIn(r) { u -> setPassword(u, r) }
            p == "/api/v1/user/deactivate" -> signedIn(r) { u -> deactivate(u, r) }
            p.startsWith("/api/v1/watchface/") || p.startsWith("/api/v1/project/") -> watchFaces(r, p.removePrefix("/api/v1/"))
            p == "/api/v1/firmware/check" -> firmware(r)
            p == "/api/v1/upload/image" -> upload(r)
            p == "/api/v1/feedback" -> feedback(r)
            p.startsWith("/api/v1/membership/") || p.startsWith("/api/v1/order/") || p.startsWith("/api/v1/payment/") ->
                signedIn(r) { u -> shop(u, r, p.removePrefix("/api/v1/")) }
            p == "/api/v1/weather" -> weather(r)
            p.startsWith("/ad_config/") -> Res.raw("application/json; charset=utf-8", data.get("ad_config").toString().toByteArray())
            p.startsWith("/legal/") -> File(dir, "legal/" + p.substringAfterLast('/')).takeIf { it.isFile }
                ?.let { Res.raw("text/html; charset=utf-8", it.readBytes()) } ?: Res.raw("text/html", "Not found".toByteArray(), 404)
            p.startsWith("/files/") -> file(p.removePrefix("/files/"), r)
            // In this stub the PayPal checkout address returns only a static notice page and takes
            // no payment, unlike PayPal's checkout, so the order stays pending unless markPaid is
            // called.
            p.startsWith("/paypal/checkout/") -> Res.raw("text/html; charset=utf-8", ("<html><body><p>PayPal is not available on this " +
                "stand-in server: order ${p.substringAfterLast('/').removePrefix("PP")} stays unpaid.</p></body></html>").toByteArray())
            else -> Res.envelope(404, null, "no such endpoint: ${r.method} $p")
        }
    }

    // ---------------- accounts ----------------

    private fun newUser(contact: String, password: String?, nickname: String = "", sex: Int = 0, birthday: Long = 0, region: Int = 0): Obj {
        val id = ids.incrementAndGet()
        val now = System.currentTimeMillis()
        val u: Obj = linkedMapOf("id" to id, "contact" to contact, "nickname" to nickname.ifBlank { "user$id" }, "avatar_url" to "",
            "is_active" to true, "is_verified" to true, "is_vip" to false, "vip_level" to 0, "ad_free" to false, "sex" to sex,
            "region" to if (region != 0) region else if (contact.contains('@')) 2 else 1, "birthday" to birthday,
            "created_at" to now, "last_login" to 0L, "vip_expire_at" to null, "membership_saved_amount" to 0.0,
            "need_bindphone" to contact.isBlank(), "is_new_user" to (password == null))
        users[id] = u
        if (password != null) passwords[id] = password
        return u
    }

    private fun userBy(contact: String?) = users.values.firstOrNull { contact != null && it["contact"] == contact }

    private fun isVip(u: Obj?) = ((u?.get("vip_until") as? Long) ?: 0L) > System.currentTimeMillis()

    private fun profile(u: Obj): Obj {
        val until = (u["vip_until"] as? Long) ?: 0L
        val vip = isVip(u)
        return LinkedHashMap(u).apply {
            remove("vip_until")
            put("is_vip", vip); put("vip_level", if (vip) 1 else 0); put("ad_free", vip)
            put("vip_expire_at", if (until > 0) java.time.Instant.ofEpochMilli(until).toString() else null)
        }
    }

    /** A code sent to [contact] matches; it is used up. */
    private fun checkCode(contact: String?, code: String?): Boolean =
        contact != null && code != null && codes[contact] == code && codes.remove(contact) != null

    private fun session(u: Obj): Obj {
        val token = UUID.randomUUID().toString().replace("-", "")
        tokens[token] = (u["id"] as Int) to System.currentTimeMillis() + 7_200_000
        u["last_login"] = System.currentTimeMillis()
        val p = profile(u)
        return linkedMapOf("user" to p, "access_token" to token, "refresh_token" to "r$token", "token_type" to "Bearer",
            "is_new_user" to p["is_new_user"], "expires_in" to 7200, "refresh_expires_in" to 2_592_000, "need_bindphone" to p["need_bindphone"])
    }

    private fun signedIn(r: Req, block: (Obj) -> Res): Res {
        val t = r.token ?: return Res.fail(401, "not signed in")
        val (id, expiry) = tokens[t] ?: return Res.fail(4011, "token expired, sign in again")
        if (expiry < System.currentTimeMillis()) return Res.fail(4011, "token expired, sign in again")
        return users[id]?.let(block) ?: Res.fail(4011, "account no longer exists")
    }

    private fun currentUser(r: Req): Obj? = r.token?.let { tokens[it] }?.takeIf { it.second > System.currentTimeMillis() }?.let { users[it.first] }

    fun expireTokens() = tokens.replaceAll { _, v -> v.first to 0L }

    private fun auth(r: Req, op: String): Res {
        val contact = r.str("contact")
        return when (op) {
            "auth/send-code" -> {
                if (contact == null) return Res.fail(400, "contact is required")
                val code = (100000 + java.util.Random().nextInt(900000)).toString()
                codes[contact] = code
                // In this stub the six-digit code is only written to the server log and is never
                // sent to the contact by text or email, so signing in by code needs access to that
                // log.
                StubServer.log("verification code for $contact (type ${r.int("code_type")}): $code")
                Res.ok(mapOf("contact" to contact, "expires_in" to 300))
            }
            "auth/login" -> when (r.int("login_type")) {
                1 -> userBy(contact)?.takeIf { passwords[it["id"]] == r.str("password") }?.let { Res.ok(session(it)) }
                    ?: Res.fail(4001, "wrong account or password")
                2 -> if (!checkCode(contact, r.str("verification_code"))) Res.fail(4002, "wrong verification code")
                    else Res.ok(session(userBy(contact) ?: newUser(contact!!, null)))
                else -> Res.fail(400, "unknown login_type")
            }
            "auth/register" -> when {
                userBy(contact) != null -> Res.fail(4009, "account already exists")
                r.str("password") == null -> Res.fail(400, "password is required")
                !checkCode(contact, r.str("verification_code")) -> Res.fail(4002, "wrong verification code")
                else -> Res.ok(session(newUser(contact!!, r.str("password"), r.str("nickname").orEmpty(),
                    r.int("gender") ?: 0, r.str("birthday")?.toDoubleOrNull()?.toLong() ?: 0L)))
            }
            "auth/reset-password" -> {
                val u = userBy(contact) ?: return Res.fail(4004, "account not found")
                val pw = r.str("new_password") ?: return Res.fail(400, "new_password is required")
                if (!checkCode(contact, r.str("verification_code"))) return Res.fail(4002, "wrong verification code")
                passwords[u["id"] as Int] = pw
                u["is_new_user"] = false
                Res.ok(null)
            }
            "oauth/bindphone" -> signedIn(r) { u ->
                when {
                    contact == null -> Res.fail(400, "contact is required")
                    userBy(contact)?.let { it !== u } == true -> Res.fail(4009, "this number is bound to another account")
                    !checkCode(contact, r.str("verification_code")) -> Res.fail(4002, "wrong verification code")
                    else -> { u["contact"] = contact; u["need_bindphone"] = false; Res.ok(profile(u)) }
                }
            }
            "auth/oneclick-login" -> Res.fail(503, "one-click phone sign-in is unavailable on this server")
            "oauth/login" -> { // WeChat 1, QQ 2, Google 4
                // In this stub, sign-in through WeChat (1), QQ (2) or Google (4) always fails with
                // 503 before any token from those platforms is checked, so only contact and
                // password or contact and code can open a session.
                val name = mapOf(1 to "WeChat", 2 to "QQ", 4 to "Google")[r.int("platform")] ?: "third-party"
                Res.fail(503, "$name sign-in is unavailable on this server")
            }
            else -> Res.envelope(404, null, "no such endpoint: ${r.method} ${r.path}")
        }
    }

    private fun updateProfile(u: Obj, r: Req): Res {
        r.str("nickname")?.let { if (it.length > 50) return Res.fail(400, "nickname too long"); u["nickname"] = it }
        (r.int("sex") ?: r.int("gender"))?.let { if (it !in 0..2) return Res.fail(400, "bad sex"); u["sex"] = it }
        r.str("birthday")?.toDoubleOrNull()?.let { u["birthday"] = it.toLong() }
        r.str("avatar_url")?.let { u["avatar_url"] = it }
        return Res.ok(profile(u))
    }

    private fun setPassword(u: Obj, r: Req): Res {
        val pw = r.str("password") ?: return Res.fail(400, "password is required")
        passwords[u["id"] as Int] = pw
        u["is_new_user"] = false
        return Res.ok(null)
    }

    private fun deactivate(u: Obj, r: Req): Res {
        val contact = (u["contact"] as String).ifBlank { null }
        if (contact != null && !checkCode(contact, r.str("verification_code"))) return Res.fail(4002, "wrong verification code")
        val id = u["id"] as Int
        users.remove(id)
        tokens.entries.removeIf { it.value.first == id }
        return Res.ok(null)
    }

    // ---------------- watch faces ----------------

    private fun dialJson(d: JsonObject, u: Obj?): Obj {
        val id = d.s("id")
        val bin = File(dir, "dials/" + d.s("file")).readBytes()
        val uid = u?.get("id") as Int?
        val free = d.get("price").asDouble <= 0.0
        return linkedMapOf("id" to id, "dial_id" to id, "watch_face_id" to id, "product_id" to id.toInt(), "name" to d.s("name"),
            "thumbnail" to "$base/files/dial/$id.png", "descr" to d.s("descr"), "description" to d.s("descr"),
            "dial_type" to d.i("dial_type"), "download_url" to if (owns(u, d)) fileUrl(u, id) else "",
            "crc" to "%08X".format(CRC32().apply { update(bin) }.value), "watch_version" to d.s("watch_version"),
            "hex" to "", "ota_type" to d.s("ota_type"), "screen_type" to d.i("screen_type"), "image_type" to d.s("image_type"),
            "type" to d.s("image_type"), "pd_id_alias" to "", "file_size" to bin.size, "download_count" to downloads[id],
            "category_id" to d.i("category_id"), "tags" to d.getAsJsonArray("tags").map { mapOf("name" to it.asString) },
            "is_free" to free, "offer_kind" to if (free) "free" else "paid",
            "price" to d.get("price").asDouble, "price_usd" to d.get("price_usd").asDouble,
            "is_favorited" to (uid != null && (uid to id) in favourites), "is_purchased" to (uid != null && (uid to id) in purchased),
            "is_history" to (uid != null && (uid to id) in installed))
    }

    /** A paid dial's file is handed out only to a buyer or a member, as a real shop would. */
    private fun owns(u: Obj?, d: JsonObject): Boolean = d.get("price").asDouble <= 0.0 ||
        (u != null && ((u["id"] as Int) to d.s("id")) in purchased) || isVip(u)

    /** The file's address; a signed-in user's carries a key of their own (the app fetches it with no token). */
    private fun fileUrl(u: Obj?, id: String) = "$base/files/dial/$id.bin" + (u?.let { "?user=${it["id"]}&key=${fileKey(it["id"] as Int, id)}" } ?: "")

    private fun fileKey(uid: Int, id: String) = UUID.nameUUIDFromBytes("$fileSecret/$uid/$id".toByteArray()).toString()

    private fun dial(id: String?) = dials.firstOrNull { it.s("id") == id?.substringBefore('.') }

    private fun page(r: Req, items: List<Map<String, Any?>>, size: Int = r.int("page_size") ?: 20): Obj {
        val page = (r.int("page") ?: 1).coerceAtLeast(1)
        val slice = items.drop((page - 1) * size).take(size)
        return linkedMapOf("items" to slice, "total" to items.size, "page" to page, "page_size" to size,
            "total_pages" to (items.size + size - 1) / size, "has_more" to (page * size < items.size))
    }

    private fun categoryName(c: JsonObject, r: Req) = c.s(if (r.query["lang"] == "zh") "name_zh" else "name_en")

    private fun project(code: String?) = projects.firstOrNull { it.s("project_code") == code }

    private fun watchFaces(r: Req, p: String): Res {
        val u = currentUser(r)
        val all = dials.map { dialJson(it, u) }
        val seg = p.split('/')
        val recommended by lazy { all.filter { d -> dial(d["id"] as String)!!.get("recommend").asBoolean } }
        return when {
            p == "watchface/categories" -> Res.ok(data.getAsJsonArray("categories").map { val c = it.asJsonObject
                mapOf("id" to c.i("id"), "name" to categoryName(c, r), "icon" to "$base/files/color/${c.s("color").drop(1)}.png") })
            p == "watchface/list" -> Res.ok(page(r, all.filter { r.int("category_id")?.takeIf { c -> c > 0 }?.let { c -> it["category_id"] == c } ?: true }))
            p == "watchface/recommend" -> Res.ok(page(r, recommended))
            p == "watchface/all" -> Res.ok(mapOf(
                "banners" to data.getAsJsonArray("banners").map { val b = it.asJsonObject
                    mapOf("id" to b.i("id"), "image_url" to "$base/files/color/${b.s("color").drop(1)}.png", "jump_type" to "native",
                        "native_type" to "watchface_detail", "watch_face_id" to b.s("watch_face_id")) },
                // The banner dials come first as their own section, so every category below is listed.
                "categories" to listOf(page(r, recommended).apply {
                    put("category_id", 0); put("category_name", ""); put("type", "banner") }) +
                    data.getAsJsonArray("categories").map { val c = it.asJsonObject
                    val items = all.filter { d -> d["category_id"] == c.i("id") }
                    page(r, items, r.int("page_size") ?: 6).apply {
                        put("category_id", c.i("id")); put("category_name", categoryName(c, r))
                        put("category_icon", "$base/files/color/${c.s("color").drop(1)}.png"); put("type", "grid")
                    } }))
            seg[1] == "detail" -> all.firstOrNull { it["id"] == dial(seg[2])?.s("id") }?.let { Res.ok(it) } ?: Res.fail(4004, "watch face not found")
            p == "watchface/mine" -> signedIn(r) { me ->
                val mine = dials.map { dialJson(it, me) }.filter {
                    when (r.int("type")) { 1 -> it["is_history"] == true; 2 -> it["is_favorited"] == true; 3 -> it["is_purchased"] == true
                        else -> it["is_history"] == true || it["is_favorited"] == true || it["is_purchased"] == true }
                }
                Res.ok(page(r, mine))
            }
            seg[1] == "favorite" -> signedIn(r) { me ->
                val d = dial(seg[2]) ?: return@signedIn Res.fail(4004, "watch face not found")
                val key = (me["id"] as Int) to d.s("id")
                if (r.method == "DELETE") favourites.remove(key) else favourites.add(key)
                Res.ok(mapOf("watch_face_id" to d.s("id"), "is_favorited" to (key in favourites)))
            }
            p == "watchface/download" -> {
                val d = dial(r.str("watch_face_id")) ?: return Res.fail(4004, "watch face not found")
                if (!owns(u, d)) return Res.fail(403, "buy this watch face or become a member first")
                val id = d.s("id")
                u?.let { installed.add((it["id"] as Int) to id) }
                Res.ok(mapOf("watch_face_id" to id, "download_count" to downloads.merge(id, 1, Int::plus)))
            }
            seg[1] == "crc" -> all.firstOrNull { (it["crc"] as String).equals(seg[2], true) || it["id"] == seg[2] }?.let {
                Res.ok(mapOf("crc_id" to seg[2], "thumbnail" to it["thumbnail"], "name" to it["name"], "preview_images" to emptyList<Any>()))
            } ?: Res.fail(4004, "no watch face with this crc")
            p == "watchface/screen-info" -> {
                val pr = project(r.query["project_code"]) ?: return Res.fail(4004, "unknown project")
                val d = all.firstOrNull { (it["crc"] as String).equals(r.query["crc_id"], true) || it["id"] == r.query["crc_id"] }
                Res.ok(projectJson(pr) + mapOf("crc_id" to r.query["crc_id"], "thumbnail" to d?.get("thumbnail"),
                    "name" to (d?.get("name") ?: pr.s("name")), "resolution" to pr.get("resolution"),
                    "wallpaper_scale" to mapOf("scale_value" to pr.s("wallpaper_scale")), "wallpaper_center" to pr.get("wallpaper_center"),
                    "screen_type" to pr.get("screen_type"), "product_screen" to mapOf("name" to pr.s("product_screen"))))
            }
            seg[0] == "project" -> project(seg.last())?.let { Res.ok(projectJson(it)) } ?: Res.fail(4004, "unknown project")
            else -> Res.envelope(404, null, "no such endpoint: ${r.method} ${r.path}")
        }
    }

    private fun projectJson(pr: JsonObject): Map<String, Any?> {
        val img = "$base/files/color/${pr.s("color").drop(1)}.png"
        return mapOf("project_code" to pr.s("project_code"), "name" to pr.s("name"), "pd_id_alias" to pr.s("pd_id_alias"),
            "type" to pr.s("type"), "main_img" to img, "left_img" to img, "right_img" to img, "background_image" to img,
            "images" to mapOf("main_img" to img, "left_img" to img, "right_img" to img))
    }

    private fun firmware(r: Req): Res {
        val fw = project(r.str("project_code"))?.getAsJsonObject("firmware") ?: return Res.ok(mapOf("has_update" to false))
        val newer = fw.i("version_code") > (r.str("current_version_code")?.toLongOrNull() ?: 0L)
        return Res.ok(mapOf("has_update" to newer, "is_force" to (newer && fw.get("is_force").asBoolean),
            "firmware" to fw.s("version_name"), "version_code" to fw.i("version_code")))
    }

    // ---------------- uploads, feedback, files ----------------

    private fun upload(r: Req): Res {
        val parts = r.parts()
        val (name, bytes) = parts["file"]?.let { (it.first ?: "file") to it.second } ?: return Res.fail(400, "file part is required")
        if (bytes.isEmpty()) return Res.fail(400, "empty file")
        val key = "upload/${ids.incrementAndGet()}-${name.replace(Regex("[^A-Za-z0-9._-]"), "_")}"
        files[key] = (if (name.endsWith(".zip")) "application/zip" else "image/*") to bytes
        return Res.ok(mapOf("url" to "$base/files/$key", "image_type" to String(parts["image_type"]?.second ?: ByteArray(0)), "size" to bytes.size))
    }

    private fun feedback(r: Req): Res {
        if (r.str("content") == null) return Res.fail(400, "content is required")
        val no = "FB%06d".format(synchronized(feedbacks) { feedbacks += r.json; feedbacks.size })
        return Res.ok(mapOf("feedback_no" to no))
    }

    private fun file(key: String, r: Req): Res {
        files[key]?.let { return Res.raw(it.first, it.second) }
        val name = key.substringAfterLast('/')
        return when {
            key.startsWith("dial/") && name.endsWith(".bin") -> dial(name.substringBefore('.'))?.let {
                val u = r.query["user"]?.toIntOrNull()?.takeIf { uid -> r.query["key"] == fileKey(uid, it.s("id")) }?.let(users::get)
                if (!owns(u, it)) Res.raw("text/plain", "Buy this watch face or become a member first".toByteArray(), 403)
                else Res.raw("application/octet-stream", File(dir, "dials/" + it.s("file")).readBytes()) }
            key.startsWith("dial/") -> dial(name.substringBefore('.'))?.let { png(it.s("color")) }
            key.startsWith("color/") -> png("#" + name.substringBefore('.'))
            else -> null
        } ?: Res.raw("text/plain", "Not found".toByteArray(), 404)
    }

    /** A small picture in one colour with a lighter disc, standing for a dial or product image. */
    private fun png(hex: String): Res? {
        val c = runCatching { Color.decode(hex) }.getOrNull() ?: return null
        val img = BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB)
        img.createGraphics().apply { color = c; fillRect(0, 0, 64, 64); color = c.brighter(); fillOval(12, 12, 40, 40); dispose() }
        return Res.raw("image/png", ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray())
    }

    // ---------------- membership and orders ----------------

    private fun shop(u: Obj, r: Req, p: String): Res {
        val uid = u["id"] as Int
        return when {
            p == "membership/plans" -> Res.ok(mapOf("plans" to data.getAsJsonArray("plans")))
            p == "membership/redeem" -> {
                val code = r.str("code")?.uppercase()
                val entry = data.getAsJsonArray("redeem_codes").map { it.asJsonObject }.firstOrNull { it.s("code") == code }
                    ?: return Res.fail(4004, "invalid redeem code")
                if (redeemUses.merge(code!!, -1, Int::plus)!! < 0) return Res.fail(4005, "this redeem code has been used up")
                grantVip(u, entry.i("days"))
                Res.ok(profile(u), "redeemed: ${entry.i("days")} days of membership")
            }
            p == "order/create" -> createOrder(u, r)
            p == "order/list" -> Res.ok(page(r, orders.values.filter { it["user_id"] == uid }.sortedByDescending { it["created_at"] as Long }.map(::orderJson)))
            p.startsWith("order/detail/") -> orders[p.substringAfterLast('/')]?.takeIf { it["user_id"] == uid }
                ?.let { Res.ok(orderJson(it)) } ?: Res.fail(4004, "order not found")
            // In this stub, capture contacts no PayPal service: it succeeds only for an order that
            // markPaid has already set to paid, and any other order is refused with 4020.
            p == "payment/paypal/capture" -> {
                val o = orders[r.str("order_no")]?.takeIf { it["user_id"] == uid } ?: return Res.fail(4004, "order not found")
                if (o["status"] == "paid") Res.ok(orderJson(o))
                else Res.fail(4020, "PayPal capture refused: the payment was not approved")
            }
            else -> Res.envelope(404, null, "no such endpoint: ${r.method} ${r.path}")
        }
    }

    private fun grantVip(u: Obj, days: Int) {
        val from = maxOf((u["vip_until"] as? Long) ?: 0L, System.currentTimeMillis())
        u["vip_until"] = from + days * 86_400_000L
    }

    private fun createOrder(u: Obj, r: Req): Res {
        val type = r.str("product_type")
        val method = r.str("payment_method")?.takeIf { it in setOf("wechat", "alipay", "paypal") } ?: return Res.fail(400, "unknown payment_method")
        val pid = r.str("product_id")?.substringBefore('.') ?: return Res.fail(400, "product_id is required")
        val (name, cents, thumb) = when (type) {
            "membership" -> data.getAsJsonArray("plans").map { it.asJsonObject }.firstOrNull { it.s("id") == pid }?.let {
                Triple(it.s("name").ifBlank { it.s("plan_type") }, it.i(if (u["region"] == 2) "price_usd" else "price"), null) }
            "watch_face" -> dial(pid)?.let { Triple(it.s("name"),
                Math.round(it.get(if (u["region"] == 2) "price_usd" else "price").asDouble * 100).toInt(), "$base/files/dial/$pid.png") }
            else -> return Res.fail(400, "unknown product_type")
        } ?: return Res.fail(4004, "product not found")
        if (cents <= 0) return Res.fail(4003, "this product is free")
        val no = "SO" + System.currentTimeMillis() + ids.incrementAndGet()
        val o: Obj = linkedMapOf("order_no" to no, "user_id" to u["id"], "product_type" to type, "product_id" to pid.toLong(),
            "product_name" to name, "product_thumbnail" to thumb, "amount" to cents, "currency" to if (u["region"] == 2) "USD" else "CNY",
            "status" to "pending", "payment_method" to method, "created_at" to System.currentTimeMillis())
        orders[no] = o
        // The sign value is a plain SHA-256 hex digest of the order data with no merchant key, and
        // the app ids and partner ids in the payloads below are fixed strings. WeChat Pay and
        // Alipay require a registered app and a merchant-keyed signature, so their clients would
        // reject these payloads. The order changes only through markPaid.
        val sign = { s: String -> MessageDigest.getInstance("SHA-256").digest(s.toByteArray()).joinToString("") { "%02x".format(it) } }
        val payload: Map<String, Any?> = when (method) {
            "wechat" -> mapOf("appid" to "stub-wechat-app", "partnerid" to "stub-partner", "prepayid" to "wx$no",
                "noncestr" to no.takeLast(8), "timestamp" to (System.currentTimeMillis() / 1000).toString(), "package" to "Sign=WXPay", "sign" to sign("wx$no$cents"))
            "alipay" -> mapOf("order_string" to "app_id=stub-alipay&out_trade_no=$no&total_amount=${"%.2f".format(cents / 100.0)}&sign=${sign(no)}")
            else -> mapOf("checkout_url" to "$base/paypal/checkout/PP$no", "paypal_order_id" to "PP$no")
        }
        return Res.ok(orderJson(o) + mapOf("payment" to mapOf("next_action" to mapOf("payload" to payload))))
    }

    private fun orderJson(o: Obj): Map<String, Any?> = o.filterKeys { it != "user_id" } + mapOf("is_paid" to (o["status"] == "paid"))

    fun markPaid(orderNo: String): Boolean {
        val o = orders[orderNo] ?: return false
        if (o["status"] == "paid") return true
        o["status"] = "paid"
        val u = users[o["user_id"] as Int] ?: return true
        if (o["product_type"] == "membership") {
            grantVip(u, data.getAsJsonArray("plans").map { it.asJsonObject }.first { it.s("id") == o["product_id"].toString() }.i("days"))
        } else purchased.add((u["id"] as Int) to o["product_id"].toString())
        return true
    }

    // ---------------- weather ----------------

    /** Weather for the nearest known city, worked out from the latitude, the date and the hour. */
    private fun weather(r: Req): Res {
        val lat = r.query["lat"]?.toDoubleOrNull() ?: return Res.fail(400, "lat is required")
        val lng = r.query["lng"]?.toDoubleOrNull() ?: return Res.fail(400, "lng is required")
        val city = data.getAsJsonArray("cities").map { it.asJsonObject }
            .minBy { (it.get("lat").asDouble - lat).let { d -> d * d } + (it.get("lng").asDouble - lng).let { d -> d * d } }
        val now = java.time.OffsetDateTime.now().withNano(0)
        val season = -Math.cos(2 * Math.PI * (now.dayOfYear - 15) / 365.0) * Math.abs(lat) / 4 * Math.signum(lat + 1e-9)
        val base = 28 - 0.45 * Math.abs(lat) + season
        val sky = listOf("100" to "Sunny", "101" to "Cloudy", "104" to "Overcast", "305" to "Light rain")
        fun skyAt(day: Int) = sky[Math.floorMod((Math.round(lat) * 31 + Math.round(lng) * 17 + now.dayOfYear + day).toInt(), sky.size)]
        fun tempAt(t: java.time.OffsetDateTime) = Math.round(base + 4 * Math.sin(2 * Math.PI * (t.hour - 9) / 24.0)).toString()
        fun wind(i: Int) = mapOf("wind360" to "${(i * 45) % 360}", "windDir" to "NE", "windScale" to "1-3", "windSpeed" to "${8 + i % 5}")
        val (icon, text) = skyAt(0)
        val nowMap = mapOf("temp" to tempAt(now), "feelsLike" to tempAt(now), "icon" to icon, "text" to text, "humidity" to "60",
            "precip" to if (icon == "305") "1.2" else "0.0", "pressure" to "1012", "cloud" to "30") + wind(0)
        val hourly = (0 until 24).map { h -> val t = now.plusHours(h.toLong()).withMinute(0).withSecond(0)
            val (hi, ht) = skyAt(((now.hour + h) / 24))
            mapOf("fxTime" to t.toString(), "temp" to tempAt(t), "icon" to hi, "text" to ht, "humidity" to "60", "pop" to if (hi == "305") "70" else "10",
                "precip" to "0.0", "pressure" to "1012", "cloud" to "30") + wind(h) }
        val daily = (0 until 7).map { d -> val (di, dt) = skyAt(d)
            val day = now.toLocalDate().plusDays(d.toLong())
            mapOf("fxDate" to day.toString(), "sunrise" to "06:${30 - (lat / 3).toInt().coerceIn(-20, 20)}", "sunset" to "18:${30 + (lat / 3).toInt().coerceIn(-20, 20)}",
                "moonrise" to "19:00", "moonset" to "07:00", "moonPhase" to "Waxing", "moonPhaseIcon" to "801",
                "tempMax" to Math.round(base + 4).toString(), "tempMin" to Math.round(base - 4).toString(), "iconDay" to di, "textDay" to dt,
                "iconNight" to "150", "textNight" to "Clear", "windDirDay" to "NE", "windScaleDay" to "1-3", "windSpeedDay" to "10",
                "windDirNight" to "N", "windScaleNight" to "1-2", "windSpeedNight" to "6", "humidity" to "60", "precip" to "0.0",
                "pressure" to "1012", "uvIndex" to "5", "cloud" to "30") }
        return Res.ok(mapOf(
            "location" to mapOf("district" to city.s("district"), "city" to city.s("city"), "adcode" to city.s("adcode"), "city_code" to city.i("city_code")),
            "weather" to mapOf("current" to mapOf("updateTime" to now.toString(), "now" to nowMap),
                "hourly" to mapOf("hourly" to hourly), "daily" to mapOf("daily" to daily))))
    }
}

private fun JsonObject.s(key: String): String = get(key)?.takeIf { !it.isJsonNull }?.asString.orEmpty()
private fun JsonObject.i(key: String): Int = get(key)?.takeIf { !it.isJsonNull }?.asInt ?: 0
