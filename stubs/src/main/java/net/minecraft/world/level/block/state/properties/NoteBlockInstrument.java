// Stand-in for Minecraft's NoteBlockInstrument: only the members that the mod calls.
package net.minecraft.world.level.block.state.properties;

/**
 * Unlike the game's enum, this one has no serialized names, so it cannot back an EnumProperty
 * here.
 */
public enum NoteBlockInstrument {
    HARP, BASEDRUM, SNARE, HAT, BASS, FLUTE, BELL, GUITAR, CHIME, XYLOPHONE, IRON_XYLOPHONE, COW_BELL, DIDGERIDOO, BIT, BANJO, PLING
}
