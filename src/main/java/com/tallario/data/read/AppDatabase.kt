/*
 * Opens the one Room database of quiz questions, built once from the bundled quiz.db and shared
 * through getInstance; quizDao gives its queries.
 */
package com.tallario.data.read

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = [QuizQuestion::class], version = 1, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {

    abstract fun quizDao(): QuizDao

    companion object {
        @Volatile
        private var instance: AppDatabase? = null

        /** The questions come from the bundled assets/quiz.db, copied on first open. */
        fun getInstance(context: Context): AppDatabase =
            instance ?: synchronized(this) {
                // Checked again inside the lock so two threads racing past the first check build
                // only one database; the application context keeps no activity alive.
                instance ?: Room.databaseBuilder(context.applicationContext, AppDatabase::class.java, "quiz.db")
                    .createFromAsset("quiz.db")
                    .build()
                    .also { instance = it }
            }
    }
}
