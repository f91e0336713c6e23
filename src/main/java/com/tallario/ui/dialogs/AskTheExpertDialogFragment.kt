/*
 * Shows the expert's answer as a dialog: each onStart runs the caller's onDialogShow hook, hides
 * the system bars, sets the window animation and writes DataManager.currentCorrectAnswer into the
 * answer text. The cross button plays the close sound and dismisses, and every dismissal then runs
 * onDialogDismiss.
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
import com.tallario.databinding.DialogAskTheExpertBinding
import com.tallario.utils.SoundEffect
import com.tallario.utils.manger.DataManager
import com.tallario.utils.manger.SoundManager

class AskTheExpertDialogFragment : DialogFragment(R.layout.dialog_ask_the_expert) {
    private var _binding: DialogAskTheExpertBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; used outside that span it throws because
     * _binding is null.
     */
    private val binding get() = _binding!!
    var onDialogShow: (() -> Unit)? = null
    var onDialogDismiss: (() -> Unit)? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        _binding = DialogAskTheExpertBinding.inflate(inflater, container, false)
        // Clears the window background so only the layout's own shapes show.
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
        // The caller sets the right answer in onDialogShow, so it is read only afterwards.
        onDialogShow?.invoke()
        hideSystemUI()
        dialog?.window?.attributes?.windowAnimations = R.style.DialogAnimation
        // Runs on every onStart, so coming back to the app refreshes the text with the answer
        // current at that moment.
        binding.tvExpertAnswer.text = "I'm sure the answer is ${DataManager.currentCorrectAnswer}"
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        onDialogDismiss?.invoke()
    }

    private fun hideSystemUI() {
        dialog?.window?.decorView?.let {
            // Inside let the window is known to exist, so the !! holds; hidden bars reappear for a
            // while on a swipe.
            val windowInsetsController = WindowInsetsControllerCompat(dialog!!.window!!, it)
            windowInsetsController.systemBarsBehavior =
                WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            windowInsetsController.hide(WindowInsetsCompat.Type.systemBars())
        }
    }
}
