/*
 * Builds the signed-in home screen: a modal navigation drawer wrapped around a scaffold whose body
 * shows one feature screen at a time. HomeScreen works out from the session which features the
 * account may use. It keeps the chosen one by name in saveable state and hands the resolved
 * feature to the drawer for highlighting, to the top bar title and to the body. Drawer actions
 * first close the drawer in a coroutine, then switch feature, raise a dialog flag or call one of
 * the caller's callbacks. DrawerHeader and DrawerItem only lay out the drawer's top block and its
 * rows.
 */
package am.ds.mobile.ui

import am.ds.mobile.R
import am.ds.mobile.Session
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.SwapHoriz
import androidx.compose.material.icons.outlined.SystemUpdate
import androidx.compose.material.icons.outlined.Warehouse
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.NavigationDrawerItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/**
 * Location change, settings and logout are not performed here; they are only triggered through the
 * callbacks, and onLogout fires only after the confirmation dialog.
 */
@Composable
fun HomeScreen(session: Session, onChangeLocation: () -> Unit, onSettings: () -> Unit, onLogout: () -> Unit) {
    val account = session.account
    // The order of additions sets the drawer order and the default selection, which is the first
    // entry. StockIn needs both a current location and canStockIn for that location's id, so it is
    // left out whenever the session has no location.
    val features = buildList {
        if (account.rights.stock) add(Feature.Stock)
        session.location?.let { if (account.canStockIn(it.id)) add(Feature.StockIn) }
        if (account.rights.inventory) add(Feature.Inventory)
    }
    // The drawer is the navigation surface. The selected feature is saveable and shown
    // highlighted in the drawer. Location changing and Settings live in the drawer too.
    var featureName by rememberSaveable { mutableStateOf(features.first().name) }
    // The saved name can stop matching when rights or location change. For example, a saved
    // "StockIn" after switching to a location where canStockIn is false resolves to the first
    // feature here instead of a missing one, while featureName itself keeps the old value.
    val feature = features.find { it.name == featureName } ?: features.first()
    // Both dialog flags are saveable, so an open logout or update dialog is shown again after the
    // composition is recreated.
    var showLogout by rememberSaveable { mutableStateOf(false) }
    var showUpdate by rememberSaveable { mutableStateOf(false) }
    // The drawer starts closed; the top bar's navigation action opens it.
    val drawer = rememberDrawerState(DrawerValue.Closed)
    val scope = rememberCoroutineScope()
    // This is false with zero or one locations. It hides the drawer's change-location entry, the
    // title's click and the chevron.
    val multiLoc = account.locations.size > 1

    // While the drawer is open, Back closes it. When closed, Back behaves normally.
    BackHandler(enabled = drawer.isOpen) { scope.launch { drawer.close() } }

    ModalNavigationDrawer(
        drawerState = drawer,
        drawerContent = {
            ModalDrawerSheet(
                drawerContainerColor = MaterialTheme.colorScheme.surfaceContainerLowest,
                windowInsets = WindowInsets(0, 0, 0, 0),
            ) {
                // Scrolling keeps the lower action rows reachable when the header and feature list
                // are taller than the screen.
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    DrawerHeader(session)
                    Spacer(Modifier.height(8.dp))
                    features.forEach { f ->
                        DrawerItem(title = f.title, icon = f.icon, selected = f == feature) {
                            // close() suspends until the drawer has closed, so the new feature
                            // name is assigned only after that, and the body switches once the
                            // drawer is out of the way.
                            scope.launch { drawer.close(); featureName = f.name }
                        }
                    }
                    // The divider separates the feature rows above from the account and app
                    // actions below.
                    HorizontalDivider(Modifier.padding(horizontal = 16.dp, vertical = 8.dp))
                    // a single location needs no switching—hide it then, like the subtitle chevron.
                    if (multiLoc) {
                        DrawerItem(R.string.location_change, Icons.Outlined.SwapHoriz) {
                            scope.launch { drawer.close(); onChangeLocation() }
                        }
                    }
                    // This row is shown for every account. It only sets showUpdate; the dialog
                    // itself is composed outside the drawer.
                    DrawerItem(R.string.update_section, Icons.Outlined.SystemUpdate) {
                        scope.launch { drawer.close(); showUpdate = true }
                    }
                    // Only accounts whose isSa is true get the settings entry.
                    if (account.isSa) {
                        DrawerItem(R.string.settings_title, Icons.Outlined.Settings) {
                            scope.launch { drawer.close(); onSettings() }
                        }
                    }
                    DrawerItem(R.string.logout, Icons.AutoMirrored.Filled.Logout) {
                        // This row does not log out. It opens the confirmation dialog, which owns
                        // the call to onLogout.
                        scope.launch { drawer.close(); showLogout = true }
                    }
                    Spacer(Modifier.height(16.dp))
                }
            }
        },
    ) {
        Scaffold(
            topBar = {
                DsTopBar(
                    // title + location·user subline (with chevron when there are several locations)
                    {
                        // With a single location the column is not clickable, so tapping the title
                        // does nothing. With several, it calls onChangeLocation directly without
                        // going through the drawer.
                        Column(Modifier.clickable(enabled = multiLoc) { onChangeLocation() }) {
                            Text(stringResource(feature.title), fontWeight = FontWeight.SemiBold, maxLines = 1)
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // With no location the text starts with an empty name, so only " ·
                                // " and the user show; the weight lets the text ellipsize before
                                // the chevron.
                                Text("${session.location?.name.orEmpty()} · ${account.user}",
                                    modifier = Modifier.weight(1f),
                                    color = MaterialTheme.colorScheme.onPrimary.copy(alpha = 0.85f),
                                    style = MaterialTheme.typography.bodySmall,
                                    maxLines = 1, overflow = TextOverflow.Ellipsis)
                                // The chevron has no content description; it only hints that the
                                // line above can be tapped.
                                if (multiLoc) Icon(Icons.Filled.ArrowDropDown, null, Modifier.size(18.dp))
                            }
                        }
                    },
                    onNavigation = { scope.launch { drawer.open() } },
                )
            },
            // we handle its insets ourselves
            contentWindowInsets = WindowInsets(0, 0, 0, 0),
        ) { padding ->
            Box(Modifier.fillMaxSize().padding(padding)) {
                // Each feature screen receives the same session; switching features replaces the
                // body composable.
                when (feature) {
                    Feature.Stock -> StockScreen(session)
                    Feature.StockIn -> StockInScreen(session)
                    Feature.Inventory -> InventoryScreen(session)
                }
            }
        }
    }

    // The dialog is composed after the drawer so it draws over it; its dismiss callback clears the
    // flag.
    if (showUpdate) UpdateDialog { showUpdate = false }
    if (showLogout) {
        // Tapping outside and Cancel both only clear the flag. Confirm clears it first and then
        // calls onLogout, so the dialog is gone before the caller navigates.
        AlertDialog(
            onDismissRequest = { showLogout = false },
            title = { Text(stringResource(R.string.logout)) },
            text = { Text(stringResource(R.string.logout_user, account.user)) },
            confirmButton = { TextButton({ showLogout = false; onLogout() }) { Text(stringResource(R.string.logout)) } },
            dismissButton = { TextButton({ showLogout = false }) { Text(stringResource(R.string.cancel)) } },
        )
    }
}

