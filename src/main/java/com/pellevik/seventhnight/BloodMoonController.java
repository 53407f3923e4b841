/*
 * Runs one Blood Moon state machine per server, keyed in a static identity map that start fills,
 * get reads and discard clears. tick reads the overworld day timeline, sends the pre-night
 * warning, switches the event on or off and advances its phase. Every transition is pushed to
 * BloodMoonHordeDirector and BloodMoonVisualState. Forced events from the force methods replace
 * the time-driven phase with a chosen or default phase and may pin the threat level. Persistent
 * facts such as the forced flag, pending natural events, the completed count and the warning claim
 * live in BloodMoonSavedData, while the phase, overrides and the queued title exist only in
 * memory.
 */
package com.pellevik.seventhnight;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.timeline.Timeline;
import net.minecraft.world.timeline.Timelines;

/** Server-side state machine that controls Blood Moon timing, mobs, and warnings. */
final class BloodMoonController {
	static final long TICKS_PER_DAY = 24_000L;
	static final long NIGHT_START = 13_000L;
	/**
	 * A night runs from tick 13000 to 23000 of each 24000-tick day, so NIGHT_DURATION is 10000.
	 */
	static final long DAWN_START = 23_000L;

	private static final long BLOOD_MOON_INTERVAL = 7L;
	/**
	 * One quarter of the 10000-tick night, matching the quarter thresholds in
	 * BloodMoonPhase.fromProgress.
	 */
	private static final int PHASE_DURATION_TICKS = 2_500;
	private static final double NIGHT_DURATION = DAWN_START - NIGHT_START;
	private static final Map<MinecraftServer, BloodMoonController> CONTROLLERS = new IdentityHashMap<>();

	private final MinecraftServer server;
	private final BloodMoonSavedData savedData;
	private boolean active;
	private BloodMoonPhase currentPhase;
	private BloodMoonPhase forcedPhase;
	private BloodMoonThreatLevel forcedThreat;
	private int forcedPhaseStartTick;
	private BloodMoonPhase pendingPhaseTitle;
	private int pendingPhaseTitleTick;

	/**
	 * Rebuilds in-memory state from saved data when the controller is created. The forced elapsed
	 * counter restarts at the current tick because it is not persisted.
	 */
	private BloodMoonController(MinecraftServer server) {
		this.server = server;
		this.savedData = server.getDataStorage().computeIfAbsent(BloodMoonSavedData.TYPE);
		if (this.savedData.forcedActive()) this.savedData.ensureForcedEvent();
		WorldTime time = worldTime();
		// naturalEventShouldBeActive can write to savedData, such as scheduling or postponing a
		// pending event, so it runs before the phase is resolved.
		this.active = this.savedData.forcedActive() || naturalEventShouldBeActive(time);
		if (this.active && !this.savedData.forcedActive()) this.savedData.beginNaturalEvent(time.day());
		this.currentPhase = this.active ? resolvePhase(time) : null;
		this.forcedPhaseStartTick = server.getTickCount();
		BloodMoonHordeDirector.onBloodMoonState(server, this.active, this.currentPhase, currentThreat(), this.savedData, eventKey(time), phaseElapsedTicks(time));
		BloodMoonVisualState.update(this.active, this.currentPhase);
	}

	static BloodMoonController start(MinecraftServer server) {
		return CONTROLLERS.computeIfAbsent(server, BloodMoonController::new);
	}

	static Optional<BloodMoonController> get(MinecraftServer server) {
		return Optional.ofNullable(CONTROLLERS.get(server));
	}

	static void discard(MinecraftServer server) {
		CONTROLLERS.remove(server);
		BloodMoonHordeDirector.discard(server);
		BloodMoonVisualState.update(false, null);
	}

