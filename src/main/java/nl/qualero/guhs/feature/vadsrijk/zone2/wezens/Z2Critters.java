/*
 * Spawns ambient zone-2 critters near players on one fixed tick in every 100. For each
 * non-spectator player inside the zone it counts critters within 40 blocks sideways and 24 up or
 * down. While that count is under PER_SPELER, it picks one spot 14 to 34 blocks away. The spot
 * needs loaded, dry ground near the player's height. The kind is weighted by day or night.
 */
package nl.qualero.guhs.feature.vadsrijk.zone2.wezens;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

import nl.qualero.guhs.feature.vadsrijk.zone2.wezens.mob.Critter;

/**
 * Laat critters van zone 2 rond spelers verschijnen: IJsvogels, Sneeuwhazen
 * en Kristalmotten, die laatste vooral 's nachts.
 */
public final class Z2Critters {

    /** Hooguit zoveel critters in de buurt van een speler. */
    public static final int PER_SPELER = 6;

    private Z2Critters() {}

    /** Elke 100 ticks: per speler in de zone hooguit één critter erbij. */
    public static void tick(ServerLevel sl) {
        // Runs only when game time modulo 100 is 37, so the check happens once every 100 ticks.
        if (sl.getGameTime() % 100 != 37) return;
        RandomSource r = sl.getRandom();
        for (ServerPlayer p : sl.players()) {
            if (p.isSpectator()) continue;
            if (!nl.qualero.guhs.feature.vadsrijk.zone2.wezens.Z2WezensPlekken.ZONE
                    .bevat(p.getX(), p.getZ())) continue;
            // Counts every critter in the box, whoever it came for, so players standing close
            // share one limit of six.
            int n = sl.getEntitiesOfClass(Critter.class,
                    new AABB(p.blockPosition()).inflate(40, 24, 40)).size();
            if (n >= PER_SPELER) continue;
            double a = r.nextDouble() * Math.PI * 2;
            // Spawn distance between 14 and 34 blocks from the player.
            double d = 14 + r.nextDouble() * 20;
            int x = (int) Math.floor(p.getX() + Math.cos(a) * d);
            int z = (int) Math.floor(p.getZ() + Math.sin(a) * d);
            // Unloaded columns are skipped, so the height lookup never reads a chunk that is not
            // there.
            if (!sl.isLoaded(new BlockPos(x, 0, z))) continue;
            int y = sl.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            BlockPos onder = new BlockPos(x, y - 1, z);
            // Skips spots at the world floor, spots with fluid below, and surfaces more than 20
            // blocks above or below the player.
            if (y <= sl.getMinY() + 1 || !sl.getFluidState(onder).isEmpty()
                    || Math.abs(y - p.getY()) > 20) continue;
            boolean nacht = sl.isDarkOutside();
            // w runs from 0 to 9: at night 7 in 10 are Kristalmotten and 3 Sneeuwhazen; by day 5
            // Sneeuwhazen, 4 IJsvogels and 1 Kristalmot.
            int w = r.nextInt(10);
            EntityType<? extends Critter> type = nacht
                    ? (w < 7 ? (EntityType) Z2WezensRegistry.KRISTALMOT.get() : (EntityType) Z2WezensRegistry.SNEEUWHAAS.get())
                    : (w < 5 ? (EntityType) Z2WezensRegistry.SNEEUWHAAS.get()
                        : w < 9 ? (EntityType) Z2WezensRegistry.IJSVOGEL.get() : (EntityType) Z2WezensRegistry.KRISTALMOT.get());
            Critter c = type.create(sl, EntitySpawnReason.NATURAL);
            if (c == null) continue;
            // Flying critters start 1.5 blocks above the ground, in the middle of the block and
            // facing a random way.
            c.snapTo(x + 0.5, y + (c.vliegt() ? 1.5 : 0), z + 0.5, r.nextFloat() * 360, 0);
            sl.addFreshEntity(c);
        }
    }
}
