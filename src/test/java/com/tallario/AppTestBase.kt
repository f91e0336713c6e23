/*
 * Shared Robolectric setup: a local HTTP server serves the ads records from a temporary copy, and
 * resetHost restores that file and the static state before each test. Helpers then drive
 * MainActivity: launch waits for the configuration and ad load, play opens the quiz, and answer
 * taps the right or a wrong option for the question on screen.
 */
package com.tallario

import android.media.MediaPlayer
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.navigation.findNavController
import airtable.AirtableServer
import com.tallario.data.read.AppDatabase
import com.tallario.data.read.QuizQuestion
import com.tallario.online_data.apimodels.AppConfigurationsSingleton
import com.tallario.utils.AdProvider
import com.tallario.utils.manger.DataManager
import com.tallario.utils.manger.SoundManager
import com.unity3d.ads.UnityAds
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowMediaPlayer
import java.io.File
import java.nio.file.Files
import java.time.Duration
import java.util.concurrent.Executors

/** The Airtable stand-in, started once per sandbox on a copy of stubs/airtable that tests may change. */
object Airtable {
    /**
     * Tests edit the copy in this directory, never the file under stubs/airtable.
     */
    val dir: File = Files.createTempDirectory("airtable").toFile()
    val records = File(dir, "AdsData.json")
    val server: AirtableServer by lazy {
        // Port 0 lets the server pick a free port; its address is published as a system property,
        // and lazy defers the start to the first test that touches it.
        AirtableServer.start(0, dir).also { System.setProperty("airtable.baseUrl", it.baseUrl()) }
    }
}

@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {
    lateinit var activity: MainActivity
    lateinit var controller: ActivityController<MainActivity>
    val context get() = RuntimeEnvironment.getApplication()

    @Before fun resetHost() {
        // Restoring the file each time undoes edits such as the ads-off rewrite.
        File("stubs/airtable/AdsData.json").copyTo(Airtable.records, overwrite = true)
        Airtable.server
        // Every played media file reports an hour-long duration and prepares with no delay.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(3_600_000, 0) }
        // Static state outlives a test in the same process, so the ads, score and second-chance
        // fields start clean.
        AppConfigurationsSingleton.adsData = null
        UnityAds.initialized = false
        UnityAds.loadedPlacements.clear()
        DataManager.currentRewardAdLoaded = AdProvider.NONE
        DataManager.correctAnswerCount = 0
        DataManager.secondChanceUsed = false
        // Closing and clearing the private singleton lets the next getInstance open a fresh
        // database.
        AppDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }.let {
            (it.get(null) as AppDatabase?)?.close()
            it.set(null, null)
        }
    }

    @After fun releaseSound() = SoundManager.releaseResources()

    fun music() = SoundManager::class.java.getDeclaredField("backgroundMusic")
        .apply { isAccessible = true }.get(SoundManager) as MediaPlayer?

    fun idle() = shadowOf(Looper.getMainLooper()).idle()
    fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Waits on the real clock, since the fetch and the database run on other threads: the main
     * looper is drained, the check made, then a 10 ms sleep, failing after 10 seconds.
     */
    fun idleUntil(what: String, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < deadline) {
            idle()
            if (done()) return
            Thread.sleep(10)
        }
        fail("timed out waiting for $what")
    }

    /** Launches MainActivity and waits for its start: the configuration fetch and, with ads on, the rewarded ad. */
    fun launch(adsExpected: Boolean = true): MainActivity {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = controller.get()
        idleUntil("the remote configuration") {
            // With ads on, the loaded rewarded ad marks the end of start; with ads off, the stored
            // configuration does.
            if (adsExpected) DataManager.currentRewardAdLoaded == AdProvider.UNITY
            else AppConfigurationsSingleton.adsData != null
        }
        return activity
    }

    /** The app goes to the background and comes back, as when a full-screen ad closes. */
    fun restart() { controller.pause().stop().restart().start().resume(); idle() }

    val nav get() = activity.findNavController(R.id.nav_host_fragment)
    /**
     * The nav host's first non-dialog child is the screen currently shown.
     */
    val screen: Fragment get() = activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!
        .childFragmentManager.fragments.first { it !is DialogFragment }
    fun dialog(tag: String) = screen.parentFragmentManager.findFragmentByTag(tag) as DialogFragment?
    fun <T : View> view(id: Int): T = activity.findViewById(id) ?: dialogView(id)
    private fun <T : View> dialogView(id: Int): T = screen.parentFragmentManager.fragments
        .filterIsInstance<DialogFragment>().firstNotNullOf { it.dialog?.findViewById<T>(id) }
    fun click(id: Int) { view<View>(id).performClick(); idle() }
    fun text(id: Int) = view<TextView>(id).text.toString()

    /** Opens the quiz from the home screen and waits until the question and its four options are typed out. */
    fun play(): MainActivity {
        if (!::activity.isInitialized) launch()
        click(R.id.btnPlay)
        awaitQuestion()
        return activity
    }

    fun awaitQuestion() {
        idleUntil("a question") { view<TextView>(R.id.tvQuizText).text.isNotEmpty() }
        idleFor(8_000)
    }

    fun questions(): List<QuizQuestion> = Executors.newSingleThreadExecutor().let { io ->
        io.submit<List<QuizQuestion>> {
            val dao = AppDatabase.getInstance(context).quizDao()
            (0 until dao.getTotalQuizCount()).map { dao.getQuizByIndex(it)!! }
        }.get().also { io.shutdown() }
    }

    /** The question on screen, looked up in the bundled database by its English text. */
    fun shown(): QuizQuestion = questions().first { it.secqtext == text(R.id.tvQuizText) }

    fun optionFor(letter: String) = listOf(R.id.ivOptionImg1, R.id.ivOptionImg2, R.id.ivOptionImg3, R.id.ivOptionImg4)["ABCD".indexOf(letter)]

    fun answer(right: Boolean) {
        val correct = shown().correct!!
        // A wrong answer takes the first other letter: correct "A" gives B, and any other gives A.
        click(optionFor(if (right) correct else "ABCD".first { it.toString() != correct }.toString()))
        idleFor(2_100)
    }
}
