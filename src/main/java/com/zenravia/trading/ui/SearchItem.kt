/*
 * Draws a rounded single-line search field bound to a caller-owned mutable string, with a
 * canvas-drawn magnifier, a placeholder while the text is blank, and a CLEAR action otherwise.
 * Edits write straight into that state, truncated to 40 characters, so the caller reads the query
 * from the same state it passed in.
 */
package com.zenravia.trading.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenravia.trading.ui.theme.SoftText

@Composable
internal fun LazyItemScope.SearchItem(search: MutableState<String>) {
    // One shape instance serves both background and border so their rounded outlines coincide.
    val searchShape = RoundedCornerShape(15.dp)
    BasicTextField(
        value = search.value, onValueChange = { search.value = it.take(40) },
        modifier = Modifier
            .fillMaxWidth()
            .background(CardBackground, searchShape)
            .border(BorderStroke(1.dp, CardStroke), searchShape)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        textStyle = TextStyle(color = Color.White, fontSize = 14.sp),
        singleLine = true,
        cursorBrush = SolidColor(TerminalNavCyan),
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
        decorationBox = { innerTextField ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Magnifier icon
                Canvas(modifier = Modifier.size(18.dp)) {
                    val stroke = 1.5.dp.toPx()
                    // Lens radius is 30% of the smaller side, centred at 42% on each axis: on the
                    // 18dp box, a 5.4dp radius around (7.56, 7.56)dp.
                    drawCircle(SoftText, radius = size.minDimension * 0.3f, center = Offset(size.width * 0.42f, size.height * 0.42f), style = Stroke(width = stroke))
                    // The handle runs diagonally from 64% to 88%, starting just outside the lens
                    // edge, with rounded ends.
                    drawLine(SoftText, start = Offset(size.width * 0.64f, size.height * 0.64f), end = Offset(size.width * 0.88f, size.height * 0.88f), strokeWidth = stroke, cap = StrokeCap.Round)
                }
                Spacer(Modifier.width(9.dp))
                // Weight gives the text area all width left after the icon and any CLEAR label.
                Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                    // The placeholder shares the inner field's box, so it sits where typed text
                    // appears; whitespace-only input still counts as blank.
                    if (search.value.isBlank()) Text("Search symbol, e.g. GOLD# or EURUSD", color = SoftText, fontSize = 13.sp)
                    innerTextField()
                }
                // Emptying the state hides this label and brings the placeholder back.
                if (search.value.isNotBlank()) Text("CLEAR", modifier = Modifier.clickable { search.value = "" }.padding(start = 8.dp), color = TerminalNavCyan, fontSize = 10.sp, fontWeight = FontWeight.Bold)
            }
        }
    )
}
