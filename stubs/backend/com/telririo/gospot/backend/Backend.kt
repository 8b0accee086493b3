// The backend replacement: a stand-in for the app's server (its REST API on 127.0.0.1:18080, the portrait
// files under /portrait/, and the IM server in ImServer.kt), keeping every user, footprint, call-up, post and
// message in memory. Test sources only; the app reaches it through the URLs in res/values/strings.xml.
package com.telririo.gospot.backend

import com.amap.api.services.geocoder.PlaceTable
import com.amap.api.maps.model.MarkerOptions
import com.google.gson.ExclusionStrategy
import com.google.gson.FieldAttributes
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.telririo.gospot.common.dto.AppealStatDTO
import com.telririo.gospot.common.dto.InterestStatDTO
import com.telririo.gospot.common.dto.PostDTO
import com.telririo.gospot.common.dto.Ret
import com.telririo.gospot.common.dto.TypeDTO
import com.telririo.gospot.common.dto.callup.CallUpDTO
import com.telririo.gospot.common.dto.callup.CallUpStatDTO
import com.telririo.gospot.common.dto.callup.NearbyActivityDTO
import com.telririo.gospot.common.dto.chat.ChatUserInfo
import com.telririo.gospot.common.dto.chat.MessageDTO
import com.telririo.gospot.common.dto.city.CityAmbienDTO
import com.telririo.gospot.common.dto.city.CityDataDTO
import com.telririo.gospot.common.dto.city.ProvinceCityListDTO
import com.telririo.gospot.common.dto.user.LoginDto
import com.telririo.gospot.common.dto.user.UserBadgeDTO
import com.telririo.gospot.common.dto.user.UserConfigDTO
import com.telririo.gospot.common.dto.user.UserInfoDTO
import com.telririo.gospot.common.dto.user.UserInterestDTO
import com.telririo.gospot.common.dto.user.UserTotalInfoDTO
import com.telririo.gospot.common.http.ICallUpService
import com.telririo.gospot.common.http.IChatService
import com.telririo.gospot.common.http.ICityService
import com.telririo.gospot.common.http.IUserService
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import java.util.Date
import java.util.UUID
import java.util.concurrent.Executors
import java.util.function.Function
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Serves a JSON REST API and starts ImServer. Each request is matched against routes by method and
 * whole path, with {id} matching a signed integer, and its handler runs under the lock on Store. A
 * returned Ret passes as is, Unit becomes a plain success Ret, and any other value becomes its
 * data. A thrown Fail becomes a Ret with its code and message, and any other throwable becomes one
 * with code 500; both are sent with HTTP 200. Only unmatched paths and missing portraits get 404.
 * lastSmsCode reads through the system properties and gives null until ensureStarted has run.
 */
