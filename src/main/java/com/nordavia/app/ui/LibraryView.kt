/*
 * Renders the saved-downloads section of a lazy list and lets the user open, share or remove each
 * entry. libraryItems emits either an empty state or a header plus one SavedRow per entry. Each
 * SavedRow asks Library.stillThere once per uri whether the file still exists. That flag gates the
 * tap action, the play icon, the subtitle and the Share/Open menu items, while Remove stays
 * available. open and share turn the stored uri string into view or send intents that grant read
 * access, and they silently drop any failure to start an activity.
 */
package com.nordavia.app.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.nordavia.app.data.Library
import com.nordavia.app.data.Saved
import java.text.DateFormat
import java.util.Date

/**
 * Adds the saved-files section to a lazy list: an empty state when nothing is saved, otherwise a
 * header with the file count and a clear button, followed by one row per saved entry.
 */
fun LazyListScope.libraryItems(items: List<Saved>, context: Context, onClear: () -> Unit) {
    // Returning early here means an empty list shows only the placeholder, with no header or Clear
    // button.
    if (items.isEmpty()) { item { LibraryEmpty() }; return }

    item {
        Row(
            Modifier.fillMaxWidth().padding(bottom = 2.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Picks singular wording only for exactly one entry, so zero never reaches here
            // because of the early return.
            Text(
                if (items.size == 1) "1 file" else "${items.size} files",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelLarge,
            )
            // Clearing itself is left to the caller through onClear; this composable only forwards
            // the click.
            TextButton(onClick = onClear) { Text("Clear") }
        }
    }

    // The key joins id and filename as one string, so Compose can keep each row's remembered menu
    // and presence state tied to its entry when the list changes. Compose requires keys to be
    // unique, so no two entries may produce the same joined string.
    items(items.size, key = { items[it].let { s -> "${s.id}${s.filename}" } }) { i ->
        SavedRow(items[i], context)
    }
}

@Composable
private fun LibraryEmpty() {
    val cs = MaterialTheme.colorScheme
    Column(
        Modifier.fillMaxWidth().padding(top = 60.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Icon(Icons.Filled.FolderOpen, null, Modifier.size(40.dp), tint = cs.onSurfaceVariant)
        Text("Nothing saved yet", color = cs.onBackground, style = MaterialTheme.typography.titleMedium)
        Text(
            "Downloads show up here so you can find them again.",
            color = cs.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium,
        )
    }
}

@Composable
private fun SavedRow(saved: Saved, context: Context) {
    val cs = MaterialTheme.colorScheme
    // Open state of this row's dropdown, local to the row and reset if the row leaves composition.
    var menu by remember { mutableStateOf(false) }
    // Re-checked whenever the entry's uri changes; the file may have been deleted outside the app.
    val present = remember(saved.uri) { Library.stillThere(context, saved) }

    // enabled = present already blocks clicks on missing files; the check inside onClick repeats
    // that condition before opening.
    Surface(
        onClick = { if (present) open(context, saved) },
        modifier = Modifier.fillMaxWidth(),
        enabled = present,
        shape = RoundedCornerShape(14.dp),
        color = cs.surface,
        border = BorderStroke(1.dp, cs.outlineVariant),
    ) {
        Row(Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)) {

            // An 84dp-wide box at 16:9 is about 47dp tall, and the surfaceVariant background fills
            // it whenever there is no thumbnail.
            Box(
                Modifier.width(84.dp).aspectRatio(16f / 9f).clip(RoundedCornerShape(9.dp))
                    .background(cs.surfaceVariant),
                contentAlignment = Alignment.Center,
            ) {
                // A null thumbnail draws nothing here, leaving just the background and, if
                // present, the play icon.
                saved.thumbnail?.let {
                    AsyncImage(it, null, Modifier.fillMaxWidth(), contentScale = ContentScale.Crop)
                }
                if (present) Icon(
                    Icons.Filled.PlayArrow, null, Modifier.size(22.dp),
                    tint = cs.onSurface.copy(alpha = .85f),
                )
            }

            // weight(1f) gives the text column all remaining width, keeping the menu button pinned
            // to the end.
            Column(Modifier.weight(1f)) {
                Text(
                    saved.title,
                    color = if (present) cs.onSurface else cs.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyLarge,
                    maxLines = 2, overflow = TextOverflow.Ellipsis,
                )
                Text(
                    if (present) subtitleFor(saved) else "File no longer on this phone",
                    color = cs.onSurfaceVariant, style = MaterialTheme.typography.bodySmall,
                )
            }

            Box {
                IconButton(onClick = { menu = true }) {
                    Icon(Icons.Filled.MoreVert, "More", tint = cs.onSurfaceVariant)
                }
                // Tapping outside the menu dismisses it by clearing the flag.
                DropdownMenu(menu, { menu = false }) {
                    if (present) {
                        DropdownMenuItem(
                            { Text("Share") },
                            onClick = { menu = false; share(context, saved) },
                        )
                        DropdownMenuItem(
                            { Text("Open") },
                            onClick = { menu = false; open(context, saved) },
                        )
                    }
                    // Remove is offered even when the file is gone, so entries for deleted files
                    // can still be dropped.
                    DropdownMenuItem(
                        { Text("Remove") },
                        onClick = { menu = false; Library.remove(context, saved) },
                    )
                }
            }
        }
    }
}

/**
 * Optional parts are skipped, then joined with " · ". For example, label "720p" and 13107200 bytes
 * give "720p · 12.5 MB · " followed by the date. A blank label and zero size leave only the date.
 */
private fun subtitleFor(s: Saved): String = buildList {
    if (s.label.isNotBlank()) add(s.label)
    if (s.sizeBytes > 0) add(sizeOf(s.sizeBytes))
    // savedAt is read as epoch milliseconds and formatted in the device's default locale.
    add(DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date(s.savedAt)))
}.joinToString(" · ")

private fun sizeOf(b: Long): String {
    // Uses 1024-based units: 524288 bytes gives "0.5 MB", and 1610612736 bytes gives 1536 MB,
    // shown as "1.5 GB". The decimal separator follows the default locale.
    val mb = b / 1024.0 / 1024.0
    return if (mb >= 1024) "%.1f GB".format(mb / 1024) else "%.1f MB".format(mb)
}

private fun open(context: Context, saved: Saved) {
    // A null uri makes this a no-op.
    val uri = saved.uri?.let(Uri::parse) ?: return
    val intent = Intent(Intent.ACTION_VIEW).apply {
        setDataAndType(uri, context.contentResolver.getType(uri) ?: "*/*")
        // FLAG_ACTIVITY_NEW_TASK allows starting from a non-Activity context.
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    // Failures such as no app handling the intent are swallowed without any user feedback.
    runCatching { context.startActivity(intent) }
}

private fun share(context: Context, saved: Saved) {
    val uri = saved.uri?.let(Uri::parse) ?: return
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = context.contentResolver.getType(uri) ?: "*/*"
        putExtra(Intent.EXTRA_STREAM, uri)
        // The read grant lets the receiving app open the content uri passed in EXTRA_STREAM.
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    runCatching {
        // The new-task flag goes on the chooser intent, because that is the intent actually
        // started from this context.
        context.startActivity(Intent.createChooser(intent, "Share").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
