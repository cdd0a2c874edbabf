// Stand-in for Minecraft's DataFixTypes: the kinds of saved data that the data fixer knows.
package net.minecraft.util.datafix;

public enum DataFixTypes {
    STRUCTURE;

    /** Brings the tag from its data version to the current one; the stand-in's data needs no fixing. */
    public net.minecraft.nbt.CompoundTag updateToCurrentVersion(com.mojang.datafixers.DataFixer fixer,
            net.minecraft.nbt.CompoundTag tag, int version) {
        return tag;
    }
}
