package app.rosetta.tv.ui.collection

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import app.rosetta.tv.data.Household
import app.rosetta.tv.data.Household0
import app.rosetta.tv.ui.common.AssetImage
import app.rosetta.tv.ui.kit.Glass
import app.rosetta.tv.ui.kit.RailHeader
import app.rosetta.tv.ui.theme.Rosetta
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Passport screen: the stamp grid, today's finished items and each kid's streaks. */
@Composable
fun PassportScreen(household: Household) {
    val first = remember { FocusRequester() }
    // With no stamps, no grid cell carries the requester and requestFocus throws; runCatching lets
    // the screen open without a focused item.
    LaunchedEffect(Unit) { runCatching { first.requestFocus() } }
    ScreenFrame(
        "PASSPORT & STREAKS",
        "Stamps and streaks",
        "Each kind of task has its own stamp. Do your daily tasks every day to grow your streak.",
    ) {
        Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {

            // Passport booklet: stamp page with a binding line down the middle
            Box(
                Modifier.weight(1f).fillMaxHeight()
                    .clip(RoundedCornerShape(20.dp))
                    .background(Brush.horizontalGradient(listOf(Color(0xFFEFE3CB), Rosetta.paper, Color(0xFFEFE3CB)))),
            ) {
                // The binding line is drawn before the grid, so stamps paint over it.
                Box(Modifier.align(Alignment.Center).width(2.dp).fillMaxHeight().background(Color(0x22000000)))
                LazyVerticalGrid(
                    columns = GridCells.Fixed(3),
                    modifier = Modifier.fillMaxSize().padding(18.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    horizontalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    itemsIndexed(household.stamps) { index, stamp ->
                        // The first stamp takes the initial focus.
                        StampCell(stamp, household, if (index == 0) Modifier.focusRequester(first) else Modifier)
                    }
                }
            }
            Spacer(Modifier.width(20.dp))

            // Right: today's feed + streaks
            Glass(Modifier.width(380.dp).fillMaxHeight()) {
                Column(Modifier.fillMaxSize().padding(18.dp)) {
                    Text(
                        "TODAY", color = Rosetta.gold,
                        style = MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.Black, letterSpacing = 2.sp),
                    )
                    Spacer(Modifier.height(6.dp))
                    // Only history rows dated today are kept, newest first, so take(4) below shows
                    // the four most recent.
                    val done = household.history.filter { it.day == household.todayDate }
                        .sortedByDescending { it.atMs }
                    // The formatter is remembered so it isn't rebuilt on every recomposition.
                    // Locale.US keeps the "AM"/"PM" suffix the same on any device locale, e.g.
                    // "9:05 PM".
                    val clockFmt = remember { SimpleDateFormat("h:mm a", Locale.US) }
                    if (done.isNotEmpty()) {
                        done.take(4).forEach { row ->
                            Row(Modifier.padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                                // A row whose kid isn't in household.kids gets no avatar, but its
                                // time and title still show.
                                household.kids.firstOrNull { it.id == row.kidId }?.let {
                                    AssetImage(Household0.avatar(it.avatar), Modifier.size(34.dp).clip(CircleShape))
                                }
                                Spacer(Modifier.width(10.dp))
                                Column {
                                    val time = clockFmt.format(Date(row.atMs))
                                    Text(time, color = Rosetta.mist, fontSize = 11.sp)
                                    // Unscored items (total 0) get no note rather than "0 of 0
                                    // right". With right 3 and total 5, the line reads "Title · 3
                                    // of 5 right".
                                    val scoreNote = if (row.total > 0) " · ${row.right} of ${row.total} right" else ""
                                    Text("${row.title}$scoreNote", color = Rosetta.cream, fontSize = 14.sp, maxLines = 1)
                                }
                            }
                        }
                    } else if (household.today.isNotEmpty()) {
                        // This runs only when history has nothing for today. It takes the last
                        // four entries in list order without sorting, unlike the history branch.
                        household.today.takeLast(4).forEach { ev ->
                            Row(Modifier.padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                                AssetImage(Household0.avatar(household.kid(ev.kidId).avatar), Modifier.size(34.dp).clip(CircleShape))
                                Spacer(Modifier.width(10.dp))
                                Column { Text(ev.time, color = Rosetta.mist, fontSize = 11.sp); Text(ev.text, color = Rosetta.cream, fontSize = 14.sp, maxLines = 1) }
                            }
                        }
                    } else Text("Nothing finished yet today.", color = Rosetta.mist, fontSize = 14.sp)

                    Spacer(Modifier.height(14.dp)); RailHeader("Streaks"); Spacer(Modifier.height(6.dp))
                    household.kids.forEach { k ->
                        Row(Modifier.padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                            AssetImage(Household0.avatar(k.avatar), Modifier.size(28.dp).clip(CircleShape))
                            Spacer(Modifier.width(8.dp))
                            // The fixed 70 dp name width keeps every kid's streak text starting at
                            // the same x.
                            Text(k.name, modifier = Modifier.width(70.dp), color = Rosetta.cream, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                            // A streak of 1 reads "1 day", a streak of 3 reads "3 days", and 0 or
                            // less shows the prompt.
                            Text(if (k.streak > 0) "🔥 ${k.streak} ${if (k.streak == 1) "day" else "days"} in a row" else "Start a streak today",
                                color = if (k.streak > 0) Rosetta.ember else Rosetta.mist, fontSize = 14.sp)
                        }
                        // Up to three habit streaks for this child.
                        household.habits.filter { k.id in it.kidIds }.take(3).forEach { hab ->
                            val s = hab.streaks[k.id] ?: 0
                            // The 36 dp start inset is the 28 dp avatar plus the 8 dp spacer, so
                            // habit rows line up under the child's name. A child with no entry in
                            // hab.streaks counts as 0 and shows "·".
                            Row(Modifier.padding(start = 36.dp, top = 1.dp, bottom = 1.dp), verticalAlignment = Alignment.CenterVertically) {
                                // A blank icon falls back to a check mark. weight(1f) gives the
                                // title the spare width, so the count sits at the right edge.
                                Text("${hab.icon.ifBlank { "✓" }} ${hab.title}", color = Rosetta.mist, fontSize = 13.sp, maxLines = 1, modifier = Modifier.weight(1f))
                                Text(if (s > 0) "🔥 $s" else "·", color = if (s > 0) Rosetta.ember else Rosetta.mist, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                            }
                        }
                    }
                }
            }
        }
    }
}