object Backend {
    const val PORT = 18080
    const val IM_ADDRESS = "127.0.0.1:18081"
    val gson: Gson = GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").setExclusionStrategies(object : ExclusionStrategy {
        override fun shouldSkipField(f: FieldAttributes) = f.declaredClass == MarkerOptions::class.java // the app's map state
        override fun shouldSkipClass(c: Class<*>) = false
    }).create()

    // Each Robolectric sandbox loads its own copy of these classes: the running backend's reset and SMS look-up
    // are kept in the system properties, so that every copy reaches the one backend of the JVM.
    private val shared = System.getProperties()
    private const val RESET = "gospot.backend.reset"
    private const val SMS = "gospot.backend.sms"

    /** Starts REST and IM once per JVM. */
    @JvmStatic
    fun ensureStarted(): Unit = synchronized(shared) {
        if (shared[RESET] != null) return
        val pool = Executors.newCachedThreadPool { Thread(it, "backend").apply { isDaemon = true } }
        HttpServer.create(InetSocketAddress("127.0.0.1", PORT), 0).apply {
            createContext("/") { exchange -> try { serve(exchange) } finally { exchange.close() } }
            executor = pool
            start()
        }
        ImServer.start()
        shared[RESET] = Runnable {
            synchronized(Store) { Store.clear() }
            ImServer.closeAll()
        }
        shared[SMS] = Function<String, String?> { phone -> synchronized(Store) { Store.smsCodes[phone] } }
        println("[backend] REST on 127.0.0.1:$PORT, IM on $IM_ADDRESS")
    }

    /** Clears all stored data and drops the IM connections. */
    @JvmStatic
    fun reset() {
        ensureStarted()
        (shared[RESET] as Runnable).run()
    }

    /** The SMS gateway stand-in: the last code sent to this phone, or null. */
    @JvmStatic
    @Suppress("UNCHECKED_CAST")
    fun lastSmsCode(phone: String): String? = (shared[SMS] as Function<String, String?>?)?.apply(phone)

    private fun serve(ex: HttpExchange) {
        val path = ex.requestURI.rawPath.removePrefix("/")
        val body = ex.requestBody.readBytes()
        if (ex.requestMethod == "GET" && path.startsWith("portrait/")) { // the portrait base URL: the uploaded files
            val file = synchronized(Store) { Store.portraits[path.removePrefix("portrait/")] }
            return reply(ex, if (file == null) 404 else 200, "image/" + path.substringAfterLast('.').replace("jpg", "jpeg"), file ?: byteArrayOf())
        }
        var match: Pair<Route, MatchResult>? = null
        for (r in routes) if (r.method == ex.requestMethod) r.regex.matchEntire(path)?.let { match = r to it; break }
        val (route, m) = match ?: return reply(ex, 404, "text/plain", "not found".toByteArray())
        val result = try {
            synchronized(Store) {
                when (val out = route.handle(Call(ex, m.groupValues.drop(1), body))) {
                    is Ret<*> -> out
                    Unit -> Ret<Any>(Ret.SUCCESS, "操作成功")
                    else -> Ret(Ret.SUCCESS, "操作成功", out)
                }.let { gson.toJson(it) }
            }
        } catch (e: Fail) {
            gson.toJson(Ret<Any>(e.res, e.message))
        } catch (e: Throwable) {
            e.printStackTrace()
            gson.toJson(Ret<Any>("500", e.toString()))
        }
        reply(ex, 200, "application/json; charset=utf-8", result.toByteArray())
    }

    private fun reply(ex: HttpExchange, status: Int, type: String, bytes: ByteArray) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    private class Route(val method: String, path: String, val handle: (Call) -> Any?) {
        val regex = Regex(path.replace("{id}", "(-?\\d+)"))
    }

    private val routes = listOf(
        // IUserService
        Route("POST", "sms") { c ->
            val p = c.body<IUserService.SendSmsParams>()
            val registered = Store.userByPhone(p.phoneNumber) != null
            if (p.type == "0" && registered) throw Fail("400", "该手机号已注册")
            if (p.type == "1" && !registered) throw Fail("400", "该手机号未注册")
            val code = (100000 + Store.random.nextInt(900000)).toString()
            Store.smsCodes[p.phoneNumber] = code
            println("[backend] SMS to ${p.phoneNumber}: 验证码 $code")
            Ret<Any>(Ret.SUCCESS, "验证码已发送")
        },
        Route("POST", "register/sms") { c ->
            val p = c.body<IUserService.RegParams>()
            if (Store.userByPhone(p.phoneNumber) != null) throw Fail("400", "该手机号已注册")
            Store.checkSms(p.phoneNumber, p.smsCode)
            val user = Store.User(Store.nextId(), p.phoneNumber, p.password)
            user.badges += UserBadgeDTO(Store.nextId().toInt(), user.id, "集结徽章", 0, 0, 0)
            Store.users[user.id] = user
            IUserService.RegResponseData(user.id, Store.newToken(user.id), ArrayList(user.interests), ArrayList(user.badges))
        },
        Route("POST", "login") { c ->
            val p = c.body<IUserService.LoginParams>()
            val user = Store.userByPhone(p.account)?.takeIf { it.password == p.password }
                ?: throw Fail("400", "手机号或密码错误")
            LoginDto(user.id, Store.newToken(user.id), user.info, user.interests, user.badges, user.config)
        },
        Route("PUT", "password/sms") { c ->
            val p = c.body<IUserService.ResetPasswordParams>()
            val user = Store.userByPhone(p.phoneNumber) ?: throw Fail("400", "该手机号未注册")
            Store.checkSms(p.phoneNumber, p.smsCode)
            user.password = p.newPass
            Ret<Any>(Ret.SUCCESS, "密码已重置")
        },
        Route("GET", "token/refresh") { c -> IUserService.RefreshToken(Store.newToken(c.user.id)) },
        Route("POST", "logout") { c -> c.user; Store.tokens.remove(c.token); Unit },
        Route("POST", "user/info") { c ->
            val p = c.body<UserInfoDTO>()
            val info = c.user.info
            p.portrait?.let { info.portrait = it }
            p.aka?.let { info.aka = it }
            p.signature?.let { info.signature = it }
            p.gender?.let { info.gender = it }
            p.birthday?.let { info.birthday = it }
            p.city?.let { info.city = it }
            p.hide?.let { info.hide = it }
        },
        Route("PUT", "user/hide") { c -> c.user.info.hide = c.body<IUserService.HideParams>().hide; Unit },
        Route("GET", "user/config") { c -> c.user.config },
        Route("POST", "user/config") { c -> c.user.config = c.body<UserConfigDTO>().copy(userId = c.user.id); Unit },
        Route("POST", "upload/simple") { c ->
            val (name, bytes) = c.multipartFile()
            val fileName = "p${c.user.id}_${System.currentTimeMillis()}.${name.substringAfterLast('.', "jpg")}"
            Store.portraits[fileName] = bytes
            IUserService.UploadResult(fileName)
        },
        Route("GET", "type") { _ -> types },
        Route("GET", "version") { c ->
            val latest = versions[c.q("os")] ?: throw Fail("400", "未知系统")
            if (latest.build > c.int("build")) latest else Ret<Any>("204", "已是最新版本")
        },
        Route("POST", "user/interest/save/v2") { c ->
            val p = c.body<UserInterestDTO>()
            val interest = UserInterestDTO(Store.nextId().toInt(), c.user.id, p.role, p.typeId, p.year, Date())
            c.user.interests += interest
            interest.id
        },
        Route("PUT", "user/interest/update") { c ->
            val p = c.body<UserInterestDTO>()
            val interest = c.user.interests.find { it.id == p.id } ?: throw Fail("400", "没有该兴趣")
            interest.role = p.role; interest.typeId = p.typeId; interest.year = p.year
            Unit
        },
        Route("DELETE", "user/interest/{id}") { c ->
            if (!c.user.interests.removeIf { it.id == c.id().toInt() }) throw Fail("400", "没有该兴趣")
        },
        Route("GET", "user/interest/stat") { c ->
            val user = Store.user(c.long("userId"))
            val type = c.int("type")
            val year = c.int("year")
            if (user.interests.none { it.typeId == type }) throw Fail("400", "没有该兴趣")
            val name = types.find { it.key == type }?.name ?: ""
            val players = Store.users.values.filter { u -> u.interests.any { it.typeId == type } }
            val later = players.count { u -> u.interests.any { it.typeId == type && it.year > year } }
            InterestStatDTO(
                listOf("${year}年入坑$name", "已经玩了${max(0, LocalDate.now().year - year)}年"),
                listOf("${players.size}人在玩$name", "比${later * 100 / players.size}%的玩家更早入坑"))
        },
        Route("GET", "user/totalInfo") { c ->
            val user = Store.user(c.long("userId"))
            UserTotalInfoDTO(user.id, ArrayList(user.interests), ArrayList(user.badges))
        },
        Route("POST", "user/badge/activate") { c ->
            val p = c.body<IUserService.ActivateBadgeParam>()
            val badges = c.user.badges
            val i = badges.indexOfFirst { it.id == p.id && it.badgeId == p.type.toInt() }
            if (i < 0) throw Fail("400", "没有该徽章")
            if (badges[i].rank == 0) {
                val rank = Store.users.values.sumOf { u -> u.badges.count { it.badgeId == p.type.toInt() && it.rank > 0 } } + 1
                badges[i] = badges[i].copy(state = 1, rank = rank)
            }
            Ret(Ret.SUCCESS, "徽章已激活", badges[i].rank.toString())
        },
        Route("GET", "activity/user/appeal") { c ->
            val userId = c.long("userId")
            Store.user(userId)
            val counts = Store.users.keys.associateWith { id -> Store.callUps.count { it.userId == id && !it.cancelled } }
            val count = counts.getValue(userId)
            val appeal = min(100, Store.callUps.filter { it.userId == userId }.sumOf { it.signUps.size })
            AppealStatDTO(count, counts.values.count { it < count } * 100 / max(1, counts.size - 1), appeal, appeal)
        },
        Route("GET", "user/chatInfo/list") { c ->
            c.user
            c.q("ids").split(Regex("\\D+")).mapNotNull { it.toLongOrNull() }.mapNotNull { Store.users[it] }
                .map { ChatUserInfo(it.id, it.info.aka ?: "", it.info.portrait) }
        },

        // ICallUpService
        Route("POST", "activity") { c ->
            val p = c.body<ICallUpService.CallUpParam>()
            if (Store.callUps.any { it.userId == c.user.id && it.open() }) throw Fail("400", "你已有一个进行中的召集")
            Store.callUps += Store.CallUp(Store.nextId(), c.user.id, p)
            Ret<Any>(Ret.SUCCESS, "召集已发布")
        },
        Route("DELETE", "activity") { c ->
            val callUp = Store.callUp(c.body<ICallUpService.CancelCallUpParam>().id)
            if (callUp.userId != c.user.id) throw Fail("400", "只能取消自己的召集")
            callUp.cancelled = true
            Ret<Any>(Ret.SUCCESS, "召集已取消")
        },
        Route("GET", "activity/checkLaunch") { c ->
            if (Store.callUps.any { it.userId == c.user.id && it.open() }) throw Fail("400", "你已有一个进行中的召集")
        },
        Route("GET", "activity/info") { c ->
            val a = Store.callUp(c.long("id"))
            CallUpDTO(a.id, a.p.theme, a.p.address, a.label(), a.p.typeId, a.userId, a.signUps.size, c.viewer?.id in a.signUps)
        },
        Route("GET", "activity/stat") { c ->
            val a = Store.callUp(c.long("activityId"))
            val open = Store.callUps.filter { it.open() } + a
            CallUpStatDTO(a.label(), a.want(), a.want() * 100 / max(1, open.maxOf { it.want() }),
                a.signUps.size, a.signUps.size * 100 / max(1, open.maxOf { it.signUps.size }))
        },
        Route("POST", "activity/signUp/{id}") { c ->
            val a = Store.callUp(c.id())
            if (!a.open()) throw Fail("400", "召集已结束")
            if (!a.signUps.add(c.user.id)) throw Fail("400", "你已报名")
            Ret<Any>(Ret.SUCCESS, "报名成功")
        },
        Route("DELETE", "activity/signUp/{id}") { c ->
            if (!Store.callUp(c.id()).signUps.remove(c.user.id)) throw Fail("400", "你还没有报名")
            Ret<Any>(Ret.SUCCESS, "已取消报名")
        },
        Route("GET", "activity/recommend") { c ->
            val lat = c.double("latitude")
            val lng = c.double("longitude")
            val city = PlaceTable.nearest(lat, lng)?.city
            Store.callUps.filter { it.open() && it.p.city == city }
                .sortedWith(compareByDescending<Store.CallUp> { it.signUps.size }.thenBy { meters(lat, lng, it.p.latitude, it.p.longitude) })
                .take(10).map { it.dto(c.viewer?.id) }
        },
        Route("POST", "post") { c ->
            val p = c.body<ICallUpService.PostParams>()
            Store.callUp(p.activityId)
            Store.addPost(p.activityId, null, c.user.id, p.content)
        },
        Route("GET", "post/list") { c ->
            Store.callUp(c.long("activityId"))
            Store.page(Store.posts.filter { it.activityId == c.long("activityId") }, c.int("page"))
        },
        Route("DELETE", "post/{id}") { c ->
            val post = Store.posts.find { it.id == c.id() } ?: throw Fail("400", "没有该留言")
            if (post.userId != c.user.id) throw Fail("400", "只能删除自己的留言")
            Store.posts.remove(post)
            Ret<Any>(Ret.SUCCESS, "留言已删除")
        },

        // ICityService
        Route("GET", "city/list") { _ ->
            val provinces = PlaceTable.provinces()
            ProvinceCityListDTO(provinces, provinces.map { PlaceTable.cities(it) })
        },
        Route("GET", "city/ambient/rank") { c ->
            val city = c.q("city")
            val place = PlaceTable.PLACES.find { it.city == city }
            CityAmbienDTO(city, Store.exceeding(city), Store.grow(city), place?.longitude ?: 0.0, place?.latitude ?: 0.0)
        },
        Route("GET", "city/activity/studio") { c ->
            val city = c.q("city")
            val count = Store.openCallUps(city)
            val most = (cities() + city).maxOf { Store.openCallUps(it) }
            CityDataDTO(Store.exceeding(city), Store.grow(city), count, count * 100 / max(1, most), 0, 0)
        },
        Route("GET", "city/info") { c ->
            val city = c.q("city")
            ICityService.CityInfo(Store.footprints.values.count { city == NATIONWIDE || it.city == city })
        },
        Route("POST", "post/city") { c ->
            val p = c.body<ICityService.PostParams>()
            Store.addPost(0, p.city, c.user.id, p.content)
        },
        Route("GET", "post/city/list") { c ->
            val city = c.q("city")
            Store.page(Store.posts.filter { it.city != null && (city == NATIONWIDE || it.city == city) }, c.int("page"))
        },

        // INearbyService
        Route("GET", "nearby") { c ->
            val lat = c.double("latitude")
            val lng = c.double("longitude")
            // The radius covers about a phone screen's half diagonal at the map's zoom level.
            val radius = 1.7e8 / 2.0.pow(c.double("level"))
            val userId = c.long("userId")
            mapOf("nearbyList" to Store.footprintsNear(lat, lng, radius),
                "activityList" to Store.callUps.filter { it.open() && meters(lat, lng, it.p.latitude, it.p.longitude) <= radius }.map { it.dto(userId) },
                "studioList" to emptyList<Any>())
        },
        Route("POST", "nearby/location") { c ->
            val p = c.body<Store.Footprint>()
            val old = Store.footprints[c.user.id]
            val now = Date()
            Store.footprints[c.user.id] = p.copy(userId = c.user.id, createTime = old?.createTime ?: now, updateTime = now)
            Ret<Any>(Ret.SUCCESS, "足迹已留下")
        },
        Route("GET", "nearby/studioFoot") { c ->
            mapOf("footprintList" to Store.footprintsNear(c.double("lat"), c.double("lng"), NEARBY_METERS))
        },
        Route("GET", "nearby/activity") { c ->
            val lat = c.double("latitude")
            val lng = c.double("longitude")
            val userId = c.long("userId")
            mapOf("activityList" to Store.callUps.filter { it.open() && meters(lat, lng, it.p.latitude, it.p.longitude) <= NEARBY_METERS }
                .sortedBy { meters(lat, lng, it.p.latitude, it.p.longitude) }.map { it.dto(userId) })
        },

        // IChatService
        Route("POST", "push/token") { c -> c.user.pushToken = c.body<IChatService.UploadTokenParams>(); Unit },
        Route("GET", "chat/server") { c -> c.user; IM_ADDRESS },
        Route("GET", "chat/unread") { c -> Store.undelivered(c.user.id).filter { it.from == c.long("from") } },
        Route("GET", "chat/user/unread") { c -> Store.undelivered(c.user.id) },
    )

    const val NATIONWIDE = "全国"
    private const val NEARBY_METERS = 3000.0

    private val types: List<TypeDTO> = read("types.json", object : TypeToken<List<TypeDTO>>() {})
    private val versions: Map<String, IUserService.CheckUpdateResp> =
        read("version.json", object : TypeToken<Map<String, IUserService.CheckUpdateResp>>() {})

    private fun <T> read(name: String, type: TypeToken<T>): T =
        Backend::class.java.getResourceAsStream(name)!!.reader(Charsets.UTF_8).use { gson.fromJson(it, type.type) }

    fun cities(): List<String> = PlaceTable.provinces().flatMap { PlaceTable.cities(it) }

    /** Great-circle distance in metres. */
    fun meters(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        val rad = Math.PI / 180
        val h = sin((lat2 - lat1) * rad / 2).pow(2) + cos(lat1 * rad) * cos(lat2 * rad) * sin((lng2 - lng1) * rad / 2).pow(2)
        return 2 * 6371000 * asin(sqrt(h))
    }
}

