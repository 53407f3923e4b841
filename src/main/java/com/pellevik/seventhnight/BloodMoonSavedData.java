/*
 * Keeps per-world blood moon bookkeeping as saved data and converts it to and from a CompoundTag
 * through the codec in TYPE. A natural event moves from a pending day, which may be marked
 * activated, to an active day and then to a completed day, and completion raises a counter. A
 * forced event instead takes a rising serial. Both kinds share one horde event key and a bitmask
 * of started waves, and switching the key wipes the mask. Each mutator calls setDirty only when it
 * changes a value.
 */
package com.pellevik.seventhnight;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

final class BloodMoonSavedData extends SavedData {
    /**
     * Binds the save to the mod's namespace: a fresh instance is created when nothing is stored,
     * fromTag runs on load and toTag runs on save.
     */
    static final SavedDataType<BloodMoonSavedData> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath(SeventhNight.MOD_ID, "blood_moon_state"),
            BloodMoonSavedData::new,
            CompoundTag.CODEC.xmap(BloodMoonSavedData::fromTag, BloodMoonSavedData::toTag)
    );

    /**
     * Zero means no warning has been claimed yet; claimWarning keeps only the latest day.
     */
    private long lastWarnedDay;
    private boolean forcedActive;
    private long forcedEventSerial;
    /**
     * Long.MIN_VALUE marks that no event has been prepared, so the first prepareHordeEvent call
     * with a real key resets the mask; a negated positive serial is at least Long.MIN_VALUE + 1,
     * so it never equals this value.
     */
    private long hordeEventKey = Long.MIN_VALUE;
    /**
     * Holds one bit per phase wave, as given by BloodMoonPhase.waveBit, and is only meaningful for
     * the current hordeEventKey.
     */
    private int startedWaveMask;
    /**
     * Zero means nothing is pending; both schedule methods store at least 1.
     */
    private long pendingNaturalEventDay;
    private boolean pendingNaturalEventActivated;
    private int completedNaturalBloodMoons;
    private long activeNaturalEventDay;
    private long lastCompletedNaturalEventDay;

    BloodMoonSavedData() {
    }

    long lastWarnedDay() {
        return lastWarnedDay;
    }

    boolean forcedActive() {
        return forcedActive;
    }

    long forcedEventSerial() {
        // A stored zero still reads as 1, so callers get a usable serial before any forced event
        // has begun.
        return Math.max(1L, forcedEventSerial);
    }

    long pendingNaturalEventDay() {
        return pendingNaturalEventDay;
    }

    boolean hasPendingNaturalEvent() {
        return pendingNaturalEventDay > 0L;
    }

    boolean pendingNaturalEventActivated() {
        return pendingNaturalEventDay > 0L && pendingNaturalEventActivated;
    }

    int completedNaturalBloodMoons() {
        return completedNaturalBloodMoons;
    }

    /**
     * Ignores days of zero or less, the day that last completed and the day already active, so
     * calling it for day 7 after day 7 has completed cannot start it again.
     */
    void beginNaturalEvent(long day) {
        if (day > 0L && day != lastCompletedNaturalEventDay && activeNaturalEventDay != day) {
            activeNaturalEventDay = day;
            setDirty();
        }
    }

    /**
     * Succeeds once per active day: begin(7) then complete(7) returns true and adds one, while a
     * second complete(7) or a complete for a day never begun returns false and adds nothing.
     */
    boolean completeNaturalEvent(long day) {
        if (day <= 0L || activeNaturalEventDay != day || lastCompletedNaturalEventDay == day) {
            return false;
        }
        completedNaturalBloodMoons++;
        lastCompletedNaturalEventDay = day;
        activeNaturalEventDay = 0L;
        setDirty();
        return true;
    }

    void cancelNaturalEvent() {
        if (activeNaturalEventDay > 0L) {
            activeNaturalEventDay = 0L;
            setDirty();
        }
    }

    /**
     * Also clears the activation flag, so rescheduling the same day after activation arms it
     * again; a day of 0 or less becomes day 1.
     */
    void schedulePendingNaturalEvent(long day) {
        long normalizedDay = Math.max(1L, day);
        if (pendingNaturalEventDay != normalizedDay || pendingNaturalEventActivated) {
            pendingNaturalEventDay = normalizedDay;
            pendingNaturalEventActivated = false;
            setDirty();
        }
    }

    void markPendingNaturalEventActivated() {
        if (pendingNaturalEventDay > 0L && !pendingNaturalEventActivated) {
            pendingNaturalEventActivated = true;
            setDirty();
        }
    }

    /**
     * Uses the same checks as schedulePendingNaturalEvent, so a postponed event must be activated
     * again.
     */
    void postponePendingNaturalEvent(long day) {
        long normalizedDay = Math.max(1L, day);
        if (pendingNaturalEventDay != normalizedDay || pendingNaturalEventActivated) {
            pendingNaturalEventDay = normalizedDay;
            pendingNaturalEventActivated = false;
            setDirty();
        }
    }

    void clearPendingNaturalEvent() {
        if (pendingNaturalEventDay > 0L || pendingNaturalEventActivated) {
            pendingNaturalEventDay = 0L;
            pendingNaturalEventActivated = false;
            setDirty();
        }
    }

    /**
     * Only the last day is kept, so calls for days 7, 7, 8 and 7 return true, false, true and
     * true; days below 1 always return false.
     */
    boolean claimWarning(long day) {
        if (day < 1L || lastWarnedDay == day) {
            return false;
        }
        lastWarnedDay = day;
        setDirty();
        return true;
    }

    void setForcedActive(boolean forcedActive) {
        if (this.forcedActive != forcedActive) {
            this.forcedActive = forcedActive;
            setDirty();
        }
    }

    /**
     * Serial 0 becomes 1 with key -1, and the next call gives 2 with key -2; each new key empties
     * the wave mask through prepareHordeEvent.
     */
    long beginForcedEvent() {
        forcedEventSerial = Math.max(1L, forcedEventSerial + 1L);
        // Forced events use negative horde keys, natural events use the positive day
        prepareHordeEvent(-forcedEventSerial);
        setDirty();
        return forcedEventSerial;
    }

    /**
     * Creates serial 1 and its horde key only when no forced event has begun, leaving an existing
     * serial and its waves untouched.
     */
    void ensureForcedEvent() {
        if (forcedEventSerial < 1L) {
            forcedEventSerial = 1L;
            prepareHordeEvent(-forcedEventSerial);
            setDirty();
        }
    }

    /**
     * Switching to a different key discards every started-wave bit, so waves from an earlier event
     * never count for the new one.
     */
    void prepareHordeEvent(long eventKey) {
        if (hordeEventKey != eventKey) {
            hordeEventKey = eventKey;
            startedWaveMask = 0;
            setDirty();
        }
    }

    /**
     * Not a pure query: a key that differs from the current one resets the mask and marks the data
     * dirty before the bit is tested.
     */
    boolean hasWaveStarted(long eventKey, BloodMoonPhase phase, int waveIndex) {
        prepareHordeEvent(eventKey);
        return (startedWaveMask & phase.waveBit(waveIndex)) != 0;
    }

    /**
     * Returns true only for the first claim of a wave under the same key, and the mask is
     * persisted, so each wave starts once even across a reload.
     */
    boolean claimWave(long eventKey, BloodMoonPhase phase, int waveIndex) {
        prepareHordeEvent(eventKey);
        int bit = phase.waveBit(waveIndex);
        if ((startedWaveMask & bit) != 0) {
            return false;
        }
        startedWaveMask |= bit;
        setDirty();
        return true;
    }

    /**
     * Clears only this phase's bits so its waves can be claimed again, keeping the bits of other
     * phases.
     */
    void clearPhaseWaves(long eventKey, BloodMoonPhase phase) {
        prepareHordeEvent(eventKey);
        int updated = startedWaveMask & ~phase.waveMask();
        if (updated != startedWaveMask) {
            startedWaveMask = updated;
            setDirty();
        }
    }

    /**
     * Missing keys fall back to defaults and negative stored values are raised to zero; the
     * activation flag is kept only when the pending day is positive. The horde key and wave mask
     * are read back unchanged.
     */
    private static BloodMoonSavedData fromTag(CompoundTag tag) {
        BloodMoonSavedData data = new BloodMoonSavedData();
        data.lastWarnedDay = Math.max(0L, tag.getLongOr("last_warned_day", 0L));
        data.forcedActive = tag.getBooleanOr("forced_active", false);
        data.forcedEventSerial = Math.max(0L, tag.getLongOr("forced_event_serial", 0L));
        data.hordeEventKey = tag.getLongOr("horde_event_key", Long.MIN_VALUE);
        data.startedWaveMask = tag.getIntOr("started_wave_mask", 0);
        data.pendingNaturalEventDay = Math.max(0L, tag.getLongOr("pending_natural_event_day", 0L));
        data.pendingNaturalEventActivated = data.pendingNaturalEventDay > 0L
                && tag.getBooleanOr("pending_natural_event_activated", false);
        data.completedNaturalBloodMoons = Math.max(0, tag.getIntOr("completed_natural_blood_moons", 0));
        data.activeNaturalEventDay = Math.max(0L, tag.getLongOr("active_natural_event_day", 0L));
        data.lastCompletedNaturalEventDay = Math.max(0L, tag.getLongOr("last_completed_natural_event_day", 0L));
        return data;
    }

    /**
     * Day fields that are zero are left out, and fromTag reads them back as 0, so a round trip
     * keeps the same state.
     */
    private CompoundTag toTag() {
        CompoundTag tag = new CompoundTag();
        if (lastWarnedDay > 0L) {
            tag.putLong("last_warned_day", lastWarnedDay);
        }

        tag.putBoolean("forced_active", forcedActive);
        tag.putLong("forced_event_serial", forcedEventSerial);
        tag.putLong("horde_event_key", hordeEventKey);
        tag.putInt("started_wave_mask", startedWaveMask);
        if (pendingNaturalEventDay > 0L) {
            tag.putLong("pending_natural_event_day", pendingNaturalEventDay);
            tag.putBoolean("pending_natural_event_activated", pendingNaturalEventActivated);
        }
        tag.putInt("completed_natural_blood_moons", completedNaturalBloodMoons);
        if (activeNaturalEventDay > 0L) {
            tag.putLong("active_natural_event_day", activeNaturalEventDay);
        }
        if (lastCompletedNaturalEventDay > 0L) {
            tag.putLong("last_completed_natural_event_day", lastCompletedNaturalEventDay);
        }
        return tag;
    }
}
