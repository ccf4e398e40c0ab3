// Stand-in for the IDE platform's API, written for this project: externalizers.
package com.intellij.util.io

import java.io.*

interface DataExternalizer<T> {
  @Throws(IOException::class) fun save(out: DataOutput, value: T)
  @Throws(IOException::class) fun read(input: DataInput): T
}

interface KeyDescriptor<T> : DataExternalizer<T>

class EnumeratorStringDescriptor : KeyDescriptor<String> {
  override fun save(out: DataOutput, value: String) = out.writeUTF(value)
  override fun read(input: DataInput): String = input.readUTF()
  companion object {
    @JvmField val INSTANCE = EnumeratorStringDescriptor()
  }
}

object IOUtil {
  /**
   * Plain DataOutput.writeUTF, which throws past 65535 encoded bytes, unlike the platform's own
   * string format.
   */
  @JvmStatic fun writeUTF(out: DataOutput, s: String) = out.writeUTF(s)
  @JvmStatic fun readUTF(input: DataInput): String = input.readUTF()
}
