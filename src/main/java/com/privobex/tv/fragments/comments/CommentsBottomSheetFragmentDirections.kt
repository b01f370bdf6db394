/*
 * Offers only the global providers action, returning whatever NavMainGraphMobileDirections builds
 * for it.
 */
package com.privobex.tv.fragments.comments

import androidx.navigation.NavDirections
import com.privobex.tv.NavMainGraphMobileDirections

public class CommentsBottomSheetFragmentDirections private constructor() {
  public companion object {
    public fun actionGlobalProviders(): NavDirections = NavMainGraphMobileDirections.actionGlobalProviders()
  }
}
