/*
 * Supplies argument-free directions for the global providers action, using the same action id as
 * NavMainGraphDirections.
 */
package com.privobex.tv

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections

public class NavMainGraphMobileDirections private constructor() {
  public companion object {
    public fun actionGlobalProviders(): NavDirections =
        ActionOnlyNavDirections(R.id.action_global_providers)
  }
}
