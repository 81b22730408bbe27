package tech.dorvinix.dpp.ui.kit

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.RowScopeInstance
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.rowMeasurePolicy
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Applier
import androidx.compose.runtime.Composer
import androidx.compose.runtime.CompositionLocalMap
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidedValue
import androidx.compose.runtime.Updater
import androidx.compose.runtime.currentCompositeKeyHashCode
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.invalidApplier
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.materializeModifier
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.platform.LocalInspectionMode
import tech.dorvinix.dpp.api.Wire

/**
 * Holds one shared instance of each composable lambda the previews pass as content, built once
 * when the object initializes. Each property's key is the first composableLambdaInstance argument,
 * repeated in traceEventStart, and it must stay unique here because it identifies the group the
 * lambda opens. Bodies read sibling properties only when they run, after initialization, so a
 * lambda may refer to one declared further down.
 */
internal object `ComposableSingletons$KitPreviewsKt` {
    /**
     * Content of the Success block in the tone sample. The second argument is false (untracked)
     * because the body captures no values.
     */
    internal val `lambda$551827654`: Function3<ColumnScope, Composer, Int, Unit> =
        composableLambdaInstance(
            551827654,
            false
        ) { _: ColumnScope, composer: Composer, changed: Int ->
            sourceInformation(composer, "C68@2361L43:KitPreviews.kt#fz1nob")
            // Bit 0 of changed is the force flag, and the higher bits describe the arguments. The
            // body is skipped only when changed masked with 0x11 reads exactly 0x10 and the
            // composer agrees. A forced call (bit 0 set) can never read 0x10, so it always runs.
            if (composer.shouldExecute(changed and 0x11 != 0x10, changed and 0x01)) {
                if (isTraceInProgress())
                    traceEventStart(
                        551827654,
                        changed,
                        -1,
                        "tech.dorvinix.dpp.ui.kit.ComposableSingletons\$KitPreviewsKt.lambda\$551827654.<anonymous> (KitPreviews.kt:68)"
                    )
                // The last int is a default mask with one bit per argument. 0x3FFFE is 2^18 − 2,
                // so bits 1 to 17 are set and only the text (bit 0) comes from this call. The
                // other seventeen positions use Text's own defaults. In the first change int, 0x6
                // marks the text as static (bits 1–3 hold 0b110).
                Text(
                    "Записано: замена фильтра 12.09.2026",
                    null,
                    0L,
                    null,
                    0L,
                    null,
                    null,
                    null,
                    0L,
                    null,
                    null,
                    0L,
                    0,
                    false,
                    0,
                    0,
                    null,
                    null,
                    composer,
                    0x6,
                    0,
                    0x3FFFE
                )
                if (isTraceInProgress())
                    traceEventEnd()
            } else
                composer.skipToGroupEnd()
        } as Function3<ColumnScope, Composer, Int, Unit>

    internal val `lambda$982744455`: Function3<ColumnScope, Composer, Int, Unit> =
        composableLambdaInstance(
            982744455,
            false
        ) { _: ColumnScope, composer: Composer, changed: Int ->
            sourceInformation(composer, "C69@2438L42:KitPreviews.kt#fz1nob")
            if (composer.shouldExecute(changed and 0x11 != 0x10, changed and 0x01)) {
                if (isTraceInProgress())
                    traceEventStart(
                        982744455,
                        changed,
                        -1,
                        "tech.dorvinix.dpp.ui.kit.ComposableSingletons\$KitPreviewsKt.lambda\$982744455.<anonymous> (KitPreviews.kt:69)"
                    )
                Text(
                    "Срок гарантии истекает через месяц",
                    null,
                    0L,
                    null,
                    0L,
                    null,
                    null,
                    null,
                    0L,
                    null,
                    null,
                    0L,
                    0,
                    false,
                    0,
                    0,
                    null,
                    null,
                    composer,
                    0x6,
                    0,
                    0x3FFFE
                )
                if (isTraceInProgress())
                    traceEventEnd()
            } else
                composer.skipToGroupEnd()
        } as Function3<ColumnScope, Composer, Int, Unit>

    internal val `lambda$1413661256`: Function3<ColumnScope, Composer, Int, Unit> =
        composableLambdaInstance(
            1413661256,
            false
        ) { _: ColumnScope, composer: Composer, changed: Int ->
            sourceInformation(composer, "C70@2513L57:KitPreviews.kt#fz1nob")
            if (composer.shouldExecute(changed and 0x11 != 0x10, changed and 0x01)) {
                if (isTraceInProgress())
                    traceEventStart(
                        1413661256,
                        changed,
                        -1,
                        "tech.dorvinix.dpp.ui.kit.ComposableSingletons\$KitPreviewsKt.lambda\$1413661256.<anonymous> (KitPreviews.kt:70)"
                    )
                Text(
                    "Не удалось сохранить. Введённое осталось в форме.",
                    null,
                    0L,
                    null,
                    0L,
                    null,
                    null,
                    null,
                    0L,
                    null,
                    null,
                    0L,
                    0,
                    false,
                    0,
                    0,
                    null,
                    null,
                    composer,
                    0x6,
                    0,
                    0x3FFFE
                )
                if (isTraceInProgress())
                    traceEventEnd()
            } else
                composer.skipToGroupEnd()
        } as Function3<ColumnScope, Composer, Int, Unit>

    /**
     * Shows the four block tones in a fixed order (Subtle, Success, Warning, Danger), each with
     * one line of text as content.
     */
    internal val `lambda$-66133889`: Function3<ColumnScope, Composer, Int, Unit> =
        composableLambdaInstance(
            -66133889,
            false
        ) { _: ColumnScope, composer: Composer, changed: Int ->
            sourceInformation(composer, "C67@2261L68,68@2334L72,69@2411L71,70@2487L85:KitPreviews.kt#fz1nob")
            if (composer.shouldExecute(changed and 0x11 != 0x10, changed and 0x01)) {
                if (isTraceInProgress())
                    traceEventStart(
                        -66133889,
                        changed,
                        -1,
                        "tech.dorvinix.dpp.ui.kit.ComposableSingletons\$KitPreviewsKt.lambda\$-66133889.<anonymous> (KitPreviews.kt:67)"
                    )
                // Default mask 0x2 leaves the second argument to Block's default. In 0x186, bits
                // 1–3 mark the tone static and bits 7–9 mark the content lambda static.
                Block(BlockTone.Subtle, null, `lambda$-2096371697`, composer, 0x186, 0x2)
                Block(BlockTone.Success, null, `lambda$551827654`, composer, 0x186, 0x2)
                Block(BlockTone.Warning, null, `lambda$982744455`, composer, 0x186, 0x2)
                Block(BlockTone.Danger, null, `lambda$1413661256`, composer, 0x186, 0x2)
                if (isTraceInProgress())
                    traceEventEnd()
            } else
                composer.skipToGroupEnd()
        } as Function3<ColumnScope, Composer, Int, Unit>

