/*
 * Computes a per-file record of Go properties (package name, build flags, build constraint, cgo
 * import flag, generated flag) and caches it through a platform VirtualFileGist, which discards
 * stored values when VERSION changes. The externalizer writes the three strings and then the two
 * booleans, and reads them back in the same order. The calculator parses in-memory files from
 * their content in one step. Other files are streamed in chunks into a GoFilePropertiesParser
 * until it reports it is finished or the stream ends. Callers reach the gist through
 * getInstance().getGist().
 */
package com.selradex.psi.properties;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.Service;
import com.intellij.openapi.diagnostic.LoggerKt;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.testFramework.LightVirtualFile;
import com.intellij.util.gist.GistManager;
import com.intellij.util.gist.VirtualFileGist;
import com.intellij.util.io.DataExternalizer;
import com.intellij.util.io.IOUtil;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.VisibleForTesting;

@Service
public final class GoFilePropertiesGist {
  /**
   * Result used when reading the file fails: all three strings are null and both flags are false.
   */
  private static final GoFileProperties EMPTY_PROPERTIES = new GoFileProperties(null, null, null, false, false);
  /**
   * Size in bytes of each chunk read from disk; a file whose relevant header is longer than this
   * needs several loop iterations.
   */
  @VisibleForTesting
  public static final int READ_FILE_LIMIT = 4096;
  /**
   * Gist version; change it whenever the stored layout in save/read or the parsed result changes,
   * so that values cached in the old form are not read.
   */
  public static final int VERSION = 9;

  private final VirtualFileGist<GoFileProperties> gist = GistManager.getInstance().newVirtualFileGist("GO_FILE_PROPERTIES", VERSION, new DataExternalizer<>() {
                                                                  @Override
                                                                  public void save(@NotNull DataOutput out, GoFileProperties value) throws IOException {
                                                                    // notNullize stores null as an empty string because
                                                                    // writeUTF needs a value; read turns empty back into
                                                                    // null with nullize, so an empty string and a
                                                                    // missing one are the same after a round trip.
                                                                    IOUtil.writeUTF(out, StringUtil.notNullize(value.packageName));
                                                                    IOUtil.writeUTF(out, StringUtil.notNullize(value.buildFlags));
                                                                    IOUtil.writeUTF(out, StringUtil.notNullize(value.goBuildConstraint));
                                                                    out.writeBoolean(value.hasCImport);
                                                                    out.writeBoolean(value.isGenerated);
                                                                  }

                                                                  @Override
                                                                  public GoFileProperties read(@NotNull DataInput in) throws IOException {
                                                                    // Java evaluates constructor arguments left to
                                                                    // right, so these reads consume the fields in
                                                                    // exactly the order save wrote them.
                                                                    return new GoFileProperties(StringUtil.nullize(IOUtil.readUTF(in)),
                                                                                                StringUtil.nullize(IOUtil.readUTF(in)),
                                                                                                StringUtil.nullize(IOUtil.readUTF(in)),
                                                                                                in.readBoolean(),
                                                                                                in.readBoolean());
                                                                  }
                                                                }, (project, file) -> {
    GoFilePropertiesParser propertiesParser = new GoFilePropertiesParser();
    if (file instanceof LightVirtualFile lightFile) {
      // A LightVirtualFile already holds its text in memory, so it is parsed in one call without
      // reading a stream.
      return propertiesParser.parse(lightFile.getContent());
    }

    // read the file chunk by chunk until the parser has seen enough
    byte[] buf = new byte[READ_FILE_LIMIT];
    try (InputStream stream = file.getInputStream()) {
      while (!propertiesParser.isFinished()) {
        int nread = stream.read(buf);
        // read returns -1 at end of stream; the loop then ends with whatever the parser has
        // collected, even if it never reported being finished.
        if (nread == -1) break;
        // The text from getPrefixForNextIteration is placed before each new chunk, carrying over
        // input the parser kept back from the previous chunk.
        propertiesParser.partialParse(propertiesParser.getPrefixForNextIteration() + new String(buf, 0, nread, StandardCharsets.UTF_8));
      }
    }
    catch (IOException e) {
      // Rethrows e if it is a platform control-flow exception such as cancellation; any other
      // IOException falls through to the empty result.
      LoggerKt.rethrowControlFlowException(e);
      return EMPTY_PROPERTIES;
    }
    return propertiesParser.getFileProperties();
  });

  /**
   * Application-level service, so one gist instance is created when the field initializes and is
   * shared by every caller.
   */
  public static @NotNull GoFilePropertiesGist getInstance() {
    return ApplicationManager.getApplication().getService(GoFilePropertiesGist.class);
  }

  public @NotNull VirtualFileGist<GoFileProperties> getGist() {
    return gist;
  }
}
