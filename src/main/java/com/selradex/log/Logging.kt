package com.selradex.log

import com.intellij.openapi.diagnostic.Logger

/** A logger under the category, so that the category's level applies to every class logging to it. */
fun logger(category: String, clazz: Class<*>): Logger = Logger.getInstance("$category.${clazz.name}")
