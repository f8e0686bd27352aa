/*
 * Shows a list of images in an auto-advancing ViewPager2 slider, with a row of dot indicators and
 * a close button, inside a frameless dialog. The image list travels through the arguments bundle
 * as a Gson JSON string: createInstance writes it, and onCreate parses it back and builds the
 * adapter. The adapter is attached to the pager only in onResume. A page-change callback keeps the
 * dots in step and logs an exposure event once per image id. The same callback restarts or cancels
 * a delayed runnable posted on the root view, so the pager moves every five seconds unless the
 * user is dragging.
 */
package kr.co.sysavan.pinkfongid.membership.ui.interactive

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.core.view.children
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.launch
import kr.co.sysavan.pinkfongid.PinkfongID
import kr.co.sysavan.pinkfongid.membership.R
import kr.co.sysavan.pinkfongid.membership.data.ImageUrl
import kr.co.sysavan.pinkfongid.membership.util.toDp
import kr.co.sysavan.sscore.ktx.increaseTouchScale
import kr.co.sysavan.ssweblog.SSWebLog

class MembershipDetailsPopupDialogFragment : DialogFragment() {

    companion object {
        @Suppress("SpellCheckingInspection")
        private const val ARGUMENTS_KEY_IMAGEURL = "imageUrls"

        /**
         * Stores the list as JSON under ARGUMENTS_KEY_IMAGEURL, so ImageUrl must be something Gson
         * can serialize and parse back.
         */
        fun createInstance(imageUrls: List<ImageUrl>): MembershipDetailsPopupDialogFragment =
            MembershipDetailsPopupDialogFragment().apply {
                val args = Bundle().apply {
                    putString(ARGUMENTS_KEY_IMAGEURL, Gson().toJson(imageUrls))
                }
                arguments = args
            }

        /**
         * Delay in milliseconds before each automatic page advance.
         */
        private const val SCROLL_MILLIS = 5000L
    }

    private lateinit var viewPager: ViewPager2
    private lateinit var indicatorArea: LinearLayout
    private lateinit var closeBtn: ImageView
    private val viewModel: ProductViewModelImpl by activityViewModels()
    private lateinit var imageUrls: List<ImageUrl>

    // Advances the pager by one page, wrapping around to the first page
    private val viewPagerRunnable = Runnable {
        // Returns without moving when no adapter is set yet, since the adapter is only attached in
        // onResume, or when there are no pages.
        val adapter = viewPager.adapter ?: return@Runnable
        val adapterCount = adapter.itemCount
        if (adapterCount == 0) {
            return@Runnable
        }

        // Wraps to the first page; with 3 pages at position 2, (2 + 1) % 3 gives 0.
        viewPager.currentItem = (viewPager.currentItem + 1) % adapterCount
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_FRAME, R.style.Membership_AppTheme)

