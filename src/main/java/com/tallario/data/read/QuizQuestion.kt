package com.tallario.data.read

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One row of the bundled quiz.db. The plain columns hold the other language (Bengali), the sec*
 * columns English; correct is "A".."D".
 */
@Entity(tableName = "quiz_questions")
data class QuizQuestion(
    @PrimaryKey val id: Int,
    val qtext: String?,
    val opta: String?,
    val optb: String?,
    val optc: String?,
    val optd: String?,
    val secqtext: String?,
    val secopta: String?,
    val secoptb: String?,
    val secoptc: String?,
    val secoptd: String?,
    val correct: String?
)