    /**
     * BottomNav with Memory as the current place and a callback that ignores its argument.
     */
    internal val `lambda$1192766452`: Function3<ColumnScope, Composer, Int, Unit> =
        composableLambdaInstance(
            1192766452,
            false
        ) { _: ColumnScope, composer: Composer, changed: Int ->
            sourceInformation(composer, "C75@2669L2,75@2642L30:KitPreviews.kt#fz1nob")
            if (composer.shouldExecute(changed and 0x11 != 0x10, changed and 0x01)) {
                if (isTraceInProgress())
                    traceEventStart(
                        1192766452,
                        changed,
                        -1,
                        "tech.dorvinix.dpp.ui.kit.ComposableSingletons\$KitPreviewsKt.lambda\$1192766452.<anonymous> (KitPreviews.kt:75)"
                    )
                val place = NavPlace.Memory
                // The do-nothing callback is remembered, so every recomposition passes the same
                // instance. The marker pair around it must stay matched and keep its own key.
                sourceInformationMarkerStart(composer, -507706730, "CC(remember):KitPreviews.kt#9igjgp")
                var cached = composer.rememberedValue()
                if (cached == Composer.Empty) {
                    cached = { _: NavPlace -> }
                    composer.updateRememberedValue(cached)
                }
                val onNavigate = cached as (NavPlace) -> Unit
                sourceInformationMarkerEnd(composer)
                // 0x36 marks the place and the callback static. Default mask 0x04 hands the third
                // argument to BottomNav's default.
                BottomNav(place, onNavigate, null, composer, 0x36, 0x04)
                if (isTraceInProgress())
                    traceEventEnd()
            } else
                composer.skipToGroupEnd()
        } as Function3<ColumnScope, Composer, Int, Unit>

    /**
     * Button states. Only the bits that are clear in the last mask carry arguments from this call,
     * so calls with identical literals can still differ.
     */
    internal val `lambda$-52352245`: Function3<ColumnScope, Composer, Int, Unit> =
        composableLambdaInstance(
            -52352245,
            false
        ) { _: ColumnScope, composer: Composer, changed: Int ->
            sourceInformation(
                composer,
                "C80@2744L32,81@2781L44,82@2830L49,83@2884L38,84@2927L55,85@2987L26:KitPreviews.kt#fz1nob"
            )
            if (composer.shouldExecute(changed and 0x11 != 0x10, changed and 0x01)) {
                if (isTraceInProgress())
                    traceEventStart(
                        -52352245,
                        changed,
                        -1,
                        "tech.dorvinix.dpp.ui.kit.ComposableSingletons\$KitPreviewsKt.lambda\$-52352245.<anonymous> (KitPreviews.kt:80)"
                    )
                // 0x3C sets bits 2–5, which defaults everything after the click handler.
                PrimaryButton("Сохранить", noop, null, false, false, false, composer, 0x36, 0x3C)
                // 0x2C clears bit 4, so the fifth argument (true) is passed, and 0x6036 marks it
                // static in bits 13–15.
                PrimaryButton("Сохраняю", noop, null, false, true, false, composer, 0x6036, 0x2C)
                // The literals match the first call, but 0x34 clears bit 3, so the fourth argument
                // (false) is passed instead of defaulted, and 0xC36 marks it static. If the
                // callee's default for that position is not false, these two buttons render
                // differently.
                PrimaryButton("Сохранить", noop, null, false, false, false, composer, 0xC36, 0x34)
                SecondaryButton("Добавить фото", noop, null, false, false, false, composer, 0x36, 0x3C)
                // Like the third PrimaryButton, 0x34 passes the fourth argument explicitly, while
                // the call before this one defaults it.
                SecondaryButton("Добавить фото", noop, null, false, false, false, composer, 0xC36, 0x34)
                // 0x1C defaults arguments 2 to 4, so only the label and the click handler are
                // passed.
                LinkButton("Отмена", noop, null, false, 0L, composer, 0x36, 0x1C)
                if (isTraceInProgress())
                    traceEventEnd()
            } else
                composer.skipToGroupEnd()
        } as Function3<ColumnScope, Composer, Int, Unit>

