/*
 * An empty FileProvider subclass that gives update files their own provider class with no added
 * behavior.
 */
package com.obdanex.app.update

import androidx.core.content.FileProvider

internal class KioskUpdateFileProvider : FileProvider()
