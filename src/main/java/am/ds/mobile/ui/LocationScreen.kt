package am.ds.mobile.ui

import am.ds.mobile.R
import am.ds.mobile.data.Location
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Warehouse
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** The account's locations to pick from; [currentId] is marked. */
@Composable
fun LocationScreen(
    locations: List<Location>,
    currentId: Int?,
    onPick: (Location) -> Unit,
    onBack: () -> Unit,
) {
    Column(Modifier.fillMaxSize()) {
        DsTopBar(title = { Text(stringResource(R.string.location_change)) }, onBack = onBack)
        LazyColumn(
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            val content = LocationItemContent(locations, currentId, onPick)
            items(locations.size, key = { locations[it].id }) { content(this, it) }
        }
    }
}

/** One location card's content: icon, name and a radio mark for the current one. */
@Composable
fun LocationContent(location: Location, selected: Boolean, onPick: (Location) -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Icon(Icons.Outlined.Warehouse, null, tint = MaterialTheme.colorScheme.primary)
        Text(
            location.name,
            modifier = Modifier.weight(1f),
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
        )
        RadioButton(selected = selected, onClick = { onPick(location) })
    }
}
