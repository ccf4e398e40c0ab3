package com.selradex.i18n

import java.text.MessageFormat
import java.util.Locale
import java.util.ResourceBundle

object GoBundle {
  private val bundle by lazy { ResourceBundle.getBundle("messages.GoBundle") }

  /** With parameters the text is a MessageFormat pattern (a quote is written ''). */
  @JvmStatic
  fun message(key: String, vararg params: Any?): String {
    val text = bundle.getString(key)
    return if (params.isEmpty()) text else MessageFormat(text, Locale.ROOT).format(params)
  }
}
