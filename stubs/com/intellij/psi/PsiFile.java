// Stand-in for the IDE platform's API, written for this project: PSI files.
package com.intellij.psi;

import com.intellij.openapi.fileTypes.FileType;

public interface PsiFile extends PsiFileSystemItem {
  PsiDirectory getContainingDirectory();
  FileType getFileType();
  FileViewProvider getViewProvider();
  @Override default PsiFile getContainingFile() { return this; }
  @Override default boolean isDirectory() { return false; }
}
