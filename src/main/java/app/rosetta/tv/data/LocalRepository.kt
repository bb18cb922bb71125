/*
 * Simulates a household's quest, homework, quiz, shop and raid activity entirely in memory,
 * holding one immutable Household snapshot in a StateFlow that every change replaces through
 * copy-and-update. Room quests go Ready, AwaitingBefore, Scanning, Found, Verifying, then Partial
 * and finally Done. Study quests go Scanning, Checked, then Done or Practising, and Practising
 * ends in Done. Scripted agent log lines are spaced by coroutine delays on the injected scope.
 * Each completion path ends in grantRewards, which folds XP, coins, codex, stamp and glyph changes
 * into the state and emits a QuestReward on a shared flow. The internal apply methods merge
 * outside updates and grant rewards only when they see a transition to done.
 */
package app.rosetta.tv.data

import app.rosetta.tv.ui.kit.Sfx
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * In-memory repository that simulates the household and its agents locally.
 */
class LocalRepository(private val scope: CoroutineScope) : RosettaRepository {

    /**
     * The whole household lives in this one flow. Writes go through update, which retries its
     * read-modify-write, so steps from concurrent launched coroutines do not lose each other's
     * changes.
     */
    private val state = MutableStateFlow(HouseholdSeed.initial())
    override val household: StateFlow<Household> = state

    /**
     * The four extra buffer slots let tryEmit succeed without suspending while slow collectors
     * catch up. With replay 0 and no subscriber, an emitted reward is simply not delivered to
     * anyone.
     */
    private val rewardFlow = MutableSharedFlow<QuestReward>(extraBufferCapacity = 4)
    override val rewards: SharedFlow<QuestReward> = rewardFlow

    /**
     * Creation time of the repository; ev stamps each agent event with the milliseconds elapsed
     * since this moment.
     */
    private val t0 = System.currentTimeMillis()

    // ── Quest controls ────────────────────────────────────────────────────────

    override fun openQuest(questId: String) = update(questId) {
        // Only a Ready quest opens, so calling this again on an already opened quest leaves it
        // unchanged.
        if (it.stage != QuestStage.Ready) return@update it
        it.copy(
            stage = QuestStage.AwaitingBefore,
            keeperLine = if (it.isStudy) "Snap your homework, ${kid(it).name} 📸 The AI Tutor will take a look."
            else "Snap your room, ${kid(it).name} 📸 Let's find the Lost Things.",
            log = it.log + ev(Agent.QuestMaster, "Quest opened on the TV · waiting for ${kid(it).name}'s phone"),
        )
    }

    /** Dev-panel helper: simulate a photo arriving from the kid's phone. */
    override fun devPhoneUpload(questId: String) {
        val q = state.value.quest(questId)
        // Study quests react only before scanning starts; an upload at any later stage is ignored.
        if (q.isStudy) {
            if (q.stage == QuestStage.Ready || q.stage == QuestStage.AwaitingBefore) homework(questId)
            return
        }
        // For room quests, the first upload starts the scan and the second (from Found or
        // AwaitingAfter) gives a partial result. A third upload from Partial completes the quest.
        // Scanning, Verifying and Done ignore uploads.
        when (q.stage) {
            QuestStage.Ready, QuestStage.AwaitingBefore -> before(questId)
            QuestStage.Found, QuestStage.AwaitingAfter -> after(questId, final = false)
            QuestStage.Partial -> after(questId, final = true)
            else -> Unit
        }
    }

