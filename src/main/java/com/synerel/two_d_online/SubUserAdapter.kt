/*
 * Binds each SubUser to a row showing its display id, ON/OFF status and sales, commission and net
 * figures with thousands separators. The session id, name and two active flags are mutable fields
 * that updateSession replaces, and the click handlers read them at click time. New-voucher and
 * paste go through canEnter and carry the session in their intent. Vouchers and weekly carry only
 * the sub-user, and edit and delete go to the caller's lambdas.
 */
package com.synerel.two_d_online

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import com.synerel.two_d_online.keypad.KeypadActivity
import com.synerel.two_d_online.utils.CopyLogic
import java.text.DecimalFormat

/**
 * One row a sub-user with its figures; the row's controls open a new voucher on the keypad, the
 * vouchers, a paste from the clipboard and the weekly profit/loss, and call [onEdit] / [onDelete].
 */
class SubUserAdapter(
    private val subUsers: List<SubUser>,
    private val onEdit: (SubUser) -> Unit,
    private val onDelete: (SubUser) -> Unit,
    private var sessionId: Int,
    private var sessionName: String,
    private var isSessionActive: Boolean,
    private var isAccountActive: Boolean
) : RecyclerView.Adapter<SubUserAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvDisplayId: TextView = view.findViewById(R.id.tvDisplayId)
        val tvUsername: TextView = view.findViewById(R.id.tvUsername)
        val tvStatus: TextView = view.findViewById(R.id.tvStatus)
        val tvSales: TextView = view.findViewById(R.id.tvSales)
        val tvCommission: TextView = view.findViewById(R.id.tvCommission)
        val tvNet: TextView = view.findViewById(R.id.tvNet)
        val btnNewVoucher: TextView = view.findViewById(R.id.btnNewVoucher)
        val btnVouchers: TextView = view.findViewById(R.id.btnVouchers)
        val btnPaste: TextView = view.findViewById(R.id.btnPaste)
        val btnWeekly: TextView = view.findViewById(R.id.btnWeekly)
        val btnEdit: TextView = view.findViewById(R.id.btnEdit)
        val btnDelete: TextView = view.findViewById(R.id.btnDelete)
    }

    /**
     * Replaces all four session values and rebinds every row through notifyDataSetChanged.
     */
    fun updateSession(sessionId: Int, sessionName: String, isSessionActive: Boolean, isAccountActive: Boolean) {
        this.sessionId = sessionId
        this.sessionName = sessionName
        this.isSessionActive = isSessionActive
        this.isAccountActive = isAccountActive
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_sub_user, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val user = subUsers[position]
        // "#,###" groups thousands and drops decimals, so 1234567 prints as "1,234,567"; the
        // separator follows the default locale.
        val fmt = DecimalFormat("#,###")
        holder.tvDisplayId.text = user.displayId.toString()
        holder.tvUsername.text = user.username
        holder.tvStatus.text = if (user.isActive) "ON" else "OFF"
        holder.tvStatus.setTextColor(if (user.isActive) Color.parseColor("#4CAF50") else Color.RED)
        holder.tvSales.text = "ရောင်းကြေး: ${fmt.format(user.totalSales)}"
        holder.tvCommission.text = "ကော်မရှင် (${user.commissionRate}%): ${fmt.format(user.commissionAmount)}"
        holder.tvNet.text = "ကျန်ငွေ: ${fmt.format(user.netAmount)}"

        // Listeners are set on every bind, replacing those of whichever user a recycled holder
        // showed before.
        holder.btnNewVoucher.setOnClickListener { v ->
            if (canEnter(v.context)) v.context.startActivity(entryIntent(v.context, KeypadActivity::class.java, user))
        }
        holder.btnPaste.setOnClickListener { v -> paste(v.context, user) }
        // Viewing vouchers and the weekly summary skips canEnter, so these work while the session
        // or account is inactive.
        holder.btnVouchers.setOnClickListener { v ->
            v.context.startActivity(subUserIntent(v.context, VoucherListActivity::class.java, user))
        }
        holder.btnWeekly.setOnClickListener { v ->
            v.context.startActivity(subUserIntent(v.context, RangeSummaryActivity::class.java, user))
        }
        // Edit and delete only pass the bound user to the caller; the adapter's list is not
        // changed here.
        holder.btnEdit.setOnClickListener { onEdit(user) }
        holder.btnDelete.setOnClickListener { onDelete(user) }
    }

    override fun getItemCount() = subUsers.size

    /** New bets are taken only while both the account and the selected session are active. */
    private fun canEnter(context: Context): Boolean {
        // The account is checked first, so with both flags false the account message is shown. The
        // else branch returns true from canEnter and skips the toast.
        val message = when {
            !isAccountActive -> "သင့်အကောင့်ကို ယာယီပိတ်ထားပါသည်"
            !isSessionActive -> "သတ်မှတ်ချိန်ကျော်သွားပါပီ"
            else -> return true
        }
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        return false
    }

    private fun paste(context: Context, user: SubUser) {
        if (!canEnter(context)) return
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // An empty clipboard, a clip with zero items, or an item that yields no text all end as
        // null; coerceToText also turns non-text items into text.
        val text = clipboard.primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.coerceToText(context)?.toString()
        // Null, empty or whitespace-only clip text stops here with a toast.
        if (text.isNullOrBlank()) {
            Toast.makeText(context, "Clipboard မှာ data မရှိသေးပါ", Toast.LENGTH_SHORT).show()
            return
        }
        // The clip is parsed here, and the parse result travels to the confirmation screen along
        // with the entry extras.
        context.startActivity(
            entryIntent(context, ClipboardConfirmationActivity::class.java, user)
                .putExtra("parse_result", CopyLogic.parse(text))
        )
    }

    /**
     * Extras for screens that only show a sub-user's data: its id and name.
     */
    private fun subUserIntent(context: Context, screen: Class<*>, user: SubUser): Intent =
        Intent(context, screen)
            .putExtra("sub_user_id", user.id)
            .putExtra("sub_user_name", user.username)

    /**
     * Adds the parent user and the session values current at click time, for screens that enter
     * bets.
     */
    private fun entryIntent(context: Context, screen: Class<*>, user: SubUser): Intent =
        subUserIntent(context, screen, user)
            .putExtra("parent_user_id", user.parentUserId)
            .putExtra("session_id", sessionId)
            .putExtra("session_name", sessionName)
}
