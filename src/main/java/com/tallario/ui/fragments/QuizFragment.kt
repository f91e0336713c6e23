/*
 * Runs one quiz game screen: it draws questions from a Room database in a shuffled order kept in
 * shared preferences, shows them with typing and fade effects, reads them aloud when voice is on,
 * and moves a 15-step prize ladder forward on each correct answer. Control starts in onStart,
 * which prepares the screen, registers the click listeners, resets the prize ladder and then
 * chains loadQuizData into setQue for the first question. An option click makes the choice blink,
 * waits two seconds, then calls onCorrectAnswer (next question or win) or onWrongAnswer, which
 * leads to endTheGame. A wrong answer or an expired timer ends the game in one of three ways:
 * going home, offering a second chance when a reward ad is loaded, or showing the game-over
 * dialog. The four lifelines draw on counts stored in shared preferences, and their dialogs pause
 * and resume the optional 59-second coroutine timer through onAnyPopUpShow and onAnyPopUpDismiss.
 */
package com.tallario.ui.fragments

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Typeface
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.addCallback
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.lifecycleScope
import androidx.navigation.findNavController
import androidx.navigation.fragment.findNavController
import com.tallario.CustomConstants
import com.tallario.R
import com.tallario.data.read.AppDatabase
import com.tallario.data.read.QuizQuestion
import com.tallario.databinding.FragmentQuizBinding
import com.tallario.helper.AnalyticsHelper
import com.tallario.helper.SharedPrefsHelper
import com.tallario.ui.dialogs.AskTheExpertDialogFragment
import com.tallario.ui.dialogs.AudiencePollDialogFragment
import com.tallario.ui.dialogs.GameOverDialogFragment
import com.tallario.ui.dialogs.MoreLifelineDialogFragment
import com.tallario.ui.dialogs.PauseGameDialogFragment
import com.tallario.ui.dialogs.SecondChanceDialogFragment
import com.tallario.utils.AdProvider
import com.tallario.utils.Common
import com.tallario.utils.OutlineTextView
import com.tallario.utils.SoundEffect
import com.tallario.utils.manger.DataManager
import com.tallario.utils.manger.SoundManager
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Fragment that holds the whole game loop; most state lives in its own fields, but scores,
 * language, timer mode, second-chance and reward flags are shared with the dialogs through the
 * DataManager object.
 */
class QuizFragment : Fragment(R.layout.fragment_quiz) {

    private var _binding: FragmentQuizBinding? = null
    /**
     * Throws while no view exists (before onCreateView or after onDestroyView), so code that may
     * run late from a coroutine or callback checks _binding or uses withBinding instead.
     */
    private val binding get() = _binding!!

    /** Run code only when the view is alive */
    private fun withBinding(block: FragmentQuizBinding.() -> Unit) {
        // Runs the block with the binding as receiver only while the view exists; after
        // onDestroyView the call does nothing.
        _binding?.let(block)
    }


