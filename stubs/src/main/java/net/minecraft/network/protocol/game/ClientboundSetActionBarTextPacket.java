// Stand-in for Minecraft's ClientboundSetActionBarTextPacket, written from the mod's calls; not the game's code.
package net.minecraft.network.protocol.game;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

public record ClientboundSetActionBarTextPacket(Component text) implements Packet<Object> {
}
