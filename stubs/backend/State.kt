// Stand-in for the app's PHP backend, for tests and local runs: the stored state (users, sales
// times, sub-users, vouchers, closed/front/winning numbers, admin message), the seed loader and the
// admin mutators that tests call directly. Every public member is synchronized on the state.
package backend

import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.temporal.ChronoUnit
import java.util.TreeMap

data class User(
    val id: Int, val username: String, val password: String, val commission: Int,
    val compensation: Int, val isActive: Boolean, val deleted: Boolean = false,
)

data class Session(val id: Int, val time: String, val isActive: Boolean)

data class SubUser(
    val id: Int, val parentUserId: Int, val displayId: Int, val username: String, val password: String,
    val commissionRate: Int, val compensation: Int, val isActive: Boolean,
)

data class VoucherItem(val id: Int, val number: String, val amount: Int)

data class Voucher(
    val id: Int, val subUserId: Int, val parentUserId: Int, val sessionId: Int, val voucherNo: Int,
    val createdAt: LocalDateTime, val items: List<VoucherItem>,
) {
    val total: Int get() = items.sumOf { it.amount }
    val date: LocalDate get() = createdAt.toLocalDate()
}

/** A closed number ("13") or a front digit ("7") of one date and session. */
data class NumberEntry(val id: Int, val date: LocalDate, val sessionId: Int, val number: String)

data class AdminMessage(val id: Int, val text: String)

/** A refused request; the HTTP layer turns it into an error reply carrying [message]. */
internal class ApiError(message: String) : Exception(message)

/** floor(sales * rate / 100). */
fun commissionOf(sales: Int, rate: Int): Int = Math.floorDiv(sales.toLong() * rate, 100L).toInt()

internal fun isTwoDigits(s: String) = s.length == 2 && s.all { it in '0'..'9' }

class BackendState {
    // Live tables, keyed and ordered by id. Touched only while holding the lock on this object.
    internal val userMap = TreeMap<Int, User>()
    internal val sessionMap = TreeMap<Int, Session>()
    internal val subUserMap = TreeMap<Int, SubUser>()
    internal val voucherMap = TreeMap<Int, Voucher>()
    internal val closed = mutableListOf<NumberEntry>()
    internal val fronts = mutableListOf<NumberEntry>()
    internal val winning = HashMap<Pair<LocalDate, Int>, String>()
    internal var message: AdminMessage? = null
    private var lastId = HashMap<String, Int>()

    /** A new id for [table]: one more than the largest handed out or loaded so far. */
    internal fun nextId(table: String): Int = ((lastId[table] ?: 0) + 1).also { lastId[table] = it }
    private fun sawId(table: String, id: Int) { if (id > (lastId[table] ?: 0)) lastId[table] = id }

    // ---- read access (snapshots; the data classes are immutable) ----
    val users: List<User> get() = synchronized(this) { userMap.values.toList() }
    val sessions: List<Session> get() = synchronized(this) { sessionMap.values.toList() }
    val subUsers: List<SubUser> get() = synchronized(this) { subUserMap.values.toList() }
    val vouchers: List<Voucher> get() = synchronized(this) { voucherMap.values.toList() }
    val closedNumbers: List<NumberEntry> get() = synchronized(this) { closed.toList() }
    val frontNumbers: List<NumberEntry> get() = synchronized(this) { fronts.toList() }
    val adminMessage: AdminMessage? get() = synchronized(this) { message }
    fun winningNumber(date: LocalDate, sessionId: Int): String? = synchronized(this) { winning[date to sessionId] }

    // ---- admin mutators (no screen in the app) ----
    fun disableUser(id: Int) = updateUser(id) { it.copy(isActive = false) }
    fun enableUser(id: Int) = updateUser(id) { it.copy(isActive = true) }
    /** Marks the user deleted: login fails and validate_session answers account_deleted. */
    fun deleteUser(id: Int) = updateUser(id) { it.copy(deleted = true) }

    private fun updateUser(id: Int, change: (User) -> User): Unit = synchronized(this) {
        userMap[id] = change(userMap[id] ?: throw IllegalArgumentException("no user $id"))
    }

    /** Sets (or replaces) the winning number of a "yyyy-MM-dd" date and session. */
    fun setWinningNumber(date: String, sessionId: Int, number: String): Unit = synchronized(this) {
        require(isTwoDigits(number)) { "winning number must be two digits: $number" }
        winning[LocalDate.parse(date) to sessionId] = number
    }

    /** Replaces the admin message with [text] under a new id; returns that id. */
    fun postMessage(text: String): Int = synchronized(this) {
        nextId("message").also { message = AdminMessage(it, text) }
    }

    /** Closes a two-digit number on a date and session; returns the entry's id. */
    fun addClosedNumber(date: String, sessionId: Int, number: String): Int = synchronized(this) {
        require(isTwoDigits(number)) { "closed number must be two digits: $number" }
        addEntry(closed, "closed", LocalDate.parse(date), sessionId, number)
    }