class Fail(val res: String, msg: String) : Exception(msg)

internal class Call(val ex: HttpExchange, val groups: List<String>, val raw: ByteArray) {
    val query: Map<String, String> = (ex.requestURI.rawQuery ?: "").split('&').filter { it.isNotEmpty() }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }
    val token: String? = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
    val viewer: Store.User? get() = token?.let { Store.tokens[it] }?.let { Store.users[it] }
    val user: Store.User get() = viewer ?: throw Fail("401", "请先登录")

    fun q(name: String): String = query[name] ?: throw Fail("400", "缺少参数$name")
    fun long(name: String): Long = q(name).toLongOrNull() ?: throw Fail("400", "参数${name}有误")
    fun int(name: String): Int = long(name).toInt()
    fun double(name: String): Double = q(name).toDoubleOrNull() ?: throw Fail("400", "参数${name}有误")
    fun id(): Long = groups[0].toLong()
    inline fun <reified T> body(): T = Backend.gson.fromJson(String(raw, Charsets.UTF_8), T::class.java) ?: throw Fail("400", "缺少请求体")

    /** The first file part of a multipart/form-data body: its file name and bytes. */
    fun multipartFile(): Pair<String, ByteArray> {
        val boundary = "--" + (ex.requestHeaders.getFirst("Content-Type") ?: "").substringAfter("boundary=", "").trim('"')
        for (part in String(raw, Charsets.ISO_8859_1).split(boundary)) {
            val headerEnd = part.indexOf("\r\n\r\n")
            if (headerEnd < 0) continue
            val name = Regex("filename=\"([^\"]*)\"").find(part.substring(0, headerEnd))?.groupValues?.get(1) ?: continue
            return name to part.substring(headerEnd + 4).removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
        }
        throw Fail("400", "没有文件")
    }
}

