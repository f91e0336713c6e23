/*
 * Offers the player extra uses of the active lifeline in exchange for watching a rewarded ad.
 * DataManager.activeLifeLinePosition picks the slot: setUp uses it for the label and icon, and the
 * ad's dismissal callback uses it to choose which preference key to write. The ad only runs when
 * the host activity is MainActivity. The screen that shows the dialog can track its visibility
 * through onDialogShow and onDialogDismiss, which fire from onStart and onDismiss.
 */
package com.tallario.ui.dialogs

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.fragment.app.DialogFragment
import com.tallario.MainActivity
import com.tallario.R
import com.tallario.databinding.DialogMoreLifelineBinding
import com.tallario.helper.AnalyticsHelper
import com.tallario.helper.SharedPrefsHelper
import com.tallario.utils.manger.DataManager

class MoreLifelineDialogFragment : DialogFragment(R.layout.dialog_more_lifeline) {

    private var _binding: DialogMoreLifelineBinding? = null
    /**
     * Set to true by the reward callback and read when the ad closes, so lifelines are granted
     * only if the reward was earned before the ad was dismissed.
     */
    private var isRewardVideoCompleted = false
    /**
     * Non-null only between onCreateView and onDestroyView; reading it outside that window throws
     * a NullPointerException.
     */
    private val binding: DialogMoreLifelineBinding get() = _binding!!
    /**
     * Optional hooks the caller assigns before showing the dialog; onDialogShow runs on every
     * onStart, so it can fire again when the dialog comes back from the background.
     */
    var onDialogShow: (() -> Unit)? = null
    var onDialogDismiss: (() -> Unit)? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        _binding = DialogMoreLifelineBinding.inflate(inflater, container, false)
        // DialogFragment creates its dialog before onCreateView runs, so the window's decor view
        // can be made transparent here and the layout's own background shows instead.
        dialog?.window?.decorView?.setBackgroundResource(R.color.transparent)
        // A fresh AnalyticsHelper is built for each event; this show event is logged every time
        // the view is created, including re-creation.
        AnalyticsHelper(requireContext())
            .logPopupInteraction("MoreLifelineDialog", "show")
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Both calls only touch the binding created in onCreateView, so they must run after it and
        // before onDestroyView clears it.
        handleClicks()
        setUp()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null // Avoid memory leaks
    }

    override fun onStart() {
        super.onStart()
        onDialogShow?.invoke()
        hideSystemUI()
        dialog?.window?.attributes?.windowAnimations = R.style.DialogAnimation
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        onDialogDismiss?.invoke()
    }

    private fun hideSystemUI() {
        // The controller is null when there is no dialog or window, and then both calls below are
        // skipped.
        val windowInsetsController = dialog?.window?.decorView?.let {
            WindowInsetsControllerCompat(dialog!!.window!!, it)
        }

        // Configure the behavior of the hidden system bars.
        windowInsetsController?.systemBarsBehavior =
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE

        // Hide both the status bar and the navigation bar.
        windowInsetsController?.hide(WindowInsetsCompat.Type.systemBars())

    }

    // Shows the name and icon of the active lifeline
    private fun setUp() {
        // Positions 1 to 4 each select a fixed name and icon; for example, position 3 shows
        // life_line_name_3 with the audience icon.
        when (DataManager.activeLifeLinePosition) {
            1 -> {
                binding.tvLifeLineName.setText(R.string.life_line_name_1)
                binding.ItemImg.setImageResource(R.drawable.btn_poll_swap_default)
            }

            2 -> {
                binding.tvLifeLineName.setText(R.string.life_line_name_2)
                binding.ItemImg.setImageResource(R.drawable.btn_poll_fifty_default)
            }

            3 -> {
                binding.tvLifeLineName.setText(R.string.life_line_name_3)
                binding.ItemImg.setImageResource(R.drawable.btn_poll_audience_default)
            }

            4 -> {
                binding.tvLifeLineName.setText(R.string.life_line_name_4)
                binding.ItemImg.setImageResource(R.drawable.btn_poll_expert_default)
            }

            else -> {
                binding.tvLifeLineName.setText(R.string.life_line_name_1)
                binding.ItemImg.setImageResource(R.drawable.btn_poll_expert_default)
            }
        }
    }

    private fun handleClicks() {
        binding.btnCancel.setOnClickListener {
            AnalyticsHelper(requireContext())
                .logButtonClick("btn_cancel", "MoreLifelineDialog")
            dismiss()
        }

        // The safe cast yields null when the host is not MainActivity, and then the click does
        // nothing. Otherwise, a load failure logs, dismisses and shows a toast. onUserEarnedReward
        // raises the flag, and onAdDismissed grants lifelines only if that flag is already set, so
        // closing the ad early leaves the stored counts unchanged.
        binding.btnWatchVideo.setOnClickListener {
            (activity as? MainActivity)
                ?.showRewardedAd(
                    onAdFailedToLoad = {
                        AnalyticsHelper(requireContext())
                            .logEvent("MoreLifeline_ad_failure", Bundle())
                        dismiss()
                        Toast.makeText(requireContext(), "Ad not ready", Toast.LENGTH_SHORT).show()
                    },
                    onAdDisplayed = {
                        AnalyticsHelper(requireContext())
                            .logEvent("MoreLifeline_ad_displayed", Bundle())
                    },
                    onUserEarnedReward = {
                        isRewardVideoCompleted = true
                        AnalyticsHelper(requireContext())
                            .logEvent("reward_video_watched", Bundle())
                    },
                    onAdDismissed = {
                        if (isRewardVideoCompleted) {
                            // Writes 5 as the new count for the active slot instead of adding to
                            // it; for example, slot 2 gets totalLifeline2 = 5 whatever it held
                            // before.
                            storeLifeLine(5, DataManager.activeLifeLinePosition)
                            Toast.makeText(requireContext(), "You Got 5 Extra Life-Lines", Toast.LENGTH_SHORT).show()
                            AnalyticsHelper(requireContext())
                                .logEvent("MoreLifeline_reward_granted", Bundle())
                        }
                        dismiss()
                    }
                )
        }

        binding.btnPopUpCross.setOnClickListener {
            dismiss()
        }
    }


    /**
     * Maps slots 1 to 4 onto the keys totalLifeline1 to totalLifeline4; any other position writes
     * nothing. requireContext throws if the fragment is no longer attached when this runs.
     */
    internal fun storeLifeLine(totalLifeLine: Int, activeLifeLinePosition: Int) {
        when (activeLifeLinePosition) {
            1 -> SharedPrefsHelper.storeInt(requireContext(),"totalLifeline1", totalLifeLine)

            2 -> SharedPrefsHelper.storeInt(requireContext(),"totalLifeline2", totalLifeLine)

            3 -> SharedPrefsHelper.storeInt(requireContext(),"totalLifeline3", totalLifeLine)

            4 -> SharedPrefsHelper.storeInt(requireContext(),"totalLifeline4", totalLifeLine)
        }

    }

}
