// Stand-in for the IDE platform's API, written for this project: PSI elements.
package com.intellij.psi;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.*;

public interface PsiElement extends UserDataHolder {
  PsiElement[] EMPTY_ARRAY = new PsiElement[0];
  default Project getProject() { return getManager().getProject(); }
  default PsiManager getManager() { return getContainingFile().getManager(); }
  default PsiFile getContainingFile() { return getParent() == null ? null : getParent().getContainingFile(); }
  PsiElement getParent();
  default PsiElement[] getChildren() { return EMPTY_ARRAY; }
  String getText();
  /**
   * Always starts at 0 here, not at the element's offset in its file.
   */
  default TextRange getTextRange() { return new TextRange(0, getText().length()); }
  default boolean isValid() { return true; }
}
