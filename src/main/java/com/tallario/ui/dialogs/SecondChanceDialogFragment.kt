/*
 * Shows a full-screen, non-cancelable offer to continue after a loss: the player either gives up,
 * which dismisses the dialog, or watches a rewarded ad through MainActivity. A DataManager reward
 * flag links the steps: the third ad lambda sets it, and the fourth reads it to choose between the
 * resume holder and a dismissal. Host code hooks in through onDialogShow, run on every start, and
 * onDialogDismiss, run from onDismiss. The view binding lives only between onCreateView and
 * onDestroyView, so code reached from late ad callbacks checks that the view still exists.
 */
package com.tallario.ui.dialogs

import android.animation.ObjectAnimator
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.fragment.app.DialogFragment
import com.tallario.MainActivity
import com.tallario.R
import com.tallario.databinding.DialogSecondChanceBinding
import com.tallario.helper.AnalyticsHelper
import com.tallario.utils.SoundEffect
import com.tallario.utils.manger.DataManager
import com.tallario.utils.manger.SoundManager

class SecondChanceDialogFragment : DialogFragment(R.layout.dialog_second_chance) {

    private var _binding: DialogSecondChanceBinding? = null
    /**
     * Throws if read outside the view's lifetime, so code that can run after onDestroyView checks
     * _binding instead.
     */
    private val binding get() = _binding!!

    // Callbacks
    var onDialogShow: (() -> Unit)? = null
    var onDialogDismiss: (() -> Unit)? = null // Optional



    var totalCorrect: Int = 0
    private var tapToContinueAnimator: ObjectAnimator? = null

    /**
     * Back presses and outside touches do not close the dialog, and its window fills the screen so
     * the layout covers everything behind it.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)

        dialog.setCancelable(false)
        dialog.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )

        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        _binding = DialogSecondChanceBinding.inflate(inflater, container, false)
        // Clears the window's default background so only the layout's own drawing shows.
        dialog?.window?.decorView?.setBackgroundResource(R.color.transparent)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        handleClicks()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The animator repeats forever and targets a view in the binding, so it is stopped before
        // the binding is released.
        tapToContinueAnimator?.cancel()
        _binding = null
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start. Until the reward is earned, each return to the foreground shows the
        // second-chance holder again and restarts the heartbeat music; an earned reward keeps the
        // resume holder.
        onDialogShow?.invoke()

        // Keep Dialog in Fullscreen
        hideSystemUI()

        if (!DataManager.isRewardVideoCompletedFor_2ndChance()) showSecondChanceUI()

        // Reapplied on each start, together with the full-screen size and the window animation
        // style.
        dialog?.setCancelable(false)
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        dialog?.window?.attributes?.windowAnimations = R.style.DialogAnimation
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        onDialogDismiss?.invoke()
    }

    private fun hideSystemUI() {
        // Returns quietly when the dialog has no window yet; after that check the non-null
        // assertions below cannot fail.
        val decorView = dialog?.window?.decorView ?: return
        val controller = WindowInsetsControllerCompat(dialog!!.window!!, decorView)

        // With the bars hidden, a swipe from the screen edge shows them briefly instead of
        // restoring them for good.
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        controller.hide(WindowInsetsCompat.Type.systemBars())
    }

    private fun showSecondChanceUI() {
        DataManager.setRewardVideoCompletedFor_2ndChance(false)
        // The two holders are exclusive; showResumeUi swaps them the other way.
        binding.holderSecondChance.visibility = View.VISIBLE
        binding.holderResume.visibility = View.GONE

        startHeartbeatAnimation()

        //Play music with heart beat
        DataManager.setCurrentMusicResId(R.raw.audio_heart_beat)
        SoundManager.playBackgroundMusic(requireContext())
    }

    private fun handleClicks() {
        binding.holderResume.setOnClickListener {
            // Tapping the resume holder closes the dialog, and onDismiss then reports it through
            // onDialogDismiss.
            dismiss()
        }

        binding.btnContinue.setOnClickListener {
            showRewardedAd()
        }

        binding.btnGiveUp.setOnClickListener {
            // Giving up plays the close sound and dismisses without touching the reward flag.
            SoundManager.playSoundEffect(SoundEffect.DIALOG_CLOSE.toString())
            dismiss()
        }
    }

    /**
     * The four lambdas are passed positionally to MainActivity.showRewardedAd: the first
     * dismisses, the second does nothing, the third records the reward and the fourth acts on that
     * record. If the host activity is not a MainActivity, nothing happens and the dialog stays
     * open.
     */
    private fun showRewardedAd() {
        (activity as? MainActivity)?.showRewardedAd(
            { dismissSafely() },
            { },
            { DataManager.setRewardVideoCompletedFor_2ndChance(true) },
            {
                // Example: if the third lambda has run, the flag is true and the resume holder
                // appears; if it has not, the flag is still false and the dialog closes.
                if (DataManager.isRewardVideoCompletedFor_2ndChance()) {
                    showResumeUi()
                } else {
                    dismissSafely()
                }
            }
        )
    }

    private fun showResumeUi() {
        // Like dismissSafely, a late ad callback finds the view gone and leaves it.
        if (_binding == null) return
        // Once the reward is earned, a back press may close the dialog too, until the next onStart
        // sets it back to non-cancelable.
        dialog?.setCancelable(true)
        binding.holderSecondChance.visibility = View.GONE
        binding.holderResume.visibility = View.VISIBLE

        startTapToContinueAnimation()
    }

    private fun startTapToContinueAnimation() {
        binding.tvTapToContinue.visibility = View.VISIBLE

        // Pulses alpha 0.2 to 1 and back. Each leg takes 500 ms, so one full pulse takes 1 s,
        // repeating until the view is destroyed.
        tapToContinueAnimator = ObjectAnimator.ofFloat(binding.tvTapToContinue, "alpha", 0.2f, 1f).apply {
            duration = 500
            repeatCount = ObjectAnimator.INFINITE
            repeatMode = ObjectAnimator.REVERSE
        }
        tapToContinueAnimator?.start()
    }

    private fun dismissSafely() {
        // dismiss() needs the fragment attached to a fragment manager, so an ad callback arriving
        // after the dialog is gone does nothing.
        if (isAdded) dismiss()
    }

    private fun startHeartbeatAnimation() {
        val heartbeatAnim = AnimationUtils.loadAnimation(requireContext(), R.anim.heart_beat)
        binding.iconHeart.startAnimation(heartbeatAnim)
    }

    /**
     * Each logging helper builds a fresh AnalyticsHelper from requireContext(), so it must run
     * while the fragment is attached.
     */
    private fun logSecondChanceVideoWatched() {
        val bundle = Bundle()
        bundle.putBoolean("reward_video_watched", true)
        AnalyticsHelper(requireContext()).logEvent("second_chance_video_watched", bundle)
    }

    private fun logSecondChanceGranted() {
        AnalyticsHelper(requireContext()).logEvent("second_chance_granted", Bundle())
    }

    private fun logSecondChanceFailed() {
        AnalyticsHelper(requireContext()).logEvent("second_chance_failed", Bundle())
    }

    private fun logGiveUpEvent() {
        AnalyticsHelper(requireContext()).logEvent("second_chance_give_up", Bundle())
    }
}
