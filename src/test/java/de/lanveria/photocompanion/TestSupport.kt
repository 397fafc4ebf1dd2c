package de.lanveria.photocompanion

import android.content.Context
import androidx.test.core.app.ApplicationProvider

/** Marks the guided tour as done, so a test that is not about the tour starts where it expects. */
fun markTourCompleted() {
    ApplicationProvider.getApplicationContext<Context>()
        .getSharedPreferences("companion_intro_tour", Context.MODE_PRIVATE)
        .edit().putBoolean("companion_tour_completed_v1", true).commit()
}
