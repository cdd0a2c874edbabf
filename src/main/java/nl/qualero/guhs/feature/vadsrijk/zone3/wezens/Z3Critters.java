/*
 * Spawns small critters near players in zone 3, run through tick once per 100 game ticks. For each
 * eligible player, tick picks a random ground column around them, vloer finds a standing spot in
 * it, and soort picks the species from the player's height, the zone value from Z3WezensPlekken.r,
 * day or night, and whether a beehive is near (bijKorf). Nothing is kept between calls, so the cap
 * is re-counted from the world on every cycle.
 */
package nl.qualero.guhs.feature.vadsrijk.zone3.wezens;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.AABB;

import nl.qualero.guhs.feature.vadsrijk.zone3.wereld.Z3WereldPlekken;
import nl.qualero.guhs.feature.vadsrijk.zone3.wezens.mob.Z3Critter;

/**
 * Laat elke 100 ticks kleine wezens verschijnen bij spelers in zone 3, zolang
 * er in hun buurt minder dan {@link #PER_SPELER} zijn.
 */
public final class Z3Critters {

    /** Maximaal aantal critters rond een speler. */
    public static final int PER_SPELER = 6;

    private Z3Critters() {}

    public static void tick(ServerLevel sl) {
        // Runs only on ticks where game time mod 100 is 53, for example 153, 253 and 353.
        if (sl.getGameTime() % 100L != 53L) {
            return;
        }
        RandomSource r = sl.getRandom();
        for (ServerPlayer p : sl.players()) {
            // The cap counts every Z3Critter in a box 32 blocks wide on each side and 16 up and
            // down around the player's block, not only the ones spawned for this player; at 6 or
            // more the player is skipped.
            if (p.isSpectator() || !Z3WezensPlekken.inZone(p.getX(), p.getZ())
                    || sl.getEntitiesOfClass(Z3Critter.class,
                            new AABB(p.blockPosition()).inflate(32.0, 16.0, 32.0)).size()
                            >= PER_SPELER) {
                continue;
            }
            // Willekeurige plek op 10 tot 26 blokken van de speler.
            double a = r.nextDouble() * Math.PI * 2.0;
            // The distance is 10 plus up to just under 16, so 10 to just under 26 blocks; with
            // angle 0, distance 10 and player x 100.3, x becomes floor(110.3) = 110.
            double d = 10.0 + r.nextDouble() * 16.0;
            int x = (int) Math.floor(p.getX() + Math.cos(a) * d);
            int z = (int) Math.floor(p.getZ() + Math.sin(a) * d);
            // Checking that the column is loaded before vloer reads block states means an unloaded
            // target just skips this player until the next cycle.
            if (!sl.isLoaded(new BlockPos(x, 0, z))) {
                continue;
            }
            // The search runs from 8 blocks above the player's feet down to 12 below;
            // Integer.MIN_VALUE means no spot was found.
            int y = vloer(sl, x, z, p.getBlockY() + 8, p.getBlockY() - 12);
            if (y == Integer.MIN_VALUE) {
                continue;
            }
            EntityType<Z3Critter> type = soort(sl, p, r);
            Z3Critter c = type.create(sl, EntitySpawnReason.NATURAL);
            if (c == null) {
                continue;
            }
            // Flying critters start 1.5 blocks above the floor, and every critter is centred in
            // its block.
            c.snapTo(x + 0.5, y + (c.vliegt() ? 1.5 : 0.0), z + 0.5, r.nextFloat() * 360.0F, 0.0F);
            sl.addFreshEntity(c);
        }
    }

    /** Kiest de soort naar hoogte, afstand tot het midden, dag of nacht en nabije bijenkorven. */
    static EntityType<Z3Critter> soort(ServerLevel sl, ServerPlayer p, RandomSource r) {
        // The first branch that matches decides, so the order of the checks matters. w is 0 to 9,
        // so w < 5 is a 5 in 10 chance.
        boolean nacht = sl.isDarkOutside();
        int w = r.nextInt(10);
        double y = p.getY();
        double rr = Z3WezensPlekken.r(p.getX(), p.getZ());
        if (y < 64.0 && rr <= 160.0) {
            return w < 5 ? Z3WezensRegistry.LANTAARNKEVER.get()
                    : w < 9 ? Z3WezensRegistry.SPORENMOT.get()
                    : Z3WezensRegistry.WORTELMUIS.get();
        }
        // Any point with y below 64 and rr at most 26 is already caught by the first branch, so
        // this one only applies from y 64 up to 231.
        if (rr <= 26.0 && y >= 55.0 && y < 232.0) {
            return w < 6 ? Z3WezensRegistry.WORTELMUIS.get() : Z3WezensRegistry.LANTAARNKEVER.get();
        }
        // Beehives only count in daytime, and only once the two checks above have failed.
        if (!nacht && bijKorf(p)) {
            return w < 9 ? Z3WezensRegistry.HONINGBIJ.get() : Z3WezensRegistry.SPORENMOT.get();
        }
        if (y >= 140.0) {
            if (nacht) {
                return w < 7 ? Z3WezensRegistry.LANTAARNKEVER.get() : Z3WezensRegistry.HONINGBIJ.get();
            }
            return w < 8 ? Z3WezensRegistry.HONINGBIJ.get() : Z3WezensRegistry.SPORENMOT.get();
        }
        if (nacht) {
            return w < 6 ? Z3WezensRegistry.LANTAARNKEVER.get()
                    : w < 9 ? Z3WezensRegistry.SPORENMOT.get()
                    : Z3WezensRegistry.WORTELMUIS.get();
        }
        // The daytime default is 5 in 10 WORTELMUIS, 2 in 10 HONINGBIJ and 3 in 10 SPORENMOT.
        return w < 5 ? Z3WezensRegistry.WORTELMUIS.get()
                : w < 7 ? Z3WezensRegistry.HONINGBIJ.get()
                : Z3WezensRegistry.SPORENMOT.get();
    }

    static boolean bijKorf(ServerPlayer p) {
        for (BlockPos b : Z3WereldPlekken.BIJENKORVEN) {
            // 900 is 30 squared, so this means within 30 blocks of the hive block's centre; it
            // stops at the first hive that is close enough.
            if (b.distToCenterSqr(p.getX(), p.getY(), p.getZ()) < 900.0) {
                return true;
            }
        }
        return false;
    }

    /** Hoogste y tussen boven en onder met vaste vloer en twee vrije blokken, of Integer.MIN_VALUE. */
    static int vloer(ServerLevel sl, int x, int z, int boven, int onder) {
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        // Scanning from top to bottom makes the first match the highest valid spot.
        for (int y = boven; y >= onder; y--) {
            m.set(x, y - 1, z);
            // The block below must have a collision shape and hold no fluid.
            if (sl.getBlockState(m).getCollisionShape(sl, m).isEmpty() || !sl.getFluidState(m).isEmpty()) {
                continue;
            }
            m.set(x, y, z);
            // The feet block must be free of both collision and fluid, but the head block only
            // needs no collision.
            boolean vrij1 = sl.getBlockState(m).getCollisionShape(sl, m).isEmpty()
                    && sl.getFluidState(m).isEmpty();
            m.set(x, y + 1, z);
            boolean vrij2 = sl.getBlockState(m).getCollisionShape(sl, m).isEmpty();
            if (vrij1 && vrij2) {
                return y;
            }
        }
        return Integer.MIN_VALUE;
    }
}
