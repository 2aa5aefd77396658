// Stands in for Jewel's org.jetbrains.jewel.ui.component.Text, over Compose foundation's BasicText.
package org.jetbrains.jewel.ui.component

import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.sp
import com.intellij.util.ui.UIUtil

/** A line of text in the theme's text colour. */
@Composable
fun Text(text: String) {
  val color = if (UIUtil.isUnderDarcula()) Color(0xFFDFE1E5) else Color(0xFF000000)
  BasicText(text, style = TextStyle(color = color, fontSize = 13.sp))
}
