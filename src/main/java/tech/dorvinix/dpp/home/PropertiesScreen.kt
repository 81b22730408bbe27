/*
 * Shows the user's list of properties from a view model's Load state. PropertiesScreen collects
 * that state with lifecycle awareness, asks the view model to refresh on each resume, and passes
 * the state and navigation callbacks to the stateless PropertiesContent. PropertiesContent shows
 * one of four layouts: loading, failure with retry, empty, or the list. The previews feed fixed
 * Load values into the same content.
 */
package tech.dorvinix.dpp.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.util.UUID
import tech.dorvinix.dpp.Load
import tech.dorvinix.dpp.api.model.Property
import tech.dorvinix.dpp.ui.ErrorBanner
import tech.dorvinix.dpp.ui.kit.ListCard
import tech.dorvinix.dpp.ui.kit.MetaPart
import tech.dorvinix.dpp.ui.kit.PrimaryButton
import tech.dorvinix.dpp.ui.kit.Progress
import tech.dorvinix.dpp.ui.kit.SecondaryButton
import tech.dorvinix.dpp.ui.kit.Dpp
import tech.dorvinix.dpp.ui.kit.DppSpace
import tech.dorvinix.dpp.ui.kit.Header
import tech.dorvinix.dpp.ui.kit.KitPreviews
import tech.dorvinix.dpp.ui.kit.KitScreen
import tech.dorvinix.dpp.ui.theme.DppTheme

/** Домашний экран — перечень объектов. */
@Composable
fun PropertiesScreen(
    viewModel: PropertiesViewModel,
    onOpen: (String) -> Unit,
    onCreate: () -> Unit,
    onProfile: () -> Unit,
    banner: @Composable ColumnScope.() -> Unit,
) {
    // The flow is collected only while the lifecycle is at least STARTED, so updates stop when the
    // screen is in the background.
    val state by viewModel.state.collectAsStateWithLifecycle()
    // On every return to the screen (e.g. from a property just created) the list is read again.
    LifecycleResumeEffect(viewModel) {
        // Runs on every ON_RESUME, including the first one after composition. Keying on viewModel
        // restarts the effect if a different view model is passed.
        viewModel.refresh()
        // The effect block must end with onPauseOrDispose. There is nothing to undo on pause here.
        onPauseOrDispose {}
    }
    // The Failed branch's retry action goes to viewModel.retry, not refresh.
    PropertiesContent(state, onOpen, onCreate, onProfile, viewModel::retry, banner)
}

@Composable
private fun PropertiesContent(
    load: Load<List<Property>>,
    onOpen: (String) -> Unit,
    onCreate: () -> Unit,
    onProfile: () -> Unit,
    onRetry: () -> Unit,
    banner: @Composable ColumnScope.() -> Unit = {},
) {
    KitScreen(header = Header(title = "Мои объекты")) {
        // The caller's banner is drawn above the content in every state.
        banner()

        when (load) {
            Load.Loading -> Progress("Загружаю объекты…")
            is Load.Failed -> ErrorBanner(load.title, "Ничего не изменилось. Повторите сейчас или вернитесь позже.", onRetry = onRetry)
            is Load.Ready -> {
                // The empty and non-empty layouts both offer onCreate, as a primary button and a
                // secondary one.
                if (load.value.isEmpty()) {
                    Text(
                        "Объектов пока нет — заведите первый.",
                        color = Dpp.colors.textPrimary,
                        style = MaterialTheme.typography.bodyLarge,
                    )
                    PrimaryButton("Завести объект", onCreate)
                } else {
                    // Giving the list weight 1 makes it fill the leftover height, so the buttons
                    // below it stay on screen.
                    LazyColumn(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(DppSpace.s2),
                    ) {
                        // Keying items by id keeps each card's state tied to its property across
                        // refreshes. Ids must be unique within the list.
                        items(load.value, key = { it.id }) { property ->
                            ListCard(
                                title = property.title,
                                onClick = { onOpen(property.id.toString()) },
                                meta = listOf(MetaPart(property.address ?: "")),
                            )
                        }
                    }
                    SecondaryButton("Добавить объект", onCreate)
                }
            }
        }
        // The profile button is shown in every state, including loading and failure.
        SecondaryButton("Профиль", onProfile)
    }
}

/**
 * Previews use no-op callbacks and the default empty banner.
 */
@Composable
private fun Preview(load: Load<List<Property>>) {
    DppTheme {
        PropertiesContent(load, onOpen = {}, onCreate = {}, onProfile = {}, onRetry = {})
    }
}

@KitPreviews @Composable private fun LoadingPreview() = Preview(Load.Loading)
@KitPreviews @Composable private fun EmptyPreview() = Preview(Load.Ready(emptyList()))
@KitPreviews
@Composable
private fun ListPreview() =
    Preview(
        Load.Ready(
            listOf(
                Property(UUID(0, 1), "Дом в Кратове", "house", "owner", "Владелец", "Кратово, ул. Лесная, 12"),
                Property(UUID(0, 2), "Квартира на Профсоюзной", "apartment", "member", "Участник"),
            )
        )
    )

@KitPreviews @Composable private fun FailedPreview() = Preview(Load.Failed("Не удалось загрузить объекты."))
