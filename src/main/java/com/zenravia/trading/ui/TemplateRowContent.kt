/*
 * Renders one strategy template as a row with its name, a summary line and a clipped description,
 * plus Preview and Use buttons, both disabled while busy is true. The caller owns the two state
 * holders: Preview stores the template in previewTemplate, while Use either stores the template id
 * in pendingTemplateId when dirty is true or passes it straight to useTemplate.
 */
package com.zenravia.trading.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenravia.trading.data.StrategyTemplate
import com.zenravia.trading.ui.theme.SoftText

/**
 * Declared on ColumnScope, so it can only be called inside a Column.
 */
@Composable
internal fun ColumnScope.TemplateRowContent(
    template: StrategyTemplate,
    busy: Boolean,
    dirty: Boolean,
    useTemplate: (Long) -> Unit,
    previewTemplate: MutableState<StrategyTemplate?>,
    pendingTemplateId: MutableState<Long?>,
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // Weight 1f gives the text the width left over after the button column, so long text
        // cannot push the buttons off the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(template.name, color = Color.White, fontWeight = FontWeight.Bold)
            // A blank risk level shows as "risk n/a", for example category "Trend", timeframe "1h"
            // and risk "" give "Trend · 1h · risk n/a".
            Text("${template.category} · ${template.timeframe} · ${if (template.riskLevel.isBlank()) "risk n/a" else template.riskLevel}", color = PurpleLight, fontSize = 10.sp)
            Text(template.description, color = SoftText, fontSize = 11.sp, maxLines = 3, overflow = TextOverflow.Ellipsis)
        }
        Column {
            // Nothing in this row clears previewTemplate again.
            TextButton(enabled = !busy, onClick = { previewTemplate.value = template }) {
                Text("Preview")
            }
            // With unsaved changes the switch is deferred until the user confirms it.
            TextButton(enabled = !busy, onClick = { if (dirty) pendingTemplateId.value = template.id else useTemplate(template.id) }) {
                Text("Use")
            }
        }
    }
}
