/*
 * Holds the permission button's label as one lambda, created once and reused wherever it is passed
 * as button content.
 */
package com.branenor.youarehere

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ComposableSingletons {
  // Content of the permission request button
  internal val grantPermissionButtonContent: @Composable RowScope.() -> Unit = {
      Text("Grant Permission")
    }

}
