/*
 * Pause menu shown over the quiz: resuming or closing plays a sound and dismisses, while leaving
 * the game navigates from the quiz screen to home. When DataManager.correctAnswerCount is zero the
 * player goes straight home; otherwise a GameOverDialogFragment is shown on the parent fragment
 * manager before the navigation. The window fills the screen with the system bars hidden, and the
 * caller can observe visibility through onDialogShow and onDialogDismiss.
 */
package com.tallario.ui.dialogs

import android.content.DialogInterface
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.fragment.app.DialogFragment
import androidx.navigation.fragment.findNavController
import com.tallario.MainActivity
import com.tallario.R
import com.tallario.databinding.DialogPauseGameBinding
import com.tallario.utils.SoundEffect
import com.tallario.utils.manger.DataManager
import com.tallario.utils.manger.SoundManager

class PauseGameDialogFragment : DialogFragment(R.layout.dialog_pause_game) {
    private var _binding: DialogPauseGameBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; any access outside that window throws.
     */
    private val binding: DialogPauseGameBinding get() = _binding!!
    var onDialogShow: (() -> Unit)? = null
    var onDialogDismiss: (() -> Unit)? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        _binding = DialogPauseGameBinding.inflate(inflater, container, false)
        dialog?.window?.decorView?.setBackgroundResource(R.color.transparent)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        handleClicks()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onStart() {
        super.onStart()
        hideSystemUI()
        onDialogShow?.invoke()
        // Setting MATCH_PARENT in onStart, once the dialog window exists, stretches the pause
        // overlay across the whole screen.
        dialog?.window?.setLayout(
            ConstraintLayout.LayoutParams.MATCH_PARENT,
            ConstraintLayout.LayoutParams.MATCH_PARENT
        )

        dialog?.window?.attributes?.windowAnimations = R.style.DialogAnimation
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        onDialogDismiss?.invoke()
    }

    private fun hideSystemUI() {
        // The controller is null when there is no dialog or window, and then hiding the bars is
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

    private fun handleClicks() {
        binding.btnResume.setOnClickListener {
            SoundManager.playSoundEffect(SoundEffect.DIALOG_CLOSE.toString())
            dismiss()
        }
        binding.btnPausedClose.setOnClickListener {
            SoundManager.playSoundEffect(SoundEffect.DIALOG_CLOSE.toString())
            dismiss()
        }

        binding.btnLeaveGame.setOnClickListener {
            // With no correct answers the game-over dialog is skipped; for example, a player who
            // pauses on the first question and leaves goes straight home.
            if (DataManager.correctAnswerCount == 0) {
                handleNoCorrectAnswerCase()
            } else {
                handleGameOverCase()
            }
        }
    }

    private fun handleNoCorrectAnswerCase() {
        (activity as? MainActivity)?.userButtonLogger()
        SoundManager.playSoundEffect(SoundEffect.DIALOG_CLOSE.toString())
        findNavController().navigate(R.id.action_quizFragment_to_homeFragment)
        dismiss()
    }

    private fun handleGameOverCase() {
        // The game-over dialog is requested before navigating home. A navigation error is logged
        // instead of thrown, so dismiss still runs afterwards.
        showGameOverDialog()
        try {
            findNavController().navigate(R.id.action_quizFragment_to_homeFragment)
        } catch (e: Exception) {
            Log.e("QuizFragment", "Navigation error: ${e.message}")
        }
        dismiss()
    }

    private fun showGameOverDialog() {
        // Returns early when the fragment is detached or the activity is going away; isAdded is
        // checked first so requireActivity is never called on a detached fragment.
        if (!isAdded || requireActivity().isFinishing || requireActivity().isDestroyed) {
            Log.w(
                "QuizFragment",
                "Cannot show Game Over dialog: Fragment not attached or activity is finishing/destroyed."
            )
            return
        }
        // The tag lookup keeps a second game-over dialog from stacking on top if one is already
        // showing.
        if (parentFragmentManager.findFragmentByTag("GameOverDialog") == null) {
            try {
                // show can still throw IllegalStateException, for example after the state has been
                // saved, so the exception is caught and logged.
                GameOverDialogFragment().show(parentFragmentManager, "GameOverDialog")
            } catch (e: IllegalStateException) {
                Log.e("QuizFragment", "Error showing Game Over dialog: ${e.message}")
            }
        } else {
            Log.d("QuizFragment", "Game Over dialog is already displayed.")
        }
    }
}
