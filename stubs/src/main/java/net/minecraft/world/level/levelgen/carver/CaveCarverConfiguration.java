// Stand-in for Minecraft's CaveCarverConfiguration: only the members that the mod calls.
package net.minecraft.world.level.levelgen.carver;

import com.mojang.serialization.Codec;

/** The settings of a cave carver; the stand-in keeps none. */
public class CaveCarverConfiguration {
    /**
     * Accepts any input and keeps nothing, while the game's codec reads the carver's settings.
     */
    public static final Codec<CaveCarverConfiguration> CODEC = Codec.unit(CaveCarverConfiguration::new);
}