    /**
     * EntryCard variants, followed by three compact cards that share one row.
     */
    internal val `lambda$-827481974`: Function3<ColumnScope, Composer, Int, Unit> =
        composableLambdaInstance(
            -827481974,
            false
        ) { _: ColumnScope, composer: Composer, changed: Int ->
            sourceInformation(composer, "C91@3087L74,92@3166L114,93@3285L36,94@3326L362:KitPreviews.kt#fz1nob")
            if (composer.shouldExecute(changed and 0x11 != 0x10, changed and 0x01)) {
                if (isTraceInProgress())
                    traceEventStart(
                        -827481974,
                        changed,
                        -1,
                        "tech.dorvinix.dpp.ui.kit.ComposableSingletons\$KitPreviewsKt.lambda\$-827481974.<anonymous> (KitPreviews.kt:91)"
                    )
                // 0x54 (bits 2, 4 and 6) defaults the third, fifth and seventh arguments, so the
                // meta text and the icon are passed. 0x30C36 marks argument slots 0, 1, 3 and 5
                // static.
                EntryCard(
                    "Оборудование",
                    noop,
                    null,
                    "12 записей",
                    null,
                    DppIcons.Plug,
                    false,
                    composer,
                    0x30C36,
                    0x54
                )
                // 0x44 also clears bit 4, so EntryTone.Attention is passed and marked static by
                // 0x6000.
                EntryCard(
                    "Ждёт проверки",
                    noop,
                    null,
                    "3 черновика",
                    EntryTone.Attention,
                    DppIcons.ClipboardCheck,
                    false,
                    composer,
                    0x36C36,
                    0x44
                )
                // 0x7C defaults arguments 2 to 6, leaving only the title and the click handler.
                EntryCard(
                    "Без иконки и меты",
                    noop,
                    null,
                    null,
                    null,
                    null,
                    false,
                    composer,
                    0x36,
                    0x7C
                )
                // Inlined Row with spacedBy(s2) arrangement and three stacked cards of equal weight
                val horizontal: Arrangement.Horizontal = Arrangement.spacedBy(DppSpace.s2)
                // Three marker starts open here (Row, Layout, ReusableComposeNode), and two more
                // open for the row content. The five ends further down must close them in reverse
                // order, with endNode placed between the second and the third end.
                sourceInformationMarkerStart(
                    composer,
                    844473419,
                    "CC(Row)N(modifier,horizontalArrangement,verticalAlignment,content)99@5125L58,100@5188L131:Row.kt#2w3rfo"
                )
                val modifier: Modifier = Modifier
                // Passing 6 marks the arrangement argument as static. This policy spaces the cards
                // by s2 and aligns them to the top.
                val policy: MeasurePolicy = rowMeasurePolicy(horizontal, Alignment.Top, composer, 6)
                sourceInformationMarkerStart(
                    composer,
                    -1159599143,
                    "CC(Layout)N(content,modifier,measurePolicy)81@3355L27,84@3521L415:Layout.kt#80mrfh"
                )
                // The key hash, the composition locals and the materialized modifier are all read
                // before startReusableNode. They are then written into the node by the updater
                // below.
                val hashCode = currentCompositeKeyHashCode.hashCode()
                val localMap: CompositionLocalMap = composer.currentCompositionLocalMap
                val materialized = materializeModifier(composer, modifier)
                val constructor = ComposeUiNode.Constructor
                sourceInformationMarkerStart(
                    composer,
                    -553112988,
                    "CC(ReusableComposeNode)N(factory,update,content)410@16216L9:Composables.kt#9igjgp"
                )
                // This check must pass before any node call. invalidApplier is reached only when
                // the composer's applier is not an Applier.
                if (composer.applier !is Applier<*>) {
                    invalidApplier()
                }
                // startReusableNode must be matched by endNode after the three cards, or every
                // group after it would be read at the wrong place.
                composer.startReusableNode()
                // On first composition a new ComposeUiNode is built. On later passes the existing
                // node is reused, and each Updater.set below writes only when its value differs.
                if (composer.inserting) {
                    composer.createNode(constructor)
                } else {
                    composer.useNode()
                }
                val updater = Updater<ComposeUiNode>(composer)
                updater.set(policy, ComposeUiNode.SetMeasurePolicy)
                updater.set(localMap, ComposeUiNode.SetResolvedCompositionLocals)
                updater.set(hashCode, ComposeUiNode.SetCompositeKeyHash)
                // Keep this step in place between the key hash and the modifier, since the updater
                // applies its steps in the order they are written.
                updater.reconcile(ComposeUiNode.ApplyOnDeactivatedNodeAssertion)
                updater.set(materialized, ComposeUiNode.SetModifier)
                sourceInformationMarkerStart(composer, 1456264949, "C101@5233L9:Row.kt#2w3rfo")
                val rowScope: RowScope = RowScopeInstance
                sourceInformationMarkerStart(
                    composer,
                    -1513327782,
                    "C95@3399L87,96@3495L86,97@3590L92:KitPreviews.kt#fz1nob"
                )
                // Each card takes weight(1f) from the row scope, so the width left after the two
                // s2 gaps is split evenly. A row of width W gives each card (W − 2·s2)/3. The
                // modifier is built at every call, so its change bits (7–9) in 0x1B0036 are zero.
                // The icon and the true flag are marked static by 0x30000 and 0x180000. Mask 0x18
                // defaults the fourth and fifth arguments.
                EntryCard(
                    "Работа",
                    noop,
                    with(rowScope) { Modifier.weight(1.0f) },
                    null,
                    null,
                    DppIcons.PenLine,
                    true,
                    composer,
                    0x1B0036,
                    0x18
                )
                EntryCard(
                    "Проблема",
                    noop,
                    with(rowScope) { Modifier.weight(1.0f) },
                    null,
                    null,
                    DppIcons.Bell,
                    true,
                    composer,
                    0x1B0036,
                    0x18
                )
                EntryCard(
                    "Записка",
                    noop,
                    with(rowScope) { Modifier.weight(1.0f) },
                    null,
                    null,
                    DppIcons.NotebookPen,
                    true,
                    composer,
                    0x1B0036,
                    0x18
                )
                // These two ends close the row-content markers that opened last. endNode then
                // closes the node, and the three ends after it close ReusableComposeNode, Layout
                // and Row, in that order.
                sourceInformationMarkerEnd(composer)
                sourceInformationMarkerEnd(composer)
                composer.endNode()
                sourceInformationMarkerEnd(composer)
                sourceInformationMarkerEnd(composer)
                sourceInformationMarkerEnd(composer)
                if (isTraceInProgress())
                    traceEventEnd()
            } else
                composer.skipToGroupEnd()
        } as Function3<ColumnScope, Composer, Int, Unit>

