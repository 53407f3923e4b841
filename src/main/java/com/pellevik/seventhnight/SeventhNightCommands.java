/*
 * Builds a gamemaster-gated "seventhnight" Brigadier command tree whose leaves read or change
 * Blood Moon state and report back with translatable messages. Each handler gets the controller
 * through BloodMoonController.start(server), then calls the controller or the static horde
 * director methods. Enum or boolean result codes are mapped to translation keys: anything other
 * than the success value sends a failure and returns 0, and success returns SINGLE_SUCCESS. The
 * debug handlers read snapshot records and print them across several messages, and phaseComponent
 * renders every phase shown, including a null one.
 */
package com.pellevik.seventhnight;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Operator-only command surface for validating Blood Moon generation and scheduling.
 */
final class SeventhNightCommands {
    /**
     * Private so the class cannot be instantiated; everything is reached through the static
     * register method and the handlers it wires up.
     */
    private SeventhNightCommands() {
    }

    /**
     * The permission requirement sits on the root literal, so no subcommand can be reached by a
     * source below gamemaster level. The integer arguments are bounded here (phase 1 to 4, threat
     * 1 to 5), and Brigadier rejects out-of-range input before any handler runs, so the handlers
     * never recheck the range. The two boss literals share one handler and pass the boss type
     * through lambdas.
     */
    static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("seventhnight")
            .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
            .then(Commands.literal("status")
                .executes(SeventhNightCommands::status))
            .then(Commands.literal("force")
                .then(Commands.literal("start")
                    .executes(SeventhNightCommands::forceStart))
                .then(Commands.literal("stop")
                    .executes(SeventhNightCommands::forceStop))
                .then(Commands.literal("phase")
                    .then(Commands.argument("phase", IntegerArgumentType.integer(1, 4))
                        .executes(SeventhNightCommands::forcePhase)))
                .then(Commands.literal("threat")
                    .then(Commands.argument("level", IntegerArgumentType.integer(1, 5))
                        .executes(SeventhNightCommands::forceThreat)))
                .then(Commands.literal("wave")
                    .executes(SeventhNightCommands::forceWave))
                .then(Commands.literal("boss")
                    .then(Commands.literal("wither")
                        .executes(context -> forceBoss(context, BloodMoonHordeDirector.FinalBossType.WITHER)))
                    .then(Commands.literal("dragon")
                        .executes(context -> forceBoss(context, BloodMoonHordeDirector.FinalBossType.DRAGON)))))
            .then(Commands.literal("debug")
                .then(Commands.literal("nearby")
                    .executes(SeventhNightCommands::debugNearby))
                .then(Commands.literal("pulse")
                    .executes(SeventhNightCommands::debugPulse))
                .then(Commands.literal("wave")
                    .executes(SeventhNightCommands::debugWave))
                .then(Commands.literal("aggro")
                    .executes(SeventhNightCommands::debugAggro))));
    }

    /**
     * Read-only: it fetches a Status record and formats it, changing nothing.
     */
    private static int status(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        BloodMoonController.Status status = BloodMoonController.start(source.getServer()).status();
        // During FINAL_SIEGE the next stage is shown as dawn instead of status.nextPhase(). In any
        // other phase phaseComponent is used, which prints the "none" key if nextPhase is null.
        Component nextStage = status.phase() == BloodMoonPhase.FINAL_SIEGE
                ? Component.translatable("phase.seventh_night.dawn")
                : phaseComponent(status.nextPhase());
        // The arguments fill the translation's slots by position: day, world tick, active or
        // inactive, forced or natural, next Blood Moon day, current phase, progress percent, next
        // stage. Reordering them garbles the text. Passing false keeps the message from being
        // broadcast to other operators.
        source.sendSuccess(() -> Component.translatable(
            "command.seventh_night.status",
            status.day(),
            status.worldTick(),
            Component.translatable(status.active() ? "command.seventh_night.active" : "command.seventh_night.inactive"),
            Component.translatable(status.forced() ? "command.seventh_night.forced" : "command.seventh_night.natural"),
                status.nextBloodMoonDay(),
                phaseComponent(status.phase()),
                status.progressPercent(),
            nextStage
        ), false);
        return Command.SINGLE_SUCCESS;
    }

    /**
     * On success this sends no message of its own. Any result other than STARTED or ALREADY_FORCED
     * is reported as a natural Blood Moon already being active.
     */
    private static int forceStart(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        BloodMoonController.ForceStartResult result = BloodMoonController.start(source.getServer()).forceStart();
        if (result != BloodMoonController.ForceStartResult.STARTED) {
            source.sendFailure(Component.translatable(
                    result == BloodMoonController.ForceStartResult.ALREADY_FORCED
                            ? "command.seventh_night.already_forced"
                            : "command.seventh_night.natural_active"));
            return 0;
        }
        return Command.SINGLE_SUCCESS;
    }

    /**
     * forceStop returns a plain boolean, and false is reported as "not forced". This means
     * stopping only applies to a forced event.
     */
    private static int forceStop(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        if (!BloodMoonController.start(source.getServer()).forceStop()) {
            source.sendFailure(Component.translatable("command.seventh_night.not_forced"));
            return 0;
        }

        source.sendSuccess(() -> Component.translatable("command.seventh_night.force_stopped"), false);
        return Command.SINGLE_SUCCESS;
    }

    /**
     * The raw number 1 to 4 goes straight to forcePhase without conversion to a BloodMoonPhase.
     * Success prints nothing here, and every failure other than NOT_FORCED is reported as the
     * phase already being selected.
     */
    private static int forcePhase(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        int requestedPhaseNumber = IntegerArgumentType.getInteger(context, "phase");
        BloodMoonController.ForcePhaseResult result = BloodMoonController.start(source.getServer())
            .forcePhase(requestedPhaseNumber);
        if (result != BloodMoonController.ForcePhaseResult.CHANGED) {
            source.sendFailure(Component.translatable(
                    result == BloodMoonController.ForcePhaseResult.NOT_FORCED
                            ? "command.seventh_night.force_phase_not_forced"
                            : "command.seventh_night.force_phase_already_selected"));
            return 0;
        }
        return Command.SINGLE_SUCCESS;
    }

    /**
     * Failure handling mirrors forcePhase: NOT_FORCED gets its own key, and every other
     * non-CHANGED result is reported as already selected.
     */
    private static int forceThreat(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        int requestedLevel = IntegerArgumentType.getInteger(context, "level");
        BloodMoonController.ForceThreatResult result = BloodMoonController.start(source.getServer())
            .forceThreat(requestedLevel);
        if (result != BloodMoonController.ForceThreatResult.CHANGED) {
            source.sendFailure(Component.translatable(
                    result == BloodMoonController.ForceThreatResult.NOT_FORCED
                            ? "command.seventh_night.force_threat_not_forced"
                            : "command.seventh_night.force_threat_already_selected"));
            return 0;
        }

        // The level name comes from the requested number, not from a value returned by the
        // controller. For example, "/seventhnight force threat 3" prints the translation key of
        // BloodMoonThreatLevel.fromNumber(3).
        source.sendSuccess(() -> Component.translatable(
                "command.seventh_night.force_threat_changed",
                Component.translatable(BloodMoonThreatLevel
                        .fromNumber(requestedLevel).translationKey())),
                false);
        return Command.SINGLE_SUCCESS;
    }

    /**
     * forceWave returns a record rather than a bare enum, so the wave number and target can be
     * echoed on success. INACTIVE maps to the "not forced" key, and every other non-STARTED status
     * maps to "blocked".
     */
    private static int forceWave(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        BloodMoonHordeDirector.ForceWaveResult result = BloodMoonController.start(source.getServer()).forceWave();
        if (result.status() != BloodMoonHordeDirector.ForceWaveResult.Status.STARTED) {
            source.sendFailure(Component.translatable(result.status()
                    == BloodMoonHordeDirector.ForceWaveResult.Status.INACTIVE
                    ? "command.seventh_night.force_wave_not_forced"
                    : "command.seventh_night.force_wave_blocked"));
            return 0;
        }

        source.sendSuccess(() -> Component.translatable(
                "command.seventh_night.force_wave_started",
                result.wave(),
                result.target()),
                false);
        return Command.SINGLE_SUCCESS;
    }

    /**
     * The boss type is fixed by the literal that matched ("wither" or "dragon") and passed in by
     * the lambda.
     */
    private static int forceBoss(
            CommandContext<CommandSourceStack> context, BloodMoonHordeDirector.FinalBossType bossType) {
        CommandSourceStack source = context.getSource();
        // The controller returned here is not kept. The call only runs before the static forceBoss
        // call, which takes the server directly.
        BloodMoonController.start(source.getServer());
        BloodMoonHordeDirector.ForceBossResult result =
                BloodMoonHordeDirector.forceBoss(source.getServer(), bossType);
        if (result.status() != BloodMoonHordeDirector.ForceBossResult.Status.SPAWNED) {
            // Each failure status gets its own key. The SPAWNED arm cannot be reached past the
            // guard above and throws if it ever is.
            String key = switch (result.status()) {
                case INACTIVE -> "command.seventh_night.force_boss_inactive";
                case WRONG_PHASE -> "command.seventh_night.force_boss_wrong_phase";
                case BLOCKED -> "command.seventh_night.force_boss_blocked";
                case SPAWNED -> throw new IllegalStateException("handled spawned boss result");
            };
            source.sendFailure(Component.translatable(key));
            return 0;
        }

        // The boss name reuses the game's own entity translation keys, and any type other than
        // WITHER is printed as the ender dragon.
        source.sendSuccess(() -> Component.translatable(
                "command.seventh_night.force_boss_spawned",
                Component.translatable(bossType == BloodMoonHordeDirector.FinalBossType.WITHER
                        ? "entity.minecraft.wither"
                        : "entity.minecraft.ender_dragon")),
                false);
        return Command.SINGLE_SUCCESS;
    }

    /**
     * This needs a player source: getPlayerOrException throws CommandSyntaxException for a console
     * or command block, and Brigadier reports that as a command failure. The snapshot is taken
     * around that player for the controller's current phase, and the threat and status are read
     * separately from the controller.
     */
    private static int debugNearby(CommandContext<CommandSourceStack> context)
            throws CommandSyntaxException {
        CommandSourceStack source = context.getSource();
        ServerPlayer player = source.getPlayerOrException();
        BloodMoonController controller = BloodMoonController.start(source.getServer());
        BloodMoonHordeDirector.DebugSnapshot snapshot =
            BloodMoonHordeDirector.debugNearby(source.getServer(), player, controller.currentPhase());
        BloodMoonThreatLevel threat =
            controller.currentThreat();
        BloodMoonController.Status status = controller.status();
        // Positional arguments must match the debug_nearby translation. The directions are nested
        // as a single component, so they fill one slot. The cap printed before markedHostiles is the
        // fixed hard hostile limit, not read from the threat level.
        source.sendSuccess(() -> Component.translatable(
            "command.seventh_night.debug_nearby",
                phaseComponent(snapshot.phase()),
            snapshot.wave(),
            snapshot.target(),
            snapshot.plannedGroups(),
            snapshot.usedGroups(),
            snapshot.totalHostiles(),
            BloodMoonBalance.HARD_HOSTILE_LIMIT,
            snapshot.markedHostiles(),
            threat.markedLimit(),
            snapshot.targetingPlayers(),
            snapshot.withoutTarget(),
            Component.translatable(
                "command.seventh_night.debug_directions",
                snapshot.front(),
                snapshot.right(),
                snapshot.back(),
                snapshot.left()
            ),
            snapshot.composition(),
            snapshot.generated(),
            snapshot.pendingRecovery(),
            snapshot.distanceSinceLastBatch(),
            snapshot.nearbyMarked(),
            Component.translatable(
                    snapshot.pursuitActive()
                        ? "command.seventh_night.pursuit_active"
                        : "command.seventh_night.pursuit_inactive"),
            snapshot.respawnProtectionSeconds(),
            snapshot.abandonedMobs()
        ), false);
        // Second of five messages, covering the extreme-wave state. It repeats target, generated
        // and marked counts from the same snapshot so the line can be read on its own.
        source.sendSuccess(() -> Component.translatable(
                "command.seventh_night.debug_extreme",
                Component.translatable(snapshot.extremeWave()
                        ? "command.seventh_night.extreme_active"
                        : "command.seventh_night.extreme_inactive"),
                snapshot.target(),
                snapshot.generated(),
                snapshot.markedHostiles(),
                snapshot.simultaneousLimit(),
                snapshot.retiredOrAbandoned(),
                snapshot.pendingRecovery(),
                snapshot.activeFronts(),
                snapshot.nextBatchTicks()
        ), false);
        // The water-state slot is chosen in priority order: boat, then swimming, then water, then
        // none. A player flagged as both in a boat and swimming is shown as "boat". The last
        // failure reason is itself a translation key taken from the snapshot.
        source.sendSuccess(() -> Component.translatable(
                "command.seventh_night.debug_aquatic",
                Component.translatable(snapshot.aquaticModeActive()
                        ? "command.seventh_night.aquatic_active"
                        : "command.seventh_night.aquatic_inactive"),
                snapshot.aquaticWaterSeconds(),
                Component.translatable(snapshot.aquaticBoat()
                        ? "command.seventh_night.aquatic_boat"
                        : snapshot.aquaticSwimming()
                        ? "command.seventh_night.aquatic_swimming"
                        : snapshot.aquaticWater()
                        ? "command.seventh_night.aquatic_water"
                        : "command.seventh_night.aquatic_none"),
                snapshot.aquaticGroupsThisWave(),
                snapshot.aquaticMaximumGroups(),
                snapshot.aquaticCooldownSeconds(),
                snapshot.nearbyAquaticMobs(),
                snapshot.nearbyTridentDrowned(),
                snapshot.aquaticLastPlanned(),
                snapshot.aquaticLastGenerated(),
                snapshot.aquaticLastFailedAttempts(),
                Component.translatable(snapshot.aquaticLastFailureKey())
        ), false);
        // Boat interception figures. The aquatic group count and maximum, plus the trident drowned
        // count, are printed again from the same snapshot fields used in the aquatic message.
        source.sendSuccess(() -> Component.translatable(
                "command.seventh_night.debug_boat_interception",
                snapshot.boatHorizontalSpeed(),
                snapshot.boatPredictedDirection(),
                snapshot.boatInterceptDistance(),
                snapshot.boatInterceptionCooldownSeconds(),
                snapshot.aquaticGroupsThisWave(),
                snapshot.aquaticMaximumGroups(),
                snapshot.boatLastAheadGenerated(),
                snapshot.boatLastLateralGenerated(),
                snapshot.boatLastBehindGenerated(),
                snapshot.nearbyTridentDrowned(),
                snapshot.nearbyMarkedPhantoms(),
                snapshot.nearbyMarkedGuardians(),
                snapshot.boatDistantRemoved()
        ), false);
        // The threat line pairs the marked-hostile count with the threat level's markedLimit. It
        // also shows how many natural Blood Moons have completed and the next scheduled day from
        // the status read earlier.
        source.sendSuccess(() -> Component.translatable(
            "command.seventh_night.debug_threat",
            Component.translatable(threat.translationKey()),
            controller.completedNaturalBloodMoons(),
                status.nextBloodMoonDay(),
            snapshot.markedHostiles(),
            threat.markedLimit()
        ), false);
        // The dimension is printed from the invoking player's level, so the output depends on
        // where the caller stands, not on any fixed dimension.
        source.sendSuccess(() -> Component.translatable(
            "command.seventh_night.debug_dimension",
            player.level().dimension().identifier().toString(),
            Component.translatable(controller.isDimensionalLockActive()
                ? "command.seventh_night.dimension_lock_active"
                : "command.seventh_night.dimension_lock_inactive"),
            Component.translatable(controller.isNaturalEventPending()
                ? "command.seventh_night.pending_yes"
                : "command.seventh_night.pending_no")
        ), false);
        // All five messages are sent separately, and the command reports success whatever values
        // they contain.
        return Command.SINGLE_SUCCESS;
    }

    /**
     * Touches no Blood Moon state; it only sends a fixed message under the pulse subcommand.
     */
    private static int debugPulse(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        source.sendSuccess(() -> Component.translatable(
                "command.seventh_night.debug_pulse_replaced"),
                false);
        return Command.SINGLE_SUCCESS;
    }

    /**
     * Unlike debugNearby, this needs no player source, so it also works from the console. The
     * snapshot is server-wide and taken for the controller's current phase.
     */
    private static int debugWave(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        BloodMoonController controller = BloodMoonController.start(source.getServer());
        BloodMoonHordeDirector.DebugWaveSnapshot snapshot =
            BloodMoonHordeDirector.debugWave(
                source.getServer(), controller.currentPhase());
        // The arguments fill the debug_wave translation by position, ending with the failure
        // counters (position, limit), recovery batches and composition.
        source.sendSuccess(() -> Component.translatable(
            "command.seventh_night.debug_wave",
                phaseComponent(snapshot.phase()),
            snapshot.wave(),
            snapshot.target(),
            snapshot.generated(),
            snapshot.plannedGroups(),
            snapshot.usedGroups(),
            snapshot.failedPosition(),
            snapshot.failedLimit(),
            snapshot.recoveryBatches(),
            snapshot.composition()
        ), false);
        return Command.SINGLE_SUCCESS;
    }

    /**
     * The active check comes before the player lookup, so an inactive event is reported as a
     * failure from any source. Only while active does a non-player source raise
     * CommandSyntaxException.
     */
    private static int debugAggro(CommandContext<CommandSourceStack> context)
            throws CommandSyntaxException {
        CommandSourceStack source = context.getSource();
        BloodMoonController controller = BloodMoonController.start(source.getServer());
        if (!controller.isActive()) {
            source.sendFailure(Component.translatable("command.seventh_night.debug_aggro_inactive"));
            return 0;
        }

        // The invoking player and the flag true are passed to reassignAggro, and the integer it
        // returns is printed as the updated count.
        int updated = BloodMoonHordeDirector.reassignAggro(
                source.getServer(), source.getPlayerOrException(), true);
        source.sendSuccess(() -> Component.translatable(
            "command.seventh_night.debug_aggro_success",
            updated),
            false);
        return Command.SINGLE_SUCCESS;
    }

    /**
     * Shared by status, debugNearby and debugWave so that a null phase prints the "none" key
     * instead of failing on nameTranslationKey().
     */
    private static Component phaseComponent(BloodMoonPhase phase) {
        return phase == null
                ? Component.translatable("phase.seventh_night.none")
                : Component.translatable(phase.nameTranslationKey());
    }
}
