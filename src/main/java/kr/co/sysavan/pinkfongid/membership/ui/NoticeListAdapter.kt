/*
 * Shows notices in a RecyclerView as collapsible rows, where a title expands to reveal an HTML
 * description. setNotices replaces the whole list and redraws it, and onBindViewHolder hands each
 * holder its notice. Each holder wires the title and the arrow to one shared toggle. The
 * onClickNotice callback given to the adapter reaches every holder and fires with the notice id
 * only when a row is about to open, so opening a row again after collapsing it reports again.
 */
package kr.co.sysavan.pinkfongid.membership.ui

import android.graphics.Color
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import kr.co.sysavan.pinkfongid.membership.R
import kr.co.sysavan.pinkfongid.membership.data.Notice

class NoticeListAdapter(
    private val onClickNotice: (noticeId: String) -> Unit,
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val notices = mutableListOf<Notice>()

    /**
     * Finds the row views once per inflated layout; the expanded state lives only in those views,
     * not in the Notice.
     */
    class NoticeViewHolder(view: View, private val onClickNotice: (noticeId: String) -> Unit) : RecyclerView.ViewHolder(view) {
        private val noticeItem = view.findViewById<ConstraintLayout>(R.id.notice_item)
        private val noticeTitle = view.findViewById<TextView>(R.id.notice_title)
        private val noticeDescription = view.findViewById<TextView>(R.id.notice_description)
        private val noticeNarrow = view.findViewById<ImageView>(R.id.notice_narrow)

        fun bind(item: Notice) {
            noticeTitle.text = item.title
            // A recycled row starts collapsed.
            noticeItem.setBackgroundColor(Color.parseColor("#FFFFFF"))
            noticeDescription.visibility = View.GONE
            noticeNarrow.rotation = 0f

            // The id check runs before the toggle, while visibility still shows the old state;
            // swapping the two calls would make the collapsing clicks report instead of the
            // opening ones.
            noticeTitle.setOnClickListener {
                // 펼쳐지는 경우에만 click api call
                if (noticeDescription.visibility != View.VISIBLE) {
                    onClickNotice.invoke(item.id.toString())
                }
                noticeClickListener.onClick(it)
            }
            noticeNarrow.setOnClickListener {
                // 펼쳐지는 경우에만 click api call
                if (noticeDescription.visibility != View.VISIBLE) {
                    onClickNotice.invoke(item.id.toString())
                }
                noticeClickListener.onClick(it)
            }

            // The description is parsed as HTML in legacy mode, so tags in Notice.description are
            // rendered rather than shown as text.
            noticeDescription.text = Html.fromHtml(item.description, Html.FROM_HTML_MODE_LEGACY)
        }

        // Expanded state is read only from the description's visibility; bind resets it to collapsed.
        // Expanding shows it on a #FAFAFA background and turns the arrow to 180° over 200 ms.
        // Collapsing restores white and 0°.
        private val noticeClickListener = View.OnClickListener {
            val isExpanded = noticeDescription.visibility == View.VISIBLE
            if (isExpanded) {
                noticeItem.setBackgroundColor(Color.parseColor("#FFFFFF"))
                noticeDescription.visibility = View.GONE
                noticeNarrow.animate()?.run {
                    duration = 200
                    rotation(0f)
                }
            } else {
                noticeItem.setBackgroundColor(Color.parseColor("#FAFAFA"))
                noticeDescription.visibility = View.VISIBLE
                noticeNarrow.animate()?.run {
                    duration = 200
                    rotation(180f)
                }
            }
        }
    }

    init {
        if (notices.isNotEmpty()) {
            notices.clear()
        }
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.content_notice_item_view, parent, false)
        return NoticeViewHolder(view, onClickNotice)
    }

    /**
     * The cast holds because onCreateViewHolder only ever builds NoticeViewHolder.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as NoticeViewHolder).bind(notices[position])
    }

    override fun getItemCount(): Int = notices.size

    /**
     * A null list clears every row; the full data-set change rebinds the rows, so an expanded row
     * comes back collapsed through bind.
     */
    fun setNotices(items: List<Notice>?) {
        notices.clear()
        items?.also {
            notices.addAll(it)
        }
        notifyDataSetChanged()
    }
}
