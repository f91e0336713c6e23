package com.tallario

object CustomConstants {

    /** Prize for each rung of the 15-step ladder. */
    val prizeAmounts = intArrayOf(
        100, 200, 300, 500, 1000, 2000, 4000, 8000,
        16000, 32000, 64000, 125000, 250000, 500000, 1000000
    )

    // Spoken before the question, then before options A, B, C and D.
    val SPEAK_LANG_EN = arrayOf("Question: ", ". Option A: ", ". Option B: ", ". Option C: ", ". Option D: ")
    val SPEAK_LANG_OT = arrayOf("প্রশ্ন: ", "। বিকল্প ক: ", "। বিকল্প খ: ", "। বিকল্প গ: ", "। বিকল্প ঘ: ")
}