	void tick() {
		// A title queued by announcePhase with delayedTitle is shown once the server tick count
		// reaches its due tick.
		if (this.pendingPhaseTitle != null && this.server.getTickCount() >= this.pendingPhaseTitleTick) {
			showPhaseTitle(this.pendingPhaseTitle);
			this.pendingPhaseTitle = null;
		}

		WorldTime time = worldTime();
		// Warns only on a Blood Moon day before nightfall with players online. The broadcast waits
		// for claimWarning to return true, and the lastWarnedDay check skips that call once the
		// day has been warned.
		if (time.warningPeriod() && this.savedData.lastWarnedDay() != time.day() && !this.server.getPlayerList().getPlayers().isEmpty() && this.savedData.claimWarning(time.day())) {
			broadcast("message.seventh_night.warning");
		}

		// Captured before active changes, so the ending branch knows whether a natural event is
		// what stopped.
		boolean wasNaturalActive = this.active && !this.savedData.forcedActive();
		boolean shouldBeActive = this.savedData.forcedActive() || naturalEventShouldBeActive(time);
		if (shouldBeActive != this.active) {
			this.active = shouldBeActive;
			if (this.active) {
				if (!this.savedData.forcedActive()) this.savedData.beginNaturalEvent(time.day());
				this.currentPhase = resolvePhase(time);
				this.savedData.prepareHordeEvent(eventKey(time));
				BloodMoonHordeDirector.onBloodMoonState(this.server, true, this.currentPhase, currentThreat(), this.savedData, eventKey(time), phaseElapsedTicks(time));
				broadcast("message.seventh_night.started");
				announceEventStart();
				announcePhase(this.currentPhase, true);
			} else {
				// Only a natural event still running at or after dawn counts as completed. A
				// natural event that stops mid-night because no player is left in the overworld is
				// not counted.
				if (wasNaturalActive && time.tick() >= DAWN_START) this.savedData.completeNaturalEvent(time.day());
				this.currentPhase = null;
				this.forcedPhase = null;
				this.forcedThreat = null;
				this.pendingPhaseTitle = null;
				BloodMoonHordeDirector.onBloodMoonState(this.server, false, null, currentThreat(), this.savedData, eventKey(time), 0);
				BloodMoonVisualState.update(false, null);
				broadcast("message.seventh_night.ended");
			}
			// On a transition tick the phase-change check below is skipped, since the phase was
			// just set.
			return;
		}

		if (!this.active) {
			if (time.tick() >= DAWN_START) this.savedData.cancelNaturalEvent();
			BloodMoonVisualState.update(false, null);
			return;
		}

		// For forced events this returns forcedPhase or ASCENSION. forcePhase already sets
		// currentPhase, so changes here come mainly from night progress.
		BloodMoonPhase nextPhase = resolvePhase(time);
		if (nextPhase != this.currentPhase) {
			this.currentPhase = nextPhase;
			// A forced phase change restarts the forced elapsed counter.
			if (this.savedData.forcedActive()) this.forcedPhaseStartTick = this.server.getTickCount();
			BloodMoonHordeDirector.onPhaseChanged(this.server, this.currentPhase, currentThreat(), this.savedData, eventKey(time), phaseElapsedTicks(time));
			announcePhase(this.currentPhase, false);
		}
		BloodMoonVisualState.update(true, this.currentPhase);
	}

	boolean isActive() { return this.active; }

	boolean isDimensionalLockActive() { return this.active; }

	boolean isNaturalEventPending() {
		return this.savedData.hasPendingNaturalEvent() && !this.active;
	}

	boolean isForced() { return this.savedData.forcedActive(); }

	/**
	 * Recomputed from the current time instead of returning the cached currentPhase field.
	 */
	BloodMoonPhase currentPhase() { return this.active ? resolvePhase(worldTime()) : null; }

	BloodMoonSavedData savedData() { return this.savedData; }

	BloodMoonThreatLevel currentThreat() {
		// A forced override wins. Otherwise the level is derived from how many natural Blood Moons
		// have completed.
		return this.forcedThreat != null ? this.forcedThreat : BloodMoonThreatLevel.fromCompleted(this.savedData.completedNaturalBloodMoons());
	}

	int completedNaturalBloodMoons() { return this.savedData.completedNaturalBloodMoons(); }

	long eventKey() { return eventKey(worldTime()); }

	int phaseElapsedTicks() { return phaseElapsedTicks(worldTime()); }

