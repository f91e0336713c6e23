/*
 * Presents the settings panel: four toggles for music, sound effects, voice and quiz timer, plus
 * rate, privacy policy and close buttons. Each toggle flips its flag in DataManager, shows or
 * hides the matching imgDisable view, and saves the new value with SharedPrefsHelper; only the
 * music toggle also starts or stops playback at once. onViewCreated first draws the current states
 * and then wires the clicks. The system bars are hidden in onStart and shown again in onStop, and
 * host code is told through onDialogShow and onDialogDismiss.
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
import com.tallario.databinding.DialogSettingsBinding
import com.tallario.helper.SharedPrefsHelper
import com.tallario.utils.Common
import com.tallario.utils.SoundEffect
import com.tallario.utils.manger.DataManager
import com.tallario.utils.manger.SoundManager

class SettingsDialogFragment : DialogFragment(R.layout.dialog_settings) {

    private var _binding: DialogSettingsBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; reading it outside that span throws.
     */
    private val binding get() = _binding!!

    // Callbacks
    var onDialogShow: (() -> Unit)? = null
    var onDialogDismiss: (() -> Unit)? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        _binding = DialogSettingsBinding.inflate(inflater, container, false)
        // Clears the window's default background so only the layout's own drawing shows.
        dialog?.window?.decorView?.setBackgroundResource(R.color.transparent)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupSettings()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onStart() {
        super.onStart()
        onDialogShow?.invoke()

        // Keep Dialog in Fullscreen
        hideSystemUI()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Every dismissal, whether from the cross button or a back press, plays the close sound
        // here, so the cross button's listener plays none itself.
        SoundManager.playSoundEffect(SoundEffect.DIALOG_CLOSE.toString())
        onDialogDismiss?.invoke()
    }

    override fun onStop() {
        super.onStop()
        // Restores the bars hidden in onStart, so they come back when the dialog stops being
        // visible.
        showSystemUI()
    }

    private fun hideSystemUI() {
        val decorView = dialog?.window?.decorView ?: return
        val controller = WindowInsetsControllerCompat(dialog!!.window!!, decorView)

        // With the bars hidden, a swipe from the screen edge shows them only briefly.
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        controller.hide(WindowInsetsCompat.Type.systemBars())
    }

    private fun showSystemUI() {
        val decorView = dialog?.window?.decorView ?: return
        val controller = WindowInsetsControllerCompat(dialog!!.window!!, decorView)
        controller.show(WindowInsetsCompat.Type.systemBars())
    }

    private fun setupSettings() {
        // States are drawn before any listener exists, so the first click toggles from the value
        // already shown.
        setButtonStates()
        handleClicks()
    }

    /**
     * Shows the overlay only for a disabled setting: enabled true gives GONE, false gives VISIBLE.
     */
    private fun setVisibleIfDisabled(view: View, isEnabled: Boolean) {
        view.visibility = if (isEnabled) View.GONE else View.VISIBLE
    }

    private fun setButtonStates() {
        setVisibleIfDisabled(binding.imgDisableMusic, DataManager.isMusicEnabled())
        setVisibleIfDisabled(binding.imgDisableSound, DataManager.isSoundEnabled())
        setVisibleIfDisabled(binding.imgDisableVoice, DataManager.isVoiceEnabled())
        setVisibleIfDisabled(binding.imgDisableTimer, DataManager.isQuizTimerEnabled())
    }

    private fun handleClicks() {
        // Every button except the cross plays the click sound before its action.
        binding.btnMusic.setOnClickListener {
            SoundManager.playSoundEffect(SoundEffect.CLICK.toString())
            toggleMusic()
        }

        binding.btnSound.setOnClickListener {
            SoundManager.playSoundEffect(SoundEffect.CLICK.toString())
            toggleSound()
        }

        binding.btnVoice.setOnClickListener {
            SoundManager.playSoundEffect(SoundEffect.CLICK.toString())
            toggleVoice()
        }

        binding.btnTimer.setOnClickListener {
            SoundManager.playSoundEffect(SoundEffect.CLICK.toString())
            toggleTimer()
        }

        binding.btnRateUs.setOnClickListener {
            SoundManager.playSoundEffect(SoundEffect.CLICK.toString())
            Common.rateApp(requireContext())
        }

        binding.btnPrivacyPolicy.setOnClickListener {
            SoundManager.playSoundEffect(SoundEffect.CLICK.toString())
            Common.openUrl(requireContext(), DataManager.getPrivacyPolicyUrl())
        }

        binding.btnPopUpCross.setOnClickListener {
            dismiss()
        }
    }

    private fun toggleMusic() {
        // Flips the flag, then reads it back for the overlay, playback and storage; for example,
        // music on becomes off, the overlay shows, background music stops and false is stored
        // under music.
        DataManager.setMusicEnabled(!DataManager.isMusicEnabled())
        binding.imgDisableMusic.visibility = if (DataManager.isMusicEnabled()) View.GONE else View.VISIBLE

        if (DataManager.isMusicEnabled()) {
            SoundManager.playBackgroundMusic(requireContext())
        } else {
            SoundManager.stopBackgroundMusic()
        }

        // Stored under a fixed key; renaming it would not find values saved earlier under the old
        // key.
        SharedPrefsHelper.storeBool(requireContext(), "music", DataManager.isMusicEnabled())
    }

    private fun toggleSound() {
        // Only the flag, overlay and stored value change here; nothing already playing is stopped.
        DataManager.setSoundEnabled(!DataManager.isSoundEnabled())
        binding.imgDisableSound.visibility = if (DataManager.isSoundEnabled()) View.GONE else View.VISIBLE
        SharedPrefsHelper.storeBool(requireContext(), "sound", DataManager.isSoundEnabled())
    }

    private fun toggleVoice() {
        DataManager.setVoiceEnabled(!DataManager.isVoiceEnabled())
        binding.imgDisableVoice.visibility = if (DataManager.isVoiceEnabled()) View.GONE else View.VISIBLE
        SharedPrefsHelper.storeBool(requireContext(), "voice", DataManager.isVoiceEnabled())
    }

    private fun toggleTimer() {
        // Like the other toggles, the change is saved at once, here under the timer key.
        DataManager.setQuizTimerEnabled(!DataManager.isQuizTimerEnabled())
        binding.imgDisableTimer.visibility = if (DataManager.isQuizTimerEnabled()) View.GONE else View.VISIBLE
        SharedPrefsHelper.storeBool(requireContext(), "timer", DataManager.isQuizTimerEnabled())
    }
}