/** The stored data. Every access holds the lock on Store. */
internal object Store {
    class User(val id: Long, val phone: String, var password: String) {
        val info = UserInfoDTO(id)
        var config = UserConfigDTO(id)
        val interests = ArrayList<UserInterestDTO>()
        val badges = ArrayList<UserBadgeDTO>()
        var pushToken: IChatService.UploadTokenParams? = null
        fun age(): Int = info.birthday?.let {
            val birth = Date(it * 1000).toInstant().atZone(ZoneId.systemDefault()).toLocalDate()
            java.time.Period.between(birth, LocalDate.now()).years
        } ?: -1
    }

    /** A footprint as uploaded (nearby/location) and as answered, with the owner's card filled in. */
    data class Footprint(
        val userId: Long = 0, val aka: String? = null, val portrait: String? = null, val gender: Int? = null,
        val age: Int? = null, val signature: String? = null, val city: String? = null, val district: String? = null,
        val address: String? = null, val detailAddress: String? = null, val latitude: Double = 0.0,
        val longitude: Double = 0.0, val line: String? = null, val role: Int? = null, val type: Int? = null,
        val distance: Int? = null, val createTime: Date? = null, val updateTime: Date? = null
    )

    class CallUp(val id: Long, val userId: Long, val p: ICallUpService.CallUpParam) {
        val createTime = Date()
        val endTime = Date(p.openTime.time + 2 * 3600_000)
        var cancelled = false
        val signUps = LinkedHashSet<Long>()
        fun open() = !cancelled && endTime.after(Date())
        fun label() = when {
            cancelled -> "已取消"
            !endTime.after(Date()) -> "已结束"
            p.openTime.after(Date()) -> "即将开始"
            else -> "进行中"
        }
        /** Those who want to go: signed up or posted on the board, the owner left out. */
        fun want() = (signUps + posts.filter { it.activityId == id }.map { it.userId }).minus(userId).size
        fun dto(viewer: Long?) = NearbyActivityDTO().also {
            val owner = users[userId]
            it.id = id; it.userId = userId; it.openTime = p.openTime; it.endTime = endTime; it.typeId = p.typeId
            it.theme = p.theme; it.city = p.city; it.address = p.address; it.latitude = p.latitude; it.longitude = p.longitude
            it.signUp = signUps.size; it.memberJoin = viewer in signUps
            it.aka = owner?.info?.aka ?: ""; it.portrait = owner?.info?.portrait ?: ""
            it.gender = owner?.info?.gender ?: 1; it.age = owner?.age() ?: -1
        }
    }