    //-----FOR ANALYTICS ----------
    private lateinit var analyticsHelper: AnalyticsHelper
    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Created here so that it is ready before onViewCreated logs the quiz start.
        analyticsHelper = AnalyticsHelper(context) // Initialize in onAttach
    }
    //-----FOR ANALYTICS ----------




    // Data and State Management
    private var currentSelectedOption: ImageView? = null
    /**
     * Replaced by speakText on every spoken line; the engine created in onCreate only makes sure
     * shutdown always has an instance to act on.
     */
    private lateinit var textToSpeech: TextToSpeech
    /**
     * Shuffled permutation of 0 until totalQuiz, stored in shared preferences, so the question
     * order carries over from one game to the next.
     */
    private var randomIntArray: IntArray? = null
    private lateinit var prizeImageViews: Array<ImageView>
    /**
     * Position in randomIntArray of the current question, stored under "lastIndex"; the starting
     * value is replaced by loadQuizData before any question is read.
     */
    private var lastIndex: Int = 5
    /**
     * Question index passed to getQuizByIndex, taken from randomIntArray at lastIndex.
     */
    private var quizIndex = 0
    /**
     * Replaced by the database row count in loadQuizData; it sets both the size of the shuffled
     * array and the point where updateQuizIndex reshuffles.
     */
    private var totalQuiz = 20
    private var reasonOfDeath: String = ""
    /**
     * Holds the infinite blink started on a clicked option, so stopBlinkAnimation can end it once
     * the result is shown.
     */
    private var blinkAnimator: ObjectAnimator? = null

    // Timer
    private var countDownTimer: CountDownTimer? = null
    private val _countDownTime = MutableLiveData<Int>()
    val countDownTime: LiveData<Int> get() = _countDownTime
    private var timeLeftInMillis = 59000L
    private var isTimerRunning = false
    private var isColorChanging = false
    private val handler = Handler(Looper.getMainLooper())
    private lateinit var colorChangeRunnable: Runnable


    //--------------------
    private var job: Job? = null
    /**
     * Read once, when the fragment is constructed; the pause and dismiss hooks check
     * DataManager.isQuizTimerEnabled directly, while pauseTimer, resetTimer and startTimer check
     * this copy.
     */
    private var isTimerModeActive: Boolean = DataManager.isQuizTimerEnabled
    /**
     * Seconds left on the coroutine timer; pauseTimer keeps it, so startTimer continues from where
     * it stopped, and only resetTimer sets it back to 59.
     */
    private var remainingTime: Int = 59


    // Ui State
    private var isLifeLineUsed1 = false
    private var isLifeLineUsed2 = false
    private var isLifeLineUsed3 = false
    private var isLifeLineUsed4 = false
    /**
     * When true, displayOptionText writes the remaining options at once rather than typing them;
     * the language switch sets it, and resetOptionViews and each option click clear it.
     */
    private var isWritingAnimFinished = false
    /**
     * Locks the options after the first click, so a second tap during the two-second reveal delay
     * is ignored; resetOptionViews clears it for the next question.
     */
    private var isAnswerSelected: Boolean = false
    /**
     * Set while a lifeline dialog is open, so opening another one first dismisses the open one;
     * onAnyPopUpDismiss and dismissAllDialogs clear it.
     */
    private var isDialogVisible: Boolean = false // FOR PAUSE DIALOG AND OTHER DIALOG SIMAL TIME A DISPLAY KORA JABEK NA

    // Track quiz state
    private var isRunning = false
    /**
     * Assigned in loadQuizData; setQue reads it only after a load has finished, because the first
     * question is requested from loadQuizData's callback.
     */
    lateinit var db: AppDatabase

    // Quiz Data
    private var currentQuizEn = ""
    private var currentOptionEn1 = ""
    private var currentOptionEn2 = ""
    private var currentOptionEn3 = ""
    private var currentOptionEn4 = ""

    /**
     * Texts in the second language, taken from the qtext/opt* columns, while the English texts
     * come from the sec* columns.
     */
    private var currentQuizOther = ""
    private var currentOptionOt1 = ""
    private var currentOptionOt2 = ""
    private var currentOptionOt3 = ""
    private var currentOptionOt4 = ""
    /**
     * Correct option as stored in the row; it is compared with each option ImageView's tag and
     * with the letters "A" to "D" in showFiftyFifty.
     */
    private var currentAnswer = ""
    /**
     * Zero-based rung on the prize ladder, with -1 meaning no correct answer yet; prizeBoxSet uses
     * -1 to choose a full reset of the ladder.
     */
    private var currentPrizeIndex = -1

    // Lifeline Data
    private var badgeLifeLine1 = 0
    private var badgeLifeLine2 = 0
    private var badgeLifeLine3 = 0
    private var badgeLifeLine4 = 0

    // -------------------------------- LIFE CYCLE ---------------------------------------------------------------------

    // -----------------------------------------------------
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Kept in _binding so that onDestroyView can drop the reference when the view goes away.
        _binding = FragmentQuizBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // analyticsHelper exists at this point because onAttach always runs before the view is
        // created.
        analyticsHelper.logQuizStart()
    }


    // -----------------------------------------------------
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Created without an init listener; nothing is spoken through this instance before
        // speakText replaces it.
        textToSpeech = TextToSpeech(requireContext(), null)
    }

    // -----------------------------------------------------
    override fun onDestroyView() {
        super.onDestroyView()
        // Cancels the timer coroutine before the binding is cleared, so no tick writes to a view
        // that is gone.
        job?.cancel()
        _binding = null
        // Clearing isRunning makes the next onStart with a new view register listeners again,
        // reset the ladder and load a fresh question.
        isRunning = false
        if (isTimerModeActive) {resetTimer()}
        // Releases whichever engine speakText left in textToSpeech.
        textToSpeech.shutdown()

    }

    // -----------------------------------------------------
    override fun onStart() {
        super.onStart()

        // Runs on every start, including returns from the background, so music, language image,
        // badges and timer visibility are set up again each time.
        if (_binding != null) setupQuizScreen()

        // Tied to viewLifecycleOwner, so the callback goes away with the view; while it is
        // registered, Back opens the pause dialog instead of leaving the quiz.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner) {
            showPauseGameDialog()
        }

        // onStart runs on every return to the started state. Listeners, the prize reset and the
        // first question load run only once per view, so a return mid-game keeps its progress.
        if (!isRunning) {
            // Set before the async load starts, so a second onStart while the first question is
            // still loading does not start another game.
            isRunning = true
            handleClicks()
            resetQuiz()

            // loadQuizData launches its own coroutine, so this outer launch returns at once and
            // setQue runs only after the count and stored order are read.
            lifecycleScope.launch {
                loadQuizData { setQue() }  // Load quiz data, then show the first question
            }
        }



    }

    // -----------------------------------------------------

    private fun setupQuizScreen() {
        // Invariant:  Quiz View ache, na hole kichui korbo na.
        val binding = _binding
        // Returns early when the fragment has no view or is not attached, since every step below
        // touches views or the context.
        if (binding == null || !isAdded) return

        // Setup Music and Effects
        SoundManager.initSoundEffects(requireContext())
        // Set default background music
        DataManager.currentMusicResId = R.raw.audio_next_question_sec
        // Sets the default track before playing, because dialogs may have switched
        // currentMusicResId.
        SoundManager.playBackgroundMusic(requireContext())

        // Set language image and default settings
        setLangImage()
        // isRunning is still false on the first start of a game, so only a new game clears the
        // used second chance; a return mid-game keeps it.
        if (!isRunning) DataManager.secondChanceUsed = false


        // Initialize prize images
        prizeImageViews = arrayOf(
            binding.imgPrizeBox1,
            binding.imgPrizeBox2, binding.imgPrizeBox3, binding.imgPrizeBox4, binding.imgPrizeBox5,
            binding.imgPrizeBox6, binding.imgPrizeBox7, binding.imgPrizeBox8, binding.imgPrizeBox9,
            binding.imgPrizeBox10, binding.imgPrizeBox11, binding.imgPrizeBox12, binding.imgPrizeBox13,
            binding.imgPrizeBox14, binding.imgPrizeBox15
        )


        // Initialize color change runnable
        colorChangeRunnable = Runnable {
            // Guard: only run if timer is active and fragment alive
            if (!isColorChanging || !isAdded) return@Runnable

            binding.tvCountDownTimer.setTextColor(
                if (binding.tvCountDownTimer.currentTextColor ==
                    ContextCompat.getColor(requireContext(), android.R.color.holo_red_dark)
                ) ContextCompat.getColor(requireContext(), R.color.clock_green)
                else ContextCompat.getColor(requireContext(), android.R.color.holo_red_dark)
            )
            handler.postDelayed(colorChangeRunnable, 500)
        }

        // Set up badges and timer
        updateBadges()
        // Follows the value captured at construction, so the timer row is shown and started only
        // when timer mode was on when this fragment was created.
        if (isTimerModeActive) {
            binding.holderTimer.visibility = View.VISIBLE
            startTimer()
        } else {
            binding.holderTimer.visibility = View.GONE
        }
    }


    private fun checkForColorChange() {
        if (timeLeftInMillis < 10000 && !isColorChanging) {
            isColorChanging = true
            handler.post(colorChangeRunnable)
        } else if (timeLeftInMillis >= 10000 && isColorChanging) {
            isColorChanging = false
            handler.removeCallbacks(colorChangeRunnable)
            binding.tvCountDownTimer.setTextColor(ContextCompat.getColor(requireContext(), R.color.clock_green))
        }
    }

    /**
     * Called from each dialog's onDialogShow; pauseTimer keeps remainingTime so that the dismiss
     * hook can continue the count.
     */
    private fun onAnyPopUpShow(){
        if(DataManager.isQuizTimerEnabled) pauseTimer()
    }

    /**
     * Runs when any dialog closes: clears the dialog flag, restarts the default track and, in
     * timer mode, resumes the countdown from the paused second.
     */
    private fun onAnyPopUpDismiss(){
        isDialogVisible = false
        DataManager.currentMusicResId = R.raw.audio_next_question_sec
        context?.let { SoundManager.playBackgroundMusic(it) }
        if(DataManager.isQuizTimerEnabled) startTimer()
    }

    /**
     * Cancelling the job stops the loop at its pending delay, so onTimerFinish is not reached and
     * remainingTime keeps its value.
     */
    private fun pauseTimer() {
        if (isTimerModeActive && isTimerRunning) {
            job?.cancel()
            isTimerRunning = false
        }
    }

    /**
     * Cancels any running count and shows 59 again; setQue calls it before startTimer so that each
     * question gets a full minute.
     */
    private fun resetTimer() {
        // Guard: if not added or timer mode off, bail
        if (!isAdded || !isTimerModeActive) return
        job?.cancel()
        isTimerRunning = false
        remainingTime = 59
        updateCountdownUI(59)
    }

    /**
     * Counts once per second from remainingTime down to zero and then calls onTimerFinish.
     * Example: from 59 the display shows 58 after one second and 00 after 59 seconds, and then the
     * game ends.
     */
    private fun startTimer() {

        // Guard: if not added or view destroyed, bail
        if (!isAdded || view == null || !isTimerModeActive) return

        // Already running?  bail
        if (isTimerRunning) return
        // Set before launching, so the isTimerRunning check above stops a second loop from running
        // alongside this one.
        isTimerRunning = true

        // Launch coroutine in Fragment scope--autocancel when fargment die. bcz use viewLifecycleOwner
        job = viewLifecycleOwner.lifecycleScope.launch {
            // Count down from `remainingTime` to 0 (not 1)
            while (remainingTime > 0 && isAdded) {
                delay(1000L) // wait 1 s
                // Inbetween wait, might be fragment died/view destroyed
                remainingTime--   // subtract AFTER the delay
                // Update UI once view still exists
                if (isAdded && view != null) updateCountdownUI(remainingTime)
            }
            // Loop ends when remainingTime == 0
            onTimerFinish()  // guard inside
        }
    }
    /**
     * Writes the seconds as two digits, for example 7 as "07"; the check skips the write when the
     * view has gone during the delay.
     */
    private fun updateCountdownUI(time: Int) {
        if (isAdded && view != null && _binding != null) {
            binding.tvCountDownTimer.text = "%02d".format(Locale.getDefault(), time)
        }
    }
    // Update countdown text when `timeLeftInMillis` changes
    private fun updateCountDownText() {
        if (isAdded && !isDetached) {
            val sec = (timeLeftInMillis / 1000).toInt()
            binding.tvCountDownTimer.text = String.format(Locale.getDefault(), "%02d", sec)
        }
    }

    /**
     * Reached only when the loop counts down fully; the guards make it do nothing if timer mode is
     * off, the fragment is detached or the view is gone.
     */
    private fun onTimerFinish() {
        if (!isTimerModeActive || !isAdded) return
        withBinding {
            binding.tvCountDownTimer.text = "00"
            tvCountDownTimer.setTextColor(ContextCompat.getColor(requireContext(), R.color.clock_green))
            endTheGame()
        }
    }

    // Function to format and display badge values
    private fun formatBadgeValue(value: Int): String {
        // Examples: 0 gives "00", 7 gives "07", 42 gives "42" and 150 gives "99+"; a negative
        // count falls through to its plain digits.
        return when {
            value == 0 -> "00"
            value in 1..9 -> "%02d".format(Locale.getDefault(), value)
            value > 99 -> "99+"
            else -> value.toString()
        }
    }

    /**
     * Any value of DataManager.quizLanguage other than "English" selects the second-language font
     * and button image.
     */
    private fun setLangImage() {
        val isEnglish = DataManager.quizLanguage == "English"

        val (fontResId, drawableResId) = if (isEnglish) {
            R.font.font_a_bold to R.drawable.lang_primary
        } else {
            R.font.bakbak_one_regular to R.drawable.lang_secondary
        }

        // Bold and normal typefaces are both built from the one font chosen for the language; the
        // question gets bold and the options normal.
        val font = ResourcesCompat.getFont(requireContext(), fontResId)
        val boldTypeface = Typeface.create(font, Typeface.BOLD)
        val regularTypeface = Typeface.create(font, Typeface.NORMAL)

        setFontForViews(boldTypeface, regularTypeface)
        binding.btnLangSwap.setImageResource(drawableResId)
    }

    private fun setFontForViews(boldTypeface: Typeface, normalTypeface: Typeface) {
        binding.tvQuizText.typeface = boldTypeface
        binding.tvOptionText1.typeface = normalTypeface
        binding.tvOptionText2.typeface = normalTypeface
        binding.tvOptionText3.typeface = normalTypeface
        binding.tvOptionText4.typeface = normalTypeface
    }

    /**
     * Reads the row count on the IO dispatcher and the stored order from preferences, then calls
     * callback on the main thread; a missing, empty or wrongly sized stored order is replaced by a
     * new shuffle.
     */
    private fun loadQuizData(callback: () -> Unit) {
        db = AppDatabase.getInstance(requireContext())
        lifecycleScope.launch {
            // A changed number of rows makes the stored permutation size mismatch, which triggers
            // the reshuffle below.
            totalQuiz = withContext(Dispatchers.IO) {
                db.quizDao().getTotalQuizCount()
            }

            // Retrieve the stored integer array using SharedPrefsHelper
            randomIntArray = SharedPrefsHelper.getIntArray(requireContext()) ?: IntArray(0)
            // With a valid stored order this resumes the sequence: for example, a stored value of
            // 7 makes the next question come from position 8.
            lastIndex = SharedPrefsHelper.getInt(requireContext(), "lastIndex", 0)  // Retrieve lastIndex as integer

            // If randomIntArray is empty or its size is not equal to totalQuiz, shuffle and store new values
            if (randomIntArray == null || randomIntArray!!.isEmpty() || randomIntArray!!.size != totalQuiz) {
                shuffleIntArray()  // This handles the array generation and storage
                lastIndex = -1 // The first updateQuizIndex then steps to position 0
            }
            // Runs on the lifecycleScope coroutine after all state above is in place, so setQue
            // sees the final randomIntArray and lastIndex.
            callback()
        }
    }

    /**
     * Builds and stores a new permutation and stores lastIndex as 0; updateQuizIndex relies on
     * this when it wraps past the last position.
     */
    private fun shuffleIntArray() {
        randomIntArray = (0 until totalQuiz).shuffled().toIntArray()

        // Store the shuffled array using SharedPrefsHelper
        SharedPrefsHelper.storeIntArray(requireContext(), randomIntArray!!)

        // Initialize lastIndex and store it
        lastIndex = 0
        SharedPrefsHelper.storeInt(requireContext(), "lastIndex", lastIndex)  // Store lastIndex as integer
    }




    /**
     * Loads and shows one question. It reloads data first when no order exists, optionally moves
     * to the next position in the order, restarts the timer, stores the position, clears the
     * option views at once, and then fills them when the database row arrives.
     */
    private fun setQue(isIndexUpdateRequired: Boolean = true, retryCount: Int = 0) {
        // Check if the random integer array is initialized or not
        if (randomIntArray == null || randomIntArray!!.isEmpty()) {
            // Retries itself from the load callback with the same index flag and a fresh retry
            // count.
            loadQuizData { setQue(isIndexUpdateRequired, 0) } // Reload data if needed
            return
        }

        if (isIndexUpdateRequired) {
            // Passing false shows the row at the current position again without moving forward.
            updateQuizIndex()
        }

        // resetTimer has to come before startTimer: it clears isTimerRunning, which would
        // otherwise make startTimer return at once.
        if (DataManager.isQuizTimerEnabled) {
            SoundManager.playSoundEffect(SoundEffect.QUIZ_START.toString())
            resetTimer()
            startTimer()
        }

        // Stored before the row is read, so the position survives even if the screen closes during
        // the load.
        SharedPrefsHelper.storeInt(requireContext(), "lastIndex", lastIndex)

        binding.lottieCelebration.visibility = View.GONE // hide it now

        // Runs on the main thread and suspends at withContext, so resetOptionViews below clears
        // the old question before the new row is bound.
        lifecycleScope.launch {
            val quizData = withContext(Dispatchers.IO) {
                db.quizDao().getQuizByIndex(quizIndex) // Get the current quiz question data
            }

            if (quizData == null) {
                Log.e("QuizFragment", "No quiz data found for quizIndex: $quizIndex")

                // Each retry calls setQue again with the same index flag, so with the flag set
                // every attempt moves to the next position; after the attempt with count 3 fails,
                // the user is sent home.
                if (retryCount < 3) { // Allow up to 3 retry attempts
                    Log.d("QuizFragment", "Retrying to load quiz data, attempt $retryCount")
                    setQue(isIndexUpdateRequired, retryCount + 1) // Retry loading the data
                } else {
                    Log.e("QuizFragment", "Failed to load quiz data after 3 attempts.")
                    Toast.makeText(requireContext(), "Unable to load quiz data. Please try again later.", Toast.LENGTH_SHORT).show()
                    findNavController().navigate(R.id.action_quizFragment_to_homeFragment)
                }
                return@launch
            }

            // Bind quiz data to the variables
            bindQuizData(quizData)
            playAppearAnimation() // Play the appear animation
            speakQuizIfEnabled() // Speak the quiz if voice is enabled
            displayQuizQuestion() // Display the quiz question
        }
        // Runs while the database read is still pending, so the old texts disappear before the
        // fade-in and typing of the new question begin.
        resetOptionViews()
    }


    /**
     * Moves one position forward, or reshuffles at the last position. Example with totalQuiz 20:
     * lastIndex 18 becomes 19, while lastIndex 19 triggers shuffleIntArray, which sets it to 0,
     * and the question becomes the new array's first entry.
     */
    private fun updateQuizIndex() {
        // Ensure randomIntArray is not null
        if (randomIntArray == null) return

        // After a fresh shuffle loadQuizData sets lastIndex to -1, so this step lands on position
        // 0.
        if (lastIndex < totalQuiz - 1) {
            lastIndex += 1
        } else {
            shuffleIntArray()
        }

        // Update quizIndex using the randomIntArray element at the lastIndex
        quizIndex = randomIntArray!![lastIndex]

        // Log the updated quizIndex
        Log.d("QuizFragment", "Quiz index updated: $quizIndex")
    }
    /**
     * Null columns become empty strings, so later text and speech code never has to handle null.
     */
    private fun bindQuizData(quizQuestion: QuizQuestion) {
        currentQuizEn = quizQuestion.secqtext ?: ""
        currentOptionEn1 = quizQuestion.secopta ?: ""
        currentOptionEn2 = quizQuestion.secoptb ?: ""
        currentOptionEn3 = quizQuestion.secoptc ?: ""
        currentOptionEn4 = quizQuestion.secoptd ?: ""

        currentQuizOther = quizQuestion.qtext ?: ""
        currentOptionOt1 = quizQuestion.opta ?: ""
        currentOptionOt2 = quizQuestion.optb ?: ""
        currentOptionOt3 = quizQuestion.optc ?: ""
        currentOptionOt4 = quizQuestion.optd ?: ""

        currentAnswer = quizQuestion.correct ?: ""
    }

    /**
     * Besides clearing the texts, this restores options hidden by a previous fifty-fifty and
     * unlocks answering by clearing isAnswerSelected.
     */
    private fun resetOptionViews() {
        // Reset text for all options
        binding.tvQuizText.text = ""
        binding.tvOptionText1.text = ""
        binding.tvOptionText2.text = ""
        binding.tvOptionText3.text = ""
        binding.tvOptionText4.text = ""

        // Reset image backgrounds
        binding.ivOptionImg1.setImageResource(R.drawable.bg_option_default)
        binding.ivOptionImg2.setImageResource(R.drawable.bg_option_default)
        binding.ivOptionImg3.setImageResource(R.drawable.bg_option_default)
        binding.ivOptionImg4.setImageResource(R.drawable.bg_option_default)

        // Make sure all options are visible
        binding.ivOptionImg1.visibility = View.VISIBLE
        binding.ivOptionImg2.visibility = View.VISIBLE
        binding.ivOptionImg3.visibility = View.VISIBLE
        binding.ivOptionImg4.visibility = View.VISIBLE

        binding.tvOptionText1.visibility = View.VISIBLE
        binding.tvOptionText2.visibility = View.VISIBLE
        binding.tvOptionText3.visibility = View.VISIBLE
        binding.tvOptionText4.visibility = View.VISIBLE

        // Reset current selected option
        currentSelectedOption = null
        isWritingAnimFinished = false // Reset animation flag
        isAnswerSelected = false // Reset the flag when setting a new question
    }

    /**
     * Fades all four option images and texts from transparent to opaque over one second, all at
     * the same time.
     */
    private fun playAppearAnimation() {
        // List of options (both images and texts)
        val optionViews = listOf(
            binding.ivOptionImg1, binding.ivOptionImg2,
            binding.ivOptionImg3, binding.ivOptionImg4,
            binding.tvOptionText1, binding.tvOptionText2,
            binding.tvOptionText3, binding.tvOptionText4
        )

        // Create animations for each view
        val animators = optionViews.map { view ->
            ObjectAnimator.ofFloat(view, View.ALPHA, 0f, 1f).apply {
                duration = 1000
            }
        }

        // Play all animations together
        AnimatorSet().apply {
            playTogether(animators)
            start()
        }
    }

    /**
     * Builds speech from the English fields with code "en" when the language is "English"; any
     * other value uses the second-language fields with code "bn".
     */
    private fun speakQuizIfEnabled() {
        if (DataManager.isVoiceEnabled) {
            val (textToSpeak, language) = if (DataManager.quizLanguage == "English") {
                buildSpeakText(
                    currentQuizEn, currentOptionEn1, currentOptionEn2, currentOptionEn3, currentOptionEn4,
                    CustomConstants.SPEAK_LANG_EN
                ) to "en"
            } else {
                buildSpeakText(
                    currentQuizOther, currentOptionOt1, currentOptionOt2, currentOptionOt3, currentOptionOt4,
                    CustomConstants.SPEAK_LANG_OT
                ) to "bn"
            }
            speakText(requireContext(), textToSpeak, language)
        }
    }

    /**
     * Interleaves five language phrases with the question and four options, so langConstants must
     * hold at least five entries; its first entry comes before the question and each of the next
     * four before one option.
     */
    private fun buildSpeakText(
        questionText: String,
        option1: String,
        option2: String,
        option3: String,
        option4: String,
        langConstants: Array<String>
    ): String {
        return "${langConstants[0]}$questionText${langConstants[1]}$option1${langConstants[2]}$option2${langConstants[3]}$option3${langConstants[4]}$option4"
    }


    /**
     * Types the question at speed 50 and starts the option chain only when typing finishes, so
     * options always appear after the full question.
     */
    private fun displayQuizQuestion() {
        // Determine the question text based on the selected language
        val quizText = if (DataManager.quizLanguage == "English") {
            currentQuizEn
        } else {
            currentQuizOther
        }

        // Use the typing effect to display the question text
        Common.typingEffect(binding.tvQuizText, quizText, speed = 50, onFinish = {
            // After the question text effect finishes, show the options
            binding.tvQuizText.text = quizText
            displayOptionText(0) // Start displaying options
        })
    }

    private fun showQuizError() {
        Toast.makeText(requireContext(), "Quiz data not available", Toast.LENGTH_SHORT).show()
    }

    /**
     * Shows options in turn by calling itself from each typing effect's onFinish, from index 0 up
     * to 3; index 4 ends the chain. Options are read from the current language each time, so a
     * language switch changes the options still to come.
     */
    internal fun displayOptionText(optionIndex: Int) {
        val opt = if (DataManager.quizLanguage == "English") {
            listOf(currentOptionEn1, currentOptionEn2, currentOptionEn3, currentOptionEn4)
        } else {
            listOf(currentOptionOt1, currentOptionOt2, currentOptionOt3, currentOptionOt4)
        }

        // Stops the recursion once all four options are done.
        if (optionIndex >= opt.size) return // Exit if all options are displayed

        val targetView: OutlineTextView = when (optionIndex) {
            0 -> binding.tvOptionText1
            1 -> binding.tvOptionText2
            2 -> binding.tvOptionText3
            3 -> binding.tvOptionText4
            else -> return
        }

        // Set by the language switch, which makes every remaining option appear at once instead of
        // being typed.
        if (isWritingAnimFinished) {
            // If typing animation is finished, display the option text immediately
            targetView.text = opt[optionIndex]
            displayOptionText(optionIndex + 1) // Move to the next option
        } else {
            // Otherwise, start the typing effect for the current option
            Common.typingEffect(targetView, opt[optionIndex], 30, onFinish = {
                targetView.text = opt[optionIndex]
                displayOptionText(optionIndex + 1) // Move to the next option after the current one finishes
            })
        }
    }


    /**
     * With a rung reached, it pulses that box and turns it and every box below it gold; with -1
     * (or a value past the ladder), it puts all 15 boxes back to the special or default image and
     * text colour chosen by each view's tag.
     */
    private fun prizeBoxSet() {
        // Example: after the third correct answer currentPrizeIndex is 2, so boxes 0 to 2 turn
        // gold and box 2 pulses.
        if (currentPrizeIndex != -1 && currentPrizeIndex < prizeImageViews.size) {
            pulseAnimation(prizeImageViews[currentPrizeIndex])
            for (i in 0..currentPrizeIndex) {
                prizeImageViews[i].setImageResource(R.drawable.pr_gold) // Set gold prize image for previous indices
            }
        } else {
            // Reached from resetQuiz with currentPrizeIndex at -1, which gives a new game a clean
            // ladder.
            prizeImageViews.forEach { imageView ->
                imageView.setImageResource(
                    if (imageView.tag == "special") R.drawable.prize_box_special
                    else R.drawable.prize_box_default
                )
            }
            val prizeTextViews = listOf(
                binding.tvPrize1, binding.tvPrize2, binding.tvPrize3, binding.tvPrize4, binding.tvPrize5,
                binding.tvPrize6, binding.tvPrize7, binding.tvPrize8, binding.tvPrize9, binding.tvPrize10,
                binding.tvPrize11, binding.tvPrize12, binding.tvPrize13, binding.tvPrize14, binding.tvPrize15
            )

            // Set text color based on tag
            prizeTextViews.forEach { text ->
                text.setTextColor(
                    if (text.tag == "special") {
                        ContextCompat.getColor(requireContext(), R.color.white)  // White for special
                    } else {
                        ContextCompat.getColor(requireContext(), R.color.black)  // Black for default
                    }
                )
            }
        }
    }

    /**
     * Needs prizeImageViews, so it must run after setupQuizScreen; onStart calls the two in that
     * order.
     */
    private fun resetQuiz() {
        // currentPrizeIndex is still -1 here at the start of a game, so this call restores the
        // default ladder.
        prizeBoxSet()

        // Reset data manager properties
        DataManager.lifeLineUseCount = 0
        DataManager.correctAnswerCount = 0

        // Define option image views and text views
        val optionImageViews = listOf(
            binding.ivOptionImg1, binding.ivOptionImg2,
            binding.ivOptionImg3, binding.ivOptionImg4
        )

        val optionTexts = listOf(
            binding.tvOptionText1, binding.tvOptionText2,
            binding.tvOptionText3, binding.tvOptionText4
        )

        // Reset visibility of all option text views
        optionTexts.forEach { textView ->
            textView.visibility = View.VISIBLE
        }

        // Set all option image views to the default state and making them visible
        optionImageViews.forEach { imageView ->
            imageView.setImageResource(R.drawable.bg_option_default)
            imageView.visibility = View.VISIBLE
        }

        // Reset lifeline buttons to their default states
        binding.ivLifeLine1.setImageResource(R.drawable.btn_poll_swap_default)
        binding.ivLifeLine2.setImageResource(R.drawable.btn_poll_fifty_default)
        binding.ivLifeLine3.setImageResource(R.drawable.btn_poll_audience_default)
        binding.ivLifeLine4.setImageResource(R.drawable.btn_poll_expert_default)

        // Reset current prize setting
        currentPrizeIndex = -1
    }

    /**
     * Shuts down the current engine and creates a new one on every call; the text is spoken only
     * from the init callback, with QUEUE_FLUSH, once the engine reports success and the language
     * is available.
     */
    private fun speakText(context: Context, text: String, languageCode: String = Locale.getDefault().language) {
        // Stop and release the previous engine before creating a new one
        textToSpeech.shutdown()
        // The callback reads textToSpeech after it has been assigned, so it acts on this new
        // engine.
        textToSpeech = TextToSpeech(context) { status ->
            if (status == TextToSpeech.SUCCESS) {
                val locale = Locale(languageCode)
                val result = textToSpeech.setLanguage(locale)

                // A missing or unsupported language is only logged, so the question is shown
                // without speech.
                if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                    Log.e("TTS", "Language not supported")
                } else {
                    textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, null, null)
                }
            } else {
                Log.e("TTS", "Initialization failed")
            }
        }
    }


    /**
     * Wires the option, language and lifeline listeners; onStart calls it once per view, guarded
     * by isRunning.
     */
    private fun handleClicks() {
        val optionImageViews = listOf(binding.ivOptionImg1, binding.ivOptionImg2, binding.ivOptionImg3, binding.ivOptionImg4)

        optionImageViews.forEach { optionImageView ->
            optionImageView.setOnClickListener {

                // The first tap on a question selects it and pauses the timer, so time cannot run
                // out during the reveal delay.
                if (!isAnswerSelected) {
                    pauseTimer()
                    isAnswerSelected = true
                    isWritingAnimFinished = false

                    // Replacing the engine and flushing with an empty text cuts off any question
                    // still being read.
                    speakText(requireContext(), "")
                    blinkAnimation(optionImageView)
                    optionImageView.setImageResource(R.drawable.bg_option_orange)


                    currentSelectedOption = optionImageView
                    // The outcome is fixed at tap time by comparing the view's tag with
                    // currentAnswer, then applied after the two-second blink.
                    val resultHandler = if (optionImageView.tag == currentAnswer) ::onCorrectAnswer else ::onWrongAnswer
                    // Let the selection blink before revealing the result
                    lifecycleScope.launch {
                        // Delay lets the orange blinking selection play before the result is
                        // shown.
                        delay(2000L)
                        resultHandler()
                    }
                }
            }
        }

        // Quiz language switch logic
        binding.btnLangSwap.setOnClickListener {
            SoundManager.playSoundEffect(SoundEffect.CLICK.toString())
            // Toggles between exactly "English" and "Other" and stores the choice under "lang".
            DataManager.quizLanguage = if (DataManager.quizLanguage == "English") "Other" else "English"
            SharedPrefsHelper.storeString(requireContext(), "lang", DataManager.quizLanguage)
            setLangImage()

            // Redraws the question and options in the new language at once, with no typing effect.
            isWritingAnimFinished = true
            binding.tvQuizText.text = if (DataManager.quizLanguage == "English") currentQuizEn else currentQuizOther
            displayOptionText(0)
        }

        // Each lifeline works at most once per game through its isLifeLineUsed flag; with a stored
        // count below 1 it opens the purchase dialog instead, and otherwise it spends one from the
        // stored count.
        binding.ivLifeLine1.setOnClickListener {
            AnalyticsHelper(requireContext()).logButtonClick("ivLifeLine1", "QuizFragment")
            if (!isLifeLineUsed1) {
                when {
                    // Example: a badge of 0 opens the dialog for lifeline 1 and leaves the flag
                    // unset, so the player can tap again after getting more.
                    badgeLifeLine1 < 1 -> {
                        AnalyticsHelper(requireContext()).logEvent("insufficient_life_line", Bundle().apply {
                            putInt("life_line", 1)
                            putString("screen_name", "QuizFragment")
                        })
                        showMoreLifeLineDialog(1)
                    }

                    else -> {
                        // Set first, so repeated taps cannot spend two from the count.
                        isLifeLineUsed1 = true
                        // Writes the lowered count to preferences, and updateBadges then reads it
                        // back to refresh the badge text.
                        storeLifeLine(badgeLifeLine1 - 1, 1)
                        updateBadges()
                        DataManager.lifeLineUseCount += 1
                        SoundManager.playSoundEffect(SoundEffect.CLICK.toString())
                        binding.ivLifeLine1.setImageResource(R.drawable.btn_poll_swap_active)
                        showSwapLifeLine()
                        AnalyticsHelper(requireContext()).logEvent("life_line_used", Bundle().apply {
                            putInt("life_line", 1)
                            putString("screen_name", "QuizFragment")
                        })
                    }
                }
            }
        }


        // Same pattern as lifeline 1, for the fifty-fifty, which acts on the current question at
        // once.
        binding.ivLifeLine2.setOnClickListener {
            AnalyticsHelper(requireContext()).logButtonClick("ivLifeLine2", "QuizFragment")
            if (!isLifeLineUsed2) {
                when {
                    badgeLifeLine2 < 1 -> {
                        AnalyticsHelper(requireContext()).logEvent("insufficient_life_line", Bundle().apply {
                            putInt("life_line", 2)
                            putString("screen_name", "QuizFragment")
                        })
                        showMoreLifeLineDialog(2)
                    }
                    else -> {
                        isLifeLineUsed2 = true
                        storeLifeLine(badgeLifeLine2 - 1, 2)
                        updateBadges()
                        DataManager.lifeLineUseCount += 1
                        SoundManager.playSoundEffect(SoundEffect.CLICK_5050.toString())
                        binding.ivLifeLine2.setImageResource(R.drawable.btn_poll_fifty_active)
                        showFiftyFifty()
                        AnalyticsHelper(requireContext()).logEvent("life_line_used", Bundle().apply {
                            putInt("life_line", 2)
                            putString("screen_name", "QuizFragment")
                        })  // Track lifeline usage
                    }
                }
            }
        }

        // Same pattern, for the audience poll, which opens a dialog that pauses the timer while it
        // is shown.
        binding.ivLifeLine3.setOnClickListener {
            AnalyticsHelper(requireContext()).logButtonClick("ivLifeLine3", "QuizFragment")
            if (!isLifeLineUsed3) {
                when {
                    badgeLifeLine3 < 1 -> {
                        // Track when the user lacks sufficient lifelines
                        AnalyticsHelper(requireContext()).logEvent("insufficient_life_line", Bundle().apply {
                            putInt("life_line", 3)
                            putString("screen_name", "QuizFragment")
                        })
                        showMoreLifeLineDialog(3)
                    }

                    else -> {
                        isLifeLineUsed3 = true
                        storeLifeLine(badgeLifeLine3 - 1, 3)
                        updateBadges()
                        DataManager.lifeLineUseCount += 1
                        SoundManager.playSoundEffect(SoundEffect.CLICK.toString())
                        binding.ivLifeLine3.setImageResource(R.drawable.btn_poll_audience_active)
                        showAudiencePollDialog()
                        // Log lifeline usage
                        AnalyticsHelper(requireContext()).logEvent("life_line_used", Bundle().apply {
                            putInt("life_line", 3)
                            putString("screen_name", "QuizFragment")
                        })

                    }
                }
            }
        }

        // Same pattern, for the expert answer dialog.
        binding.ivLifeLine4.setOnClickListener {
            AnalyticsHelper(requireContext()).logButtonClick("ivLifeLine4", "QuizFragment")
            if (!isLifeLineUsed4) {
                when {
                    badgeLifeLine4 < 1 -> {
                        // Track that the lifeline is unavailable
                        AnalyticsHelper(requireContext()).logEvent("insufficient_life_line", Bundle().apply {
                            putInt("life_line", 4)
                            putString("screen_name", "QuizFragment")
                        })
                        showMoreLifeLineDialog(4)
                    }

                    else -> {
                        isLifeLineUsed4 = true
                        storeLifeLine(badgeLifeLine4 - 1, 4)
                        updateBadges()

                        DataManager.lifeLineUseCount += 1
                        SoundManager.playSoundEffect(SoundEffect.CLICK.toString())
                        binding.ivLifeLine4.setImageResource(R.drawable.btn_poll_expert_active)
                        showAskTheExpertDialog()
                        // Log lifeline usage
                        AnalyticsHelper(requireContext()).logEvent("life_line_used", Bundle().apply {
                            putInt("life_line", 4)
                            putString("screen_name", "QuizFragment")
                        })
                    }
                }
            }
        }
    }

    /**
     * Maps lifeline 1 to 4 onto its own preference key; any other position stores nothing.
     */
    private fun storeLifeLine(totalLifeLine: Int, position: Int) {
        when (position) {
            1 -> SharedPrefsHelper.storeInt(requireContext(), "totalLifeline1", totalLifeLine)
            2 -> SharedPrefsHelper.storeInt(requireContext(), "totalLifeline2", totalLifeLine)
            3 -> SharedPrefsHelper.storeInt(requireContext(), "totalLifeline3", totalLifeLine)
            4 -> SharedPrefsHelper.storeInt(requireContext(), "totalLifeline4", totalLifeLine)
        }
    }

    /**
     * Counts that were never stored read as 3, so a new install starts with three of each
     * lifeline.
     */
    private fun updateBadges() {
        // Retrieve badge values from SharedPreferences
        badgeLifeLine1 = SharedPrefsHelper.getInt(requireContext(), "totalLifeline1", 3)
        badgeLifeLine2 = SharedPrefsHelper.getInt(requireContext(), "totalLifeline2", 3)
        badgeLifeLine3 = SharedPrefsHelper.getInt(requireContext(), "totalLifeline3", 3)
        badgeLifeLine4 = SharedPrefsHelper.getInt(requireContext(), "totalLifeline4", 3)

        val badges = listOf(badgeLifeLine1, badgeLifeLine2, badgeLifeLine3, badgeLifeLine4)
        val badgeTextViews = listOf(
            binding.tvBadgeLifeLine1,
            binding.tvBadgeLifeLine2,
            binding.tvBadgeLifeLine3,
            binding.tvBadgeLifeLine4
        )

        badges.forEachIndexed { index, badgeValue ->
            updateBadgeDisplay(badgeValue, badgeTextViews[index], index)
        }
    }

    private fun updateBadgeDisplay(badgeValue: Int, textView: TextView, badgeIndex: Int) {
        textView.text = formatBadgeValue(badgeValue)
    }



    /**
     * Records which lifeline ran out in DataManager.activeLifeLinePosition for the dialog, and
     * rereads the badges on dismiss because the dialog may have changed the stored counts.
     */
    private fun showMoreLifeLineDialog(position: Int) {

        if (isDialogVisible) dismissAllDialogs()  // কোন ডায়ালগ যদি আগে থেকেই ওপেন থাকে তবে সেটা ডিসমিস করো
        isDialogVisible = true // এখন ডায়ালগ শো হচ্ছে — এই অবস্থা লগ করো

        DataManager.activeLifeLinePosition = position

        val dialog = MoreLifelineDialogFragment().apply {
            onDialogShow = { onAnyPopUpShow() }
            // Runs the common dismiss hook (music, timer resume) before refreshing badges from
            // preferences.
            onDialogDismiss = {
                onAnyPopUpDismiss()
                // refresh the count
                updateBadges()
            }
        }

        dialog.show(parentFragmentManager, "MoreLifeLineDialog")
    }

    /**
     * Greys out the swap button and, one second later, moves to the next question in the shuffled
     * order, which also restarts the timer in timer mode.
     */
    private fun showSwapLifeLine() {
        lifecycleScope.launch {
            binding.ivLifeLine1.setImageResource(R.drawable.btn_poll_swap_disable) // এখন লাইফ লাইন ডিজেবল করে দাও
            delay(1000L)
            // Passing true moves to a new position, so the swapped question is skipped instead of
            // shown again.
            setQue(true)
        }
    }

    /**
     * Hides two wrong options at once and greys out the button half a second later.
     */
    private fun showFiftyFifty() {
        lifecycleScope.launch {
            delay(500L)
            binding.ivLifeLine2.setImageResource(R.drawable.btn_poll_fifty_disable)
        }

        // Example: with answer "C", options 1 and 4 are hidden and 2 and 3 remain; an answer
        // outside "A" to "D" hides nothing.
        when (currentAnswer) {
            "A", "D" -> {
                // A or D as correct → hide B & C
                binding.tvOptionText2.visibility = View.INVISIBLE
                binding.tvOptionText3.visibility = View.INVISIBLE
                binding.ivOptionImg2.visibility = View.INVISIBLE
                binding.ivOptionImg3.visibility = View.INVISIBLE
            }
            "B", "C" -> {
                // B or C as correct → hide A & D
                binding.tvOptionText1.visibility = View.INVISIBLE
                binding.tvOptionText4.visibility = View.INVISIBLE
                binding.ivOptionImg1.visibility = View.INVISIBLE
                binding.ivOptionImg4.visibility = View.INVISIBLE
            }
        }
    }

    /**
     * The expert dialog receives the correct option through DataManager.currentCorrectAnswer,
     * which is set as the dialog is shown.
     */
    private fun showAskTheExpertDialog() {
        // Dismiss any existing dialogs to prevent duplicates
        if (isDialogVisible) dismissAllDialogs()

        isDialogVisible = true

        AskTheExpertDialogFragment().apply {
            // Pauses the timer and publishes the answer for the dialog to read.
            onDialogShow = { onAnyPopUpShow()
               DataManager.currentCorrectAnswer = currentAnswer}
            onDialogDismiss = {
                onAnyPopUpDismiss()
                binding.ivLifeLine4.setImageResource(R.drawable.btn_poll_expert_disable)
            }

        }.show(parentFragmentManager, "AskTheExpertDialog")
    }

    /**
     * The answer is published both before show and again in onDialogShow, so the poll dialog can
     * read it at either point.
     */
    private fun showAudiencePollDialog() {

        // Dismiss any existing dialogs to prevent duplicates
        if (isDialogVisible) dismissAllDialogs()

        isDialogVisible = true
        DataManager.currentCorrectAnswer = currentAnswer // বর্তমান সঠিক উত্তর সেট করো

        AudiencePollDialogFragment().apply {
            onDialogShow = {
                onAnyPopUpShow()
                DataManager.currentCorrectAnswer = currentAnswer
            }
            onDialogDismiss = {
                onAnyPopUpDismiss()
                binding.ivLifeLine3.setImageResource(R.drawable.btn_poll_audience_disable) // ডায়ালগ বন্ধ হলে, লাইফলাইন বাটন ডিজেবল করো
            }
        }.show(parentFragmentManager, "AudiencePollDialog") // AudiencePollDialog নামে ডায়ালগ দেখাও
    }

    /**
     * Moves up one rung, records the score as rungs plus one, and shows the green, pulsing
     * selection with the celebration; then, two seconds later, it shows the next question, or the
     * game-over dialog once the top rung is reached.
     */
    internal fun onCorrectAnswer() {
        // Example: from -1 the first correct answer gives rung 0 and correctAnswerCount 1.
        currentPrizeIndex++
        DataManager.correctAnswerCount = currentPrizeIndex + 1
        stopBlinkAnimation()

        SoundManager.playSoundEffect(SoundEffect.RIGHT.toString())
        prizeBoxSet()

        // Pulses the frame that holds the chosen option rather than its image view.
        val optionHolderFl = when (currentSelectedOption) {
            binding.ivOptionImg1 -> binding.flOptionHolder1
            binding.ivOptionImg2 -> binding.flOptionHolder2
            binding.ivOptionImg3 -> binding.flOptionHolder3
            binding.ivOptionImg4 -> binding.flOptionHolder4
            else -> null
        }
        optionHolderFl?.let { pulseAnimation(it) }

        // Make sure currentSelectedOption is not null
        currentSelectedOption?.setImageResource(R.drawable.option_green) ?: Log.e("QuizFragment", "currentSelectedOption is null")

        // Play celebration Lottie
        binding.lottieCelebration.visibility = View.VISIBLE
        binding.lottieCelebration.playAnimation()


        // Check if all prizes are awarded
        if (currentPrizeIndex >= prizeImageViews.size - 1) {
            // Fires when currentPrizeIndex reaches 14, the last of the 15 boxes.
            lifecycleScope.launch {
                delay(2000L)
                // A won game has nothing to retry, so it skips the second-chance offer.
                dismissAllDialogs()
                showGameOverDialog()
            }
        } else {
            // Waits for the celebration before loading the next question.
            lifecycleScope.launch {
                delay(2000L)
                setQue(true)
            }
        }
    }

    /**
     * After a wrong pick, turns the correct option green so that the player sees the right answer
     * next to their orange choice.
     */
    private fun markCurrentAnswer() {
        val optionFrameLayoutPairs = listOf(
            binding.ivOptionImg1 to binding.flOptionHolder1,
            binding.ivOptionImg2 to binding.flOptionHolder2,
            binding.ivOptionImg3 to binding.flOptionHolder3,
            binding.ivOptionImg4 to binding.flOptionHolder4
        )

        optionFrameLayoutPairs.forEach { (imageView, frameLayout) ->
            if (imageView.tag == currentAnswer) {
                imageView.setImageResource(R.drawable.option_green)

                // If the selected option is also the correct answer, apply pulse animation
                if (imageView == currentSelectedOption) {
                    pulseAnimation(frameLayout)
                }
            }
        }
    }

    /**
     * Reveals the correct option, stops the blink and waits two seconds before endTheGame decides
     * between going home, a second chance and game over.
     */
    internal fun onWrongAnswer() {
        reasonOfDeath = "Wrong Answer"

        SoundManager.playSoundEffect(SoundEffect.WRONG.toString())
        markCurrentAnswer()
        stopBlinkAnimation()
        // The delay keeps the wrong-answer sound and green reveal on screen before any dialog or
        // navigation.
        lifecycleScope.launch {
            delay(2000L)
            endTheGame()
        }
    }

    /**
     * Scales the view up to 1.2 times and back over one second in both axes together.
     */
    private fun pulseAnimation(view: View) {
        val scaleX = ObjectAnimator.ofFloat(view, View.SCALE_X, 1f, 1.2f, 1f)
        val scaleY = ObjectAnimator.ofFloat(view, View.SCALE_Y, 1f, 1.2f, 1f)
        AnimatorSet().apply {
            playTogether(scaleX, scaleY)
            duration = 1000
            start()
        }
    }

    private fun flipViewAnimation(view: View) {
        ObjectAnimator.ofFloat(view, "rotationX", 0f, 360f).apply {
            duration = 500
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationEnd(animation: Animator) {
                    view.rotationX = 0f
                }

                override fun onAnimationCancel(animation: Animator) {}
                override fun onAnimationRepeat(animation: Animator) {}
                override fun onAnimationStart(animation: Animator) {}
            })
            start()
        }
    }

    /**
     * Fades the view out and in every 500 ms until stopBlinkAnimation ends it; only the latest
     * animator is kept.
     */
    private fun blinkAnimation(view: View) {
        // Create a property animator for the alpha
        blinkAnimator = ObjectAnimator.ofFloat(view, View.ALPHA, 1f, 0f, 1f).apply {
            duration = 500 // Blink duration
            repeatCount = ObjectAnimator.INFINITE // Infinite looping
            repeatMode = ObjectAnimator.REVERSE // Reverse to create a blinking effect
            start() // Start the animation
        }
    }

    /**
     * Called on both the right and the wrong path before the result is shown.
     */
    private fun stopBlinkAnimation() {
        blinkAnimator?.end() // Stop the animator if it is running, leaving the option fully shown
        blinkAnimator = null // Clear reference to avoid memory leaks
    }

    /**
     * Dismisses every DialogFragment that is added to parentFragmentManager, not only ones this
     * fragment opened, and clears the dialog flag first.
     */
    private fun dismissAllDialogs() {
        isDialogVisible = false
        // FragmentManager থেকে সকল ফ্র্যাগমেন্ট নিয়ে আসুন
        val fragments = parentFragmentManager.fragments
        for (fragment in fragments) {
            // যদি ফ্র্যাগমেন্ট একটি DialogFragment হয়, তাহলে এটি ডিসমিস করুন
            if (fragment is DialogFragment && fragment.isAdded) {
                try {
                    // The state-loss variant lets dismissal work even after saved state; any
                    // IllegalStateException is logged, and the loop goes on to the next dialog.
                    fragment.dismissAllowingStateLoss() // নিরাপদভাবে DialogFragment ডিসমিস করুন
                } catch (e: IllegalStateException) {
                    Log.e("DialogDismiss", "Error dismissing dialog: ${e.message}")
                }
            }
        }
    }

    /**
     * With no correct answers it returns home directly, with no dialog; with a used second chance
     * it shows game over; otherwise adContinueShow may offer a second chance.
     */
    private fun endTheGame() {
        // Dismiss any active dialogs before ending the game
        dismissAllDialogs()
        // Handle the end of the game logic based on the correct answers and second chance
        if (DataManager.correctAnswerCount == 0) {
            if (isAdded) {
                val navController = findNavController()
                // Check if the navigation action is valid based on the current destination
                if (isAdded) {
                    // Access the current destination safely
                    val currentDestinationId = navController.currentDestination?.id
                    // Navigates only while the quiz is the current destination, because the action
                    // is defined from the quiz destination and navigating it from elsewhere fails.
                    if (currentDestinationId == R.id.quizFragment) {
                        navController.navigate(R.id.action_quizFragment_to_homeFragment)
                    }
                }
            }
        } else if (DataManager.secondChanceUsed) {
            // A second chance works once per game: setupQuizScreen clears the flag only when a new
            // game starts.
            showGameOverDialog()
        } else adContinueShow()

    }
    // -----------------------------------------------------Dialog Area-----------------------------------------------------

    private fun showPauseGameDialog() {
        // Ensure the fragment is attached to a context and activity
        if (isAdded) {
            // Dialog is not tracked through isDialogVisible, but it still pauses and resumes the
            // timer through the common hooks.
            val pauseGameDialog = PauseGameDialogFragment().apply {
                onDialogShow = {
                    onAnyPopUpShow()
                }
                onDialogDismiss = {
                    onAnyPopUpDismiss()
                }

            }

            // Show the dialog safely using the fragment manager
            if (isAdded && !requireActivity().isFinishing) {
                // Checked again just before showing, so nothing is shown while the activity is
                // finishing.
                pauseGameDialog.show(parentFragmentManager, "PauseGameDialog")
            }
        }
    }

    /**
     * Offers a second chance only when a reward ad is loaded, as reported by
     * DataManager.currentRewardAdLoaded; with none loaded the game ends straight away.
     */
    private fun adContinueShow() {
        if (DataManager.currentRewardAdLoaded == AdProvider.NONE) showGameOverDialog()
        else showSecondChanceDialog()
    }


    /**
     * Offers to continue after a loss; on dismiss, a completed reward video marks the second
     * chance used and moves to a new question, while any other dismissal shows game over.
     */
    private fun showSecondChanceDialog() {
        dismissAllDialogs()
        // Cleared before showing, so only a video completed during this dialog counts.
        DataManager.rewardVideoCompletedFor_2ndChance = false
        // Only show the SecondChance dialog if the fragment is in a valid state
        if (isAdded && isResumed) {
            val secondChanceDialog = SecondChanceDialogFragment().apply {
                // Receives the zero-based rung reached, not correctAnswerCount.
                this.totalCorrect = currentPrizeIndex
                onDialogShow = {
                    onAnyPopUpShow()
                    Log.d("SecondChanceDialog", "Dialog shown")
                }
                onDialogDismiss = {
                    if (DataManager.rewardVideoCompletedFor_2ndChance) {
                        DataManager.secondChanceUsed = true
                        DataManager.rewardVideoCompletedFor_2ndChance = false
                        setQue(true)
                    } else {
                        showGameOverDialog()
                    }
                }
            }

            try {
                secondChanceDialog.show(parentFragmentManager, "SecondChanceDialog")
            } catch (e: Exception) {
                Log.e("QuizFragment", "Error showing SecondChance dialog: ${e.message}")
            }
        } else {
            Log.w("QuizFragment", "Fragment is not added or not resumed, cannot show SecondChance dialog.")
        }
    }

    /**
     * Shows the game-over dialog at most once, since a dialog already present under its tag is not
     * shown again, and then posts navigation to the home destination.
     */
    private fun showGameOverDialog() {
        // Check if the fragment is added and is not in a finishing or destroyed state
        if (isAdded && !requireActivity().isFinishing && !requireActivity().isDestroyed) {
            // Check if the dialog is already shown to prevent re-showing
            if (parentFragmentManager.findFragmentByTag("GameOverDialog") == null) {
                try {
                    // Show the dialog
                    GameOverDialogFragment().show(parentFragmentManager, "GameOverDialog")
                } catch (e: Exception) {
                    Log.e("QuizFragment", "Error showing game over dialog: ${e.message}")
                }
            }
        } else {
            Log.w("QuizFragment", "Fragment is not added or activity is finishing/destroyed, cannot show dialog.")
        }

        // **Post the navigation action after a small delay**
        try {
            // Get the NavController from the Activity
            Handler(Looper.getMainLooper()).postDelayed({
                // Runs 100 ms later whether or not the dialog was shown, using the activity's
                // navigation host instead of this fragment's controller.
                requireActivity().findNavController(R.id.nav_host_fragment)
                    .navigate(R.id.homeFragment)
            }, 100) // Add a small delay (100ms)
        } catch (e: Exception) {
            Log.e("GameOverDialog", "Error during navigation after dismiss: ${e.message}")
        }
    }

    private fun resumeQuiz() {
        Log.d("QuizFragment","Resuming quiz...")
    }
}
