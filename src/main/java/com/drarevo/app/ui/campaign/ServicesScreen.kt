package com.drarevo.app.ui.campaign

import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

// Shared composable lambdas used by the services screen.
@Suppress("UNCHECKED_CAST", "ObjectPropertyName", "ClassName")
internal object `ComposableSingletons$ServicesScreenKt` {
    /**
     * The key passed to composableLambdaInstance must differ from the other lambda's key; false
     * leaves it untracked for recomposition.
     */
    internal val `lambda$1790451337`: (Composer, Int) -> Unit =
        composableLambdaInstance(1790451337, false, { composer: Composer, changed: Int -> }) as (Composer, Int) -> Unit

    /**
     * One shared instance serves every caller instead of being rebuilt on each composition.
     */
    internal val `lambda$1325446861`: (Composer, Int) -> Unit =
        composableLambdaInstance(1325446861, false, { composer: Composer, changed: Int -> }) as (Composer, Int) -> Unit
}