/** Drawer header: app logo, app name, user, and active location. */
@Composable
private fun DrawerHeader(session: Session) {
    // The scheme is read once and reused for the primary background and the 0.85 alpha text and
    // icon tints below.
    val scheme = MaterialTheme.colorScheme
    Surface(color = scheme.primary, contentColor = scheme.onPrimary, modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(start = 20.dp, end = 20.dp, top = 24.dp, bottom = 18.dp)) {
            // The white circle gives the logo its own background on the primary surface. With 12
            // dp padding inside 64 dp, the image gets a 40 dp area.
            Surface(shape = CircleShape, color = Color.White, modifier = Modifier.size(64.dp)) {
                Image(painterResource(R.drawable.ic_brand), stringResource(R.string.app_name),
                    modifier = Modifier.padding(12.dp))
            }
            Spacer(Modifier.height(12.dp))
            Text(stringResource(R.string.app_name), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
            Text(session.account.user, color = scheme.onPrimary.copy(alpha = 0.85f), style = MaterialTheme.typography.bodyMedium)
            Row(Modifier.padding(top = 2.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Outlined.Warehouse, null, Modifier.size(16.dp), tint = scheme.onPrimary.copy(alpha = 0.85f))
                Spacer(Modifier.width(4.dp))
                // This shows an empty text when the session has no location, leaving only the
                // warehouse icon on this row.
                Text(session.location?.name.orEmpty(), color = scheme.onPrimary.copy(alpha = 0.85f), style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}

/**
 * title is a string resource id, not text. selected defaults to false, so action rows are never
 * highlighted; selected feature rows also switch their label to SemiBold alongside the container
 * colours below.
 */
@Composable
private fun DrawerItem(title: Int, icon: ImageVector, selected: Boolean = false, onClick: () -> Unit) {
    NavigationDrawerItem(
        label = { Text(stringResource(title), fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal) },
        selected = selected,
        onClick = onClick,
        icon = { Icon(icon, null) },
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 2.dp),
        colors = NavigationDrawerItemDefaults.colors(
            selectedContainerColor = MaterialTheme.colorScheme.primaryContainer,
            selectedIconColor = MaterialTheme.colorScheme.primary,
            selectedTextColor = MaterialTheme.colorScheme.onPrimaryContainer,
        ),
    )
}