	/**
	 * Refuses while any event is already running. It always starts at ASCENSION with zero elapsed
	 * ticks, and the phase title is queued behind the start title.
	 */
	ForceStartResult forceStart() {
		if (this.savedData.forcedActive()) return ForceStartResult.ALREADY_FORCED;
		if (this.active && !this.savedData.forcedActive()) return ForceStartResult.NATURAL_EVENT_ACTIVE;
		this.savedData.setForcedActive(true);
		this.savedData.beginForcedEvent();
		this.forcedPhase = null;
		this.forcedThreat = null;
		this.forcedPhaseStartTick = this.server.getTickCount();
		this.active = true;
		this.currentPhase = BloodMoonPhase.ASCENSION;
		BloodMoonHordeDirector.onBloodMoonState(this.server, true, this.currentPhase, currentThreat(), this.savedData, eventKey(), 0);
		BloodMoonVisualState.update(true, this.currentPhase);
		broadcast("message.seventh_night.started");
		announceEventStart();
		announcePhase(this.currentPhase, true);
		return ForceStartResult.STARTED;
	}

	boolean forceStop() {
		if (!this.savedData.forcedActive()) return false;
		this.savedData.setForcedActive(false);
		this.forcedPhase = null;
		this.forcedThreat = null;
		this.pendingPhaseTitle = null;
		WorldTime time = worldTime();
		// After the forced flag is cleared, the controller falls back to whatever natural state
		// the current time calls for.
		this.active = naturalEventShouldBeActive(time);
		if (this.active) this.savedData.beginNaturalEvent(time.day());
		this.currentPhase = this.active ? BloodMoonPhase.fromProgress(time.nightProgress()) : null;
		BloodMoonHordeDirector.onBloodMoonState(this.server, this.active, this.currentPhase, currentThreat(), this.savedData, eventKey(time), phaseElapsedTicks(time));
		BloodMoonVisualState.update(this.active, this.currentPhase);
		return true;
	}

	ForcePhaseResult forcePhase(int phaseNumber) {
		if (!this.savedData.forcedActive()) return ForcePhaseResult.NOT_FORCED;
		// fromNumber throws IllegalArgumentException for numbers outside 1 to 4.
		BloodMoonPhase requested = BloodMoonPhase.fromNumber(phaseNumber);
		if (this.currentPhase == requested) return ForcePhaseResult.ALREADY_SELECTED;
		this.forcedPhase = requested;
		this.currentPhase = requested;
		this.forcedPhaseStartTick = this.server.getTickCount();
		// Clears the recorded waves for this phase under the forced event key, then notifies the
		// director with zero elapsed ticks.
		this.savedData.clearPhaseWaves(eventKey(), this.currentPhase);
		BloodMoonHordeDirector.onPhaseChanged(this.server, this.currentPhase, currentThreat(), this.savedData, eventKey(), 0);
		BloodMoonVisualState.update(true, this.currentPhase);
		announcePhase(this.currentPhase, false);
		return ForcePhaseResult.CHANGED;
	}

	BloodMoonHordeDirector.ForceWaveResult forceWave() {
		if (!this.savedData.forcedActive()) return BloodMoonHordeDirector.ForceWaveResult.inactive();
		return BloodMoonHordeDirector.forceNextWave(this.server, currentPhase(), currentThreat(), this.savedData, eventKey());
	}

	ForceThreatResult forceThreat(int level) {
		if (!this.savedData.forcedActive()) return ForceThreatResult.NOT_FORCED;
		BloodMoonThreatLevel requested = BloodMoonThreatLevel.fromNumber(level);
		// ALREADY_SELECTED needs an existing override. Choosing the same level as the derived
		// threat while no override is set still installs an override.
		if (currentThreat() == requested && this.forcedThreat != null) return ForceThreatResult.ALREADY_SELECTED;
		this.forcedThreat = requested;
		this.savedData.clearPhaseWaves(eventKey(), currentPhase());
		BloodMoonHordeDirector.onBloodMoonState(this.server, true, currentPhase(), currentThreat(), this.savedData, eventKey(), phaseElapsedTicks());
		return ForceThreatResult.CHANGED;
	}