    /** Closes a leading digit ("3" closes 30-39) on a date and session; returns the entry's id. */
    fun addFrontNumber(date: String, sessionId: Int, digit: String): Int = synchronized(this) {
        require(digit.length == 1 && digit[0] in '0'..'9') { "front number must be one digit: $digit" }
        addEntry(fronts, "front", LocalDate.parse(date), sessionId, digit)
    }

    private fun addEntry(list: MutableList<NumberEntry>, table: String, date: LocalDate, sessionId: Int, n: String): Int {
        list.firstOrNull { it.date == date && it.sessionId == sessionId && it.number == n }?.let { return it.id }
        return nextId(table).also { list += NumberEntry(it, date, sessionId, n) }
    }

    /** Makes [sessionId] the one active sales time. */
    fun setActiveSession(sessionId: Int): Unit = synchronized(this) {
        require(sessionId in sessionMap) { "no session $sessionId" }
        sessionMap.replaceAll { id, s -> s.copy(isActive = id == sessionId) }
    }

    /** Stores a voucher as the app's add_voucher would, but at [createdAt]; returns its id. */
    fun addVoucher(subUserId: Int, sessionId: Int, createdAt: LocalDateTime, items: List<Pair<String, Int>>): Int =
        synchronized(this) {
            val sub = subUserMap[subUserId] ?: throw IllegalArgumentException("no sub-user $subUserId")
            require(sessionId in sessionMap) { "no session $sessionId" }
            require(items.isNotEmpty() && items.all { isTwoDigits(it.first) && it.second > 0 }) { "bad items $items" }
            insertVoucher(sub, sessionId, createdAt, items).id
        }

    internal fun insertVoucher(sub: SubUser, sessionId: Int, createdAt: LocalDateTime, items: List<Pair<String, Int>>): Voucher {
        val at = createdAt.truncatedTo(ChronoUnit.SECONDS)
        val no = 1 + (voucherMap.values
            .filter { it.subUserId == sub.id && it.sessionId == sessionId && it.date == at.toLocalDate() }
            .maxOfOrNull { it.voucherNo } ?: 0)
        val v = Voucher(nextId("voucher"), sub.id, sub.parentUserId, sessionId, no, at, newItems(items))
        voucherMap[v.id] = v
        return v
    }

    internal fun newItems(items: List<Pair<String, Int>>) = items.map { VoucherItem(nextId("item"), it.first, it.second) }

    /** Vouchers of [subUserIds] dated within [from]..[to], of [sessionId] when it is not null; oldest first. */
    internal fun vouchersOf(subUserIds: Collection<Int>, from: LocalDate, to: LocalDate = from, sessionId: Int? = null) =
        voucherMap.values.filter {
            it.subUserId in subUserIds && !it.date.isBefore(from) && !it.date.isAfter(to) &&
                (sessionId == null || it.sessionId == sessionId)
        }.sortedWith(compareBy({ it.createdAt }, { it.id }))

    internal fun subUsersOf(parentId: Int) = subUserMap.values.filter { it.parentUserId == parentId }

    companion object {
        /** Loads the seed file; day_offset entries are placed relative to [today]. */
        fun fromSeed(file: File, today: LocalDate = LocalDate.now()): BackendState {
            val seed = JSONObject(file.readText(Charsets.UTF_8))
            val s = BackendState()
            fun each(key: String, f: (JSONObject) -> Unit) {
                val a = seed.optJSONArray(key) ?: JSONArray()
                for (i in 0 until a.length()) f(a.getJSONObject(i))
            }
            fun day(o: JSONObject) = today.plusDays(o.optLong("day_offset", 0))
            each("users") { o ->
                val u = User(o.getInt("id"), o.getString("username"), o.getString("password"), o.getInt("commission"),
                    o.getInt("compensation"), o.optInt("is_active", 1) == 1, o.optInt("deleted", 0) == 1)
                s.userMap[u.id] = u; s.sawId("user", u.id)
            }
            each("sessions") { o ->
                s.sessionMap[o.getInt("id")] = Session(o.getInt("id"), o.getString("time"), o.optInt("is_active", 0) == 1)
            }
            each("closed_numbers") { o -> s.addEntry(s.closed, "closed", day(o), o.getInt("session_id"), o.getString("number")) }
            each("front_numbers") { o -> s.addEntry(s.fronts, "front", day(o), o.getInt("session_id"), o.getString("number")) }
            each("winning_numbers") { o -> s.winning[day(o) to o.getInt("session_id")] = o.getString("number") }
            seed.optJSONObject("admin_message")?.let { o ->
                s.message = AdminMessage(o.getInt("id"), o.getString("message")); s.sawId("message", o.getInt("id"))
            }
            return s
        }
    }
}
