// Stand-in for Minecraft's ClientboundSetTitlesAnimationPacket, written from the mod's calls; not the game's code.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

/** The title timing; the stand-in client shows titles without animating them. */
public class ClientboundSetTitlesAnimationPacket implements Packet<Object> {
    public ClientboundSetTitlesAnimationPacket(int fadeIn, int stay, int fadeOut) {
    }
}
