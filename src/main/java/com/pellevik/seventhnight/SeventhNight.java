/*
 * Mod entry point registered under MOD_ID for the client distribution only; its constructor logs
 * one startup line through the shared logger.
 */
package com.pellevik.seventhnight;

import com.mojang.logging.LogUtils;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.common.Mod;

import org.slf4j.Logger;

@Mod(value = SeventhNight.MOD_ID, dist = Dist.CLIENT)
public final class SeventhNight {
    public static final String MOD_ID = "seventh_night";
    public static final Logger LOGGER = LogUtils.getLogger();

    public SeventhNight() {
        LOGGER.info("Initializing Seventh Night: Blood Siege");
    }
}
