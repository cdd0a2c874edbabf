// Stand-in for Minecraft's NetherWorldCarver: only the members that the mod calls.
package net.minecraft.world.level.levelgen.carver;

import com.mojang.serialization.Codec;

/** The carver of the Nether's caves. */
public class NetherWorldCarver extends WorldCarver<CaveCarverConfiguration> {
    public NetherWorldCarver(Codec<CaveCarverConfiguration> codec) {
        super(codec);
    }
}