    class Post(val id: Long, val activityId: Long, val city: String?, val userId: Long, val content: String, val createTime: Date)

    val random = java.security.SecureRandom()
    private var lastId = 0L
    val users = LinkedHashMap<Long, User>()
    val tokens = HashMap<String, Long>()
    val smsCodes = HashMap<String, String>()
    val portraits = HashMap<String, ByteArray>()
    val footprints = LinkedHashMap<Long, Footprint>()
    val callUps = ArrayList<CallUp>()
    val posts = ArrayList<Post>()
    val messages = ArrayList<MessageDTO>()
    val delivered = HashSet<Long>()

    fun clear() {
        listOf(users, tokens, smsCodes, portraits, footprints).forEach { it.clear() }
        listOf(callUps, posts, messages).forEach { it.clear() }
        delivered.clear()
    }

    fun nextId() = ++lastId
    fun newToken(userId: Long) = UUID.randomUUID().toString().replace("-", "").also { tokens[it] = userId }
    fun userByPhone(phone: String) = users.values.find { it.phone == phone }
    fun user(id: Long) = users[id] ?: throw Fail("400", "没有该用户")
    fun callUp(id: Long) = callUps.find { it.id == id } ?: throw Fail("400", "没有该召集")

    fun checkSms(phone: String, code: String) {
        if (smsCodes[phone] != code) throw Fail("400", "验证码错误")
        smsCodes.remove(phone)
    }

