// Stand-in for the app's PHP backend, for tests and local runs: the endpoints. Each one reads its
// parameters, works on the stored state under the state's lock, and builds its JSON reply from
// what is stored.
package backend

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import java.time.temporal.ChronoUnit

/** Request parameters (query string and form body merged). Blank counts as absent. */
internal class Params(private val map: Map<String, String>) {
    fun opt(name: String): String? = map[name]?.takeIf { it.isNotBlank() }
    fun str(name: String): String = opt(name) ?: throw ApiError("Missing parameter: $name")
    fun int(name: String): Int = str(name).trim().toIntOrNull() ?: throw ApiError("Invalid parameter: $name")
    fun optInt(name: String): Int? = opt(name)?.let { it.trim().toIntOrNull() ?: throw ApiError("Invalid parameter: $name") }
    /** A session filter: absent or 0 means all sessions (null). */
    fun session(name: String = "session_id"): Int? = optInt(name)?.takeIf { it > 0 }
    /** A "yyyy-MM-dd" date; absent means today. */
    fun date(name: String): LocalDate = opt(name)?.let {
        try { LocalDate.parse(it.trim()) } catch (e: DateTimeParseException) { throw ApiError("Invalid date: $it") }
    } ?: LocalDate.now()
}

internal class Api(private val state: BackendState) {
    /** How an endpoint reports a refused request: {"status":"error",...} or {"success":false,...}. */
    private enum class Style { STATUS, SUCCESS }
    private class Endpoint(val style: Style, val run: (Params) -> JSONObject)

    private val endpoints = HashMap<String, Endpoint>()
    private fun status(name: String, run: (Params) -> JSONObject) { endpoints[name] = Endpoint(Style.STATUS, run) }
    private fun success(name: String, run: (Params) -> JSONObject) { endpoints[name] = Endpoint(Style.SUCCESS, run) }

    /** The reply for endpoint [name], or null when there is no such endpoint. */
    fun handle(name: String, params: Map<String, String>): JSONObject? {
        val e = endpoints[name] ?: return null
        return try {
            synchronized(state) { e.run(Params(params)) }
        } catch (x: ApiError) {
            val m = x.message ?: "error"
            if (e.style == Style.STATUS) JSONObject().put("status", "error").put("message", m)
            else JSONObject().put("success", false).put("message", m)
        }
    }

    private fun ok(message: String? = null) = JSONObject().put("status", "success").apply { message?.let { put("message", it) } }
    private fun okSuccess(data: JSONObject) = JSONObject().put("success", true).put("data", data)
    private fun array(items: Iterable<JSONObject>) = JSONArray().apply { items.forEach { put(it) } }

    // ---- lookups ----
    private val timeFmt = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
    private fun user(id: Int) = state.userMap[id]?.takeIf { !it.deleted } ?: throw ApiError("User not found")
    private fun subUser(id: Int) = state.subUserMap[id] ?: throw ApiError("Sub-user not found")
    private fun voucher(id: Int) = state.voucherMap[id] ?: throw ApiError("Voucher not found")
    private fun voucherOfItem(itemId: Int) =
        state.voucherMap.values.firstOrNull { v -> v.items.any { it.id == itemId } } ?: throw ApiError("Item not found")
    private fun range(p: Params): Pair<LocalDate, LocalDate> {
        val from = p.date("start_date"); val to = p.date("end_date")
        if (to.isBefore(from)) throw ApiError("end_date is before start_date")
        if (ChronoUnit.DAYS.between(from, to) > 366) throw ApiError("Date range too long")
        return from to to
    }
    private fun days(from: LocalDate, to: LocalDate) = generateSequence(from) { it.plusDays(1) }.takeWhile { !it.isAfter(to) }
    private fun dayName(d: LocalDate) = d.dayOfWeek.name.take(3)

    /** Amount bet on the winning number of each voucher's own date and session. */
    private fun winningAmount(vouchers: List<Voucher>) = vouchers.sumOf { v ->
        val win = state.winning[v.date to v.sessionId]
        v.items.filter { it.number == win }.sumOf { it.amount }
    }

    /** Parses the items JSON: [{"number":"12","amount":500},...]; non-empty, two-digit numbers, amounts > 0. */
    private fun items(p: Params): List<Pair<String, Int>> {
        val a = try { JSONArray(p.str("items")) } catch (e: JSONException) { throw ApiError("Invalid items") }
        if (a.length() == 0) throw ApiError("No items")
        return (0 until a.length()).map { i ->
            val o = a.optJSONObject(i) ?: throw ApiError("Invalid item ${i + 1}")
            val number = o.optString("number", "").trim()
            val amount = when (val x = o.opt("amount")) {
                is Number -> x.toDouble().takeIf { it == Math.floor(it) && it <= Int.MAX_VALUE }?.toInt()
                is String -> x.trim().toIntOrNull()
                else -> null
            }
            if (!isTwoDigits(number)) throw ApiError("Invalid number: $number")
            if (amount == null || amount <= 0) throw ApiError("Invalid amount for $number")
            number to amount
        }
    }

