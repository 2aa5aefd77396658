// Stands in for the IntelliJ platform class com.intellij.openapi.ui.Divider: the bar between a splitter's two parts.
package com.intellij.openapi.ui;

import java.awt.LayoutManager;
import javax.swing.JPanel;

public class Divider extends JPanel {
  public Divider(LayoutManager layout) {
    super(layout);
  }
}
