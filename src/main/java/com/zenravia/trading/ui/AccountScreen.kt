/*
 * Builds the account screen as a stateless Compose view: the caller supplies the user, MT5 bridge
 * health, bot status and callbacks, and the screen reports each action back only through those
 * callbacks. AccountScreen stacks the profile, bridge health, an auto-trade mode selector, account
 * details and account actions in one LazyColumn. It reuses small card, chip and label-value row
 * composables for these sections. Mode strings from the bot and from a pending request both pass
 * through tradeModeText, so the three mode buttons can match them by plain equality. The only
 * local state is the delete dialog's visibility and the password typed into it.
 */
package com.zenravia.trading.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenravia.trading.data.BotStatus
import com.zenravia.trading.data.Health
import com.zenravia.trading.data.User
import com.zenravia.trading.ui.theme.Amber
import com.zenravia.trading.ui.theme.Danger
import com.zenravia.trading.ui.theme.Mint
import com.zenravia.trading.ui.theme.SoftText

@Composable
fun AccountScreen(
    user: User,
    health: Health,
    botStatus: BotStatus,
    padding: PaddingValues,
    loading: Boolean,
    controlUpdating: Boolean,
    requestedMode: String?,
    setAutoTradeMode: (String) -> Unit,
    testNotification: () -> Unit,
    logout: () -> Unit,
    deleteAccount: (String) -> Unit,
) {
    // Held with remember alone, so the dialog flag and the typed password survive recomposition
    // but are reset when the screen leaves composition or the activity is recreated.
    var showDeleteDialog by remember { mutableStateOf(false) }
    var deletionPassword by remember { mutableStateOf("") }
    val uriHandler = LocalUriHandler.current
    // Normalising both sides lets a raw bot value such as "paused" match the button label "OFF",
    // because tradeModeText maps "PAUSED" to OFF.
    val confirmedMode = botStatus.effectiveAutoTradeMode.tradeModeText()
    // Null when no mode change has been requested, in which case no button can be marked pending.
    val pendingMode = requestedMode?.tradeModeText()

    // The dialog is drawn on top of the list whenever the flag is set, and the flag is set only by
    // the delete button further down.
    if (showDeleteDialog) {
        AlertDialog(
            onDismissRequest = {
                if (!loading) {
                    // Outside taps and back presses are ignored while loading is true, so the
                    // dialog cannot be dismissed while a request is running.
                    showDeleteDialog = false
                }
            },
            containerColor = CardBackground,
            titleContentColor = Color.White,
            textContentColor = SoftText,
            title = { Text("Delete account?") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text(
                        "Your profile, MT5 access, positions, history, analysis, contacts, and private chat data will be permanently deleted. This action cannot be undone.",
                    )
                    // The confirm button stays disabled until this field holds a non-blank value
                    // and loading is false. On confirm, the password is handed to deleteAccount
                    // and the dialog closes straight away, without waiting for the deletion
                    // result.
                    OutlinedTextField(
                        value = deletionPassword,
                        onValueChange = { deletionPassword = it },
                        label = { Text("Current app password") },
                        singleLine = true,
                        enabled = !loading,
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    )
                }
            },
            confirmButton = {
                TextButton(
                    enabled = deletionPassword.isNotBlank() && !loading,
                    onClick = {
                        deleteAccount(deletionPassword)
                        showDeleteDialog = false
                    },
                ) { Text("Delete account", color = Danger) }
            },
            dismissButton = {
                TextButton(
                    enabled = !loading,
                    onClick = { showDeleteDialog = false },
                ) { Text("Cancel") }
            },
        )
    }

    // The caller's padding is applied after the background, so the background also fills the inset
    // area, while the content keeps a further 16 dp inset.
    LazyColumn(
        modifier = Modifier.fillMaxSize().background(AppBackground).padding(padding),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item { Text("Account", color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.Bold) }
        item { ProfileHeader(user) }
        item { HealthCard(health) }
        item {
            KkbCard("MT5 Auto Trade Mode") {
                Text(
                    "WATCH only monitors and analyzes. OFF blocks new entries and closes active trades. ON allows normal bot trading.",
                    color = SoftText,
                    fontSize = 12.sp,
                )
                // When MT5 is not live, this warning appears, and the same flag disables all three
                // mode buttons below.
                if (!botStatus.live) {
                    Spacer(Modifier.height(8.dp))
                    StatusChip(
                        "MT5 disconnected. Trade controls are temporarily unavailable.",
                        Amber,
                    )
                }
                Spacer(Modifier.height(12.dp))
                Row(
                    modifier = Modifier.fillMaxWidth().selectableGroup(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Each label is compared with the normalised modes. For example, with a
                    // confirmed mode of OFF and a requested mode of ON, OFF is drawn as selected
                    // and ON as pending with "ON…". Every button is disabled while a change is
                    // updating or the bridge is offline.
                    listOf("ON", "WATCH", "OFF").forEach { mode ->
                        Mt5ModeButton(
                            label = mode,
                            selected = confirmedMode == mode,
                            pending = pendingMode == mode,
                            updating = controlUpdating || !botStatus.live,
                            onClick = { setAutoTradeMode(mode) },
                        )
                    }
                }
            }
        }
        item { AccountDetails(user) }
        item {
            Button(
                onClick = testNotification,
                colors = ButtonDefaults.buttonColors(containerColor = Mint),
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Test local notification") }
        }
        item {
            Text("Important rules", color = Color.White, fontWeight = FontWeight.SemiBold)
            Text(
                "Every ON or OFF trade button confirmed and updated by the connected MT5 account. " +
                    "The trading app does not place MT5 orders.",
                color = SoftText,
                fontSize = 12.sp,
            )
        }
        item {
            Text(
                "Website: trading-app.example\n" +
                    "Support: support@trading-app.example\n" +
                    "Lot: 0.01, max 3 trades, no SL/TP sent by bot to MT5.",
                color = SoftText,
                modifier = Modifier.clickable { uriHandler.openUri("https://trading-app.example") },
            )
        }
        item { Button(onClick = logout, modifier = Modifier.fillMaxWidth(), colors = ButtonDefaults.buttonColors(containerColor = Danger)) { Text("Logout") } }
        // The role check ignores case, so "admin" also hides the delete card. For every other role
        // the card is shown.
        if (user.role.uppercase() != "ADMIN") {
            item {
                KkbCard("Delete account") {
                    Text(
                        "Permanently remove this trading account. Stop or disconnect MT5 trading from the trading bot before deleting access.",
                        color = SoftText,
                        fontSize = 12.sp,
                    )
                    Spacer(Modifier.height(12.dp))
                    // Disabled during loading, so the dialog cannot be reopened while a deletion
                    // or other request is in progress.
                    OutlinedButton(
                        onClick = { showDeleteDialog = true },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !loading,
                        border = BorderStroke(1.dp, Danger),
                        colors = ButtonDefaults.outlinedButtonColors(contentColor = Danger),
                    ) { Text("Delete my account") }
                }
            }
        }
        item { Spacer(Modifier.height(12.dp)) }
    }
}

/**
 * Normalises a raw auto-trade mode value to ON, WATCH or OFF.
 * Other non-blank values are returned uppercased; blank values map to OFF.
 */
fun String.tradeModeText(): String {
    // The branches run in order and use substring matches, so an earlier branch wins. "INACTIVE"
    // contains "ACTIVE" but reaches the OFF branch first, and "WATCH_ON" becomes WATCH. The TRUE
    // and FALSE tests compare the original receiver without regard to case.
    val value = uppercase()
    return when {
        value.contains("WATCH") || value.contains("MANUAL") -> "WATCH"
        value.contains("OFF") || value.contains("PAUSED") || value.contains("INACTIVE") || equals("FALSE", true) -> "OFF"
        value.contains("ON") || equals("TRUE", true) || value.contains("ACTIVE") -> "ON"
        // Reached only when nothing above matched. A string of spaces therefore becomes OFF, while
        // an unrecognised value such as "HOLD" is returned as "HOLD" and matches none of the three
        // buttons.
        value.isBlank() -> "OFF"
        else -> value
    }
}

@Composable
private fun RowScope.Mt5ModeButton(
    label: String,
    selected: Boolean,
    pending: Boolean,
    updating: Boolean,
    onClick: () -> Unit,
) {
    // ON and OFF get their own colours, and any other label, WATCH in this screen, falls back to
    // Amber.
    val accentColor = when (label) {
        "ON" -> Mint
        "OFF" -> Danger
        else -> Amber
    }
    // The weight gives each of the three buttons an equal share of the row. A selected or pending
    // button gets a full-opacity border and a 14% accent fill, while the others get a 48% border
    // on a transparent fill. Disabled text is shown at 55% opacity.
    OutlinedButton(
        onClick = onClick,
        enabled = !updating,
        modifier = Modifier.weight(1f).height(46.dp),
        shape = RoundedCornerShape(12.dp),
        border = BorderStroke(
            1.dp,
            accentColor.copy(alpha = if (selected || pending) 1f else 0.48f),
        ),
        colors = ButtonDefaults.outlinedButtonColors(
            containerColor = if (selected || pending) {
                accentColor.copy(alpha = 0.14f)
            } else {
                Color.Transparent
            },
            contentColor = accentColor,
            disabledContentColor = accentColor.copy(alpha = 0.55f),
        ),
        contentPadding = PaddingValues(horizontal = 4.dp),
    ) {
        // The ellipsis marks a requested mode that the bot has not yet confirmed. Once the
        // confirmed mode matches, the plain label returns.
        Text(
            text = if (pending && !selected) "$label…" else label,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
        )
    }
}

@Composable
fun AccountLine(label: String, value: String) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 5.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // Weights of 1 to 1.35 split the row so that the label takes about 43% of the width (1 /
        // 2.35). The value takes the remaining 57% and is cut with an ellipsis on a single line.
        Text(label, color = SoftText, fontSize = 12.sp, modifier = Modifier.weight(1f))
        Text(
            value,
            color = Color.White,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1.35f),
        )
    }
}

