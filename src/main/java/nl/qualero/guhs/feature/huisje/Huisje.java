/*
 * Records one house: its dimension, hart position, optional owner, reach and capacity, plus the
 * bewoner ids in a set that Huisjes edits in place. gebied, inGebied and isVol derive everything
 * else from these values.
 */
package nl.qualero.guhs.feature.huisje;

import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Een Guhhuisje: waar het staat (het hart), van wie het is, hoe ver zijn gebied reikt, hoeveel
 * bewoners erin passen en wie er wonen (hun band-id's).
 */
public record Huisje(ResourceKey<Level> dim, BlockPos pos, @Nullable UUID eigenaar, int straal, int plekken,
                     Set<UUID> bewoners) {

    /** Hoe ver het gebied boven en onder het hart reikt. */
    static final int HOOGTE = 8;

    /** Het gebied van het huisje: {@link #straal} blokken rond het hart, {@link #HOOGTE} omhoog en omlaag. */
    public AABB gebied() {
        return new AABB(pos).inflate(straal, HOOGTE, straal);
    }

    /** Ligt dit blok in het gebied van het huisje? */
    public boolean inGebied(BlockPos p) {
        // The box is 2*straal+1 blocks wide, and each block is tested by its centre, so only
        // blocks up to straal away count. With straal 16 that gives 33 columns per axis and 17
        // layers.
        return gebied().contains(Vec3.atCenterOf(p));
    }

    /** Is het huisje vol? */
    public boolean isVol() {
        // With plekken 0 the huisje is always full.
        return bewoners.size() >= plekken;
    }
}
