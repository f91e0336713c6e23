/*
 * Shows a random audience poll as a dialog. Each onStart runs the caller's onDialogShow hook and
 * hides the system bars, then showPoll plays the suspense sound and fills the four percentage
 * labels and bars from pollShares, which favours DataManager.currentCorrectAnswer. The cross
 * button dismisses with the close sound, and every dismissal runs onDialogDismiss.
 */
package com.tallario.ui.dialogs

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.fragment.app.DialogFragment
import com.tallario.R
import com.tallario.databinding.DialogAudiencePollBinding
import com.tallario.utils.SoundEffect
import com.tallario.utils.manger.DataManager
import com.tallario.utils.manger.SoundManager
import kotlin.random.Random

class AudiencePollDialogFragment : DialogFragment(R.layout.dialog_audience_poll) {
    private var _binding: DialogAudiencePollBinding? = null
    private val binding get() = _binding!!
    var onDialogShow: (() -> Unit)? = null
    var onDialogDismiss: (() -> Unit)? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        _binding = DialogAudiencePollBinding.inflate(inflater, container, false)
        dialog?.window?.decorView?.setBackgroundResource(R.color.transparent)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.btnPopUpCross.setOnClickListener {
            SoundManager.playSoundEffect(SoundEffect.DIALOG_CLOSE.toString())
            dismiss()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onStart() {
        super.onStart()
        // The caller may set the right answer in onDialogShow, so the poll is drawn after it.
        onDialogShow?.invoke()
        hideSystemUI()
        dialog?.window?.attributes?.windowAnimations = R.style.DialogAnimation
        // Drawn on every onStart, so coming back to the app gives fresh random shares.
        showPoll()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        onDialogDismiss?.invoke()
    }

    private fun hideSystemUI() {
        dialog?.window?.decorView?.let {
            val windowInsetsController = WindowInsetsControllerCompat(dialog!!.window!!, it)
            windowInsetsController.systemBarsBehavior =
                WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            windowInsetsController.hide(WindowInsetsCompat.Type.systemBars())
        }
    }

    private fun showPoll() {
        SoundManager.playSoundEffect(SoundEffect.AUDIENCE_POLL_SUSPENSE.toString())
        val shares = pollShares(DataManager.currentCorrectAnswer)
        // The pairs are listed A to D, the same order pollShares returns, so zip gives each option
        // its own share.
        with(binding) {
            listOf(tvPollA to pbPollA, tvPollB to pbPollB, tvPollC to pbPollC, tvPollD to pbPollD)
        }.zip(shares).forEach { (views, share) ->
            views.first.text = "$share%"
            views.second.progress = share
        }
    }

    /**
     * Shares for A to D that add up to 100. The right letter gets 51 to 80, so it is always the
     * largest; the rest is split at random over the other three.
     */
    internal fun pollShares(correct: String): List<Int> {
        // Example: right 60 leaves 40; first is drawn from 0..40, say 25, second from 0..15, say
        // 10, and the third takes the remaining 5, so none is negative and the total is exactly
        // 100.
        val right = Random.nextInt(51, 81)
        val first = Random.nextInt(0, 101 - right)
        val second = Random.nextInt(0, 101 - right - first)
        // Shuffling keeps the largest wrong share from usually landing on the first wrong letter,
        // since first tends to exceed second and the remainder.
        val others = mutableListOf(first, second, 100 - right - first - second).apply { shuffle() }
        // correct must be one of A to D: that letter takes right and the other three take the
        // shuffled shares in turn, so with correct "C" and right 60 the third entry is 60.
        return listOf("A", "B", "C", "D").map { if (it == correct) right else others.removeAt(0) }
    }
}
