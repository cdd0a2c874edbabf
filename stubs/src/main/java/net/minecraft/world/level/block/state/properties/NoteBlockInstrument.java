// Stand-in for Minecraft's NoteBlockInstrument: only the members that the mod calls.
package net.minecraft.world.level.block.state.properties;

public enum NoteBlockInstrument {
    ;
}
