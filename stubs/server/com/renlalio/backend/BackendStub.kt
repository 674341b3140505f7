// In-memory stand-in for the app's backend (the real one is not to be had here), on 127.0.0.1.
// Written from the app's callers: each endpoint the app posts to answers with the fields the app
// reads, computed from what was posted and what it holds. Billing never marks an order paid.
package com.renlalio.backend

import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Locale
import kotlin.random.Random

class BackendStub : AutoCloseable {
    class User(val id: Int, val mobile: String) {
        var password = ""
        var vipExpire = 0L
        var permanent = false
        var trialExpire = 0L
    }

    class Position(val userId: Int, val latitude: Double, val longitude: Double, val address: String, val time: Long)
    class Invite(val id: Int, val from: Int, val to: Int)
    class Friendship(var remark: String, var permit: Boolean = true)

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val gson = Gson()
    private val time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)

    val users = mutableListOf<User>()
    private var lastId = 0
    private val codes = HashMap<String, String>()
    private val devices = HashMap<String, Int>()
    /** friendships[a][b]: how a sees b (a's remark for b, whether a lets b see a's position). */
    val friendships = HashMap<Int, HashMap<Int, Friendship>>()
    val invites = mutableListOf<Invite>()
    val positions = mutableListOf<Position>()
    val orders = LinkedHashMap<String, Map<String, String>>()
    val feedbacks = mutableListOf<Map<String, String>>()
    val posted = mutableListOf<String>()

    /** Settings a test may change. */
    var payType = 3
    var switches = mutableMapOf("freeuse" to false, "pay_and_friends_new" to false, "alert" to false, "freetrial" to true)
    var trialSpan = 24 * 3600 * 1000L
    var shareFails = false
    var plans = listOf(
        mapOf("id" to 1, "name" to "VIP", "describe" to "1个月", "now_price" to 18f, "original_price" to 28f, "expire" to 30),
        mapOf("id" to 2, "name" to "VIP", "describe" to "6个月", "now_price" to 58f, "original_price" to 88f, "expire" to 180),
        mapOf("id" to 3, "name" to "VIP", "describe" to "12个月", "now_price" to 88f, "original_price" to 128f, "expire" to 365),
        mapOf("id" to 4, "name" to "VIP", "describe" to "永久", "now_price" to 128f, "original_price" to 198f, "expire" to 36500))

    val url: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange -> answer(exchange) }
        server.start()
        System.setProperty("server.url", url)
    }

    override fun close() = server.stop(0)

    @Synchronized
    fun lastCode(mobile: String): String? = codes[mobile]

    @Synchronized
    fun user(mobile: String): User? = users.find { it.mobile == mobile }

    @Synchronized
    fun userOrNew(mobile: String): User = user(mobile) ?: User(++lastId, mobile).also { users.add(it) }

    @Synchronized
    fun befriend(a: User, b: User) {
        friendships.getOrPut(a.id) { HashMap() }[b.id] = Friendship(b.mobile)
        friendships.getOrPut(b.id) { HashMap() }[a.id] = Friendship(a.mobile)
    }

    private fun answer(exchange: HttpExchange) {
        val params = exchange.requestBody.bufferedReader().readText().split('&').filter { it.contains('=') }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }
        val name = exchange.requestURI.path.substringAfterLast('/')
        val body = gson.toJson(synchronized(this) { posted.add(name); route(name, params) }).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    private fun ok(msg: String = "成功", data: Any? = null) = mapOf("code" to 200, "msg" to msg, "data" to data)
    private fun refuse(msg: String) = mapOf("code" to 400, "msg" to msg)
    private fun ret(ret: Int, msg: String, data: Any? = null) = mapOf("ret" to ret, "msg" to msg, "data" to data)
    private fun data(u: User) = mapOf("user_id" to u.id, "user_mobile" to u.mobile, "vip_expire" to u.vipExpire,
        "permanent" to u.permanent, "trial_expire" to u.trialExpire)

    private fun sendCode(mobile: String) = Random.nextInt(100000, 999999).toString().also {
        codes[mobile] = it
        println("SMS to $mobile: 验证码 $it")
    }

    private fun codeOk(p: Map<String, String>, key: String) =
        p["mobile"] != null && codes[p["mobile"]] != null && codes[p["mobile"]] == p[key]

    private fun login(u: User, p: Map<String, String>): Map<String, Any?> {
        devices[p["user_unique"] ?: ""] = u.id
        return ok("登录成功", data(u))
    }

    private fun route(name: String, p: Map<String, String>): Map<String, Any?> {
        val me = users.find { it.id.toString() == p["user_id"] }
        return when (name) {
            "sendCode" -> ok("发送成功").also { sendCode(p.getValue("mobile")) }
            "bindMobile" -> if (codeOk(p, "code_key")) login(userOrNew(p.getValue("mobile")), p) else refuse("验证码错误")
            "keyLogin" -> {
                val mobile = String(Base64.getDecoder().decode(p["ali_token"] ?: ""))
                if (mobile.length == 11) login(userOrNew(mobile), p) else refuse("一键登录失败")
            }
            "visitorLogin" -> users.find { it.id == devices[p["user_unique"] ?: ""] }?.let { ok("成功", data(it)) } ?: refuse("无此设备的用户")
            "registerCode" -> {
                val mobile = p.getValue("mobile")
                sendCode(mobile)
                if (user(mobile)?.password.isNullOrEmpty()) ret(200, "发送成功") else ret(700, "号码已被注册")
            }
            "register" -> when {
                !codeOk(p, "code") -> ret(400, "验证码错误")
                !user(p.getValue("mobile"))?.password.isNullOrEmpty() -> ret(700, "号码已被注册")
                else -> ret(200, "注册成功").also { userOrNew(p.getValue("mobile")).password = p.getValue("password") }
            }
            "modifyPassword" -> {
                val u = user(p["mobile"] ?: "")
                if (u == null || !codeOk(p, "code")) ret(400, "验证码错误")
                else ret(200, "修改成功").also { u.password = p.getValue("password") }
            }
            "login" -> user(p["mobile"] ?: "")?.takeIf { it.password.isNotEmpty() && it.password == p["password"] }
                ?.let { ret(200, "登录成功", data(it)) } ?: ret(400, "手机号或密码错误")
            else -> routePay(name, p, me) ?: routeFriends(name, p, me)
        }
    }

    private fun order(p: Map<String, String>): String {
        val no = "NO" + (orders.size + 1000)
        orders[no] = p + ("paid" to "false")
        return no
    }

    private fun wxOrder(no: String) = mapOf("notify_url" to "$url/notify", "app_response" to mapOf(
        "appid" to "wx_location_app", "partnerid" to "1900000109", "prepayid" to no,
        "noncestr" to no.reversed(), "timestamp" to (System.currentTimeMillis() / 1000).toString(),
        "package" to "Sign=WXPay", "sign" to Integer.toHexString((no + orders.getValue(no)["price"]).hashCode())))

    private fun routePay(name: String, p: Map<String, String>, me: User?): Map<String, Any?>? = when (name) {
        "variousVip" -> ok(data = plans)
        "aliPaymentAndroid" -> order(p).let { no ->
            ok(data = mapOf("str" to "out_trade_no=$no&subject=${p["order_name"]}&total_amount=${p["price"]}"))
        }
        "weixinPaymentAndroid", "lakalaPayment" -> mapOf("code" to 200, "msg" to "成功", "responseData" to wxOrder(order(p)))
        "lakalaQuery" -> ok(data = mapOf("paid" to (orders[p["order_no"]]?.get("paid") == "true")))
        "PosiPayment" -> ok(data = mapOf("pay_type" to payType))
        "switches" -> ok(data = switches)
        "tryTrial" -> when {
            me == null -> refuse("请先登录")
            me.trialExpire != 0L -> refuse("您已试用过")
            else -> ok("试用成功", data(me.apply { trialExpire = System.currentTimeMillis() + trialSpan }))
        }
        else -> null
    }

    private fun friendData(me: User, friendId: Int, f: Friendship): Map<String, Any?> {
        val sees = friendships[friendId]?.get(me.id)?.permit == true
        val last = positions.lastOrNull { it.userId == friendId }?.takeIf { sees }
        return mapOf("user_id" to friendId, "remark" to f.remark, "permission" to f.permit,
            "latitude" to (last?.latitude ?: 0.0).toString(), "longitude" to (last?.longitude ?: 0.0).toString(),
            "place_str" to (last?.address ?: if (sees) "未知" else "TA未让你看位置"),
            "create_time" to (last?.let { time.format(it.time) } ?: ""))
    }

    private fun routeFriends(name: String, p: Map<String, String>, me: User?): Map<String, Any?> {
        if (name == "getShareUrl") return if (shareFails) refuse("分享链接暂不可用") else ok(data = mapOf(
            "title" to "朋友定位", "content" to "和好友互相查看位置，下载地址：", "down_url" to "$url/download"))
        if (name == "feedback") return ok("反馈成功").also { feedbacks.add(p) }
        me ?: return refuse("用户不存在")
        val mine = friendships.getOrPut(me.id) { HashMap() }
        val friendId = (p["fred_id"] ?: p["dele_id"] ?: p["friend_id"])?.toIntOrNull()
        return when (name) {
            "friendList" -> ok(data = mine.map { (id, f) -> friendData(me, id, f) })
            "updateMark" -> mine[friendId]?.let { it.remark = p.getValue("remark"); ok("修改成功") } ?: refuse("不是好友")
            "deleFriend" -> ok("删除成功").also { mine.remove(friendId); friendships[friendId]?.remove(me.id) }
            "alterPermit" -> mine[friendId]?.let { it.permit = p["permit"] == "1"; ok("设置成功") } ?: refuse("不是好友")
            "sendInvite" -> {
                val to = user(p["fred_phone"] ?: "")
                when {
                    to == null -> refuse("该号码还没有注册")
                    to == me -> refuse("不能添加自己为好友")
                    mine.containsKey(to.id) -> refuse("你们已经是好友")
                    else -> ok("发送成功").also { invites.add(Invite(invites.size + 1, me.id, to.id)) }
                }
            }
            "inviteList" -> ok(data = invites.filter { it.to == me.id }.map { i ->
                mapOf("invite_id" to i.id, "user_id" to i.from, "mobile" to users.first { it.id == i.from }.mobile) })
            "acceptInvite" -> invites.find { it.id.toString() == p["invite_id"] && it.to == me.id }?.let { i ->
                invites.remove(i)
                befriend(me, users.first { it.id == i.from })
                ok("已添加好友")
            } ?: refuse("邀请不存在")
            "uploadPosition" -> ok().also { positions.add(Position(me.id, p.getValue("latitude").toDouble(),
                p.getValue("longitude").toDouble(), p["address"] ?: "", System.currentTimeMillis())) }
            "trackList" -> {
                val visible = friendId == me.id || friendships[friendId]?.get(me.id)?.permit == true
                val start = p.getValue("start_time").toLong()
                val end = p.getValue("end_time").toLong()
                ok(data = positions.filter { visible && it.userId == friendId && it.time in start..end }
                    .map { mapOf("latitude" to it.latitude.toString(), "longitude" to it.longitude.toString(), "time" to it.time) })
            }
            "logout" -> ok("注销成功").also {
                users.remove(me)
                friendships.remove(me.id)
                friendships.values.forEach { it.remove(me.id) }
                positions.removeAll { it.userId == me.id }
                invites.removeAll { it.from == me.id || it.to == me.id }
            }
            else -> refuse("未知接口 $name")
        }
    }
}