    private fun before(id: String) {
        // Scanning is set synchronously, so a repeated upload during the scripted delay falls into
        // the ignoring branch of devPhoneUpload.
        update(id) {
            it.copy(
                stage = QuestStage.Scanning,
                beforePhoto = HouseholdSeed.BEFORE,
                keeperLine = "Looking… 👀",
                log = it.log + ev(Agent.QuestMaster, "Photo received from phone · routing to Scout",
                    tool = "scout_room"))
        }
        // The scripted timeline runs about 3.3 s in total (900+1100+700+600 ms). The quest reaches
        // Found after the first 2 s.
        scope.launch {
            delay(900)
            log(id, Agent.Scout, "Reading the room · bedroom, evening light, 1 photo")
            delay(1100)
            // Passing 0.91 also overwrites the quest's confidence, through log.
            log(id, Agent.Scout, "5 out-of-place objects found", 0.91f)
            update(id) { it.copy(stage = QuestStage.Found, things = HouseholdSeed.referenceScan()) }
            delay(700)
            log(id, Agent.Coach, "Homes assigned · sock→basket, Rex→toy box, bricks→bin, books→shelf, jacket→hooks", tool = "plan_homes")
            delay(600)
            update(id) { it.copy(keeperLine = "5 Lost Things spotted! Bring them home, ${kid(it).name} 🏠",
                log = it.log + ev(Agent.Keeper, "Spoke to ${kid(it).name}", tool = "keeper_says")) }
        }
    }

    private fun homework(id: String) {
        val q = state.value.quest(id)
        // One specific kid id selects the first demo sheet set; every other id, including an
        // unknown one, gets the second set.
        val (sheet, marked, practice) = if (q.kidId == "meera")
            Triple(HomeworkDemo.MEERA_SHEET, HomeworkDemo.meera, HomeworkDemo.meeraPractice)
        else Triple(HomeworkDemo.ARJUN_SHEET, HomeworkDemo.arjun, HomeworkDemo.arjunPractice)

        update(id) {
            it.copy(
                stage = QuestStage.Scanning,
                beforePhoto = sheet,
                keeperLine = "The AI Tutor is reading your work… ✏️",
                log = it.log + ev(Agent.QuestMaster, "Homework photo received · routing to Tutor",
                    tool = "mark_homework"))
        }
        scope.launch {
            delay(900)
            log(id, Agent.Tutor, "Reading the sheet · ${marked.subject}, ${marked.items.size} questions")
            delay(1300)
            // Checked and the marked sheet are stored before the summary line is logged. Because
            // log receives the same confidence, it re-sets an identical value.
            update(id) { it.copy(stage = QuestStage.Checked, homework = marked, confidence = marked.confidence) }
            log(id, Agent.Tutor, "${marked.right} of ${marked.items.size} right · ${marked.topic}", marked.confidence)
            delay(700)
            // Count the answers verified by the exact math checker
            val exact = marked.items.count { it.checkedBy == "math" }
            if (exact > 0) log(id, Agent.Tutor, "$exact answers double-checked with exact maths", tool = "mathcheck")
            delay(800)

            // With no weak skills the quest jumps straight from Checked to Done and skips
            // Practising entirely.
            if (marked.needsWork.isEmpty()) {
                // Nothing to practise: finish and grant rewards right away.
                update(id) { it.copy(stage = QuestStage.Done,
                    keeperLine = "Every answer right. Big brain energy 🧠🏆") }
                // grantRewards runs after the Done update, so it reads the finished quest from
                // state.
                rewardFlow.tryEmit(grantRewards(id))
                return@launch
            }
            log(id, Agent.Coach, "${practice.size} practice questions on ${marked.needsWork.joinToString(", ")}", tool = "make_practice")
            // Answers are cleared so that the completion check in answerPractice counts only this
            // practice round.
            update(id) { it.copy(stage = QuestStage.Practising, practice = practice, answers = emptyMap()) }
            delay(500)
            update(id) { it.copy(
                keeperLine = "${marked.right} out of ${marked.items.size}, ${kid(it).name}! Two need another look. Quick practice round? 🎯",
                log = it.log + ev(Agent.Keeper, "Cheered and set up practice", tool = "keeper_says")) }
        }
    }

