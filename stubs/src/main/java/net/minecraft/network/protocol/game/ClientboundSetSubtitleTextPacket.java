// Stand-in for Minecraft's ClientboundSetSubtitleTextPacket, written from the mod's calls; not the game's code.
package net.minecraft.network.protocol.game;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

public record ClientboundSetSubtitleTextPacket(Component text) implements Packet<Object> {
}
