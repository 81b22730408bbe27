/*
 * Renders the account profile screen from a ProfileViewModel, reading two flows (the profile load
 * and the state of running actions) in a lifecycle-aware way and asking for a refresh on each
 * resume. The load state picks the layout. While loading or after a failure, only sign-out and the
 * app section are offered. Once the profile is Ready, Content builds a scrolling column of
 * properties, the reminder-email toggle, sign-out options, feedback and the app section.
 * AppSection appears in all three states and shows an update action only when a release is passed
 * in. Section and Note give headings and secondary text one shared style.
 */
package tech.dorvinix.dpp.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import tech.dorvinix.dpp.Load
import tech.dorvinix.dpp.api.AppRelease
import tech.dorvinix.dpp.ui.ErrorBanner
import tech.dorvinix.dpp.ui.kit.Block
import tech.dorvinix.dpp.ui.kit.BackLink
import tech.dorvinix.dpp.ui.kit.BlockTone
import tech.dorvinix.dpp.ui.kit.Dpp
import tech.dorvinix.dpp.ui.kit.DppSpace
import tech.dorvinix.dpp.ui.kit.Header
import tech.dorvinix.dpp.ui.kit.KitPreviews
import tech.dorvinix.dpp.ui.kit.KitScreen
import tech.dorvinix.dpp.ui.kit.ListCard
import tech.dorvinix.dpp.ui.kit.MetaPart
import tech.dorvinix.dpp.ui.kit.PrimaryButton
import tech.dorvinix.dpp.ui.kit.Progress
import tech.dorvinix.dpp.ui.kit.SecondaryButton
import tech.dorvinix.dpp.ui.kit.rememberReveal
import tech.dorvinix.dpp.ui.theme.DppTheme
import tech.dorvinix.dpp.update.availableLine

@Composable
fun ProfileScreen(
    viewModel: ProfileViewModel,
    back: BackLink?,
    onOpen: (String) -> Unit,
    onCreate: () -> Unit,
    onSignOut: () -> Unit,
    onFeedback: () -> Unit,
    version: String,
    update: AppRelease?,
    onUpdate: () -> Unit
) {
    val load by viewModel.state.collectAsStateWithLifecycle()
    // A separate flow holds the notice and the saving/leaving flags, so that action progress can
    // change without replacing the loaded profile.
    val actions by viewModel.actions.collectAsStateWithLifecycle()
    // On every return to the screen (e.g. from a property just created) the profile and its properties are read again.
    LifecycleResumeEffect(viewModel) {
        viewModel.refresh()
        // There is nothing to undo on pause, but LifecycleResumeEffect requires this block to end
        // its body.
        onPauseOrDispose {}
    }
    // The lead stays empty until the profile is Ready, so loading and failure show no address.
    val email = (load as? Load.Ready)?.value?.me?.email.orEmpty()
    KitScreen(Header(back, "Профиль", "Ваш аккаунт", lead = email)) {
        // Binding the delegated value to current lets Kotlin smart-cast it to Failed or Ready
        // inside the branches.
        when (val current = load) {
            Load.Loading -> {
                Progress("Загружаю профиль…")
                // Sign-out stays reachable before the profile arrives, so a user is never stuck on
                // a screen that will not load.
                SecondaryButton("Выйти на этом устройстве", onSignOut)
                AppSection(version, update, onUpdate)
            }
            is Load.Failed -> {
                ErrorBanner(current.title, "Ничего не изменилось. Повторите сейчас или вернитесь позже.", onRetry = viewModel::retry)
                SecondaryButton("Выйти на этом устройстве", onSignOut)
                AppSection(version, update, onUpdate)
            }
            is Load.Ready -> Content(
                vm = viewModel,
                profile = current.value,
                actions = actions,
                onOpen = onOpen,
                onCreate = onCreate,
                onSignOut = onSignOut,
                onFeedback = onFeedback,
                app = { AppSection(version, update, onUpdate) }
            )
        }
    }
}

@Composable
private fun ColumnScope.Content(
    vm: ProfileViewModel,
    profile: Profile,
    actions: ProfileActions,
    onOpen: (String) -> Unit,
    onCreate: () -> Unit,
    onSignOut: () -> Unit,
    onFeedback: () -> Unit,
    app: @Composable () -> Unit
) {
    // weight(1f, fill = false) caps the column at the height left in the screen column without
    // stretching short content. This bounded height is what gives verticalScroll something to
    // scroll within.
    Column(
        modifier = Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(DppSpace.s3)
    ) {
        actions.notice?.let {
            // A polite live region makes screen readers announce the notice without cutting off
            // current speech. The bring-into-view requester comes from rememberReveal with the
            // notice text.
            Block(
                tone = BlockTone.Warning,
                modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite }.bringIntoViewRequester(rememberReveal(it))
            ) { Text(it) }
        }
        Section("Объекты")
        profile.properties.forEach { property ->
            ListCard(property.title, { onOpen(property.id.toString()) }, meta = listOf(MetaPart(property.roleTitle)))
        }
        SecondaryButton("Добавить объект", onCreate)
        Section("Письма")
        Note(profile.me.reminderEmailsNote)
        // The label follows the current setting. The button is disabled while signing out
        // everywhere is in progress and shows as busy while the change is saving.
        SecondaryButton(
            if (profile.me.reminderEmails) "Отключить письма" else "Включить письма",
            vm::toggleReminderEmails,
            enabled = !actions.leaving,
            busy = actions.saving
        )
        Section("Вход")
        // Local sign-out is disabled while leaving so it cannot start alongside the sign-out from
        // all devices.
        PrimaryButton("Выйти на этом устройстве", onSignOut, enabled = !actions.leaving)
        // This button is not disabled while leaving, only marked busy.
        SecondaryButton("Выйти на всех устройствах", vm::signOutEverywhere, busy = actions.leaving)
        Note("Выход на всех устройствах гасит и эту сессию.")
        SecondaryButton("Отзыв", onFeedback)
        app()
    }
}

@Composable
private fun AppSection(version: String, update: AppRelease?, onUpdate: () -> Unit) {
    Section("Приложение")
    Note(version)
    // A null release shows only the version. A non-null one adds its availability line and the
    // update button.
    update?.let {
        Note(availableLine(it))
        SecondaryButton("Обновить", onUpdate)
    }
}

@Composable
private fun Section(title: String) {
    // Heading semantics let accessibility services jump from section to section.
    Text(title, modifier = Modifier.semantics { heading() }, style = MaterialTheme.typography.titleMedium, color = Dpp.colors.textPrimary)
}

@Composable
private fun Note(text: String) {
    Text(text, style = MaterialTheme.typography.bodyMedium, color = Dpp.colors.textSecondary)
}

@KitPreviews
@Composable
private fun AppSectionCurrentPreview() {
    AppSectionPreview(null)
}

@KitPreviews
@Composable
private fun AppSectionUpdatePreview() {
    // This preview and the one above cover both branches of AppSection, with and without a
    // release.
    AppSectionPreview(AppRelease("0.3.2", 14, "https://dpp.example/app/dpp-0.3.2.apk"))
}

@Composable
private fun AppSectionPreview(update: AppRelease?) {
    // DppTheme and the background supply the Dpp colors and spacing the section reads.
    DppTheme {
        Column(
            modifier = Modifier.background(Dpp.colors.background).padding(DppSpace.s4),
            verticalArrangement = Arrangement.spacedBy(DppSpace.s3)
        ) { AppSection("Версия 0.3.1 (13)", update, {}) }
    }
}
