/*
 * Shows the end-of-quiz results. The correct-answer and lifeline counts are read from DataManager
 * when the fragment is constructed. The correct count becomes a coin prize from
 * CustomConstants.prizeAmounts, a diamond count and a 0 to 3 star rating, and all three are
 * displayed. Only on a fresh show are the coins and diamonds added to the "money" and "diamonds"
 * totals in SharedPrefsHelper and the reward and rating logged through AnalyticsHelper. Every
 * button dismisses with state loss allowed, and "again" also navigates to the quiz.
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
import androidx.navigation.fragment.findNavController
import com.tallario.CustomConstants
import com.tallario.R
import com.tallario.databinding.DialogGameOverBinding
import com.tallario.helper.AnalyticsHelper
import com.tallario.helper.SharedPrefsHelper
import com.tallario.utils.Common
import com.tallario.utils.SoundEffect
import com.tallario.utils.manger.DataManager
import com.tallario.utils.manger.SoundManager

class GameOverDialogFragment : DialogFragment(R.layout.dialog_game_over) {
    private var _binding: DialogGameOverBinding? = null
    private val binding get() = _binding!!
    /**
     * Star cut-offs on correct answers, checked from highest down: 13 or more gives 3, 10 to 12
     * gives 2, 4 to 9 gives 1, and fewer gives 0.
     */
    private val threeStarThreshold = 13
    private val twoStarThreshold = 10
    private val oneStarThreshold = 4
    /**
     * Captured once per instance, so later DataManager changes are not seen by a dialog already
     * created.
     */
    private var correctAnswers = DataManager.correctAnswerCount
    private var lifelinesUsed = DataManager.lifeLineUseCount

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        _binding = DialogGameOverBinding.inflate(inflater, container, false)
        dialog?.window?.decorView?.setBackgroundResource(R.color.transparent)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        handleClicks()
        // A view restored from saved state shows the same game, whose rewards are already stored.
        setupRewards(isFirstShow = savedInstanceState == null)
        hideSystemUI()
        dialog?.window?.attributes?.windowAnimations = R.style.DialogAnimation
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    private fun handleClicks() {
        binding.btnCollect.setOnClickListener {
            // Allows dismissing even after the host's state has been saved, where a plain dismiss
            // would throw.
            dismissAllowingStateLoss()
            SoundManager.playSoundEffect(SoundEffect.DIALOG_CLOSE.toString())
            AnalyticsHelper(requireContext()).logButtonClick(
                "btn_collect", "GameOverDialogFragment"
            )
        }
        binding.btnPopUpCross.setOnClickListener {
            dismissAllowingStateLoss()
            SoundManager.playSoundEffect(SoundEffect.DIALOG_CLOSE.toString())
        }
        binding.btnAgain.setOnClickListener {
            dismissAllowingStateLoss()
            // Navigates only while the fragment is still attached to its host.
            if (isAdded) {
                findNavController().navigate(R.id.action_homeFragment_to_quizFragment)
            }
            AnalyticsHelper(requireContext()).logButtonClick(
                "btn_again", "GameOverDialogFragment"
            )
        }
    }

    private fun hideSystemUI() {
        dialog?.window?.decorView?.let {
            val windowInsetsController = WindowInsetsControllerCompat(dialog!!.window!!, it)
            windowInsetsController.systemBarsBehavior =
                WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            windowInsetsController.hide(WindowInsetsCompat.Type.systemBars())
        }
    }

    private fun setupRewards(isFirstShow: Boolean) {
        // Prize index is one less than the count, so 3 correct reads prizeAmounts[2]. A count of
        // 0, a negative count or one above the list size gives 0.
        val reward = if (correctAnswers > 0 && correctAnswers <= CustomConstants.prizeAmounts.size) {
            CustomConstants.prizeAmounts[correctAnswers - 1]
        } else {
            0
        }
        // Counts tvCoins up from 0 to the reward over a duration of 2000, while diamonds below are
        // set at once.
        Common.startCountAnimation(binding.tvCoins, 0, reward, 2000)

        // Score reduction based on lifelines used
        val scorePercentage = calculateScoreReduction(lifelinesUsed)

        // Total score calculation
        val pointsCollected = calculateTotalScore(reward)


        // Diamonds calculation
        val diamonds = calculateDiamonds(correctAnswers)
        binding.tvDiamonds.text = diamonds.toString()

        // star rating logic
        val stars = when {
            correctAnswers >= threeStarThreshold -> {
                3 // All 3 stars filled
            }

            correctAnswers >= twoStarThreshold -> 2 // 2 stars
            correctAnswers >= oneStarThreshold -> 1 // 1 star
            else -> 0 // 0 stars
        }
        setStarImages(stars)

        if (!isFirstShow) return
        // Store values in SharedPrefs
        val existingDiamonds = SharedPrefsHelper.getLong(requireContext(), "diamonds", 0L)
        // The first show adds this game's reward and diamonds onto the stored totals.
        val existingMoney = SharedPrefsHelper.getLong(requireContext(), "money", 0L)

        // Long plus Int: a stored 1000 with a reward of 500 stores 1500.
        val newMoney = existingMoney + reward
        val newDiamonds = existingDiamonds + diamonds

        SharedPrefsHelper.storeLong(requireContext(), "money", newMoney)
        SharedPrefsHelper.storeLong(requireContext(), "diamonds", newDiamonds)

        // Logged only on the first show, together with the storing above, so a restored view
        // neither adds nor logs the same game twice.
        AnalyticsHelper(requireContext()).logRewardCollection(
            prizeMoney = reward,
            diamonds = diamonds,
            correctAnswers = correctAnswers,
            lifelinesUsed = lifelinesUsed
        )

        AnalyticsHelper(requireContext()).logStarRating(stars)
    }

    private fun setStarImages(stars: Int) {
        binding.gameStar1.setImageResource(if (stars >= 1) R.drawable.ic_star else R.drawable.ic_star_outline)
        binding.gameStar2.setImageResource(if (stars >= 2) R.drawable.ic_star else R.drawable.ic_star_outline)
        // The third star needs exactly 3, the highest rating the when above can produce.
        binding.gameStar3.setImageResource(if (stars == 3) R.drawable.ic_star else R.drawable.ic_star_outline)
    }

    private fun calculateDiamonds(correctAnswers: Int): Int {
        // Five diamonds per correct answer for 1 to 15 answers, before the multiplier below.
        val baseDiamonds = when (correctAnswers) {
            1 -> 5
            2 -> 10
            3 -> 15
            4 -> 20
            5 -> 25
            6 -> 30
            7 -> 35
            8 -> 40
            9 -> 45
            10 -> 50
            11 -> 55
            12 -> 60
            13 -> 65
            14 -> 70
            15 -> 75
            else -> 0 // No diamonds outside the 1..15 range
        }
        // For example, 7 correct answers give 35 * 12 = 420, and the top entry of 15 answers gives
        // 75 * 12 = 900.
        val totalDiamonds = baseDiamonds * 12

        // Cap the maximum diamonds at 5000
        return totalDiamonds.coerceAtMost(5000)
    }

    private fun calculateScoreReduction(lifelinesUsed: Int): Int {
        // Only 1, 2 or 3 lifelines map to a nonzero value, and 0 or 4 or more give 0.
        return when (lifelinesUsed) {
            1 -> 100
            2 -> 200
            3 -> 350
            else -> 0
        }
    }

    private fun calculateTotalScore(reward: Int): Int {
        // A reward of 500 gives 50000.
        return reward * 100
    }
}