        // The anonymous TypeToken keeps the generic type, so Gson builds a List<ImageUrl> instead
        // of a list of raw maps.
        val type = object : TypeToken<List<ImageUrl>>() {}.type
        // requireArguments throws if the fragment was created without arguments, for example when
        // createInstance was not used.
        imageUrls = Gson().fromJson(requireArguments().getString(ARGUMENTS_KEY_IMAGEURL), type)
        imageSliderAdapter = ImageSliderAdapter(imageUrls, this)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(
            R.layout.fragment_popup_dialog_membership_details,
            container,
            false
        ).also { view ->
            viewPager = view.findViewById(R.id.viewpager)
            indicatorArea = view.findViewById(R.id.indicator_area)
            closeBtn = view.findViewById(R.id.close_btn)
            closeBtn.increaseTouchScale(20)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Logs the entry click with the sign-in id and the purchase and subscription state taken
        // from the activity-scoped ViewModel.
        SSWebLog.logEvent(
            "click_btn",
            "signin" to PinkfongID.userID,
            "purchased" to viewModel.isPurchased.value,
            "subscribed" to viewModel.isSubscribed.value,
            "btn" to "mem_itr_pop_ent"
        )

        closeBtn.setOnClickListener {
            dismiss()
        }

        // With no images the dialog closes before indicators, the page callback or auto-scrolling
        // are set up.
        if (imageUrls.isEmpty()) {
            dismiss()
            return
        }

        // Adds one dot per image, so child index matches page position; all dots start with the
        // "on" drawable until updateIndicator runs.
        for (url: ImageUrl in imageUrls) {
            val indicator = createIndicator()
            indicatorArea.addView(indicator)
        }

        viewPager.registerOnPageChangeCallback(object :
            ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                updateIndicator(position)
                // Position indexes the same list the adapter was built from, so page and image id
                // line up.
                val imageId = imageUrls[position].imageId
                // exposedImageIds lives as long as this fragment instance, so revisiting a page
                // does not log it again.
                if (!exposedImageIds.contains(imageId)) {
                    exposedImageIds.add(imageId)
                    SSWebLog.logEvent(
                        "exposed_popup",
                        "signin" to PinkfongID.userID,
                        "purchased" to viewModel.isPurchased.value,
                        "subscribed" to viewModel.isSubscribed.value,
                        "popup" to "mem_itr_pop",
                        "image_id" to imageId
                    )
                }
            }

            override fun onPageScrollStateChanged(state: Int) {
                super.onPageScrollStateChanged(state)
                when (state) {
                    // Each time the pager settles, including after an automatic advance, a fresh
                    // 5-second countdown starts. A drag cancels the pending advance. Settling
                    // states change nothing.
                    ViewPager2.SCROLL_STATE_IDLE -> {
                        runAutoScrolling(view)
                    }

                    ViewPager2.SCROLL_STATE_DRAGGING -> {
                        stopAutoScrolling(view)
                    }
                }
            }
        })
        runAutoScrolling(view)
    }

    private fun runAutoScrolling(view: View) {
        view.apply {
            // Removing the callback first keeps at most one advance pending, so repeated idle
            // states do not stack up faster scrolling.
            removeCallbacks(viewPagerRunnable)
            postDelayed(viewPagerRunnable, SCROLL_MILLIS)
        }
    }

    private fun stopAutoScrolling(view: View) {
        view.apply {
            removeCallbacks(viewPagerRunnable)
        }
    }

    override fun onResume() {
        super.onResume()

        // Reattaches the same adapter instance on every resume.
        viewPager.adapter = imageSliderAdapter
    }

    private lateinit var imageSliderAdapter: ImageSliderAdapter
    private val exposedImageIds  = mutableSetOf<String>()

    /**
     * Builds full-size ImageViews in code with FIT_XY, so images are stretched to fill each page.
     */
    private class ImageSliderAdapter(
        private val imageUrls: List<ImageUrl>,
        private val fragment: Fragment
    ) : RecyclerView.Adapter<ImageSliderAdapter.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
            ImageView(parent.context).apply {
                layoutParams = ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT)
                scaleType = ImageView.ScaleType.FIT_XY
            }.let {
                ViewHolder(it, fragment)
            }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.bind(imageUrls[position])
        }

        override fun getItemCount() = imageUrls.size

        class ViewHolder(
            private val view: View,
            private val fragment: Fragment
        ) : RecyclerView.ViewHolder(view) {
            fun bind(url: ImageUrl) {
                with(view) {
                    if (this is ImageView) {
                        // The load is started in the fragment's lifecycleScope. runCatching
                        // swallows exceptions thrown while the request is being set up, while a
                        // failed download shows the error drawable instead.
                        fragment.lifecycleScope.launch {
                            runCatching {
                                Glide.with(fragment)
                                    .load(url.medium)
                                    .placeholder(R.drawable.popup_loading)
                                    .error(R.drawable.popup_loading_error)
                                    .into(this@with)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Shows the "on" drawable only for the dot whose child index equals the selected page and
     * "off" for every other dot. Children that are not ImageViews are skipped.
     */
    private fun updateIndicator(currentPosition: Int) {
        for ((index: Int, view: View) in indicatorArea.children.withIndex()) {
            if (view is ImageView) {
                val resId = if (index == currentPosition) {
                    R.drawable.detail_image_indicator_on
                } else {
                    R.drawable.detail_image_indicator_off
                }
                view.setImageResource(resId)
            }
        }
    }

    /**
     * Uses the fragment's context, so it must run while the fragment is attached. The margins give
     * 6 toDp units on each side of every dot.
     */
    private fun createIndicator(): ImageView = ImageView(context).apply {
        layoutParams = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply {
            marginStart = toDp(6)
            marginEnd = toDp(6)
        }
        val resId = R.drawable.detail_image_indicator_on
        setImageResource(resId)
    }
}
