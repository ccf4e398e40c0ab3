package com.selradex.sdk.download

import com.selradex.sdk.GoSdk

/** An SDK that is still being downloaded: its tools cannot run yet. */
class GoDownloadingSdk(homeUrl: String) : GoSdk(homeUrl)
