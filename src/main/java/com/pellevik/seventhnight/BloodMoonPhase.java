/*
 * Defines the four phases of a Blood Moon night, each with its spawn tuning: wave timings, size
 * and group ranges, batch interval and caps on nearby special mobs. It picks a phase from night
 * progress or from a number. Each phase also gives its translation keys and a bit layout that
 * assigns every wave of every phase its own bit in one int.
 */
package com.pellevik.seventhnight;

/** Four difficulty phases inside one Blood Moon night. */
enum BloodMoonPhase {
	/**
	 * Arguments in order: phase number, wave offsets in ticks from phase start, minimum and
	 * maximum wave size, minimum and maximum groups, batch interval in ticks, then caps on nearby
	 * evokers, phantoms and ravagers.
	 */
	ASCENSION(1, new int[] {0, 1_500}, 10, 14, 2, 3, 70, 0, 0, 0),
	HUNT(2, new int[] {0, 1_000, 2_000}, 14, 18, 3, 4, 55, 0, 0, 0),
	MIDNIGHT(3, new int[] {0, 1_000, 2_000}, 18, 24, 4, 5, 45, 1, 4, 0),
	FINAL_SIEGE(4, new int[] {0, 700, 1_400, 2_100}, 26, 34, 4, 6, 35, 2, 6, 1);

	private final int number;
	/**
	 * Every offset listed is below 2500, the length of one natural phase.
	 */
	private final int[] waveOffsetsTicks;
	private final int minimumWaveSize;
	private final int maximumWaveSize;
	private final int minimumGroups;
	private final int maximumGroups;
	private final int batchIntervalTicks;
	private final int maximumNearbyEvokers;
	private final int maximumNearbyPhantoms;
	private final int maximumNearbyRavagers;

	BloodMoonPhase(
			int number,
			int[] waveOffsetsTicks,
			int minimumWaveSize,
			int maximumWaveSize,
			int minimumGroups,
			int maximumGroups,
			int batchIntervalTicks,
			int maximumNearbyEvokers,
			int maximumNearbyPhantoms,
			int maximumNearbyRavagers) {
		this.number = number;
		this.waveOffsetsTicks = waveOffsetsTicks;
		this.minimumWaveSize = minimumWaveSize;
		this.maximumWaveSize = maximumWaveSize;
		this.minimumGroups = minimumGroups;
		this.maximumGroups = maximumGroups;
		this.batchIntervalTicks = batchIntervalTicks;
		this.maximumNearbyEvokers = maximumNearbyEvokers;
		this.maximumNearbyPhantoms = maximumNearbyPhantoms;
		this.maximumNearbyRavagers = maximumNearbyRavagers;
	}

	static BloodMoonPhase fromProgress(double progress) {
		if (progress < 0.25D) return ASCENSION;
		if (progress < 0.50D) return HUNT;
		if (progress < 0.75D) return MIDNIGHT;
		return FINAL_SIEGE;
	}

	/**
	 * Any number outside 1 to 4 throws, so callers must pass a valid phase number.
	 */
	static BloodMoonPhase fromNumber(int number) {
		return switch (number) {
			case 1 -> ASCENSION;
			case 2 -> HUNT;
			case 3 -> MIDNIGHT;
			case 4 -> FINAL_SIEGE;
			default -> throw new IllegalArgumentException("Blood Moon phase must be between 1 and 4");
		};
	}

	int number() {
		return this.number;
	}

	int waveCount() { return this.waveOffsetsTicks.length; }
	int waveOffsetTicks(int waveIndex) { return this.waveOffsetsTicks[waveIndex]; }
	int minimumWaveSize() { return this.minimumWaveSize; }
	int maximumWaveSize() { return this.maximumWaveSize; }
	int minimumGroups() { return this.minimumGroups; }
	int maximumGroups() { return this.maximumGroups; }
	int batchIntervalTicks() { return this.batchIntervalTicks; }
	int maximumNearbyEvokers() { return this.maximumNearbyEvokers; }
	int maximumNearbyPhantoms() { return this.maximumNearbyPhantoms; }
	int maximumNearbyRavagers() { return this.maximumNearbyRavagers; }

	int waveBit(int waveIndex) {
		// Each offset equals the total wave count of the phases before it (2, 3, 3, 4), so waves
		// fill bits 0 to 11 without overlap. Changing a phase's wave count means updating these
		// offsets.
		int offset = switch (this) {
			case ASCENSION -> 0;
			case HUNT -> 2;
			case MIDNIGHT -> 5;
			case FINAL_SIEGE -> 8;
		};
		// For example, MIDNIGHT wave 2 maps to bit 5 + 2 = 7.
		return 1 << (offset + waveIndex);
	}

	int waveMask() {
		int mask = 0;
		// For HUNT, bits 2, 3 and 4 give a mask of 28.
		for (int index = 0; index < waveCount(); index++) mask |= waveBit(index);
		return mask;
	}

	BloodMoonPhase next() {
		return switch (this) {
			case ASCENSION -> HUNT;
			case HUNT -> MIDNIGHT;
			case MIDNIGHT -> FINAL_SIEGE;
			// The last phase has no successor, so null ends the chain.
			case FINAL_SIEGE -> null;
		};
	}

	String nameTranslationKey() {
		return "phase.seventh_night." + this.number;
	}

	String announcementTranslationKey() {
		return "message.seventh_night.phase_" + this.number;
	}

	String titleTranslationKey() {
		return "title.seventh_night.phase_" + this.number;
	}
}
