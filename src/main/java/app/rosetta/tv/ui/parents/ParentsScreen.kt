/*
 * Builds the parents' screen on the TV. The left column shows the parents' avatars, a list of what
 * the phone companion does, and a See Progress button. Beside that button, a count appears of
 * items still waiting for a grown-up. The right card shows either an offline notice or a QR code,
 * the URL, the family code and, for demo households only, a fixed PIN. Everything comes from
 * `household` and `parentUrl` on each recomposition, and focus goes to the progress button once,
 * when the screen first appears.
 */
package app.rosetta.tv.ui.parents

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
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
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

import app.rosetta.tv.data.Household
import app.rosetta.tv.data.HouseholdSeed
import app.rosetta.tv.data.QuestStage
import app.rosetta.tv.ui.common.AssetImage
import app.rosetta.tv.ui.common.QrCode
import app.rosetta.tv.ui.kit.ButtonTone
import app.rosetta.tv.ui.kit.Glass
import app.rosetta.tv.ui.kit.RosettaButton
import app.rosetta.tv.ui.theme.Rosetta

/** Family codes of the demo households; only these get the demo PIN shown. */
private val DEMO_CODES = setOf("R4KX", "DEMO")

@Composable
fun ParentsScreen(household: Household, parentUrl: String?, onProgress: () -> Unit) {
    // The FocusRequester is remembered so the same instance survives recompositions; it is
    // attached to the See Progress button further down.
    val focus = remember { FocusRequester() }
    // With the key `Unit`, this runs once when the screen enters composition. `runCatching`
    // swallows any exception from `requestFocus`, such as when the requester is not yet attached
    // to a node, so the screen still opens without initial focus.
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }

    // Each quest counts at most once, even if it both needs a parent and is in Checking. Wishlist
    // status must equal "requested" exactly. Example: two such quests, one requested wish and a
    // TV-time request give 2 + 1 + 1 = 4.
    val needs = household.quests.count { it.needsParent || it.stage == QuestStage.Checking } +
        household.wishlist.count { it.status == "requested" } +
        (if (household.tvTime.requested) 1 else 0)

    // The gradient radius is 1500 pixels, not dp, so how far the lighter centre spreads depends on
    // the screen density.
    Box(
        Modifier.fillMaxSize().background(
            Brush.radialGradient(listOf(Color(0xFF1A2550), Rosetta.night), radius = 1500f),
        ),
    ) {
        Row(
            Modifier.fillMaxSize().padding(horizontal = 56.dp, vertical = 44.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Left: pitch
            Column(Modifier.weight(1f).fillMaxHeight(), verticalArrangement = Arrangement.Center) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // There is one circular avatar per parent; with no parents the row is empty
                    // but the spacing below stays.
                    household.parents.forEach { p ->
                        AssetImage(
                            HouseholdSeed.avatar(p.avatar),
                            Modifier.padding(end = 12.dp).size(84.dp).clip(CircleShape).border(3.dp, Rosetta.sky, CircleShape),
                        )
                    }
                }
                Spacer(Modifier.height(18.dp))
                Text("FOR MOM AND DAD", color = Rosetta.sky, fontSize = 15.sp, fontWeight = FontWeight.Black, letterSpacing = 3.sp)
                Text(
                    "Rosetta lives on your phone too",
                    color = Rosetta.cream, fontSize = 40.sp, fontFamily = FontFamily.Serif, lineHeight = 46.sp,
                )
                Spacer(Modifier.height(14.dp))
                // These are emoji-and-text pairs; the emoji cell has a fixed 40dp width so every
                // text line starts at the same x.
                listOf(
                    "📱" to "Get a ping when homework is checked, a voice note arrives, or someone asks for TV time",
                    "✅" to "Approve what needs a grown-up, in one tap",
                    "🗓️" to "Add daily tasks: make the bed, read 10 pages, prayer time",
                    "🎙️" to "Replay your children's voice notes, kept as memories",
                    "💰" to "Set pocket money, add to the wish list, and choose TV minutes",
                    "📚" to "Tell the ✦ AI Tutor each child's class, subjects and next test",
                ).forEach { (e, t) ->
                    Row(Modifier.padding(vertical = 5.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text(e, fontSize = 22.sp, modifier = Modifier.width(40.dp))
                        Text(t, color = Rosetta.cream, fontSize = 18.sp)
                    }
                }
                Spacer(Modifier.height(18.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Only this button carries the focus requester, so it is where D-pad
                    // navigation starts; `onProgress` is passed through unchanged.
                    RosettaButton("See Progress", onProgress, modifier = Modifier.focusRequester(focus), emoji = "📈", sub = "each child, on the TV", tone = ButtonTone.Gold, large = true)
                    // `needs` is a sum of counts, so it is never negative; the hint shows only
                    // when at least one item is waiting.
                    if (needs > 0) {
                        Text("🙋 $needs waiting for a grown-up", color = Rosetta.ember, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }
            // The card has a fixed 470dp width, and the left column's weight of 1f takes whatever
            // width is left.
            Spacer(Modifier.width(40.dp))
            // Right: connect card
            Glass(
                Modifier.width(470.dp),
                30.dp,
                Rosetta.sky.copy(alpha = .5f),
            ) {
                // `focusable` lets D-pad focus land on the card, since it holds no buttons of its
                // own.
                Column(
                    Modifier.fillMaxWidth().padding(30.dp).focusable(),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // A null URL shows only the offline notice; the QR code, family code and PIN
                    // are all hidden.
                    if (parentUrl == null) {
                        Text("The parent page needs Rosetta online.", color = Rosetta.cream, fontSize = 20.sp)
                        Text("This TV is running offline right now.", color = Rosetta.mist, fontSize = 16.sp)
                    } else {
                        Text("SCAN WITH YOUR PHONE CAMERA", color = Rosetta.sky, fontSize = 14.sp, fontWeight = FontWeight.Black, letterSpacing = 2.sp)
                        Spacer(Modifier.height(14.dp))
                        Box(Modifier.clip(RoundedCornerShape(20.dp)).background(Color.White).padding(14.dp)) {
                            // The QR code encodes the full URL, scheme included. The white padded
                            // box behind it gives the code contrast and a margin on the dark card.
                            QrCode(parentUrl, Modifier.size(250.dp))
                        }
                        Spacer(Modifier.height(16.dp))
                        Text("or open", color = Rosetta.mist, fontSize = 14.sp)
                        Text(parentUrl.removePrefix("https://"), color = Rosetta.cream, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                        Spacer(Modifier.height(16.dp))
                        // Family code + PIN side by side; the PIN half is shown
                        // only for the demo families (fixed code).
                        Row(horizontalArrangement = Arrangement.spacedBy(28.dp)) {
                            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                Text("FAMILY CODE", color = Rosetta.mist, fontSize = 12.sp, letterSpacing = 2.sp)
                                Text(household.pairingCode, color = Rosetta.gold, fontSize = 30.sp, fontWeight = FontWeight.Black, letterSpacing = 5.sp)
                            }
                            // Membership is an exact, case-sensitive match against `DEMO_CODES`.
                            // Every other household sees only its family code.
                            if (household.pairingCode in DEMO_CODES) {
                                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                    Text("DEMO PIN", color = Rosetta.mist, fontSize = 12.sp, letterSpacing = 2.sp)
                                    Text("2468", color = Rosetta.gold, fontSize = 30.sp, fontWeight = FontWeight.Black, letterSpacing = 5.sp)
                                }
                            }
                        }
                        Spacer(Modifier.height(10.dp))
                        Text("No app to install. Kids use the QR on any task.", color = Rosetta.mist, fontSize = 13.sp)
                    }
                }
            }
        }
    }
}