    /**
     * Text field states. Each input keeps its own remembered change callback.
     */
    internal val `lambda$2108983919`: Function3<ColumnScope, Composer, Int, Unit> =
        composableLambdaInstance(
            2108983919,
            false
        ) { _: ColumnScope, composer: Composer, changed: Int ->
            sourceInformation(
                composer,
                "C104@3788L2,104@3762L29,105@3836L2,105@3796L43,106@3879L2,106@3844L75,107@3964L2,107@3924L60,108@4017L2,108@3989L89,109@4099L2,109@4083L19:KitPreviews.kt#fz1nob"
            )
            if (composer.shouldExecute(changed and 0x11 != 0x10, changed and 0x01)) {
                if (isTraceInProgress())
                    traceEventStart(
                        2108983919,
                        changed,
                        -1,
                        "tech.dorvinix.dpp.ui.kit.ComposableSingletons\$KitPreviewsKt.lambda\$2108983919.<anonymous> (KitPreviews.kt:104)"
                    )
                // Each remember site has its own marker key and takes a slot in call order. The
                // cast below relies on that slot holding the callback stored here, so the six
                // sites must stay in step with their inputs.
                sourceInformationMarkerStart(composer, -491016527, "CC(remember):KitPreviews.kt#9igjgp")
                var cached1 = composer.rememberedValue()
                if (cached1 == Composer.Empty) {
                    cached1 = { _: String -> }
                    composer.updateRememberedValue(cached1)
                }
                val onChange1 = cached1 as (String) -> Unit
                sourceInformationMarkerEnd(composer)
                // 0x78 (bits 3–6) defaults the last four arguments. 0x1B6 marks the label, the
                // value and the remembered callback static.
                TextInput(
                    "Название",
                    "",
                    onChange1,
                    null,
                    null,
                    null,
                    false,
                    composer,
                    0x1B6,
                    0x78
                )
                sourceInformationMarkerStart(composer, -491014991, "CC(remember):KitPreviews.kt#9igjgp")
                var cached2 = composer.rememberedValue()
                if (cached2 == Composer.Empty) {
                    cached2 = { _: String -> }
                    composer.updateRememberedValue(cached2)
                }
                val onChange2 = cached2 as (String) -> Unit
                sourceInformationMarkerEnd(composer)
                TextInput(
                    "Название",
                    "Котёл Vaillant",
                    onChange2,
                    null,
                    null,
                    null,
                    false,
                    composer,
                    0x1B6,
                    0x78
                )
                sourceInformationMarkerStart(composer, -491013615, "CC(remember):KitPreviews.kt#9igjgp")
                var cached3 = composer.rememberedValue()
                if (cached3 == Composer.Empty) {
                    cached3 = { _: String -> }
                    composer.updateRememberedValue(cached3)
                }
                val onChange3 = cached3 as (String) -> Unit
                sourceInformationMarkerEnd(composer)
                // 0x68 clears bit 4, so the error text is passed and marked static by 0x6000.
                TextInput(
                    "Серийный номер",
                    "12-",
                    onChange3,
                    null,
                    "Номер короче шести знаков",
                    null,
                    false,
                    composer,
                    0x61B6,
                    0x68
                )
                sourceInformationMarkerStart(composer, -491010895, "CC(remember):KitPreviews.kt#9igjgp")
                var cached4 = composer.rememberedValue()
                if (cached4 == Composer.Empty) {
                    cached4 = { _: String -> }
                    composer.updateRememberedValue(cached4)
                }
                val onChange4 = cached4 as (String) -> Unit
                sourceInformationMarkerEnd(composer)
                // The visible literals match the second input, but 0x38 clears bit 6, so the final
                // false is passed explicitly and marked static by 0x180000 instead of being
                // defaulted.
                TextInput(
                    "Название",
                    "Котёл Vaillant",
                    onChange4,
                    null,
                    null,
                    null,
                    false,
                    composer,
                    0x1801B6,
                    0x38
                )
                sourceInformationMarkerStart(composer, -491009199, "CC(remember):KitPreviews.kt#9igjgp")
                var cached5 = composer.rememberedValue()
                if (cached5 == Composer.Empty) {
                    cached5 = { _: String -> }
                    composer.updateRememberedValue(cached5)
                }
                val onChange5 = cached5 as (String) -> Unit
                sourceInformationMarkerEnd(composer)
                // 0x58 clears bit 5, so the hint text is passed and marked static by 0x30000.
                TextArea(
                    "Что сделали",
                    "",
                    onChange5,
                    null,
                    null,
                    "Например: заменили фильтр грубой очистки",
                    false,
                    composer,
                    0x301B6,
                    0x58
                )
                sourceInformationMarkerStart(composer, -491006575, "CC(remember):KitPreviews.kt#9igjgp")
                var cached6 = composer.rememberedValue()
                if (cached6 == Composer.Empty) {
                    cached6 = { _: String -> }
                    composer.updateRememberedValue(cached6)
                }
                val onChange6 = cached6 as (String) -> Unit
                sourceInformationMarkerEnd(composer)
                // 0x1C defaults arguments 2 to 4, so only the value and the callback are passed.
                NewTagInput(
                    "",
                    onChange6,
                    null,
                    null,
                    false,
                    composer,
                    0x36,
                    0x1C
                )
                if (isTraceInProgress())
                    traceEventEnd()
            } else
                composer.skipToGroupEnd()
        } as Function3<ColumnScope, Composer, Int, Unit>

    /**
     * Two draft inputs, each driven by a Wire.DraftField built in place.
     */
    internal val `lambda$655413995`: Function3<ColumnScope, Composer, Int, Unit> =
        composableLambdaInstance(
            655413995,
            false
        ) { _: ColumnScope, composer: Composer, changed: Int ->
            sourceInformation(composer, "C118@4238L2,115@4177L198,125@4445L2,122@4380L202:KitPreviews.kt#fz1nob")
            if (composer.shouldExecute(changed and 0x11 != 0x10, changed and 0x01)) {
                if (isTraceInProgress())
                    traceEventStart(
                        655413995,
                        changed,
                        -1,
                        "tech.dorvinix.dpp.ui.kit.ComposableSingletons\$KitPreviewsKt.lambda\$655413995.<anonymous> (KitPreviews.kt:115)"
                    )
                sourceInformationMarkerStart(composer, -1507341171, "CC(remember):KitPreviews.kt#9igjgp")
                var cachedModel = composer.rememberedValue()
                if (cachedModel == Composer.Empty) {
                    cachedModel = { _: String -> }
                    composer.updateRememberedValue(cachedModel)
                }
                val onModelChange = cachedModel as (String) -> Unit
                sourceInformationMarkerEnd(composer)
                // 0x1E0 (bits 5–8) defaults the last four arguments. The DraftField is built at
                // every call, so its change bits (10–12) in 0x61B6 are zero rather than static.
                // The strings and the callback are marked static.
                DraftInput(
                    "Модель",
                    "ecoTEC plus",
                    onModelChange,
                    Wire.DraftField(
                        "model",
                        "Модель",
                        "ecoTEC plus",
                        "highlight",
                        "ecoTEC plus VU 246/5-5"
                    ),
                    "С шильдика",
                    null,
                    null,
                    false,
                    false,
                    composer,
                    0x61B6,
                    0x1E0
                )
                sourceInformationMarkerStart(composer, -1507334547, "CC(remember):KitPreviews.kt#9igjgp")
                var cachedVendor = composer.rememberedValue()
                if (cachedVendor == Composer.Empty) {
                    cachedVendor = { _: String -> }
                    composer.updateRememberedValue(cachedVendor)
                }
                val onVendorChange = cachedVendor as (String) -> Unit
                sourceInformationMarkerEnd(composer)
                // The named note argument skips any positional parameters between the fourth and
                // note, so those keep DraftField's defaults.
                DraftInput(
                    "Производитель",
                    "Vaillant",
                    onVendorChange,
                    Wire.DraftField(
                        "vendor",
                        "Производитель",
                        "Vaillant",
                        "prefill",
                        note = "Сверено с документом"
                    ),
                    "С шильдика",
                    null,
                    null,
                    false,
                    false,
                    composer,
                    0x61B6,
                    0x1E0
                )
                if (isTraceInProgress())
                    traceEventEnd()
            } else
                composer.skipToGroupEnd()
        } as Function3<ColumnScope, Composer, Int, Unit>