    override fun answerPractice(questId: String, questionId: String, choice: Int) {
        val q = state.value.quest(questId)
        // Answers are accepted only while Practising, and only once per question; a second answer
        // to the same question is dropped.
        if (q.stage != QuestStage.Practising || questionId in q.answers) return
        // first throws NoSuchElementException if questionId is not in the practice list.
        val pq = q.practice.first { it.id == questionId }
        // The new map is built from the snapshot q and then written whole, replacing the stored
        // answers.
        val answers = q.answers + (questionId to Answer(choice, choice == pq.answer))
        update(questId) { it.copy(answers = answers) }
        // Sound cue for a right or wrong answer
        Sfx.play(if (choice == pq.answer) Sfx.Home else Sfx.Move)
        // Completion triggers on the answer that fills the map: with 3 practice questions, the
        // third distinct answer launches the finish 1.6 s later.
        if (answers.size == q.practice.size) scope.launch {
            delay(1600)
            // Counts from the captured map, not from state, so it matches exactly the answers that
            // triggered completion.
            val right = answers.values.count { it.correct }
            update(questId) { it.copy(stage = QuestStage.Done,
                keeperLine = "$right of ${q.practice.size} in practice. That's how skills level up, ${kid(it).name} ⚡",
                log = it.log + ev(Agent.QuestMaster, "Practice finished", tool = "complete_quest")) }
            rewardFlow.tryEmit(grantRewards(questId))
        }
    }

    // ── Family quiz ────────────────────────────────────────────────────────────

    override fun startQuiz() {
        // An unfinished quiz blocks a new one; a new quiz starts only when none exists or the
        // current one is done.
        if (state.value.quiz?.done == false) return
        state.update { it.copy(quiz = Quiz("quiz_${System.currentTimeMillis()}", "Family Quiz Night",
            HomeworkDemo.familyQuiz)) }
    }

    override fun answerQuiz(questionId: String, kidId: String, choice: Int) {
        val qz = state.value.quiz ?: return
        // Each question takes only its first answer, from whichever kid answers first. A finished
        // quiz accepts nothing.
        if (qz.done || qz.answers.any { it.questionId == questionId }) return
        val q = qz.questions.first { it.id == questionId }
        val next = qz.copy(answers = qz.answers +
            QuizAnswer(questionId, kidId, choice, choice == q.answer))
        state.update { it.copy(quiz = next) }
        // When this answer finishes the quiz, every kid, not just the answering one, gains
        // next.lit × 5 coins.
        if (next.done) state.update { h -> h.copy(kids = h.kids.map { it.copy(coins = it.coins + next.lit * 5) }) }
    }

    /**
     * Only a Done quest is removed; an unknown id or any other stage returns the household
     * unchanged.
     */
    override fun closeQuest(questId: String) = state.update { h ->
        val q = h.quests.firstOrNull { it.id == questId }
        if (q?.stage == QuestStage.Done) h.copy(quests = h.quests.filter { it.id != questId })
        else h
    }

    private fun after(id: String, final: Boolean) {
        update(id) {
            it.copy(stage = QuestStage.Verifying,
                afterPhoto = if (final) HouseholdSeed.AFTER_DONE else HouseholdSeed.AFTER_PARTIAL,
                keeperLine = "Checking… ⚖️",
                log = it.log + ev(Agent.QuestMaster, "New photo · routing to Judge", tool = "check_after"))
        }
        scope.launch {
            delay(900)
            log(id, Agent.Judge, "Same room ✓ · new photo ✓ · comparing 5 items")
            delay(1300)
            // A non-final check always reports the jacket as the one item not returned, marking
            // every other thing returned.
            if (!final) {
                log(id, Agent.Judge, "4 of 5 home · jacket still on the chair", 0.88f)
                update(id) { q -> q.copy(stage = QuestStage.Partial,
                    things = q.things.map { it.copy(returned = it.id != "jacket") }) }
                delay(600)
                update(id) { it.copy(keeperLine = "4 home! Only the jacket left. Hook it by the window 🧥",
                    log = it.log + ev(Agent.Keeper, "Named what's left, kindly", tool = "keeper_says")) }
                // Returns without rewards; the next upload, from Partial, runs the final branch.
                return@launch
            }
            log(id, Agent.Judge, "5 of 5 home", 0.94f)
            update(id) { q -> q.copy(stage = QuestStage.Done, things = q.things.map { it.copy(returned = true) }) }
            delay(500)
            log(id, Agent.QuestMaster, "Auto-approved (confidence ≥ 0.75)", tool = "complete_quest")
            delay(400)
            update(id) { it.copy(keeperLine = "ALL HOME. Absolute legend 🏆 Claim your star!",
                log = it.log + ev(Agent.Keeper, "Celebrated", tool = "keeper_says")) }
            // Rewards are emitted about 3.1 s after the photo (900+1300+500+400 ms).
            rewardFlow.tryEmit(grantRewards(id))
        }
    }

