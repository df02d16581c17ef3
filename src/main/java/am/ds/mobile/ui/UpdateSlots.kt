/*
 * Keeps one instance of each composable lambda, rendering a localized update-related label or the
 * update section, to pass as slot content.
 */
package am.ds.mobile.ui

import am.ds.mobile.R
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

internal object UpdateSlots {
  /**
   * The RowScope receiver lets this slot fill row-scoped content, such as a button's.
   */
  val updateCheck: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.update_check))
  }

  val updateSectionTitle: @Composable () -> Unit = {
    Text(stringResource(R.string.update_section))
  }

  /**
   * Calls UpdateSection with no arguments.
   */
  val updateSection: @Composable () -> Unit = {
    UpdateSection()
  }

  val close: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.close))
  }

  val updateOfferTitle: @Composable () -> Unit = {
    Text(stringResource(R.string.update_offer_title))
  }

  val updateLater: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.update_later))
  }
}
