// Stand-in for the IDE platform's API, written for this project: PSI files and directories.
package com.intellij.psi;

import com.intellij.openapi.vfs.VirtualFile;

public interface PsiFileSystemItem extends PsiElement {
  String getName();
  VirtualFile getVirtualFile();
  boolean isDirectory();
}
