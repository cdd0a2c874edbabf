// Stand-in for Minecraft's NbtAccounter: only the members that the mod calls.
package net.minecraft.nbt;

public class NbtAccounter {
    private final long quota;
    private long usage;

    public NbtAccounter(long quota) {
        this.quota = quota;
    }

    public static NbtAccounter unlimitedHeap() {
        return new NbtAccounter(Long.MAX_VALUE);
    }

    /** Counts bytes read; past the quota the read fails. */
    public void accountBytes(long bytes) {
        // Throws IllegalStateException; Minecraft throws its own NbtAccounterException.
        usage += bytes;
        if (usage > quota) throw new IllegalStateException("Tried to read NBT tag that was too big; tried to allocate: "
                + usage + " bytes where max allowed: " + quota);
    }
}
