/*
 * Indexes each Go file by the build tag names that appear in its build constraints, so files can
 * be looked up by tag. The indexer parses the file text into GoFileProperties, then runs a lexer
 * over the goBuildConstraint string and over each "|"-separated part of buildFlags. Every TAG
 * token found becomes a key with no value.
 */
package com.selradex.inspections.buildTag;

import com.selradex.GoFileType;
import com.selradex.inspections.buildTag.plusBuild.GoPlusBuildLexer;
import com.selradex.inspections.buildTag.plusBuild.GoPlusBuildToken;
import com.selradex.psi.properties.GoFileProperties;
import com.selradex.psi.properties.GoFilePropertiesParser;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.indexing.DataIndexer;
import com.intellij.util.indexing.DefaultFileTypeSpecificInputFilter;
import com.intellij.util.indexing.FileBasedIndex;
import com.intellij.util.indexing.FileContent;
import com.intellij.util.indexing.ID;
import com.intellij.util.indexing.ScalarIndexExtension;
import com.intellij.util.io.EnumeratorStringDescriptor;
import com.intellij.util.io.KeyDescriptor;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public final class GoBuildTagIndex extends ScalarIndexExtension<String> {
  public static final ID<String, Void> KEY = ID.create("go.build.tags");

  @Override
  public @NotNull FileBasedIndex.InputFilter getInputFilter() {
    return new DefaultFileTypeSpecificInputFilter(GoFileType.INSTANCE);
  }

  @Override
  public boolean dependsOnFileContent() {
    // Tags come from the file text, so the file content has to be read for indexing.
    return true;
  }

  @Override
  public @NotNull ID<String, Void> getName() {
    return KEY;
  }

  @Override
  public @NotNull DataIndexer<String, Void, FileContent> getIndexer() {
    // The map is used as a set: a tag that appears several times, or in both constraint forms, is
    // stored once because the value is always null.
    return inputData -> {
      Map<String, Void> result = new HashMap<>();
      GoFileProperties properties = new GoFilePropertiesParser().parse(inputData.getContentAsText());
      if (properties.goBuildConstraint != null) {
        GoBuildLexer lexer = new GoBuildLexer();
        // The lexer is positioned on its first token by start; the loop reads until getTokenType
        // returns null at the end of the input.
        lexer.start(properties.goBuildConstraint);
        IElementType token;
        while ((token = lexer.getTokenType()) != null) {
          if (token == GoBuildToken.TAG) {
            result.put(lexer.getTokenText(), null);
          }
          lexer.advance();
        }
      }
      if (properties.buildFlags != null) {
        // One lexer instance is reused for every segment, and start resets it for each one.
        GoPlusBuildLexer lexer = new GoPlusBuildLexer();
        // Each segment is lexed on its own, so "a b|c" is lexed as "a b" and then as "c", which
        // yields keys a, b and c.
        for (String plusBuildConstraint : StringUtil.split(properties.buildFlags, "|")) {
          lexer.start(plusBuildConstraint);
          IElementType token;
          while ((token = lexer.getTokenType()) != null) {
            if (token == GoPlusBuildToken.TAG) {
              result.put(lexer.getTokenText(), null);
            }
            lexer.advance();
          }
        }
      }
      return result;
    };
  }

  @Override
  public @NotNull KeyDescriptor<String> getKeyDescriptor() {
    return EnumeratorStringDescriptor.INSTANCE;
  }

  @Override
  public int getVersion() {
    // Changing this number makes the platform rebuild the index, which is needed whenever the key
    // extraction changes.
    return 9;
  }
}
