/*
 * Shows a modal bottom sheet where the user filters subtitle tracks, picks an output format and
 * taps a track to have the view model save it in that format. The filter text and the chosen
 * format live in state local to this composable. The busy, error, saved and chosen-track values
 * come in through SubtitleState and decide what is enabled and shown. Tapping a row calls
 * vm.saveSubtitle with the context, the track and the current format. Nothing in this code
 * dismisses the sheet after a save; only onDismissRequest reaches onDismiss.
 */
package com.nordavia.app.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Translate
import androidx.compose.material.icons.filled.Subtitles as SubtitlesIcon
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.nordavia.app.data.Subtitle
import com.nordavia.app.download.Subtitles

/**
 * Bottom sheet listing the available subtitle tracks, with a format choice
 * and a filter by name or language code.
 */
@Composable
fun SubtitleSheet(
    vm: AppViewModel,
    subs: List<Subtitle>,
    state: SubtitleState,
    onDismiss: () -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    // skipPartiallyExpanded = true opens the sheet at full height instead of stopping at a
    // half-expanded state first.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // The context is read here during composition because the row's onClick lambda is not
    // composable and cannot read LocalContext itself.
    val context = LocalContext.current
    // Held with remember rather than rememberSaveable, so the filter text is lost when the sheet
    // leaves composition or the activity is recreated.
    var query by remember { mutableStateOf("") }
    // Defaults to SRT.
    var selectedFormat by remember { mutableStateOf(Subtitles.Format.SRT) }

    // This is recomputed only when query or subs changes. A name may match anywhere, but a code
    // must match from its start. For example, " EN " trims to "en", which keeps a track named
    // French and one coded en-US, but drops a track coded ben unless its name contains "en".
    val shown = remember(query, subs) {
        val q = query.trim().lowercase()
        // A blank or whitespace-only query returns the incoming list itself, unfiltered.
        if (q.isEmpty()) subs
        else subs.filter {
            it.name.lowercase().contains(q) || it.code.lowercase().startsWith(q)
        }
    }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = colors.surface,
    ) {
        Column(
            modifier = Modifier
                .padding(horizontal = 22.dp)
                .padding(bottom = 22.dp)
                .navigationBarsPadding(),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text("Subtitles", color = colors.onSurface,
                style = MaterialTheme.typography.headlineSmall)

            // Confirmation shown once a track has been saved.
            val saved = state.saved
            // state.saved is copied into a local val so that the null check smart-casts it for the
            // string template below.
            if (saved != null) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(9.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(Icons.Filled.Check, contentDescription = null,
                        modifier = Modifier.size(18.dp), tint = colors.primary)
                    // The confirmation text is built from saved's string form, whatever
                    // SubtitleState stores there.
                    Text("Saved as $saved", color = colors.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium)
                }
            }

            val error = state.error
            // The error and the saved confirmation are checked independently, so both can appear
            // at the same time.
            if (error != null) {
                Text(error, color = colors.error,
                    style = MaterialTheme.typography.bodyMedium)
            }

            // Output format used when a track is tapped.
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // One chip is drawn per enum entry, in declaration order. All chips are disabled
                // while state.busy is set, so the format cannot change during a save.
                Subtitles.Format.entries.forEach { format ->
                    FilterChip(
                        selected = format == selectedFormat,
                        onClick = { selectedFormat = format },
                        label = { Text(format.name) },
                        enabled = !state.busy,
                        colors = FilterChipDefaults.filterChipColors(
                            selectedContainerColor = colors.primary,
                            selectedLabelColor = colors.onPrimary,
                        ),
                    )
                }
            }

            // The filter field is also disabled while busy, which keeps the list from changing
            // under a save in progress.
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                enabled = !state.busy,
                label = { Text("Filter by name or language code") },
                leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null,
                    tint = colors.onSurfaceVariant) },
            )

            // This message also shows when subs is empty to begin with, even with a blank query.
            // The LazyColumn below is still composed, with no rows.
            if (shown.isEmpty()) {
                Text("No language matches that.", color = colors.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium)
            }

            // Cap the list height so long catalogs scroll inside the sheet.
            LazyColumn(
                modifier = Modifier.heightIn(max = 380.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // The key is the track's download token, so tracks that share a code and isAuto
                // (a regular and an SDH English, say) stay apart. Keys must be unique within the list.
                items(shown, key = { it.token }) { sub ->
                    // The row being fetched shows a spinner instead of its icon.
                    val chosen = state.chosenCode == sub.code && state.chosenAuto == sub.isAuto
                    // The format is read when the row is tapped, so the chip selected at that
                    // moment is the one used. Every row is disabled while busy, so this sheet
                    // cannot start a second save until the first one clears state.busy. The
                    // primary-colored border marks the row that matches the chosen code and auto
                    // flag.
                    Surface(
                        onClick = {
                            vm.saveSubtitle(context, sub, selectedFormat)
                        },
                        enabled = !state.busy,
                        shape = MaterialTheme.shapes.medium,
                        color = colors.surfaceVariant,
                        border = if (chosen) BorderStroke(1.5.dp, colors.primary) else null,
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Row(
                            modifier = Modifier.padding(12.dp),
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            when {
                                chosen -> CircularProgressIndicator(
                                    modifier = Modifier.size(18.dp),
                                    strokeWidth = 2.dp,
                                    color = colors.primary,
                                )
                                sub.isAuto -> Icon(
                                    Icons.Filled.AutoAwesome,
                                    contentDescription = "Auto-generated",
                                    modifier = Modifier.size(18.dp),
                                    tint = colors.primary,
                                )
                                sub.isAutoTranslated -> Icon(
                                    Icons.Filled.Translate,
                                    contentDescription = "Auto-translated",
                                    modifier = Modifier.size(18.dp),
                                    tint = colors.primary,
                                )
                                sub.isAnyAuto -> Icon(
                                    Icons.Filled.AutoAwesome,
                                    contentDescription = "Auto captions",
                                    modifier = Modifier.size(18.dp),
                                    tint = colors.primary.copy(alpha = 0.6f),
                                )
                                else -> Icon(
                                    Icons.Filled.SubtitlesIcon,
                                    contentDescription = null,
                                    modifier = Modifier.size(18.dp),
                                    tint = colors.onSurfaceVariant,
                                )
                            }
                            // weight(1f) gives the name all the width that is left, which pushes
                            // the code and any badge to the row's end edge.
                            Text(
                                sub.name,
                                modifier = Modifier.weight(1f),
                                color = colors.onSurface,
                                style = MaterialTheme.typography.bodyMedium,
                            )
                            // The code is uppercased only for display; filtering compares it in
                            // lowercase.
                            Text(
                                sub.code.uppercase(),
                                color = colors.onSurfaceVariant,
                                style = MaterialTheme.typography.labelSmall,
                            )
                            // The badge appears only for caption variants, and isSdh chooses
                            // between the SDH and captions labels.
                            if (sub.isCaptionVariant) {
                                Text(
                                    if (sub.isSdh) "SDH" else "captions",
                                    modifier = Modifier
                                        .background(
                                            colors.secondaryContainer,
                                            MaterialTheme.shapes.extraSmall,
                                        )
                                        .padding(horizontal = 5.dp, vertical = 1.dp),
                                    color = colors.onSecondaryContainer,
                                    style = MaterialTheme.typography.labelSmall,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
