/*
 * Runs a full-screen exit confirmation dialog. onCreateView inflates the view binding,
 * onViewCreated wires its three buttons, and each onStart notifies the host through onDialogShow,
 * hides the system bars and sets the window animation. "Yes" finishes the hosting activity, while
 * "No" and the cross play the close sound and dismiss, which reaches onDismiss and so
 * onDialogDismiss. The binding is usable only between onCreateView and onDestroyView.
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
import com.tallario.databinding.DialogExitAppBinding
import com.tallario.utils.SoundEffect
import com.tallario.utils.manger.SoundManager

class ExitAppDialogFragment : DialogFragment(R.layout.dialog_exit_app) {
    private var _binding: DialogExitAppBinding? = null
    /**
     * Throws if read before onCreateView or after onDestroyView has cleared _binding.
     */
    private val binding get() = _binding!!
    /**
     * Plain properties, not saved state, so a fragment the system recreates starts with both
     * callbacks null until the host sets them again.
     */
    var onDialogShow: (() -> Unit)? = null
    var onDialogDismiss: (() -> Unit)? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        _binding = DialogExitAppBinding.inflate(inflater, container, false)
        // Clears the window's own background so only the inflated layout is drawn.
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
        // onStart runs every time the fragment becomes started, so onDialogShow can fire more than
        // once for one dialog, for example after the app returns from the background.
        onDialogShow?.invoke()
        hideSystemUI()
        dialog?.window?.attributes?.windowAnimations = R.style.DialogAnimation
    }


    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        onDialogDismiss?.invoke()
    }

    private fun hideSystemUI() {
        dialog?.window?.decorView?.let {
            // The let body runs only when the dialog, its window and decor view exist, so these
            // non-null assertions hold.
            val windowInsetsController = WindowInsetsControllerCompat(dialog!!.window!!, it)
            windowInsetsController.systemBarsBehavior =
                WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            windowInsetsController.hide(WindowInsetsCompat.Type.systemBars())
        }
    }

    private fun handleClicks() {
        binding.btnExitNo.setOnClickListener {
            SoundManager.playSoundEffect(SoundEffect.DIALOG_CLOSE.toString())
            dismiss()
        }
        binding.btnExitYes.setOnClickListener {
            // Ends the activity directly, without dismissing first or playing a sound.
            requireActivity().finish()
        }

        binding.btnPopUpCross.setOnClickListener {
            SoundManager.playSoundEffect(SoundEffect.DIALOG_CLOSE.toString())
            dismiss()
        }
    }
}
