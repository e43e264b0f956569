/*
 * Shows a modal bottom sheet that collects a bug report, hands it to the view model, and switches
 * to a thank-you once the passed-in state says it was sent. The message, email and optional
 * screenshot Uri are local Compose state in the sheet. The busy, sent and error flags come from
 * FeedbackState, so the caller drives progress and outcome. Send passes the current local values
 * to model.sendFeedback, every input is disabled while state.busy is true, and the sheet closes
 * only through onDismiss.
 */
package com.nordavia.app.ui

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import coil.compose.AsyncImage
import com.nordavia.app.data.Feedback

/**
 * The bug report sheet.
 *
 * The phone, the Android version and the app's last error are attached to the report,
 * so the user only writes what happened.
 */
@Composable
fun FeedbackSheet(model: AppViewModel, state: FeedbackState, onDismiss: () -> Unit) {
    val c = MaterialTheme.colorScheme
    // skipPartiallyExpanded = true opens the sheet fully instead of stopping at a half-height
    // state, so the whole form is visible at once.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Drafts are kept with plain remember, so they survive recomposition but are lost whenever the
    // sheet leaves composition.
    var message by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    var shot by remember { mutableStateOf<Uri?>(null) }
    // Feedback.lastError() is read once each time the sheet enters composition. An error raised
    // while the sheet stays open does not update this hint.
    val lastError = remember { Feedback.lastError() }
    val context = LocalContext.current

    // A cancelled pick delivers null and is ignored, so an already attached screenshot stays. A
    // new pick replaces the old Uri.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) shot = uri
    }

    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState, containerColor = c.surface) {
        Column(
            Modifier.padding(horizontal = 22.dp).padding(bottom = 22.dp).navigationBarsPadding(),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // Once state.sent is true the whole form is swapped for this confirmation. The typed
            // drafts stay in memory but are no longer shown.
            if (state.sent) {
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Filled.Check, null, tint = c.primary)
                    Text("Thanks, that reached us.", color = c.onSurface, style = MaterialTheme.typography.headlineSmall)
                }
                Text(
                    "If you left an email we will reply to it.",
                    color = c.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            } else {
                Text("Tell us what happened", color = c.onSurface, style = MaterialTheme.typography.headlineSmall)
                Text(
                    "Your phone, Android version and the app's last error are attached, so you do " +
                        "not have to describe them.",
                    color = c.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )

                // Null and blank values both show nothing. For example, a last error of "   "
                // fails isNotBlank and the row is skipped.
                lastError?.takeIf { it.isNotBlank() }?.let { err ->
                    Row(horizontalArrangement = Arrangement.spacedBy(9.dp), verticalAlignment = Alignment.Top) {
                        Icon(Icons.Filled.ErrorOutline, null, modifier = Modifier.size(17.dp), tint = c.onSurfaceVariant)
                        Text("Last error: $err", color = c.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
                    }
                }

                // The error text comes from state, not from local checks, so it stays visible
                // until the caller changes FeedbackState.
                state.error?.let { Text(it, color = c.error, style = MaterialTheme.typography.bodyMedium) }

                OutlinedTextField(
                    value = message,
                    onValueChange = { message = it },
                    label = { Text("What you were doing, what went wrong") },
                    modifier = Modifier.fillMaxWidth(),
                    minLines = 3,
                    enabled = !state.busy,
                )

                OutlinedTextField(
                    value = email,
                    onValueChange = { email = it },
                    label = { Text("Your email, optional") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email, imeAction = ImeAction.Done),
                    enabled = !state.busy,
                )

                // Exactly one of the attach button or the preview row is shown, so at most one
                // screenshot can be attached at a time.
                if (shot == null) {
                    OutlinedButton(
                        onClick = {
                            picker.launch(
                                PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly),
                            )
                        },
                        enabled = !state.busy,
                        shape = MaterialTheme.shapes.medium,
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("Attach a screenshot") }
                } else {
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                        Box(
                            Modifier.size(52.dp).clip(RoundedCornerShape(9.dp)),
                            contentAlignment = Alignment.TopStart,
                        ) {
                            // The enclosing Box fixes a 52 dp square and clips it to rounded
                            // corners. Crop scales the image to fill that space and cuts off the
                            // overflow.
                            AsyncImage(model = shot, contentDescription = null, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxWidth())
                        }
                        Text(
                            "Screenshot attached",
                            modifier = Modifier.weight(1f),
                            color = c.onSurfaceVariant,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        // Clearing shot brings back the attach button on the next recomposition.
                        // Like the other inputs, it is disabled while busy.
                        IconButton(onClick = { shot = null }, enabled = !state.busy) {
                            Icon(Icons.Filled.Close, "Remove screenshot", tint = c.onSurfaceVariant)
                        }
                    }
                }

                // A whitespace-only message such as "  " fails isNotBlank and keeps Send disabled.
                // The email is not checked and may be empty.
                val canSend = !state.busy && message.isNotBlank()
                // The application context is passed rather than the Activity from LocalContext.
                // The email and screenshot are sent exactly as held, including an empty email or a
                // null shot.
                Button(
                    onClick = { model.sendFeedback(context.applicationContext, message, email, shot) },
                    enabled = canSend,
                    shape = MaterialTheme.shapes.medium,
                    colors = ButtonDefaults.buttonColors(containerColor = c.primary),
                    modifier = Modifier.fillMaxWidth().height(52.dp),
                ) {
                    // While busy, the spinner replaces the label. The button is already disabled
                    // then, because canSend is false whenever state.busy is true.
                    if (state.busy) {
                        CircularProgressIndicator(Modifier.size(18.dp), color = c.onPrimary, strokeWidth = 2.dp)
                    } else {
                        Text("Send", style = MaterialTheme.typography.labelLarge)
                    }
                }
            }
        }
    }
}