    /**
     * PickerField shown empty, filled, and empty with error text.
     */
    internal val `lambda$-1797466272`: Function3<ColumnScope, Composer, Int, Unit> =
        composableLambdaInstance(
            -1797466272,
            false
        ) { _: ColumnScope, composer: Composer, changed: Int ->
            sourceInformation(composer, "C134@4658L30,135@4693L45,136@4743L56:KitPreviews.kt#fz1nob")
            if (composer.shouldExecute(changed and 0x11 != 0x10, changed and 0x01)) {
                if (isTraceInProgress())
                    traceEventStart(
                        -1797466272,
                        changed,
                        -1,
                        "tech.dorvinix.dpp.ui.kit.ComposableSingletons\$KitPreviewsKt.lambda\$-1797466272.<anonymous> (KitPreviews.kt:134)"
                    )
                // 0x38 defaults arguments 3 to 5. The label, the value and the click handler are
                // passed and marked static.
                PickerField(
                    "Место",
                    "",
                    noop,
                    null,
                    null,
                    false,
                    composer,
                    0x1B6,
                    0x38
                )
                PickerField(
                    "Место",
                    "Дом / Котельная",
                    noop,
                    null,
                    null,
                    false,
                    composer,
                    0x1B6,
                    0x38
                )
                // 0x28 clears bit 4, so "Выберите место" is passed and marked static by 0x6000.
                PickerField(
                    "Место",
                    "",
                    noop,
                    null,
                    "Выберите место",
                    false,
                    composer,
                    0x61B6,
                    0x28
                )
                if (isTraceInProgress())
                    traceEventEnd()
            } else
                composer.skipToGroupEnd()
        } as Function3<ColumnScope, Composer, Int, Unit>

    /**
     * TagChips over tags, with the ids "t2" and "t4" in the selected set.
     */
    internal val `lambda$-461154585`: Function3<ColumnScope, Composer, Int, Unit> =
        composableLambdaInstance(
            -461154585,
            false
        ) { _: ColumnScope, composer: Composer, changed: Int ->
            sourceInformation(composer, "C141@4902L2,141@4868L37:KitPreviews.kt#fz1nob")
            if (composer.shouldExecute(changed and 0x11 != 0x10, changed and 0x01)) {
                if (isTraceInProgress())
                    traceEventStart(
                        -461154585,
                        changed,
                        -1,
                        "tech.dorvinix.dpp.ui.kit.ComposableSingletons\$KitPreviewsKt.lambda\$-461154585.<anonymous> (KitPreviews.kt:141)"
                    )
                val available = tags
                val selected = setOf("t2", "t4")
                sourceInformationMarkerStart(composer, -787923543, "CC(remember):KitPreviews.kt#9igjgp")
                var cached = composer.rememberedValue()
                if (cached == Composer.Empty) {
                    cached = { _: String -> }
                    composer.updateRememberedValue(cached)
                }
                val onToggle = cached as (String) -> Unit
                sourceInformationMarkerEnd(composer)
                // tags gets no bits in 0x1B0 (bits 1–3 are zero), while the selection set and the
                // callback are marked static. 0x18 defaults the last two arguments.
                TagChips(
                    available,
                    selected,
                    onToggle,
                    null,
                    false,
                    composer,
                    0x1B0,
                    0x18
                )
                if (isTraceInProgress())
                    traceEventEnd()
            } else
                composer.skipToGroupEnd()
        } as Function3<ColumnScope, Composer, Int, Unit>

    /**
     * ListCard variants: full, bare, and with actions.
     */
    internal val `lambda$-447504410`: Function3<ColumnScope, Composer, Int, Unit> =
        composableLambdaInstance(
            -447504410,
            false
        ) { _: ColumnScope, composer: Composer, changed: Int ->
            sourceInformation(composer, "C146@4978L276,153@5259L36,154@5300L159:KitPreviews.kt#fz1nob")
            if (composer.shouldExecute(changed and 0x11 != 0x10, changed and 0x01)) {
                if (isTraceInProgress())
                    traceEventStart(
                        -447504410,
                        changed,
                        -1,
                        "tech.dorvinix.dpp.ui.kit.ComposableSingletons\$KitPreviewsKt.lambda\$-447504410.<anonymous> (KitPreviews.kt:146)"
                    )
                // The meta list is built at every call, so its bits (13–15) in 0x30C36 are zero.
                // 0x44 defaults the third and seventh arguments, so this card gets the cover
                // lambda but no actions.
                ListCard(
                    "Котёл Vaillant ecoTEC plus",
                    noop,
                    null,
                    "Отопление",
                    listOf(
                        MetaPart("Котельная", noop),
                        MetaPart("гарантия до 2028"),
                        MetaPart("")
                    ),
                    `lambda$2085393478`,
                    null,
                    composer,
                    0x30C36,
                    0x44
                )
                // 0x7C leaves only the title and the click handler.
                ListCard(
                    "Без обложки и меты",
                    noop,
                    null,
                    null,
                    null,
                    null,
                    null,
                    composer,
                    0x36,
                    0x7C
                )
                // 0x2C passes the meta list and the actions lambda but defaults the fourth and
                // sixth arguments. 0x180000 marks the actions lambda static.
                ListCard(
                    "С действиями",
                    noop,
                    null,
                    null,
                    listOf(MetaPart("Кухня")),
                    null,
                    `lambda$626690413`,
                    composer,
                    0x180036,
                    0x2C
                )
                if (isTraceInProgress())
                    traceEventEnd()
            } else
                composer.skipToGroupEnd()
        } as Function3<ColumnScope, Composer, Int, Unit>

    /**
     * Cover content for the first ListCard: a box that fills its slot with the success background
     * colour. Box receives 0 as its change int, so the modifier is not marked static.
     */
    internal val `lambda$2085393478`: Function2<Composer, Int, Unit> = composableLambdaInstance(
        2085393478,
        false
    ) { composer: Composer, changed: Int ->
        sourceInformation(composer, "C151@5227L6,151@5185L60:KitPreviews.kt#fz1nob")
        // This lambda has no scope argument, so the mask is 0x03 and the body is skipped only on
        // exactly 0x02. Bit 0 still forces a run.
        if (composer.shouldExecute(changed and 0x03 != 0x02, changed and 0x01)) {
            if (isTraceInProgress())
                traceEventStart(
                    2085393478,
                    changed,
                    -1,
                    "tech.dorvinix.dpp.ui.kit.ComposableSingletons\$KitPreviewsKt.lambda\$2085393478.<anonymous> (KitPreviews.kt:151)"
                )
            Box(
                Modifier
                    .fillMaxSize()
                    .background(Dpp.colors.bgSuccess), composer, 0
            )
            if (isTraceInProgress())
                traceEventEnd()
        } else
            composer.skipToGroupEnd()
    } as Function2<Composer, Int, Unit>

