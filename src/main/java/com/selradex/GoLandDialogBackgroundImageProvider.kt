/*
 * Chooses a bundled SVG dialog background by theme: the dark theme splits on the islands flag, and
 * the light theme ignores it.
 */
package com.selradex

import com.intellij.openapi.wm.impl.DialogBackgroundImageProviderBase
import java.net.URL
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
class GoLandDialogBackgroundImageProvider : DialogBackgroundImageProviderBase() {
    override fun getImageUrl(isDark: Boolean, isIslands: Boolean): URL? {
        val themePath =
            if (isDark) {
                if (isIslands) "/images/onboardingGradientBackground-islands-dark.svg"
                else "/images/onboardingGradientBackground-dark.svg"
            } else "/images/onboardingGradientBackground-light.svg"
        // The leading slash resolves from the classpath root, and null comes back if the image is
        // missing.
        return javaClass.getResource(themePath)
    }
}
