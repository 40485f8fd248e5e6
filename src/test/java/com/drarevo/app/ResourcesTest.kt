/*
 * Checks under Robolectric, with a plain Application in place of the app's own, that string and
 * array resources from the app and from the Material 3 library resolve through the application
 * context to their expected ids and texts.
 */
package com.drarevo.app

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ResourcesTest {
    @Test fun committedAndLibraryIdsResolve() {
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        assertEquals(0x7f110047, R.string.app_name)
        assertEquals("Drarevo", ctx.getString(R.string.app_name))
        assertEquals("Connect", ctx.getString(R.string.action_connect))
        // Counts how many of the four onboarding step arrays have at least one entry, so one empty
        // array drops the count below 4.
        assertEquals(4, listOf(R.array.onboarding_stage1_steps, R.array.onboarding_stage2_steps,
            R.array.onboarding_stage3_steps, R.array.onboarding_stage4_steps).count { ctx.resources.getStringArray(it).isNotEmpty() })
        // A Material 3 string read through the app's context, so the library's resources must be
        // merged into the test build.
        assertEquals("Dismiss bottom sheet", ctx.getString(androidx.compose.material3.R.string.m3c_bottom_sheet_dismiss_description))
    }
}