    /**
     * Actions content for the third ListCard: one link button with the same masks as the other
     * LinkButton.
     */
    internal val `lambda$626690413`: Function2<Composer, Int, Unit> = composableLambdaInstance(
        626690413,
        false
    ) { composer: Composer, changed: Int ->
        sourceInformation(composer, "C158@5410L40:KitPreviews.kt#fz1nob")
        if (composer.shouldExecute(changed and 0x03 != 0x02, changed and 0x01)) {
            if (isTraceInProgress())
                traceEventStart(
                    626690413,
                    changed,
                    -1,
                    "tech.dorvinix.dpp.ui.kit.ComposableSingletons\$KitPreviewsKt.lambda\$626690413.<anonymous> (KitPreviews.kt:158)"
                )
            LinkButton(
                "Отметить выполненным",
                noop,
                null,
                false,
                0L,
                composer,
                0x36,
                0x1C
            )
            if (isTraceInProgress())
                traceEventEnd()
        } else
            composer.skipToGroupEnd()
    } as Function2<Composer, Int, Unit>

    /**
     * Progress as the preview host provides LocalInspectionMode.
     */
    internal val `lambda$971705063`: Function3<ColumnScope, Composer, Int, Unit> =
        composableLambdaInstance(
            971705063,
            false
        ) { _: ColumnScope, composer: Composer, changed: Int ->
            sourceInformation(composer, "C164@5528L30:KitPreviews.kt#fz1nob")
            if (composer.shouldExecute(changed and 0x11 != 0x10, changed and 0x01)) {
                if (isTraceInProgress())
                    traceEventStart(
                        971705063,
                        changed,
                        -1,
                        "tech.dorvinix.dpp.ui.kit.ComposableSingletons\$KitPreviewsKt.lambda\$971705063.<anonymous> (KitPreviews.kt:164)"
                    )
                // Default mask 0x06 (bits 1 and 2) hands the second and third arguments to
                // Progress's defaults.
                Progress("Загружаю карточку…", null, 0L, composer, 0x06, 0x06)
                if (isTraceInProgress())
                    traceEventEnd()
            } else
                composer.skipToGroupEnd()
        } as Function3<ColumnScope, Composer, Int, Unit>

    /**
     * The same Progress call, but it runs only inside the provider in the lambda below.
     */
    internal val `lambda$471866421`: Function2<Composer, Int, Unit> = composableLambdaInstance(
        471866421,
        false
    ) { composer: Composer, changed: Int ->
        sourceInformation(composer, "C170@5736L30:KitPreviews.kt#fz1nob")
        if (composer.shouldExecute(changed and 0x03 != 0x02, changed and 0x01)) {
            if (isTraceInProgress())
                traceEventStart(
                    471866421,
                    changed,
                    -1,
                    "tech.dorvinix.dpp.ui.kit.ComposableSingletons\$KitPreviewsKt.lambda\$471866421.<anonymous> (KitPreviews.kt:170)"
                )
            Progress("Загружаю карточку…", null, 0L, composer, 0x06, 0x06)
            if (isTraceInProgress())
                traceEventEnd()
        } else
            composer.skipToGroupEnd()
    } as Function2<Composer, Int, Unit>

    /**
     * Placed beside the plain Progress sample so the two inspection-mode values can be compared.
     */
    internal val `lambda$1293580149`: Function3<ColumnScope, Composer, Int, Unit> =
        composableLambdaInstance(
            1293580149,
            false
        ) { _: ColumnScope, composer: Composer, changed: Int ->
            sourceInformation(composer, "C169@5642L26,170@5673L95:KitPreviews.kt#fz1nob")
            if (composer.shouldExecute(changed and 0x11 != 0x10, changed and 0x01)) {
                if (isTraceInProgress())
                    traceEventStart(
                        1293580149,
                        changed,
                        -1,
                        "tech.dorvinix.dpp.ui.kit.ComposableSingletons\$KitPreviewsKt.lambda\$1293580149.<anonymous> (KitPreviews.kt:169)"
                    )
                Text(
                    "До порога — пусто:",
                    null,
                    0L,
                    null,
                    0L,
                    null,
                    null,
                    null,
                    0L,
                    null,
                    null,
                    0L,
                    0,
                    false,
                    0,
                    0,
                    null,
                    null,
                    composer,
                    0x6,
                    0,
                    0x3FFFE
                )
                // Providing false makes LocalInspectionMode read false inside the content, so this
                // Progress takes the path it would take outside a preview. The other Progress
                // samples see whatever the host provides. The value 0x30 marks the content lambda
                // static and is combined with ProvidedValue's stability bits.
                CompositionLocalProvider(
                    LocalInspectionMode provides false,
                    `lambda$471866421`,
                    composer,
                    0x30 or ProvidedValue.`$stable`
                )
                if (isTraceInProgress())
                    traceEventEnd()
            } else
                composer.skipToGroupEnd()
        } as Function3<ColumnScope, Composer, Int, Unit>

    /**
     * 0x2 defaults the modifier. The Header is built at every call, so its bits in the change int
     * are zero.
     */
    internal val `lambda$-1885485957`: Function3<ColumnScope, Composer, Int, Unit> =
        composableLambdaInstance(
            -1885485957,
            false
        ) { _: ColumnScope, composer: Composer, changed: Int ->
            sourceInformation(composer, "C176@5845L276:KitPreviews.kt#fz1nob")
            if (composer.shouldExecute(changed and 0x11 != 0x10, changed and 0x01)) {
                if (isTraceInProgress())
                    traceEventStart(
                        -1885485957,
                        changed,
                        -1,
                        "tech.dorvinix.dpp.ui.kit.ComposableSingletons\$KitPreviewsKt.lambda\$-1885485957.<anonymous> (KitPreviews.kt:176)"
                    )
                ScreenHeader(
                    Header(
                        BackLink("Память", noop),
                        "Оборудование",
                        "Котёл Vaillant ecoTEC plus",
                        "Настенный газовый, двухконтурный",
                        "Записано 12.09.2026"
                    ),
                    null,
                    composer,
                    0,
                    0x2
                )
                if (isTraceInProgress())
                    traceEventEnd()
            } else
                composer.skipToGroupEnd()
        } as Function3<ColumnScope, Composer, Int, Unit>

