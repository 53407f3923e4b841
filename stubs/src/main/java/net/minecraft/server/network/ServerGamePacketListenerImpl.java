// Stand-in for Minecraft's ServerGamePacketListenerImpl, written from the mod's calls; not the game's code.
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundSetActionBarTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.server.level.ServerBossEvent;

/** The player's connection; what its client shows is printed and kept in order. */
public class ServerGamePacketListenerImpl {
    private final List<String> shown = new ArrayList<>();
    private final Set<ServerBossEvent> bossEvents = new LinkedHashSet<>();
    private Component pendingSubtitle;

    public void send(Packet<?> packet) {
        switch (packet) {
            case ClientboundSetSubtitleTextPacket subtitle -> pendingSubtitle = subtitle.text();
            case ClientboundSetTitleTextPacket title -> {
                show("[title] " + title.text().getString());
                if (pendingSubtitle != null) {
                    show("[subtitle] " + pendingSubtitle.getString());
                    pendingSubtitle = null;
                }
            }
            case ClientboundSetActionBarTextPacket actionBar -> show("[actionbar] " + actionBar.text().getString());
            // Any other packet is dropped here, while the game sends every packet on to the
            // client.
            default -> {
            }
        }
    }

    public void show(String line) {
        shown.add(line);
        System.out.println(line);
    }

    public List<String> shown() {
        return shown;
    }

    public Set<ServerBossEvent> bossEvents() {
        return bossEvents;
    }
}
