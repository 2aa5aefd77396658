package com.android.tools.sherlock.common.system.views.perfetto.trace.info

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.Text

/** The fixed width of the key column in the key-value table. */
private val KEY_COLUMN_WIDTH = 300.dp

/**
 * Creates a key-value table. Every other row gets a striped background color to make it easier to read.
 *
 * @param rows: The rows of data to display.
 */
@Composable
fun KeyValueTable(rows: List<Pair<String, @Composable () -> Unit>>) {
  val stripedColor = JewelTheme.globalColors.borders.disabled
  Column(horizontalAlignment = Alignment.CenterHorizontally) {
    // Rows at even indices stay transparent and odd ones are striped, so the first row is never
    // tinted.
    rows.forEachIndexed { index, (key, value) ->
      val backgroundColor = if (index % 2 == 0) Color.Transparent else stripedColor
      // All rows share one key width so values line up.
      TableRow(key, value, KEY_COLUMN_WIDTH, Modifier.background(backgroundColor))
    }
  }
}

/**
 * Creates a TableRow.
 *
 * @param key: The first, and fixed-width column.
 * @param value: The cell's value.
 * @param keyColumnWidth: The width of the fixed-width column.
 * @param modifier: A modifier for the row.
 */
@Composable
private fun TableRow(key: String, value: @Composable () -> Unit, keyColumnWidth: Dp, modifier: Modifier = Modifier) {
  // Height is pinned to the tallest cell's intrinsic height first, so fillMaxHeight and
  // fillMaxSize in the cells stretch only to that row rather than to all available space. The
  // caller's background comes before the padding, so the stripe also covers the padded area.
  Row(
    modifier = Modifier.height(IntrinsicSize.Max).then(modifier).padding(horizontal = 4.dp, vertical = 6.dp),
  ) {
    // Fixed-width key column.
    Box(
      modifier = Modifier.width(keyColumnWidth).fillMaxHeight(),
      contentAlignment = Alignment.CenterStart,
    ) { Text(key) }
    // Value column that takes up the remaining space.
    Box(
      modifier = Modifier.fillMaxSize(),
      contentAlignment = Alignment.CenterStart,
    ) { value() }
  }
}