    /**
     * A whole screen: header, primary entry, nav bar with Home as current, and two entry cards as
     * content.
     */
    internal val `lambda$1703270089`: Function2<Composer, Int, Unit> = composableLambdaInstance(
        1703270089,
        false
    ) { composer: Composer, changed: Int ->
        sourceInformation(composer, "C193@6424L2,190@6198L417:KitPreviews.kt#fz1nob")
        if (composer.shouldExecute(changed and 0x03 != 0x02, changed and 0x01)) {
            if (isTraceInProgress())
                traceEventStart(
                    1703270089,
                    changed,
                    -1,
                    "tech.dorvinix.dpp.ui.kit.ComposableSingletons\$KitPreviewsKt.lambda\$1703270089.<anonymous> (KitPreviews.kt:190)"
                )
            val header = Header(title = "Дом на Лесной", subtitle = "Главная")
            val entry = PrimaryEntry(
                title = "Снять шильдик",
                description = "Распознаем и заполним карточку",
                icon = DppIcons.ScanLine,
                onClick = noop
            )
            val place = NavPlace.Home
            sourceInformationMarkerStart(composer, 460023179, "CC(remember):KitPreviews.kt#9igjgp")
            var cached = composer.rememberedValue()
            if (cached == Composer.Empty) {
                cached = { _: NavPlace -> }
                composer.updateRememberedValue(cached)
            }
            val onNavigate = cached as (NavPlace) -> Unit
            sourceInformationMarkerEnd(composer)
            // 0x08 defaults the fourth argument. Only the content lambda is marked static
            // (0x6000), since the header, the entry and the NavBar are built in this body.
            KitScreen(
                header,
                entry,
                NavBar(place, onNavigate),
                null,
                `lambda$-2000682490`,
                composer,
                0x6000,
                0x08
            )
            if (isTraceInProgress())
                traceEventEnd()
        } else
            composer.skipToGroupEnd()
    } as Function2<Composer, Int, Unit>

    /**
     * Body content of the screen above.
     */
    internal val `lambda$-2000682490`: Function3<ColumnScope, Composer, Int, Unit> =
        composableLambdaInstance(
            -2000682490,
            false
        ) { _: ColumnScope, composer: Composer, changed: Int ->
            sourceInformation(composer, "C195@6444L82,196@6535L74:KitPreviews.kt#fz1nob")
            if (composer.shouldExecute(changed and 0x11 != 0x10, changed and 0x01)) {
                if (isTraceInProgress())
                    traceEventStart(
                        -2000682490,
                        changed,
                        -1,
                        "tech.dorvinix.dpp.ui.kit.ComposableSingletons\$KitPreviewsKt.lambda\$-2000682490.<anonymous> (KitPreviews.kt:195)"
                    )
                // 0x64 (bits 2, 5 and 6) defaults the modifier, the icon and the flag. The
                // Attention tone is passed and marked static by 0x6000.
                EntryCard(
                    "Ждёт проверки",
                    noop,
                    null,
                    "3 черновика",
                    EntryTone.Attention,
                    null,
                    false,
                    composer,
                    0x6C36,
                    0x64
                )
                EntryCard(
                    "Оборудование",
                    noop,
                    null,
                    "12 записей",
                    null,
                    DppIcons.Plug,
                    false,
                    composer,
                    0x30C36,
                    0x54
                )
                if (isTraceInProgress())
                    traceEventEnd()
            } else
                composer.skipToGroupEnd()
        } as Function3<ColumnScope, Composer, Int, Unit>

