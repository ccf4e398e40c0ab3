// Stand-in for the IDE platform's API, written for this project: PSI directories.
package com.intellij.psi;

public interface PsiDirectory extends PsiFileSystemItem {
  PsiFile[] getFiles();
  PsiFile findFile(String name);
  @Override default boolean isDirectory() { return true; }
}
