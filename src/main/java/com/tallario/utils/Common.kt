/*
 * Small UI and intent helpers: a typing animation for text, a counting number animation, and
 * opening the app's store page or any link.
 */
package com.tallario.utils

import android.animation.ValueAnimator
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.widget.TextView

object Common {

    /**
     * Shows one more character every speed ms, then calls onFinish. Stops silently once the view
     * has left the window, so a late step does not reach a destroyed screen.
     */
    fun typingEffect(view: TextView, text: String, speed: Long, onFinish: () -> Unit) {
        val handler = Handler(Looper.getMainLooper())
        var index = 0
        handler.post(object : Runnable {
            override fun run() {
                if (!view.isAttachedToWindow) return
                if (index < text.length) {
                    // For "Hi" at 50 ms: "H" at once, "Hi" after 50 ms, onFinish 50 ms later;
                    // empty text calls onFinish on the first step.
                    view.text = text.substring(0, ++index)
                    handler.postDelayed(this, speed)
                } else onFinish()
            }
        })
    }

    fun startCountAnimation(textView: TextView, from: Int, to: Int, durationMs: Long) {
        ValueAnimator.ofInt(from, to).apply {
            duration = durationMs
            addUpdateListener { textView.text = it.animatedValue.toString() }
            start()
        }
    }

    fun rateApp(context: Context) {
        val id = context.packageName
        try {
            // The market link needs a store app; without one the ActivityNotFoundException falls
            // back to the web page for the same package.
            openUrl(context, "market://details?id=$id")
        } catch (e: ActivityNotFoundException) {
            openUrl(context, "https://play.google.com/store/apps/details?id=$id")
        }
    }

    fun openUrl(context: Context, url: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        // Starting an activity from a non-activity context needs a new task.
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }
}
