// Stand-in for Minecraft's SavedData: only the members that the mod calls.
package net.minecraft.world.level.saveddata;

/** Data a level keeps across saves; marked dirty when it changed. */
public abstract class SavedData {
    private boolean dirty;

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