    private fun numberEntries(p: Params, list: List<NumberEntry>): JSONObject {
        val date = p.date("date"); val sid = p.session()
        val rows = list.filter { it.date == date && (sid == null || it.sessionId == sid) }
            .map { JSONObject().put("id", it.id).put("number", it.number) }
        return ok().put("data", array(rows))
    }

    /** The editable fields of a sub-user, checked; [old] is the sub-user being edited, if any. */
    private fun subUserFields(p: Params, parentId: Int, old: SubUser?): SubUser {
        val name = p.str("username").trim()
        val rate = p.int("commission_rate"); val comp = p.int("compensation")
        val active = p.optInt("is_active") ?: if (old?.isActive == false) 0 else 1
        if (rate !in 0..100) throw ApiError("commission_rate must be 0-100")
        if (comp < 0) throw ApiError("compensation must not be negative")
        if (active !in 0..1) throw ApiError("is_active must be 0 or 1")
        if (state.subUsersOf(parentId).any { it.username == name && it.id != old?.id }) throw ApiError("Username already exists")
        return SubUser(0, parentId, 0, name, "", rate, comp, active == 1)
    }

    init {
        status("get_times") {
            ok().put("data", array(state.sessionMap.values.map {
                JSONObject().put("id", it.id).put("time", it.time).put("is_active", if (it.isActive) 1 else 0)
            }))
        }

        status("user_dashboard") { p ->
            val u = user(p.int("user_id"))
            val date = p.date("date")
            val session = p.optInt("session")?.let { state.sessionMap[it] }
            val open = session?.isActive == true && date == LocalDate.now() && u.isActive
            ok().put("username", u.username).put("compensation", u.compensation).put("commission_percent", u.commission)
                .put("status_message", if (open) "ရောင်းချိန် ဖွင့်ထားသည်" else "ရောင်းချိန် ပိတ်ထားသည်")
                .put("is_open", open)
        }

        status("get_user_summary") { p ->
            val u = user(p.int("user_id"))
            val vs = state.vouchersOf(state.subUsersOf(u.id).map { it.id }, p.date("date"), sessionId = p.session())
            val sales = vs.sumOf { it.total }; val comm = commissionOf(sales, u.commission)
            ok().put("data", JSONObject().put("total_sales", sales).put("commission_rate", u.commission)
                .put("commission_amount", comm).put("net_amount", sales - comm))
        }

        endpoints["validate_session"] = Endpoint(Style.STATUS) { p ->
            val u = p.opt("user_id")?.trim()?.toIntOrNull()?.let { state.userMap[it] }
            val name = p.opt("username")
            when {
                u == null || u.deleted || (name != null && name != u.username) -> JSONObject().put("valid", false)
                    .put("reason", "account_deleted").put("message", "သင့်အကောင့်ကို ဖျက်လိုက်ပါပြီ")
                !u.isActive -> JSONObject().put("valid", false).put("reason", "account_disabled")
                    .put("message", "သင့်အကောင့်ကို ယာယီပိတ်ထားပါသည်")
                else -> JSONObject().put("valid", true)
            }
        }

        success("get_admin_message") {
            val m = state.message
            if (m == null) JSONObject().put("success", true).put("has_message", false)
            else JSONObject().put("success", true).put("has_message", true).put("id", m.id).put("message", m.text)
        }

        status("get_sub_users") { p ->
            val u = user(p.int("parent_user_id"))
            val date = p.date("date"); val sid = p.session()
            ok().put("data", array(state.subUsersOf(u.id).map { s ->
                val sales = state.vouchersOf(listOf(s.id), date, sessionId = sid).sumOf { it.total }
                val comm = commissionOf(sales, s.commissionRate)
                JSONObject().put("id", s.id).put("parent_user_id", s.parentUserId).put("display_id", s.displayId)
                    .put("username", s.username).put("password", s.password).put("commission_rate", s.commissionRate)
                    .put("compensation", s.compensation).put("is_active", if (s.isActive) 1 else 0)
                    .put("total_sales", sales).put("commission_amount", comm).put("net_amount", sales - comm)
            }))
        }

        status("get_next_sub_user_id") { p ->
            val u = user(p.int("parent_user_id"))
            ok().put("next_id", 1 + (state.subUsersOf(u.id).maxOfOrNull { it.displayId } ?: 0))
        }

        status("add_sub_user") { p ->
            val u = user(p.int("parent_user_id"))
            val password = p.str("password")
            val f = subUserFields(p, u.id, null)
            val displayId = 1 + (state.subUsersOf(u.id).maxOfOrNull { it.displayId } ?: 0)
            val s = f.copy(id = state.nextId("sub_user"), displayId = displayId, password = password)
            state.subUserMap[s.id] = s
            ok("Sub-user added").put("id", s.id)
        }

        status("update_sub_user") { p ->
            val old = subUser(p.int("id"))
            val f = subUserFields(p, old.parentUserId, old)
            state.subUserMap[old.id] = old.copy(username = f.username, password = p.opt("password") ?: old.password,
                commissionRate = f.commissionRate, compensation = f.compensation, isActive = f.isActive)
            ok("Sub-user updated")
        }

        status("delete_sub_user") { p ->
            val s = subUser(p.int("id"))
            state.subUserMap.remove(s.id)
            state.voucherMap.values.removeIf { it.subUserId == s.id }
            ok("Sub-user deleted")
        }

        status("toggle_sub_user_status") { p ->
            val s = subUser(p.int("id"))
            val st = p.int("status")
            if (st !in 0..1) throw ApiError("status must be 0 or 1")
            state.subUserMap[s.id] = s.copy(isActive = st == 1)
            ok(if (st == 1) "Sub-user enabled" else "Sub-user disabled")
        }

        status("get_vouchers") { p ->
            val s = subUser(p.int("sub_user_id"))
            ok().put("data", array(state.vouchersOf(listOf(s.id), p.date("date"), sessionId = p.session()).map { v ->
                JSONObject().put("id", v.id).put("sub_user_id", v.subUserId).put("parent_user_id", v.parentUserId)
                    .put("voucher_no", v.voucherNo).put("total_amount", v.total).put("created_at", v.createdAt.format(timeFmt))
                    .put("item_count", v.items.size).put("sub_user_name", s.username)
            }))
        }

        status("delete_voucher") { p ->
            state.voucherMap.remove(voucher(p.int("voucher_id")).id)
            ok("Voucher deleted")
        }

        status("get_voucher_detail") { p ->
            val v = voucher(p.int("voucher_id"))
            val win = state.winning[v.date to v.sessionId]
            ok().put("data", JSONObject().put("id", v.id).put("voucher_no", v.voucherNo)
                .put("sub_user_name", state.subUserMap[v.subUserId]?.username ?: "")
                .put("created_at", v.createdAt.format(timeFmt)).put("total_amount", v.total).put("session_id", v.sessionId)
                .put("items", array(v.items.map {
                    JSONObject().put("id", it.id).put("number", it.number).put("amount", it.amount)
                        .put("is_highlighted", if (it.number == win) 1 else 0)
                })))
        }

        status("update_voucher_item") { p ->
            val itemId = p.int("item_id")
            val v = voucherOfItem(itemId)
            val number = p.str("number").trim(); val amount = p.int("amount")
            if (!isTwoDigits(number)) throw ApiError("Number must be two digits")
            if (amount <= 0) throw ApiError("Amount must be greater than 0")
            state.voucherMap[v.id] = v.copy(items = v.items.map { if (it.id == itemId) it.copy(number = number, amount = amount) else it })
            ok("Item updated")
        }

        status("delete_voucher_item") { p ->
            val itemId = p.int("item_id")
            val v = voucherOfItem(itemId)
            state.voucherMap[v.id] = v.copy(items = v.items.filter { it.id != itemId })
            ok("Item deleted")
        }

        status("add_voucher") { p ->
            val s = subUser(p.int("sub_user_id"))
            val parentId = p.int("parent_user_id")
            if (s.parentUserId != parentId) throw ApiError("Sub-user does not belong to this user")
            val parent = user(parentId)
            if (!parent.isActive) throw ApiError("Account is disabled")
            val session = state.sessionMap[p.int("session_id")] ?: throw ApiError("Sales time not found")
            if (!session.isActive) throw ApiError("Sales time is closed")
            val v = state.insertVoucher(s, session.id, LocalDateTime.now(), items(p))
            ok("Voucher saved").put("voucher_id", v.id).put("voucher_no", v.voucherNo)
        }

        status("add_voucher_items") { p ->
            val v = voucher(p.int("voucher_id"))
            state.voucherMap[v.id] = v.copy(items = v.items + state.newItems(items(p)))
            ok("Items added")
        }

        status("get_closed_numbers") { p -> numberEntries(p, state.closed) }
        status("get_front_numbers") { p -> numberEntries(p, state.fronts) }

        status("get_combined_numbers") { p ->
            val s = subUser(p.int("sub_user_id"))
            val totals = sortedMapOf<String, Int>()
            state.vouchersOf(listOf(s.id), p.date("date"), sessionId = p.session())
                .flatMap { it.items }.forEach { totals.merge(it.number, it.amount, Int::plus) }
            ok().put("data", array(totals.map { (n, a) -> JSONObject().put("number", n).put("amount", a) }))
        }

        success("get_summary_data") { p ->
            val u = user(p.int("user_id"))
            val (from, to) = range(p); val sid = p.session()
            val vs = state.vouchersOf(state.subUsersOf(u.id).map { it.id }, from, to, sid)
            val sales = vs.sumOf { it.total }; val comm = commissionOf(sales, u.commission)
            val winAmount = winningAmount(vs); val payout = winAmount * u.compensation
            val net = sales - comm; val pl = net - payout
            val numbers = days(from, to).flatMap { d ->
                state.sessionMap.keys.filter { sid == null || it == sid }.mapNotNull { state.winning[d to it] }
            }.joinToString(",")
            okSuccess(JSONObject().put("total_sales", sales).put("commission", comm).put("net_after_commission", net)
                .put("winning_payout", payout).put("winning_amount", winAmount).put("winning_ratio", u.compensation)
                .put("net_profit_loss", pl).put("break_total", 0).put("break_commission", 0).put("break_net", 0)
                .put("break_payout", 0).put("break_profit_loss", 0).put("final_net", pl)
                .put("winning_number", numbers).put("voucher_count", vs.size))
        }

        success("get_user_weekly_sales") { p ->
            val u = user(p.int("user_id"))
            val (from, to) = range(p)
            val subIds = state.subUsersOf(u.id).map { it.id }
            var totalSales = 0; var totalComm = 0
            val rows = days(from, to).map { d ->
                JSONObject().put("day", dayName(d)).put("date", d.toString()).put("sessions", array(state.sessionMap.values.map { s ->
                    val sales = state.vouchersOf(subIds, d, sessionId = s.id).sumOf { it.total }
                    val comm = commissionOf(sales, u.commission)
                    totalSales += sales; totalComm += comm
                    JSONObject().put("session_id", s.id.toString()).put("session_name", s.time).put("sales", sales).put("commission", comm)
                }))
            }.toList()
            okSuccess(JSONObject().put("rows", array(rows)).put("total_sales", totalSales).put("total_commission", totalComm))
        }

        success("get_account_summary_range") { p ->
            val u = user(p.int("user_id"))
            val (from, to) = range(p)
            val sub = p.optInt("sub_user_id")?.takeIf { it > 0 }?.let { subUser(it) }
            if (sub != null && sub.parentUserId != u.id) throw ApiError("Sub-user does not belong to this user")
            val subIds = if (sub != null) listOf(sub.id) else state.subUsersOf(u.id).map { it.id }
            val rate = sub?.commissionRate ?: u.commission
            val comp = sub?.compensation ?: u.compensation
            var total = 0
            val rows = days(from, to).map { d ->
                var dayProfit = 0
                val sessions = state.sessionMap.values.map { s ->
                    val vs = state.vouchersOf(subIds, d, sessionId = s.id)
                    val sales = vs.sumOf { it.total }
                    val pl = sales - commissionOf(sales, rate) - winningAmount(vs) * comp
                    dayProfit += pl
                    JSONObject().put("session_id", s.id).put("session_name", s.time).put("profit_loss", pl)
                        .put("winning_number", state.winning[d to s.id] ?: "")
                }
                total += dayProfit
                JSONObject().put("day", dayName(d)).put("date", d.toString()).put("sessions", array(sessions)).put("day_profit", dayProfit)
            }.toList()
            okSuccess(JSONObject().put("rows", array(rows)).put("total_profit", total))
        }

        status("login") { p ->
            val name = p.str("username").trim(); val password = p.str("password")
            val u = state.userMap.values.firstOrNull { it.username == name && !it.deleted } ?: throw ApiError("User not found")
            if (u.password != password) throw ApiError("Wrong password")
            ok("Login successful").put("user_id", u.id).put("username", u.username)
                .put("commission", u.commission).put("compensation", u.compensation)
        }

        status("change_password") { p ->
            val u = user(p.int("user_id"))
            val current = p.opt("current_password") ?: ""; val new = p.opt("new_password") ?: ""
            if (current != u.password) throw ApiError("Current password is wrong")
            if (new.isEmpty()) throw ApiError("New password is empty")
            state.userMap[u.id] = u.copy(password = new)
            ok("Password changed")
        }

        status("get_winning_number") { p ->
            ok().put("number", state.winning[p.date("date") to p.int("session_id")] ?: "")
        }
    }
}
