// Stand-in for Minecraft's SavedData, written from the mod's calls; not the game's code.
package net.minecraft.world.level.saveddata;

public abstract class SavedData {
    private boolean dirty;

    public SavedData() {
    }

    public void setDirty() {
        setDirty(true);
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public boolean isDirty() {
        return dirty;
    }
}
