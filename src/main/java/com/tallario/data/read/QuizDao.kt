package com.tallario.data.read

import androidx.room.Dao
import androidx.room.Query

@Dao
interface QuizDao {

    @Query("SELECT COUNT(*) FROM quiz_questions")
    fun getTotalQuizCount(): Int

    /** The row at position index (0-based) in id order, or null past the end. */
    @Query("SELECT * FROM quiz_questions ORDER BY id LIMIT 1 OFFSET :index")
    fun getQuizByIndex(index: Int): QuizQuestion?
}
