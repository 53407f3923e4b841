/*
 * Holds the current blood moon flag and phase in static volatile fields, so values written through
 * update are visible to readers on other threads.
 */
package com.pellevik.seventhnight;

final class BloodMoonVisualState {
    private static volatile boolean active;
    private static volatile BloodMoonPhase phase;

    private BloodMoonVisualState() {
    }

    static void update(boolean eventActive, BloodMoonPhase currentPhase) {
        active = eventActive;
        // The phase is dropped when the event is inactive, so active() returns false and
        // intensity() returns 0.
        phase = eventActive ? currentPhase : null;
    }

    static boolean active() {
        return active && phase != null;
    }

    static BloodMoonPhase phase() {
        return phase;
    }

    static float intensity() {
        return switch (phase) {
            case null -> 0.0F;
            case ASCENSION -> 0.28F;
            case HUNT -> 0.48F;
            case MIDNIGHT -> 0.70F;
            case FINAL_SIEGE -> 0.88F;
        };
    }
}