    fun addPost(activityId: Long, city: String?, userId: Long, content: String): Long {
        if (content.isBlank()) throw Fail("400", "留言不能为空")
        return nextId().also { posts += Post(it, activityId, city, userId, content, Date()) }
    }

    /** Newest first, pages of 10 counted from 0. */
    fun page(list: List<Post>, page: Int): List<PostDTO> = list.sortedByDescending { it.id }.drop(page * 10).take(10).map {
        val info = users[it.userId]?.info
        PostDTO(it.id, it.activityId, info?.aka ?: "", it.content, it.userId, info?.portrait ?: "", it.createTime)
    }

    /** Footprints within radius metres of the point, nearest first, hidden users left out. */
    fun footprintsNear(lat: Double, lng: Double, radius: Double): List<Footprint> = footprints.values.mapNotNull { f ->
        val user = users[f.userId] ?: return@mapNotNull null
        val distance = Backend.meters(lat, lng, f.latitude, f.longitude)
        if (user.info.hide == 1 || distance > radius) return@mapNotNull null
        f.copy(aka = user.info.aka, portrait = user.info.portrait, gender = user.info.gender, age = user.age(),
            signature = user.info.signature, distance = distance.toInt())
    }.sortedBy { it.distance }

    fun openCallUps(city: String) = callUps.count { it.open() && it.p.city == city }

    /** Footprints left and call-ups created in the city in the given month. */
    private fun activity(city: String, month: YearMonth): Int {
        fun YearMonth.has(date: Date?) = date != null && YearMonth.from(date.toInstant().atZone(ZoneId.systemDefault())) == this
        return footprints.values.count { it.city == city && month.has(it.updateTime) } +
            callUps.count { it.p.city == city && month.has(it.createTime) }
    }

    /** The share of the other cities whose activity this month is lower, in percent. */
    fun exceeding(city: String): Int {
        val others = Backend.cities().filter { it != city }
        val mine = activity(city, YearMonth.now())
        return others.count { activity(it, YearMonth.now()) < mine } * 100 / max(1, others.size)
    }

    /** 1, 0 or -1: this month's activity against the previous month's. */
    fun grow(city: String): Int = activity(city, YearMonth.now()).compareTo(activity(city, YearMonth.now().minusMonths(1))).coerceIn(-1, 1)

    fun undelivered(userId: Long) = messages.filter { it.to == userId && it.id !in delivered }
}