	Status status() {
		WorldTime time = worldTime();
		boolean forced = this.savedData.forcedActive();
		BloodMoonPhase phase = this.active ? resolvePhase(time) : null;
		// Forced events report progress by phase, so phase 3 gives (3 - 1) * 25 = 50. Natural
		// events use the night fraction, so tick 18000 gives 50.
		int progressPercent = this.active ? (forced ? (phase.number() - 1) * 25 : (int) Math.floor(time.nightProgress() * 100D)) : 0;
		return new Status(time.day(), time.tick(), this.active, forced, nextBloodMoonDay(time), phase, Math.clamp(progressPercent, 0, 100), phase == null ? null : phase.next());
	}

	private BloodMoonPhase resolvePhase(WorldTime time) {
		if (this.savedData.forcedActive()) return this.forcedPhase == null ? BloodMoonPhase.ASCENSION : this.forcedPhase;
		return BloodMoonPhase.fromProgress(time.nightProgress());
	}

	private long eventKey(WorldTime time) {
		// Natural events are keyed by day number, which is at least 1. Forced events use the
		// negated forcedEventSerial.
		return this.savedData.forcedActive() ? -this.savedData.forcedEventSerial() : time.day();
	}

	private int phaseElapsedTicks(WorldTime time) {
		// A forced event counts server ticks since forcedPhaseStartTick, clamped at zero.
		if (this.savedData.forcedActive()) return Math.max(0, this.server.getTickCount() - this.forcedPhaseStartTick);
		int nightElapsed = (int) Math.floor(time.nightProgress() * NIGHT_DURATION);
		// A natural event counts from the current quarter's start. Tick 19875 gives progress
		// 0.6875, so 6875 ticks into the night and 6875 mod 2500 = 1875 ticks into MIDNIGHT.
		return Math.floorMod(nightElapsed, PHASE_DURATION_TICKS);
	}

	private long nextBloodMoonDay(WorldTime time) {
		// A pending natural event takes priority over the seven-day cycle.
		if (this.savedData.hasPendingNaturalEvent()) return this.savedData.pendingNaturalEventDay();
		long remainder = time.day() % BLOOD_MOON_INTERVAL;
		if (remainder == 0L && time.tick() < DAWN_START) return time.day();
		// Day 10 has remainder 3, giving day 14. On day 14, the result is 14 before dawn and 21
		// from dawn on.
		return time.day() + (remainder == 0L ? BLOOD_MOON_INTERVAL : BLOOD_MOON_INTERVAL - remainder);
	}

	/**
	 * Decides whether a natural event should run now and has side effects on the pending-event
	 * bookkeeping. An event needs a player in the overworld, and a Blood Moon night with none is
	 * deferred as a pending event, which may run on a later, non-seventh night.
	 */
	private boolean naturalEventShouldBeActive(WorldTime time) {
		boolean overworldPlayerPresent = this.server.getPlayerList().getPlayers().stream()
				.anyMatch(player -> Level.OVERWORLD.equals(player.level().dimension()));
		long pendingDay = this.savedData.pendingNaturalEventDay();

		if (pendingDay > 0L) {
			// The pending window closes after its day ends or at dawn on that day. An activated
			// pending event is then cleared, and one that never ran moves to the next eligible
			// night.
			boolean pendingWindowPassed = time.day() > pendingDay
					|| time.day() == pendingDay && time.tick() >= DAWN_START;
			if (pendingWindowPassed) {
				if (this.savedData.pendingNaturalEventActivated()) this.savedData.clearPendingNaturalEvent();
				else this.savedData.postponePendingNaturalEvent(nextEligibleNightDay(time));
				pendingDay = this.savedData.pendingNaturalEventDay();
			}

			// A pending event runs on its day's night whenever an overworld player is present,
			// whether or not that day is a multiple of seven.
			if (pendingDay == time.day() && time.nightWindow()) {
				if (!overworldPlayerPresent) return false;
				this.savedData.markPendingNaturalEventActivated();
				return true;
			}
		}

		if (!time.naturalActive()) return false;
		if (overworldPlayerPresent) return true;
		// A Blood Moon night with nobody in the overworld becomes pending for today. If the event
		// was already running naturally, it is marked activated so that dawn clears it rather than
		// postponing it.
		this.savedData.schedulePendingNaturalEvent(time.day());
		if (this.active && !this.savedData.forcedActive()) this.savedData.markPendingNaturalEventActivated();
		return false;
	}