    /** Applies a finished quest's rewards to the household and returns them for the overlay. */
    private fun grantRewards(id: String): QuestReward {
        // Quest and kid are read from one snapshot. Codex and stamps are computed from it and
        // written back as whole lists.
        val h = state.value
        val quest = h.quest(id)
        val kid = h.kid(quest.kidId)
        val xpGained = quest.xpReward

        // Level up?
        var xp = kid.xp + xpGained
        var level = kid.level
        var leveled = false
        // Level L needs (L-1)×50+100 XP to advance, and leftover XP carries over. Example: level 1
        // with 80 XP gains 70, giving 150. That crosses 100, leaving 50 XP at level 2, which is
        // below the next threshold of 150.
        while (xp >= (level - 1) * 50 + 100) { xp -= (level - 1) * 50 + 100; level++; leveled = true }

        // Codex upgrades
        val upgraded = mutableListOf<CodexEntry>()
        val codex = h.codex.map { c ->
            val inQuest = quest.things.any { it.character == c.character }
            if (!inQuest) return@map c
            // firstBy keeps the earliest kid and is only filled when still null.
            val upd = c.copy(rescues = c.rescues + 1, firstBy = c.firstBy ?: kid.id)
            // Rarity is compared before and after the rescue bump, so only entries whose rarity
            // changed are reported.
            if (upd.rarity != c.rarity) upgraded.add(upd)
            upd
        }

        // Stamp
        val stampId = HouseholdSeed.stampFor(quest)
        // Day and month in device-local time for the stamp label.
        val earnedOn = SimpleDateFormat("d MMM", Locale.US).format(Date())
        // A stamp already earned keeps its original date and kid; only an unearned matching stamp
        // is filled.
        val stamps = h.stamps.map {
            if (it.id == stampId && it.earnedOn == null) it.copy(earnedOn = earnedOn, by = kid.id) else it
        }
        // Reported only when this quest earned it, as the codex and glyph report only real changes.
        val newStamp = stamps.firstOrNull { it.id == stampId && it !in h.stamps }

        // The first glyph not yet earned goes to this kid
        val glyph = h.glyphs.firstOrNull { !it.earned }?.copy(
            name = quest.title, earnedBy = kid.id)

        // The clock time uses the device zone, while day uses a fixed zone and also becomes
        // todayDate.
        val time = SimpleDateFormat("h:mm a", Locale.US).format(Date())
        val day = SimpleDateFormat("yyyy-MM-dd", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("Asia/Kolkata") }.format(Date())
        // Kids are mapped from the latest state s, so coins add to the current balance. Level and
        // XP come from the snapshot computation above.
        state.update { s ->
            s.copy(
                kids = s.kids.map {
                    // The streak is raised to at least 1 but never incremented here.
                    if (it.id != kid.id) it else it.copy(
                        level = level, xp = xp, coins = it.coins + quest.coinReward,
                        streak = it.streak.coerceAtLeast(1))
                },
                glyphs = if (glyph == null) s.glyphs
                         else s.glyphs.map { if (it.id == glyph.id) glyph else it },
                codex = codex,
                stamps = stamps,
                history = s.history + HistoryRow(kid.id, quest.kind.name.lowercase(), quest.title, "", day,
                    System.currentTimeMillis(), 0, quest.coinReward, 0.0,
                    right = quest.homework?.right ?: 0, total = quest.homework?.items?.size ?: 0,
                    topic = quest.homework?.topic ?: "", skills = quest.homework?.needsWork ?: emptyList()),
                todayDate = day,

                today = s.today + DayEvent(time, kid.id,
                    if (quest.isStudy) "${quest.title} · ${quest.homework?.right ?: 0}/${quest.homework?.items?.size ?: 0} right, practice ${quest.practiceRight}/${quest.practice.size}"
                    else "${quest.title} · ${quest.found} Lost Things home",
                    stampId),
            )
        }
        // The returned reward mirrors what was written, with the same floor-of-1 streak, for the
        // celebration overlay.
        return QuestReward(id, kid.id, xpGained, quest.coinReward, leveled, level,
            glyph, newStamp, upgraded,
            streak = kid.streak.coerceAtLeast(1))
    }