@Composable
fun ProfileHeader(user: User) {
    PremiumCard(Modifier.fillMaxWidth()) {
        // A blank name is shown as "Trader", while the email line is shown as given, even when
        // empty.
        Text(user.name.ifBlank { "Trader" }, color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Text(user.email, color = SoftText, fontSize = 12.sp)
        Spacer(Modifier.height(8.dp))
        // Role and plan are uppercased and joined with a bullet. For example, "user" and "pro"
        // give "USER • PRO".
        StatusChip("${user.role.uppercase()} • ${user.planTier.uppercase()}", Mint)
    }
}

@Composable
fun HealthCard(health: Health) {
    KkbCard("MT5 bridge") {
        // A live bridge shows a fixed LIVE label in Mint. A stale one shows the reported state
        // uppercased in Amber, such as "MT5 OFFLINE" for a state of "offline".
        StatusChip(if (health.stale) "MT5 ${health.state.uppercase()}" else "MT5 LIVE", if (health.stale) Amber else Mint)
        Spacer(Modifier.height(8.dp))
        // A login of zero or below is treated as absent and shown as a dash, as is a blank server
        // name.
        AccountLine("Account", health.accountLogin.takeIf { it > 0 }?.toString() ?: "—")
        AccountLine("Server", health.accountServer.ifBlank { "—" })
        AccountLine("Balance", health.balance.money())
        AccountLine("Equity", health.equity.money())
        // Latency is printed as received, with " ms" appended and no rounding or formatting.
        AccountLine("Latency", "${health.latency} ms")
    }
}

@Composable
fun KkbCard(title: String, content: @Composable ColumnScope.() -> Unit) {
    // The title and an 8 dp gap come before the caller's content, which runs in the card's
    // ColumnScope so it can use column modifiers.
    PremiumCard(Modifier.fillMaxWidth()) {
        Text(title, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))
        content()
    }
}

@Composable
fun StatusChip(text: String, color: Color) {
    // The background uses the text colour at 14% opacity, the same tint the mode buttons use when
    // selected, so chips and active buttons share one look.
    Text(
        text,
        color = color,
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold,
        modifier = Modifier.background(color.copy(alpha = 0.14f), RoundedCornerShape(8.dp)).padding(horizontal = 10.dp, vertical = 5.dp),
    )
}

@Composable
fun AccountDetails(user: User) {
    KkbCard("Account details") {
        // A blank subscribed tier falls back to the general plan tier, and a null expiry date is
        // shown as a dash.
        AccountLine("Plan", user.subscribedPlanTier.ifBlank { user.planTier })
        AccountLine("MT5 API", user.apiStatus)
        AccountLine("API expires", user.expiresAt ?: "—")
    }
}
