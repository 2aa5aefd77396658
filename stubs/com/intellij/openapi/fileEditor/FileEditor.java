// Stands in for the IntelliJ platform interface com.intellij.openapi.fileEditor.FileEditor.
// Java, so that Kotlin overrides getFile()/getName() as functions and reads editor.file as a property.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.UserDataHolder;
import com.intellij.openapi.vfs.VirtualFile;
import java.beans.PropertyChangeListener;
import javax.swing.JComponent;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** An editor of one file, shown by the host in its editor area; disposed when the file is closed. */
public interface FileEditor extends UserDataHolder, Disposable {
  @NotNull JComponent getComponent();

  @Nullable JComponent getPreferredFocusedComponent();

  @NotNull String getName();

  @NotNull FileEditorState getState(@NotNull FileEditorStateLevel level);

  void setState(@NotNull FileEditorState state);

  boolean isModified();

  boolean isValid();

  void addPropertyChangeListener(@NotNull PropertyChangeListener listener);

  void removePropertyChangeListener(@NotNull PropertyChangeListener listener);

  default @Nullable VirtualFile getFile() {
    return null;
  }
}
