// Stand-in for Minecraft's GuiGraphicsExtractor, written from the mod's calls; not the game's code.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

/** Records the fills asked for on a 427 x 240 GUI. */
public class GuiGraphicsExtractor {
    public record Fill(int x0, int y0, int x1, int y1, int argb) {
    }

    private final List<Fill> fills = new ArrayList<>();

    public void fill(int x0, int y0, int x1, int y1, int argb) {
        fills.add(new Fill(x0, y0, x1, y1, argb));
    }

    public int guiWidth() {
        return 427;
    }

    public int guiHeight() {
        return 240;
    }

    public List<Fill> fills() {
        return List.copyOf(fills);
    }
}
