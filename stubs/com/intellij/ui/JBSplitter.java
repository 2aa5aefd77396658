// Stands in for the IntelliJ platform class com.intellij.ui.JBSplitter.
// Java, so that Kotlin can both call setFirstComponent(c) and assign firstComponent = c.
package com.intellij.ui;

import com.intellij.openapi.ui.Divider;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Two components split by a draggable divider. A vertical splitter puts the first component above the second.
 * The first component gets {@code proportion} of the space left after the divider; dragging the divider changes
 * the proportion and fires {@link #PROP_PROPORTION}. With one component missing, the other takes all the space.
 */
public class JBSplitter extends JPanel {
  /**
   * Lays out its two components and the divider itself, with no layout manager: doLayout splits
   * the space along the axis by proportion, and dragging the divider turns the pointer position
   * back into a proportion through setProportion, which clamps it to 0..1, fires the change and
   * lays out again.
   */
  public static final String PROP_PROPORTION = "proportion";

  private final boolean vertical;
  private float proportion;
  private int dividerWidth = 7;
  private boolean resizeEnabled = true;
  private JComponent firstComponent;
  private JComponent secondComponent;
  private final Divider divider;

  public JBSplitter(boolean vertical, float proportion) {
    super(null);
    this.vertical = vertical;
    this.proportion = proportion;
    divider = createDivider();
    add(divider);
  }

  /** The divider this splitter shows; subclasses may style it. */
  protected Divider createDivider() {
    Divider d = new Divider(null);
    MouseAdapter drag =
        new MouseAdapter() {
          @Override
          public void mouseDragged(MouseEvent e) {
            if (!resizeEnabled || !d.isEnabled()) return;
            int pos = vertical
                ? SwingUtilities.convertPoint(d, e.getPoint(), JBSplitter.this).y
                : SwingUtilities.convertPoint(d, e.getPoint(), JBSplitter.this).x;
            int available = total() - dividerWidth;
            if (available > 0) setProportion((pos - dividerWidth / 2f) / available);
          }

          @Override
          public void mouseEntered(MouseEvent e) {
            d.setCursor(resizeEnabled && d.isEnabled()
                ? Cursor.getPredefinedCursor(vertical ? Cursor.N_RESIZE_CURSOR : Cursor.E_RESIZE_CURSOR)
                : Cursor.getDefaultCursor());
          }
        };
    d.addMouseListener(drag);
    d.addMouseMotionListener(drag);
    return d;
  }

  private int total() {
    Insets in = getInsets();
    return vertical ? getHeight() - in.top - in.bottom : getWidth() - in.left - in.right;
  }

  public Divider getDivider() {
    return divider;
  }

  public float getProportion() {
    return proportion;
  }

  public void setProportion(float proportion) {
    float clamped = Math.max(0f, Math.min(1f, proportion));
    if (clamped == this.proportion) return;
    float old = this.proportion;
    this.proportion = clamped;
    firePropertyChange(PROP_PROPORTION, old, clamped);
    revalidate();
    repaint();
  }

  public int getDividerWidth() {
    return dividerWidth;
  }

  public void setDividerWidth(int width) {
    dividerWidth = width;
    revalidate();
    repaint();
  }

  public boolean isResizeEnabled() {
    return resizeEnabled;
  }

  public void setResizeEnabled(boolean enabled) {
    resizeEnabled = enabled;
  }

  public JComponent getFirstComponent() {
    return firstComponent;
  }

  public void setFirstComponent(JComponent component) {
    firstComponent = replace(firstComponent, component);
  }

  public JComponent getSecondComponent() {
    return secondComponent;
  }

  public void setSecondComponent(JComponent component) {
    secondComponent = replace(secondComponent, component);
  }

  private JComponent replace(JComponent old, JComponent component) {
    if (old != component) {
      if (old != null && old.getParent() == this) remove(old);
      if (component != null) add(component);
      revalidate();
      repaint();
    }
    return component;
  }

  private static boolean shown(JComponent c) {
    return c != null && c.isVisible();
  }

  @Override
  public void doLayout() {
    Insets in = getInsets();
    int x = in.left;
    int y = in.top;
    int w = getWidth() - in.left - in.right;
    int h = getHeight() - in.top - in.bottom;
    boolean both = shown(firstComponent) && shown(secondComponent);
    if (!both) {
      divider.setBounds(0, 0, 0, 0);
      JComponent only = shown(firstComponent) ? firstComponent : secondComponent;
      if (only != null) only.setBounds(x, y, w, h);
      return;
    }
    int dividerSize = divider.isVisible() ? Math.min(dividerWidth, vertical ? h : w) : 0;
    int available = Math.max(0, (vertical ? h : w) - dividerSize);
    int firstSize = Math.round(available * proportion);
    int secondSize = available - firstSize;
    if (vertical) {
      firstComponent.setBounds(x, y, w, firstSize);
      divider.setBounds(x, y + firstSize, w, dividerSize);
      secondComponent.setBounds(x, y + firstSize + dividerSize, w, secondSize);
    } else {
      firstComponent.setBounds(x, y, firstSize, h);
      divider.setBounds(x + firstSize, y, dividerSize, h);
      secondComponent.setBounds(x + firstSize + dividerSize, y, secondSize, h);
    }
  }

  @Override
  public Dimension getPreferredSize() {
    if (isPreferredSizeSet()) return super.getPreferredSize();
    Dimension a = shown(firstComponent) ? firstComponent.getPreferredSize() : new Dimension();
    Dimension b = shown(secondComponent) ? secondComponent.getPreferredSize() : new Dimension();
    int d = shown(firstComponent) && shown(secondComponent) && divider.isVisible() ? dividerWidth : 0;
    Insets in = getInsets();
    Dimension size = vertical
        ? new Dimension(Math.max(a.width, b.width), a.height + b.height + d)
        : new Dimension(a.width + b.width + d, Math.max(a.height, b.height));
    size.width += in.left + in.right;
    size.height += in.top + in.bottom;
    return size;
  }
}
