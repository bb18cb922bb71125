package app.rosetta.tv.ui.collection

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import app.rosetta.tv.ui.theme.Rosetta
import kotlin.collections.listOf

@Composable
fun CollectionHomeRoute(
    modifier: Modifier = Modifier,
    onSelectSpace: (PkmCollectionSpace) -> Unit,
    onSelectVault: (PkmVault) -> Unit,
    onBackToLearning: () -> Unit
) {
    val context = LocalContext.current
    // The repository is rebuilt only when the context changes, so recompositions reuse the same
    // VaultStorage.
    val repository = remember(context) { CollectionRepository(VaultStorage(context)) }
    // This has no key, so one instance lives as long as the route stays composed.
    val indexRepository = remember { CollectionIndexRepository() }
    val cache = rememberCollectionCache(repository, indexRepository)
    // Navigation state uses remember, so it resets to Spaces whenever this route leaves
    // composition.
    var screen by remember { mutableStateOf(CollectionHomeScreen.Spaces) }
    var selectedSpace by remember { mutableStateOf<PkmCollectionSpace?>(null) }

    CollectionHomeContent(
        spaces = cache.spaces,
        vaultsBySpace = cache.vaultsBySpace,
        screen = screen,
        selectedSpace = selectedSpace,
        onScreenChange = { screen = it },
        onSelectSpace = {
            selectedSpace = it
            screen = CollectionHomeScreen.Vaults
        },
        onRefresh = cache::refresh,
        onBackToLearning = onBackToLearning,
        onSelectVault = onSelectVault,
        modifier = modifier.fillMaxSize()
    )
}

@Composable
private fun ScreenFrame(
    eyebrow: String,
    title: String,
    subtitle: String,
    content: @Composable () -> Unit
) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.radialGradient(
                    colors = listOf(Color(0xFF1A2550), Rosetta.night),
                    radius = 1500f
                )
            ),
        contentAlignment = Alignment.TopStart
    ) {
        Column(
            modifier = Modifier.fillMaxSize().padding(start = 44.dp, top = 28.dp, end = 40.dp, bottom = 20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                eyebrow,
                color = Rosetta.gold,
                style = MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.Black, letterSpacing = 3.sp)
            )
            Text(title, color = Rosetta.cream, style = MaterialTheme.typography.displaySmall)
            Text(subtitle, color = Rosetta.mist, style = MaterialTheme.typography.bodyLarge)
            Spacer(Modifier.height(16.dp))
            // The content starts 16dp below the subtitle and shares the padded column.
            content()
        }
    }
}