	private long nextEligibleNightDay(WorldTime time) {
		// Before dawn, today's night can still be used, including before nightfall. From dawn on,
		// the result is the next day.
		return time.tick() < DAWN_START ? time.day() : time.day() + 1L;
	}

	private WorldTime worldTime() {
		Timeline timeline = this.server.registryAccess().lookupOrThrow(Registries.TIMELINE).getValueOrThrow(Timelines.OVERWORLD_DAY);
		// The day is the completed period count plus one, at least 1. floorMod keeps the tick in 0
		// to 23999 even when the timeline count is negative.
		long day = Math.max(1L, timeline.getPeriodCount(this.server.clockManager()) + 1L);
		long tick = Math.floorMod(timeline.getCurrentTicks(this.server.clockManager()), TICKS_PER_DAY);
		return new WorldTime(day, tick);
	}

	private void announceEventStart() {
		for (ServerPlayer player : this.server.getPlayerList().getPlayers()) {
			sendTitle(player, "title.seventh_night.started", "subtitle.seventh_night.started", 15, 70, 20);
			player.level().playSound(null, player.blockPosition(), SoundEvents.WITHER_SPAWN, SoundSource.HOSTILE, 0.9F, 0.58F);
		}
	}

	private void announcePhase(BloodMoonPhase phase, boolean delayedTitle) {
		broadcast(phase.announcementTranslationKey());
		// With delayedTitle, the phase title goes out 80 ticks after the event-start title sent in
		// the same tick. The chat announcement is always sent at once.
		if (delayedTitle) {
			this.pendingPhaseTitle = phase;
			this.pendingPhaseTitleTick = this.server.getTickCount() + 80;
		} else showPhaseTitle(phase);
	}

	private void showPhaseTitle(BloodMoonPhase phase) {
		for (ServerPlayer player : this.server.getPlayerList().getPlayers()) sendTitle(player, phase.titleTranslationKey(), null, 10, 45, 15);
	}

	private void sendTitle(ServerPlayer player, String titleKey, String subtitleKey, int fadeIn, int stay, int fadeOut) {
		// Fade timings and the optional subtitle are sent before the title text. A null
		// subtitleKey sends no subtitle packet.
		player.connection.send(new ClientboundSetTitlesAnimationPacket(fadeIn, stay, fadeOut));
		if (subtitleKey != null) player.connection.send(new ClientboundSetSubtitleTextPacket(Component.translatable(subtitleKey)));
		player.connection.send(new ClientboundSetTitleTextPacket(Component.translatable(titleKey)));
	}

	private void broadcast(String key) {
		this.server.getPlayerList().broadcastSystemMessage(Component.translatable(key), false);
	}

	enum ForceStartResult { STARTED, ALREADY_FORCED, NATURAL_EVENT_ACTIVE }

	enum ForcePhaseResult { CHANGED, NOT_FORCED, ALREADY_SELECTED }

	enum ForceThreatResult { CHANGED, NOT_FORCED, ALREADY_SELECTED }

	/**
	 * Snapshot returned by status. progressPercent is clamped to 0 to 100, and nextPhase is null
	 * when idle or in the last phase.
	 */
	record Status(long day, long worldTick, boolean active, boolean forced, long nextBloodMoonDay, BloodMoonPhase phase, int progressPercent, BloodMoonPhase nextPhase) {}

	private record WorldTime(long day, long tick) {
		boolean naturalActive() { return isBloodMoonDay() && this.tick >= NIGHT_START && this.tick < DAWN_START; }

		boolean warningPeriod() { return isBloodMoonDay() && this.tick < NIGHT_START; }

		boolean nightWindow() { return this.tick >= NIGHT_START && this.tick < DAWN_START; }

		/**
		 * Clamped, so ticks before nightfall give 0 and tick 18000 gives 0.5.
		 */
		double nightProgress() { return Math.clamp((this.tick - NIGHT_START) / NIGHT_DURATION, 0D, 1D); }

		private boolean isBloodMoonDay() { return this.day % BLOOD_MOON_INTERVAL == 0L; }
	}
}
