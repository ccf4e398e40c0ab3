package com.selradex.execution.application

/** The id as stored on a managed configuration: trimmed, with a blank id meaning none. */
fun normalizeMainPackageId(id: String?): String? = id?.trim()?.ifEmpty { null }