    /**
     * PickerSheet over places, with "p2" passed as the fourth argument.
     */
    internal val `lambda$-1774275622`: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -1774275622,
        false
    ) { composer: Composer, changed: Int ->
        sourceInformation(composer, "C202@6710L2,202@6690L63:KitPreviews.kt#fz1nob")
        if (composer.shouldExecute(changed and 0x03 != 0x02, changed and 0x01)) {
            if (isTraceInProgress())
                traceEventStart(
                    -1774275622,
                    changed,
                    -1,
                    "tech.dorvinix.dpp.ui.kit.ComposableSingletons\$KitPreviewsKt.lambda\$-1774275622.<anonymous> (KitPreviews.kt:202)"
                )
            val items = places
            sourceInformationMarkerStart(composer, 23144476, "CC(remember):KitPreviews.kt#9igjgp")
            var cached = composer.rememberedValue()
            if (cached == Composer.Empty) {
                cached = { _: PickerItem -> }
                composer.updateRememberedValue(cached)
            }
            val onSelect = cached as (PickerItem) -> Unit
            sourceInformationMarkerEnd(composer)
            // Mask 0 means nothing is defaulted. places is unmarked in 0x6DB0, while the next four
            // arguments are marked static.
            PickerSheet(
                items,
                onSelect,
                noop,
                "p2",
                noop,
                composer,
                0x6DB0,
                0
            )
            if (isTraceInProgress())
                traceEventEnd()
        } else
            composer.skipToGroupEnd()
    } as Function2<Composer, Int, Unit>

    /**
     * Delete confirmation dialog. Every handler here is noop.
     */
    internal val `lambda$-956664729`: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -956664729,
        false
    ) { composer: Composer, changed: Int ->
        sourceInformation(composer, "C207@6832L317:KitPreviews.kt#fz1nob")
        if (composer.shouldExecute(changed and 0x03 != 0x02, changed and 0x01)) {
            if (isTraceInProgress())
                traceEventStart(
                    -956664729,
                    changed,
                    -1,
                    "tech.dorvinix.dpp.ui.kit.ComposableSingletons\$KitPreviewsKt.lambda\$-956664729.<anonymous> (KitPreviews.kt:207)"
                )
            // 0x3F94 sets bits 2, 4 and 7–13. The dismiss handler, the confirm button, the dismiss
            // button, the title and the text come from this call, and AlertDialog's defaults fill
            // the rest. 0x1B0C36 marks all five supplied arguments static.
            AlertDialog(
                noop,
                `lambda$881613487`,
                null,
                `lambda$951261361`,
                null,
                `lambda$1020909235`,
                `lambda$1055733172`,
                null,
                0L,
                0L,
                0L,
                0L,
                0.0f,
                null,
                composer,
                0x1B0C36,
                0,
                0x3F94
            )
            if (isTraceInProgress())
                traceEventEnd()
        } else
            composer.skipToGroupEnd()
    } as Function2<Composer, Int, Unit>

    internal val `lambda$37179692`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            37179692,
            false
        ) { _: RowScope, composer: Composer, changed: Int ->
            sourceInformation(composer, "C209@6923L15:KitPreviews.kt#fz1nob")
            if (composer.shouldExecute(changed and 0x11 != 0x10, changed and 0x01)) {
                if (isTraceInProgress())
                    traceEventStart(
                        37179692,
                        changed,
                        -1,
                        "tech.dorvinix.dpp.ui.kit.ComposableSingletons\$KitPreviewsKt.lambda\$37179692.<anonymous> (KitPreviews.kt:209)"
                    )
                Text(
                    "Удалить",
                    null,
                    0L,
                    null,
                    0L,
                    null,
                    null,
                    null,
                    0L,
                    null,
                    null,
                    0L,
                    0,
                    false,
                    0,
                    0,
                    null,
                    null,
                    composer,
                    0x6,
                    0,
                    0x3FFFE
                )
                if (isTraceInProgress())
                    traceEventEnd()
            } else
                composer.skipToGroupEnd()
        } as Function3<RowScope, Composer, Int, Unit>

    /**
     * Confirm button. 0x1FE defaults arguments 1 to 8, so only onClick and the content are passed.
     * 0x30000006 marks both static (bits 1–3 and 28–30).
     */
    internal val `lambda$881613487`: Function2<Composer, Int, Unit> = composableLambdaInstance(
        881613487,
        false
    ) { composer: Composer, changed: Int ->
        sourceInformation(composer, "C209@6904L36:KitPreviews.kt#fz1nob")
        if (composer.shouldExecute(changed and 0x03 != 0x02, changed and 0x01)) {
            if (isTraceInProgress())
                traceEventStart(
                    881613487,
                    changed,
                    -1,
                    "tech.dorvinix.dpp.ui.kit.ComposableSingletons\$KitPreviewsKt.lambda\$881613487.<anonymous> (KitPreviews.kt:209)"
                )
            TextButton(
                noop,
                null,
                false,
                null,
                null,
                null,
                null,
                null,
                null,
                `lambda$37179692`,
                composer,
                0x30000006,
                0x1FE
            )
            if (isTraceInProgress())
                traceEventEnd()
        } else
            composer.skipToGroupEnd()
    } as Function2<Composer, Int, Unit>

    internal val `lambda$106827566`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            106827566,
            false
        ) { _: RowScope, composer: Composer, changed: Int ->
            sourceInformation(composer, "C210@6989L14:KitPreviews.kt#fz1nob")
            if (composer.shouldExecute(changed and 0x11 != 0x10, changed and 0x01)) {
                if (isTraceInProgress())
                    traceEventStart(
                        106827566,
                        changed,
                        -1,
                        "tech.dorvinix.dpp.ui.kit.ComposableSingletons\$KitPreviewsKt.lambda\$106827566.<anonymous> (KitPreviews.kt:210)"
                    )
                Text(
                    "Отмена",
                    null,
                    0L,
                    null,
                    0L,
                    null,
                    null,
                    null,
                    0L,
                    null,
                    null,
                    0L,
                    0,
                    false,
                    0,
                    0,
                    null,
                    null,
                    composer,
                    0x6,
                    0,
                    0x3FFFE
                )
                if (isTraceInProgress())
                    traceEventEnd()
            } else
                composer.skipToGroupEnd()
        } as Function3<RowScope, Composer, Int, Unit>

    /**
     * Dismiss button, using the same masks as the confirm button.
     */
    internal val `lambda$951261361`: Function2<Composer, Int, Unit> = composableLambdaInstance(
        951261361,
        false
    ) { composer: Composer, changed: Int ->
        sourceInformation(composer, "C210@6970L35:KitPreviews.kt#fz1nob")
        if (composer.shouldExecute(changed and 0x03 != 0x02, changed and 0x01)) {
            if (isTraceInProgress())
                traceEventStart(
                    951261361,
                    changed,
                    -1,
                    "tech.dorvinix.dpp.ui.kit.ComposableSingletons\$KitPreviewsKt.lambda\$951261361.<anonymous> (KitPreviews.kt:210)"
                )
            TextButton(
                noop,
                null,
                false,
                null,
                null,
                null,
                null,
                null,
                null,
                `lambda$106827566`,
                composer,
                0x30000006,
                0x1FE
            )
            if (isTraceInProgress())
                traceEventEnd()
        } else
            composer.skipToGroupEnd()
    } as Function2<Composer, Int, Unit>

    internal val `lambda$1020909235`: Function2<Composer, Int, Unit> = composableLambdaInstance(
        1020909235,
        false
    ) { composer: Composer, changed: Int ->
        sourceInformation(composer, "C211@7027L23:KitPreviews.kt#fz1nob")
        if (composer.shouldExecute(changed and 0x03 != 0x02, changed and 0x01)) {
            if (isTraceInProgress())
                traceEventStart(
                    1020909235,
                    changed,
                    -1,
                    "tech.dorvinix.dpp.ui.kit.ComposableSingletons\$KitPreviewsKt.lambda\$1020909235.<anonymous> (KitPreviews.kt:211)"
                )
            Text("Удалить запись?", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0x6, 0, 0x3FFFE)
            if (isTraceInProgress())
                traceEventEnd()
        } else
            composer.skipToGroupEnd()
    } as Function2<Composer, Int, Unit>

    internal val `lambda$1055733172`: Function2<Composer, Int, Unit> = composableLambdaInstance(
        1055733172,
        false
    ) { composer: Composer, changed: Int ->
        sourceInformation(composer, "C212@7071L69:KitPreviews.kt#fz1nob")
        if (composer.shouldExecute(changed and 0x03 != 0x02, changed and 0x01)) {
            if (isTraceInProgress())
                traceEventStart(
                    1055733172,
                    changed,
                    -1,
                    "tech.dorvinix.dpp.ui.kit.ComposableSingletons\$KitPreviewsKt.lambda\$1055733172.<anonymous> (KitPreviews.kt:212)"
                )
            // 0x3FFFC also clears bit 1, so the fillMaxWidth modifier is used. 0x36 marks it
            // static together with the text.
            Text(
                "История работ и документы останутся.",
                Modifier.fillMaxWidth(),
                0L,
                null,
                0L,
                null,
                null,
                null,
                0L,
                null,
                null,
                0L,
                0,
                false,
                0,
                0,
                null,
                null,
                composer,
                0x36,
                0,
                0x3FFFC
            )
            if (isTraceInProgress())
                traceEventEnd()
        } else
            composer.skipToGroupEnd()
    } as Function2<Composer, Int, Unit>

    /**
     * Content of the Subtle block. It is declared last but is read only when the tone sample runs.
     */
    internal val `lambda$-2096371697`: Function3<ColumnScope, Composer, Int, Unit> = composableLambdaInstance(
        -2096371697,
        false
    ) { _: ColumnScope, composer: Composer, changed: Int ->
        sourceInformation(composer, "C67@2287L40:KitPreviews.kt#fz1nob")
        if (composer.shouldExecute(changed and 0x11 != 0x10, changed and 0x01)) {
            if (isTraceInProgress())
                traceEventStart(
                    -2096371697,
                    changed,
                    -1,
                    "tech.dorvinix.dpp.ui.kit.ComposableSingletons\$KitPreviewsKt.lambda\$-2096371697.<anonymous> (KitPreviews.kt:67)"
                )
            Text(
                "Реплика: котёл шумит при запуске",
                null,
                0L,
                null,
                0L,
                null,
                null,
                null,
                0L,
                null,
                null,
                0L,
                0,
                false,
                0,
                0,
                null,
                null,
                composer,
                0x6,
                0,
                0x3FFFE
            )
            if (isTraceInProgress())
                traceEventEnd()
        } else
            composer.skipToGroupEnd()
    } as Function3<ColumnScope, Composer, Int, Unit>
}
