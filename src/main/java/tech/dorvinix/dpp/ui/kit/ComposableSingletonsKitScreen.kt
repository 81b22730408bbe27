package tech.dorvinix.dpp.ui.kit

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/**
 * Holds the single shared lambda used by KitScreen.kt.
 */
internal object `ComposableSingletons$KitScreenKt` {
    internal val `lambda$-1483320625`: Function3<ColumnScope, Composer, Int, Unit> =
        composableLambdaInstance(
            -1483320625,
            false
        ) { _: ColumnScope, composer: Composer, changed: Int ->
            sourceInformation(composer, "C:KitScreen.kt#fz1nob")
            // The body emits no nodes, so a column given this lambda stays empty. The trace start
            // and end below must stay paired even with nothing between them.
            if (composer.shouldExecute(changed and 0x11 != 0x10, changed and 0x01)) {
                if (isTraceInProgress())
                    traceEventStart(
                        -1483320625,
                        changed,
                        -1,
                        "tech.dorvinix.dpp.ui.kit.ComposableSingletons\$KitScreenKt.lambda\$-1483320625.<anonymous> (KitScreen.kt:23)"
                    )
                if (isTraceInProgress())
                    traceEventEnd()
            } else
                composer.skipToGroupEnd()
        } as Function3<ColumnScope, Composer, Int, Unit>
}
