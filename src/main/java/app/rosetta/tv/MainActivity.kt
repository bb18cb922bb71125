/*
 * Hosts the TV app's single Compose UI. onCreate builds the voice, the sound effects and the
 * repository, then draws whichever Screen value is held in screenState, using household data
 * collected from the repository's flow. Callbacks, key handlers and effects navigate by
 * reassigning screenState. The state holders themselves, not their values, are passed to helpers
 * and handlers so those can read live data and navigate. Quiz and raid rounds can be handed to an
 * external arena app through an activity-result launcher whose result goes back to the repository,
 * and a launched watch app leaves a start time that onResume turns into charged TV minutes.
 */
package app.rosetta.tv

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.lifecycle.lifecycleScope
import app.rosetta.tv.data.QuestReward
import app.rosetta.tv.data.RosettaRepository
import app.rosetta.tv.ui.collection.CodexScreen
import app.rosetta.tv.ui.collection.PassportScreen
import app.rosetta.tv.ui.collection.ShopScreen
import app.rosetta.tv.ui.common.KeeperVoice
import app.rosetta.tv.ui.common.MessageBanner
import app.rosetta.tv.ui.growth.GrowthScreen
import app.rosetta.tv.ui.habit.HabitScreen
import app.rosetta.tv.ui.home.HomeScreen
import app.rosetta.tv.ui.home.HomeTab
import app.rosetta.tv.ui.home.WatchApp
import app.rosetta.tv.ui.intro.IntroScreen
import app.rosetta.tv.ui.kit.Sfx
import app.rosetta.tv.ui.parents.ParentsScreen
import app.rosetta.tv.ui.quest.QuestScreen
import app.rosetta.tv.ui.raid.ArenaLauncher
import app.rosetta.tv.ui.raid.EmoteLayer
import app.rosetta.tv.ui.raid.RaidScreen
import app.rosetta.tv.ui.reward.RewardScreen
import app.rosetta.tv.ui.stone.MovieNightScreen
import app.rosetta.tv.ui.stone.StoneScreen
import app.rosetta.tv.ui.study.QuizLoadingScreen
import app.rosetta.tv.ui.study.QuizScreen
import app.rosetta.tv.ui.study.StudyScreen
import app.rosetta.tv.ui.theme.RosettaTheme
import kotlinx.coroutines.delay

class MainActivity : ComponentActivity() {
    /**
     * Assigned in onCreate before setContent, so composables and handlers can use it, but it must
     * not be read before onCreate. It is internal so handlers outside this class can reach it.
     */
    internal lateinit var keeper: KeeperVoice
    internal lateinit var repo: RosettaRepository
    /** Non-zero while a launched watch app is in front; the minutes are charged to TV time on return. */
    private var watchStartMs = 0L
    /** True once the title sequence has played; a recreated activity skips it. */
    private var introDone = false

