/*
 * Runs the home screen: the play button plays a click and navigates to the quiz, the settings
 * button opens SettingsDialogFragment, and back opens the exit dialog instead of leaving. The
 * binding is cleared in onDestroyView, so it is used only while the view exists.
 */
package com.tallario.ui.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.addCallback
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.tallario.R
import com.tallario.databinding.FragmentHomeBinding
import com.tallario.ui.dialogs.ExitAppDialogFragment
import com.tallario.ui.dialogs.SettingsDialogFragment
import com.tallario.utils.SoundEffect
import com.tallario.utils.manger.SoundManager

class HomeFragment : Fragment(R.layout.fragment_home) {

    private var _binding: FragmentHomeBinding? = null
    private val binding get() = _binding!!

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentHomeBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.btnPlay.setOnClickListener {
            SoundManager.playSoundEffect(SoundEffect.CLICK.toString())
            findNavController().navigate(R.id.action_homeFragment_to_quizFragment)
        }
        binding.btnSettings.setOnClickListener {
            SoundManager.playSoundEffect(SoundEffect.CLICK.toString())
            // Shown on the parent fragment manager under the tag SettingsDialog, which the tests
            // look it up by.
            SettingsDialogFragment().show(parentFragmentManager, "SettingsDialog")
        }
        // Tied to the view's lifecycle, so it is removed once the quiz screen replaces this one.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner) {
            // Replaces the default back action, so back on home only asks; the exit dialog's own
            // buttons decide whether the activity finishes.
            ExitAppDialogFragment().show(parentFragmentManager, "ExitAppDialog")
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }
}