    // ── Family Raid ────────────────────────────────────────────────────────────

    private var raidHits = 0

    /**
     * Applies any household transform through the same atomic update as local changes.
     */
    internal fun applyRemote(next: (Household) -> Household) = state.update(next)
    /**
     * tryEmit does not suspend; it gives up only when the four-slot buffer is full.
     */
    internal fun emitReward(r: QuestReward) { rewardFlow.tryEmit(r) }
    /** Movie Night kept as one more family memory. */
    override fun noteMovieWatched() = state.update { it.copy(memories = it.memories + 1) }
    /**
     * TV time is a no-op in the local repository.
     */
    override fun requestTvTime() = Unit
    override fun useTvTime(minutes: Int) = Unit

    /**
     * The local quest is captured before merging so the Done transition can be detected
     * afterwards.
     */
    internal fun applyRemoteQuest(remote: Quest) {
        val before = state.value.quests.firstOrNull { it.id == remote.id }
        state.update { h ->
            val merged = if (h.quests.any { it.id == remote.id })
                // Remote quests replace local ones but keep the local xpReward and coinReward.
                // Unknown ids are appended.
                h.quests.map { if (it.id == remote.id) remote.copy(xpReward = it.xpReward, coinReward = it.coinReward) else it }
            else h.quests + remote
            h.copy(quests = merged)
        }
        // Rewards fire only when an already known quest moves into Done. A quest first seen as
        // Done, or a repeated Done update, grants nothing.
        if (before != null && before.stage != QuestStage.Done && remote.stage == QuestStage.Done)
            rewardFlow.tryEmit(grantRewards(remote.id))
    }

    internal fun applyRemoteQuiz(remote: Quiz) {
        val before = state.value.quiz
        state.update { it.copy(quiz = remote) }
        // Coins are paid once per quiz id, on its first done state: remote.lit × 10 for every kid.
        if (remote.done && (before == null || before.id != remote.id || !before.done))
            state.update { h -> h.copy(kids = h.kids.map { it.copy(coins = it.coins + remote.lit * 10) }) }
    }

    /**
     * Stores the pairing code and marks the household live.
     */
    internal fun setLive(code: String) = state.update { it.copy(pairingCode = code, live = true) }

    override fun buy(kidId: String, itemId: String): Boolean {
        val h = state.value
        // first throws for an unknown item id.
        val item = h.shop.first { it.id == itemId }
        val kid = h.kid(kidId)
        // A purchase fails without changes if the kid is short of coins or already owns the item.
        // It also fails if the household already has that decor, so each decor item is bought once
        // per household.
        if (kid.coins < item.price || itemId in kid.owned || itemId in h.decor) return false
        state.update { s ->
            s.copy(
                kids = s.kids.map {
                    // Example: 120 coins and a price of 100 leave 20, and the item is added to
                    // owned.
                    if (it.id != kidId) it else it.copy(coins = it.coins - item.price, owned = it.owned + itemId)
                },
                decor = if (item.kind == ItemKind.Decor) s.decor + itemId else s.decor,
            )
        }
        // Avatar items are equipped immediately after purchase; other kinds are not.
        if (item.kind == ItemKind.Avatar) equip(kidId, itemId)
        return true
    }

    override fun equip(kidId: String, itemId: String?) = state.update { s ->
        val k = s.kid(kidId)
        // A null item, or an item without its own avatar, falls back to the base avatar. If that
        // is null too, the kid keeps the current avatar.
        val newAvatar = if (itemId == null) HouseholdSeed.baseAvatar(kidId)
                        else s.shop.first { it.id == itemId }.avatar ?: HouseholdSeed.baseAvatar(kidId)
        s.copy(kids = s.kids.map {
            if (it.id != kidId) it else it.copy(equipped = itemId, avatar = newAvatar ?: k.avatar)
        })
    }

