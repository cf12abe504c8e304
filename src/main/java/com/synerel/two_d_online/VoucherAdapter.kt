/*
 * Binds each Voucher to a row with its padded number, creation time, item count and grouped total.
 * The row tap and the delete icon call the caller's lambdas with the bound voucher; the list
 * itself is never changed here.
 */
package com.synerel.two_d_online

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.text.DecimalFormat

/** One row a voucher: number, created time, item count and total; a tap opens it, the delete icon deletes it. */
class VoucherAdapter(
    private val vouchers: List<Voucher>,
    private val onClick: (Voucher) -> Unit,
    private val onDelete: (Voucher) -> Unit
) : RecyclerView.Adapter<VoucherAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvVoucherNo: TextView = view.findViewById(R.id.tvVoucherNo)
        val tvCreatedAt: TextView = view.findViewById(R.id.tvCreatedAt)
        val tvItemCount: TextView = view.findViewById(R.id.tvItemCount)
        val tvTotal: TextView = view.findViewById(R.id.tvTotal)
        val btnDelete: ImageView = view.findViewById(R.id.btnDelete)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_voucher, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val voucher = vouchers[position]
        // Pads to at least two digits, so 7 shows as "#07" and 123 as "#123".
        holder.tvVoucherNo.text = "#${String.format("%02d", voucher.voucherNo)}"
        // The creation time is shown exactly as stored in the Voucher, with no reformatting.
        holder.tvCreatedAt.text = voucher.createdAt
        holder.tvItemCount.text = "${voucher.itemCount} ကွက်"
        // Grouped so that 25000 shows as "25,000"; the separator follows the default locale.
        holder.tvTotal.text = "${DecimalFormat("#,###").format(voucher.totalAmount)} ကျပ်"
        // Listeners are reset on each bind, so a recycled row reports the voucher it currently
        // shows.
        holder.itemView.setOnClickListener { onClick(voucher) }
        holder.btnDelete.setOnClickListener { onDelete(voucher) }
    }

    override fun getItemCount() = vouchers.size
}