    /**
     * Result of an arena session: a quiz round's answers are published to the quiz,
     * otherwise any hits are applied to the household raid.
     */
    internal val arena = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val answers = ArenaLauncher.quizAnswers(result.data)
        // A non-null answer list marks the result as a quiz round; any other result is treated as
        // a raid result.
        if (answers != null) {
            // Publish only the questions the current quiz doesn't already have answers for.
            val already = repo.household.value.quiz?.answers?.map { it.questionId }?.toSet() ?: emptySet()
            // With no current quiz, the set is empty and every returned answer is published. For
            // example, if the quiz already holds q1 and the arena returns q1 and q2, only q2 is
            // sent.
            for (answer in answers.filter { it.questionId !in already }) {
                repo.answerQuiz(answer.questionId, answer.kidId, answer.choice)
            }
        } else {
            // If neither answers nor hits can be read from the result, it is dropped.
            ArenaLauncher.hits(result.data)?.let { repo.applyArenaHits(it) }
        }
    }

    /**
     * Tries each package in listed order, first its normal launch intent and then its leanback
     * one, and launches the first package that yields an intent.
     */
    internal fun watch(app: WatchApp) {
        val intent = app.packages.firstNotNullOfOrNull { pkg ->
            packageManager.getLaunchIntentForPackage(pkg)
                ?: packageManager.getLeanbackLaunchIntentForPackage(pkg)
        }
        // Nothing is launched and the timer is not started, so onResume charges no minutes.
        if (intent == null) {
            Toast.makeText(this, "${app.label} isn't installed on this TV", Toast.LENGTH_LONG).show()
            return
        }
        // The start time is set before launching so the time spent away is measured from here. If
        // startActivity throws, it is reset to 0 so no minutes are charged.
        watchStartMs = System.currentTimeMillis()
        runCatching { startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
            .onFailure { watchStartMs = 0L }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        keeper = KeeperVoice(this)
        Sfx.init(this)
        // The repository is tied to lifecycleScope, so its coroutine work ends with this activity.
        repo = RosettaConfig.repository(this, lifecycleScope)
        // A config-change recreate (rotation / theme) must not replay the title sequence.
        if (savedInstanceState != null) introDone = true

        setContent {
            RosettaTheme {
                // The State object is kept as well as its value so helpers and handlers read the
                // current household, not a stale snapshot.
                val householdState = repo.household.collectAsState()
                val household by householdState
                // Debug jump straight to a screen: adb shell am start -n …/.MainActivity --es screen goal
                // (release builds ignore it).
                val debugStart = if (!BuildConfig.DEBUG) null else when (intent.getStringExtra("screen")) {
                    "home" -> Screen.Home
                    "goal" -> Screen.Stone()
                    "movie" -> Screen.MovieNight
                    "squad" -> Screen.Codex
                    "treasure" -> Screen.Shop
                    "streaks" -> Screen.Passport
                    "lena" -> Screen.Growth("meera")
                    "tomas" -> Screen.Growth("arjun")
                    "parents" -> Screen.Parents
                    else -> null
                }
                // A debug jump skips the title sequence + opening theme.
                if (debugStart != null && !introDone) { introDone = true; Sfx.musicOn() }
                // remember has no keys, so the starting screen is chosen once. The order is the
                // debug screen, then Home if the intro has already played, then Intro.
                val screenState = remember {
                    mutableStateOf<Screen>(debugStart ?: if (introDone) Screen.Home else Screen.Intro)
                }
                var screen by screenState
                // The reward waiting to be shown once its quest screen reports it.
                val rewardState = remember { mutableStateOf<QuestReward?>(null) }
                var reward by rewardState
                // An arena quiz round was asked for and is waiting on its questions.
                val arenaQuizPendingState = remember { mutableStateOf(false) }
                var arenaQuizPending by arenaQuizPendingState
                // Runs once for the life of this composition. collectRewards receives the holder
                // so it can write rewards into it.
                LaunchedEffect(Unit) {
                    collectRewards(this@MainActivity, rewardState)
                }
                // System Back returns to the hub from any sub-screen.
                BackHandler(enabled = screen != Screen.Home && screen !is Screen.Reward && screen != Screen.Intro) {
                    screen = Screen.Home
                }
                // Once a pending round's questions arrive, play it in the arena when installed;
                // otherwise open the Quiz screen.
                val incomingQuiz = household.quiz
                // Re-runs whenever the pending flag or the quiz object changes, so it fires when
                // the requested questions arrive.
                LaunchedEffect(arenaQuizPending, incomingQuiz) {
                    if (arenaQuizPending && incomingQuiz != null && incomingQuiz.questions.isNotEmpty()) {
                        // Navigation happens only if the user is still on the loading screen. If
                        // they left, the request is simply cleared.
                        if (screen == Screen.QuizLoading) {
                            // Installation is checked again at arrival, so an arena removed while
                            // waiting falls back to the Quiz screen.
                            if (ArenaLauncher.isInstalled(this@MainActivity)) {
                                launchArenaQuizIfPending(this@MainActivity, householdState, arenaQuizPendingState, screenState)
                            } else {
                                screen = Screen.Quiz
                            }
                        }
                        // Cleared so that later changes to the quiz don't trigger a second
                        // launch for the same request.
                        arenaQuizPending = false
                    }
                }
                // The preview handler sees keys before focused children. Only key-down is handled
                // and returning true consumes it. Anything unconsumed reaches KeyHandler in
                // onKeyEvent.
                Box(modifier = Modifier.fillMaxSize().onPreviewKeyEvent { e ->
                    if (e.type != KeyEventType.KeyDown) false
                    else when (e.key) {
                        // F5: what the Keeper says right now.
                        Key.F5 -> {
                            // Copied into a local val so the when below can smart-cast it to Quest
                            // and Reward, which is not possible on the delegated var.
                            val s = screen
                            keeper.speak(
                                when (s) {
                                    Screen.Home -> keeper.homeCommentary(household)
                                    is Screen.Quest ->
                                        household.quests.firstOrNull { it.id == s.id }?.keeperLine ?: ""
                                    is Screen.Reward -> "Incantation complete! " +
                                            (s.reward.glyph?.name ?: "+${s.reward.xp} XP!")
                                    Screen.QuizLoading -> keeper.quizLoading(household)
                                    else -> "Keep going — I'm right behind you!"
                                }
                            )
                            true
                        }
                        // F6: cycle the ambient opening.
                        Key.F6 -> { keeper.cycleOpening(household.settings); true }
                        // F7: narration on/off.
                        Key.F7 -> {
                            // Toggles by reading the stored value and writing its inverse.
                            NarrationSettings.setEnabled(this@MainActivity, !NarrationSettings.enabled(this@MainActivity))
                            true
                        }
                        // Music: M cycles the soundtrack, ,/. step its volume,
                        // [ cycles the ambience and ] raises its volume.
                        Key.M -> { Sfx.cycleMusic(); true }
                        // Steps are 0.1 in either direction. For example, a level of 0.5 becomes
                        // 0.4 here and 0.6 with the period key.
                        Key.Comma -> { Sfx.musicVolume(Sfx.musicLevel() - 0.1f); true }
                        Key.Period -> { Sfx.musicVolume(Sfx.musicLevel() + 0.1f); true }
                        Key.LeftBracket -> { Sfx.cycleAmbience(); true }
                        Key.RightBracket -> { Sfx.ambienceVolume(Sfx.ambienceLevel() + 0.1f); true }
                        // F8: show/hide the on-screen help hints.
                        Key.F8 -> {
                            NarrationSettings.setCleanScreen(this@MainActivity, !NarrationSettings.cleanScreen(this@MainActivity))
                            true
                        }
                        else -> false
                    }
                }.onKeyEvent(KeyHandler(this@MainActivity, householdState, screenState, arenaQuizPendingState)),
                    contentAlignment = Alignment.TopStart) {
                // During a transition the old and new screens are both composed, so each branch
                // uses s, not screen. The new screen fades in and scales up from 0.98 over 450 ms
                // while the old one fades out over 300 ms.
                AnimatedContent(
                    targetState = screen,
                    transitionSpec = {
                        (fadeIn(tween(450)) + scaleIn(tween(450), initialScale = 0.98f)) togetherWith
                                fadeOut(tween(300))
                    },
                    label = "screen"
                ) { s ->
                    when (s) {
                        // The intro flag and the music start happen only once, even if the intro
                        // finishes more than once.
                        Screen.Intro -> IntroScreen {
                            if (!introDone) { introDone = true; Sfx.musicOn() }
                            screen = Screen.Home
                        }
                        Screen.Home -> HomeScreen(
                            household = household,
                            onOpenQuest = { q -> repo.openQuest(q.id); screen = Screen.Quest(q.id) },
                            onTab = { tab ->
                                when (tab) {
                                // A null quiz or a finished quiz (done true) starts a new one. An
                                // open quiz (done false) is resumed.
                                HomeTab.Quiz -> {
                                    // Start a fresh quiz unless one is still open, then wait for
                                    // the arena when it's installed.
                                    if (household.quiz?.done != false) repo.startQuiz()
                                    // The pending flag is set only when the arena is installed.
                                    // The effect above then completes the hand-off from the
                                    // loading screen.
                                    arenaQuizPending = ArenaLauncher.isInstalled(this@MainActivity)
                                    screen = if (arenaQuizPending) Screen.QuizLoading else Screen.Quiz
                                }
                                // Play the raid in the arena when it's installed; otherwise open the raid screen.
                                HomeTab.Raid -> {
                                    // A raid is started only when none exists, so an ongoing raid
                                    // is resumed.
                                    if (household.raid == null) repo.startRaid()
                                    // Reads the flow's current value instead of the composed
                                    // snapshot, so a raid started on the line above is included
                                    // once the repository has published it.
                                    val launch = ArenaLauncher.intent(this@MainActivity, repo.household.value)
                                    // With no launch intent or no arena installed, the raid is
                                    // played on the in-app screen.
                                    if (launch != null && ArenaLauncher.isInstalled(this@MainActivity)) {
                                        arena.launch(launch)
                                    } else {
                                        screen = Screen.Raid
                                    }
                                }
                                HomeTab.Stone -> screen = Screen.Stone()
                                HomeTab.Codex -> screen = Screen.Codex
                                HomeTab.Shop -> screen = Screen.Shop
                                HomeTab.Growth -> screen = Screen.Growth()
                                HomeTab.Passport -> screen = Screen.Passport
                            } },
                            onRequestTv = RequestTvTimeHandler(repo),
                            onWatch = WatchHandler(this@MainActivity),
                            onKid = { kidId -> screen = Screen.Growth(kidId) },
                            onParents = { screen = Screen.Parents }
                        )
                        is Screen.Quest -> {
                            // If the quest no longer exists, this frame draws nothing while the
                            // screen stays on this quest.
                            val quest = household.quests.firstOrNull { it.id == s.id } ?: return@AnimatedContent
                            val joinUrl = RosettaConfig.joinUrl(household.pairingCode)
                            // The Keeper speaks when the quest opens.
                            LaunchedEffect(quest.keeperLine) {
                                if (household.settings.ttsOn) keeper.speak(quest.keeperLine, quest.keeperAudio)
                            }
                            // Moves to the reward only when the waiting reward belongs to this
                            // quest. Otherwise a claim leaves the screen unchanged. The trailing
                            // Unit makes the lambda return Unit.
                            val onReward = {
                                reward?.let { r -> if (r.questId == quest.id) screen = Screen.Reward(r) }
                                Unit
                            }
                            when {
                                // Habit is checked before study, so a quest flagged as both gets
                                // the habit screen.
                                quest.isHabit -> HabitScreen(household, quest, joinUrl, onClaim = onReward)
                                quest.isStudy -> StudyScreen(
                                    household, quest, joinUrl,
                                    onAnswerPractice = { qid, ans -> repo.answerPractice(quest.id, qid, ans) },
                                    onClaim = onReward,
                                    onDevUpload = { repo.devPhoneUpload(quest.id) }
                                )
                                else -> QuestScreen(
                                    household, quest, joinUrl,
                                    onClaim = onReward,
                                    onDevPhone = { repo.devPhoneUpload(quest.id) }
                                )
                            }
                        }
                        is Screen.Reward -> {
                            // The Keeper speaks only when the rewarded quest is still in the
                            // household.
                            household.quests.firstOrNull { it.id == s.reward.questId }
                                ?.let { KeeperSpeech(this@MainActivity, it, householdState) }
                            RewardScreen(household, s.reward) {
                                // The order is close the quest, clear the waiting reward, then
                                // open the stone. The glyph id is null when the reward carried no
                                // glyph.
                                repo.closeQuest(s.reward.questId)    // clear the quest
                                reward = null
                                screen = Screen.Stone(s.reward.glyph?.id)  // show the carved glyph
                            }
                        }
                        is Screen.Stone -> {
                            // Credits the movie only once the stone has stayed open for a while.
                            val carved = s.carvedGlyphId
                            // Leaving the stone before 25 seconds cancels this coroutine, so no
                            // movie is credited. A null glyph id, as when the stone is opened from
                            // Home, never credits one.
                            LaunchedEffect(carved) {
                                if (carved != null) {
                                    delay(25_000)
                                    repo.noteMovieWatched()
                                }
                            }
                            // Re-runs the announcement each time the Stone value changes.
                            LaunchedEffect(s) { announceStone(this@MainActivity, householdState, s) }
                            StoneScreen(
                                household,
                                s.carvedGlyphId,
                                onMovieNight = { screen = Screen.MovieNight },
                                onBack = { screen = Screen.Home }
                            )
                        }
                        Screen.MovieNight -> MovieNightScreen(household) { screen = Screen.Home }
                        Screen.Codex -> CodexScreen(household)
                        Screen.Passport -> PassportScreen(household)
                        Screen.Shop -> ShopScreen(household, onPurchase = BuyHandler(repo), onEquip = EquipHandler(repo))
                        Screen.Raid -> RaidScreen(household, DevRaidHitHandler(repo)) { screen = Screen.Home }
                        is Screen.Growth -> GrowthScreen(household, s.kidId)
                        Screen.Parents -> {
                            val parentUrl = RosettaConfig.parentUrl(household.pairingCode)
                            // Leaving the parents screen goes to the default growth view, not
                            // Home.
                            ParentsScreen(household, parentUrl) { screen = Screen.Growth() }
                        }
                        // This screen only displays. Leaving it is driven by the pending-quiz
                        // effect or by Back.
                        Screen.QuizLoading -> QuizLoadingScreen(household)
                        Screen.Quiz -> QuizScreen(
                            household,
                            onAnswer = AnswerQuizHandler(repo),
                            onDone = { screen = Screen.Home }
                        )
                    }
                }
                // Above every screen: emote flares and the message banner.
                EmoteLayer(household)
                // Each message the banner shows is spoken with its sender and any attached audio.
                MessageBanner(household, onShow = { m ->
                    keeper.speak("Message from ${m.from}. ${m.text}", m.audio)
                })
                } // Box
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Music comes back only after the intro has played, since onPause turned it off.
        if (introDone) Sfx.musicOn()
        if (watchStartMs > 0L) {
            // Rounds up to whole minutes. For example, 61,000 ms gives (61,000 + 59,999) / 60,000
            // = 2, exactly 60,000 ms gives 1, and 0 ms gives 0.
            val minutes = (((System.currentTimeMillis() - watchStartMs) + 59_999) / 60_000).toInt()
            // Cleared before charging, so a later resume does not charge the same session again.
            watchStartMs = 0L
            repo.useTvTime(minutes)
        }
    }

    /**
     * Music is stopped before the superclass pause runs.
     */
    override fun onPause() {
        // Pause the ambient soundtrack.
        Sfx.musicOff()
        super.onPause()
    }

    override fun onDestroy() {
        // Voice and sound resources are released before the superclass teardown.
        keeper.shutdown()
        Sfx.release()
        super.onDestroy()
    }
}
