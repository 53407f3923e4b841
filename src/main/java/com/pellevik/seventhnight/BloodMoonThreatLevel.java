/*
 * Defines five fixed threat levels, each holding a table of wave target ranges per phase plus
 * front counts, a marked limit, opening batch pacing and nether shares. A level is looked up by
 * its number or from a count of completed natural blood moons, with both inputs clamped to levels
 * 1 to 5.
 */
package com.pellevik.seventhnight;

enum BloodMoonThreatLevel {
    LEVEL_1(1, new int[][]{{12, 16}, {18, 24}, {24, 30}, {30, 40}}, 3, 4, 70),
    LEVEL_2(2, new int[][]{{16, 22}, {22, 30}, {30, 40}, {40, 52}}, 4, 5, 90),
    LEVEL_3(3, new int[][]{{20, 28}, {28, 38}, {38, 50}, {50, 66}}, 5, 7, 110),
    LEVEL_4(4, new int[][]{{26, 36}, {38, 50}, {52, 68}, {70, 90}}, 7, 10, 135),
    LEVEL_5(5, new int[][]{{32, 44}, {46, 60}, {64, 82}, {88, 110}}, 9, 12, 160);

    private final int number;
    /**
     * Four rows indexed by phase number minus one, each holding {minimum, maximum}; a phase number
     * outside 1 to 4 throws ArrayIndexOutOfBoundsException.
     */
    private final int[][] waveTargets;
    private final int minimumFronts;
    private final int maximumFronts;
    private final int markedLimit;

    BloodMoonThreatLevel(
            int number,
            int[][] waveTargets,
            int minimumFronts,
            int maximumFronts,
            int markedLimit
    ) {
        this.number = number;
        this.waveTargets = waveTargets;
        this.minimumFronts = minimumFronts;
        this.maximumFronts = maximumFronts;
        this.markedLimit = markedLimit;
    }

    /**
     * Returns the level after the completed count: 0 gives LEVEL_1, 2 gives LEVEL_3, and 4 or more
     * stays at LEVEL_5.
     */
    static BloodMoonThreatLevel fromCompleted(int completedNaturalBloodMoons) {
        return fromNumber(Math.clamp(completedNaturalBloodMoons + 1, 1, 5));
    }

    static BloodMoonThreatLevel fromNumber(int number) {
        // Relies on declaration order matching each level's number; input is clamped, so 0 gives
        // LEVEL_1 and 9 gives LEVEL_5.
        return values()[Math.clamp(number, 1, 5) - 1];
    }

    int number() {
        return number;
    }

    int minimumWaveTarget(BloodMoonPhase phase) {
        // For LEVEL_3 and phase number 2 this reads row 1, giving 28, and maximumWaveTarget gives
        // 38.
        return waveTargets[phase.number() - 1][0];
    }

    int maximumWaveTarget(BloodMoonPhase phase) {
        return waveTargets[phase.number() - 1][1];
    }

    int minimumFronts() {
        return minimumFronts;
    }

    int maximumFronts() {
        return maximumFronts;
    }

    int markedLimit() {
        return markedLimit;
    }

    int initialBatchCount() {
        return switch (this) {
            case LEVEL_1, LEVEL_2 -> 3;
            case LEVEL_3 -> 4;
            case LEVEL_4, LEVEL_5 -> 5;
        };
    }

    int initialBatchIntervalTicks() {
        return switch (this) {
            case LEVEL_1, LEVEL_2 -> 40;
            case LEVEL_3 -> 23;
            case LEVEL_4, LEVEL_5 -> 15;
        };
    }

    double firstAdvanceShare() {
        return switch (this) {
            case LEVEL_1, LEVEL_2 -> 0.40;
            case LEVEL_3 -> 0.55;
            case LEVEL_4, LEVEL_5 -> 0.65;
        };
    }

    /**
     * Only LEVEL_4 and LEVEL_5 have a nonzero share, and each stays below its maximumNetherShare.
     */
    double netherShare() {
        return switch (this) {
            case LEVEL_4 -> 0.20;
            case LEVEL_5 -> 0.30;
            default -> 0.0;
        };
    }

    double maximumNetherShare() {
        return switch (this) {
            case LEVEL_4 -> 0.30;
            case LEVEL_5 -> 0.40;
            default -> 0.0;
        };
    }

    /**
     * LEVEL_3 gives threat.seventh_night.3.
     */
    String translationKey() {
        return "threat.seventh_night." + number;
    }
}