    override fun startRaid() = state.update {
        // Only one raid at a time: an existing raid, even a defeated one, blocks a new one, and a
        // new raid always uses the first boss.
        if (it.raid != null) it else it.copy(raid = Raid(HouseholdSeed.bosses.first()))
    }

    override fun emote(kidId: String, emoji: String) = state.update {
        // nanoTime serves as the emote id; only the newest 12 emotes are kept.
        it.copy(emotes = (it.emotes + Emote(System.nanoTime(), kidId, emoji, System.currentTimeMillis())).takeLast(12))
    }

    internal fun applyRemoteMessage(m: FamilyMessage) = state.update {
        // Only the newest 6 messages are kept.
        it.copy(messages = (it.messages + m).takeLast(6))
    }

    /** Dev helper: one household-wide hit. */
    override fun devRaidHit() {
        val h = state.value
        val raid = h.raid ?: return
        if (raid.defeated) return
        val bases = listOf("sock", "teddy", "bricks", "sneakers", "books", "dino", "jacket", "mug")
        // Hits rotate through the kids by a counter; an empty kids list would make the modulo
        // throw ArithmeticException.
        val who = h.kids[raidHits % h.kids.size]
        // Every fourth hit crits (counter 3, 7, 11…). Base damage stays within 60–99: at counter 3
        // it is 60+51%40 = 71, doubled to 142.
        val crit = raidHits % 4 == 3
        val base = 60 + (raidHits * 17) % 40
        val dmg = if (crit) base * 2 else base
        // The counter advances before the item name is picked, so the first hit uses index 1 of
        // bases.
        raidHits++
        val comboMult = 1f + (raid.combo.coerceAtMost(5) * 0.1f)
        val hit = Hit(who.id, bases[raidHits % bases.size], (dmg * comboMult).toInt(), crit, System.currentTimeMillis())
        setRaidHits(raid.hits + hit)
        // Every third hit adds an emote from the kid two places after the hitter.
        if (raidHits % 3 == 0) emote(h.kids[(raidHits + 1) % h.kids.size].id,
            listOf("🔥", "💀", "🫶", "⚡", "🏆")[raidHits % 5])
    }

    /** Takes the arena's hit list when it is longer than the local one. */
    override fun applyArenaHits(hits: List<Hit>) {
        val raid = state.value.raid ?: return
        // Only a strictly longer list replaces local hits; an equal or shorter one is ignored.
        if (hits.size > raid.hits.size) setRaidHits(hits)
    }

    private fun setRaidHits(hits: List<Hit>) {
        // The defeated flag is read before writing, so the team reward is paid once, on the first
        // transition to defeated.
        val wasDefeated = state.value.raid?.defeated == true
        val next = state.value.raid?.copy(hits = hits) ?: return
        state.update { it.copy(raid = next) }
        if (next.defeated && !wasDefeated) state.update { h ->
            // Team reward: 150 XP + 200 coins to everyone
            h.copy(kids = h.kids.map {
                var xp = it.xp + 150; var lv = it.level
                // Uses the same level curve as grantRewards: 150 XP takes a level-1 kid with 0 XP
                // to level 2 with 50 XP.
                while (xp >= (lv - 1) * 50 + 100) { xp -= (lv - 1) * 50 + 100; lv++ }
                it.copy(level = lv, xp = xp, coins = it.coins + 200)
            })
        }
    }

    // ── Helpers ─────────────────────────────────────────────────────────────────

    private fun kid(q: Quest) = state.value.kid(q.kidId)

    /**
     * The time field is milliseconds since the repository was created, not wall-clock time.
     */
    private fun ev(a: Agent, msg: String, conf: Float? = null, tool: String? = null) =
        AgentEvent(a, msg, System.currentTimeMillis() - t0, conf, tool)

    private fun log(id: String, a: Agent, msg: String, conf: Float? = null, tool: String? = null) =
        update(id) { it.copy(log = it.log + ev(a, msg, conf, tool), confidence = conf ?: it.confidence) }

    /**
     * An unknown id matches no quest, so the household is rewritten with identical quests.
     */
    private fun update(id: String, f: (Quest) -> Quest) = state.update { s ->
        s.copy(quests = s.quests.map { if (it.id == id) f(it) else it })
    }
}
