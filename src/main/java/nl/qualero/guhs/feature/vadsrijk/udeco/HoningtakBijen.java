/*
 * Keeps tame bees and zone-3 honeybee critters around players standing on a ring-shaped deck
 * around a fixed trunk axis, in daylight without rain. tick runs once every 60 game ticks: it
 * first calms every tagged bee in a box over the whole deck and discards those spawned at night,
 * in rain or with no player within 64 blocks, then tops up each qualifying player's surroundings
 * with at most one bee and one critter. plek chooses the spawn spot using vloer and bijBloemen,
 * and geenSteek is a damage-event handler that blocks hits from tagged bees.
 */
package nl.qualero.guhs.feature.vadsrijk.udeco;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.bee.Bee;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

import nl.qualero.guhs.feature.vadsrijk.zone3.wezens.Z3WezensRegistry;
import nl.qualero.guhs.feature.vadsrijk.zone3.wezens.mob.Z3Critter;
import nl.qualero.guhs.registry.ModEntities;

/**
 * Tamme bijen en honingbijen rond spelers op het dek van de Honingtak, alleen overdag
 * en niet bij regen. De bijen steken niet en worden weer opgeruimd zodra niemand in de buurt is.
 */
public final class HoningtakBijen {
    /** Tag van de bijen die hier gespawnd worden. */
    public static final String TAG = "guhs_udeco_bij";

    /** Maximaal aantal bijen rond een speler. */
    public static final int BIJEN = 8;
    /** Maximaal aantal honingbijen rond een speler. */
    public static final int GUH = 4;

    /**
     * The deck level the height window of opHoningtak is measured from.
     */
    static final int DEK_Y = 167;
    /**
     * Inner and outer horizontal radius of the deck ring around the trunk axis.
     */
    static final int R_MIN = 30, R_MAX = 80;

    private HoningtakBijen() {}

    /** Ligt de plek in de ring van het dek rond de stam? */
    public static boolean opHoningtak(double x, double y, double z) {
        // Horizontal distance to the trunk axis at x 1404, z -576; for example (1454, -576) gives
        // r = 50, inside the ring of 30 to 80.
        double r = Math.hypot(x - 1404, z - -576);
        // Height window of DEK_Y - 6 to DEK_Y + 20, so 161 to 187.
        return r >= R_MIN && r <= R_MAX && y >= DEK_Y - 6 && y <= DEK_Y + 20;
    }

    public static void tick(ServerLevel sl) {
        // Only when the game time modulo 60 is 17, so one pass per 60 ticks.
        if (sl.getGameTime() % 60 != 17) return;

        boolean dag = !sl.isDarkOutside() && !sl.isRaining();
        // Trunk ±100 on x and z covers the outer radius of 80, with y from 155 to 207, so every
        // tagged bee on the deck is found.
        AABB dek = new AABB(1304, DEK_Y - 12, -676, 1504, DEK_Y + 40, -476);

        for (Bee b : sl.getEntitiesOfClass(Bee.class, dek,
                b2 -> b2.entityTags().contains(TAG))) {
            // Repeated every pass for each tagged bee, so anger and the hive countdown are reset
            // even if something changed them in between.
            b.stopBeingAngry();
            b.setStayOutOfHiveCountdown(Integer.MAX_VALUE / 2);
            // Discarded at night or in rain, or when no player is within 64 blocks.
            if (!dag || sl.getNearestPlayer(b, 64) == null) b.discard();
        }
        // Cleanup has run; nothing new is spawned outside daylight.
        if (!dag) return;

        var r = sl.getRandom();
        for (ServerPlayer p : sl.players()) {
            if (p.isSpectator() || !opHoningtak(p.getX(), p.getY(), p.getZ())) continue;
            // A box of 65 by 33 by 65 blocks around the player's block; bees of nearby players
            // overlap, so they share the count.
            AABB om = new AABB(p.blockPosition()).inflate(32, 16, 32);

            List<Bee> bijen = sl.getEntitiesOfClass(Bee.class, om,
                    b -> b.entityTags().contains(TAG));
            // At most one bee per player per pass, so reaching BIJEN takes several passes.
            if (bijen.size() < BIJEN) {
                BlockPos plek = plek(sl, p, r);
                // ongeveer de helft van de bijen wordt een guhbijtje
                long guhbijtjes = bijen.stream().filter(b -> b.getType() == ModEntities.GUH_BEE.get()).count();
                // Alternates the two kinds: with 0 bees, 0 < 1 gives a GUH_BEE; with 1 guhbijtje
                // out of 1, 2 < 2 fails and a normal BEE follows; with 1 out of 2, 2 < 3 gives a
                // GUH_BEE again.
                EntityType<? extends Bee> soort = guhbijtjes * 2 < bijen.size() + 1
                        ? ModEntities.GUH_BEE.get() : EntityType.BEE;
                // No spot found or create returning null skips the spawn for this pass.
                Bee b = plek == null ? null : soort.create(sl, EntitySpawnReason.NATURAL);
                if (b != null) {
                    // The spot is the first free block above the floor, so y + 1.2 puts the bee
                    // just above the ground, centred in the block.
                    b.snapTo(plek.getX() + 0.5, plek.getY() + 1.2, plek.getZ() + 0.5,
                            r.nextFloat() * 360, 0);
                    b.addTag(TAG);
                    b.addTag("guhs_vr_getal");
                    // Invulnerable, and geenSteek cancels their own damage, so these bees neither
                    // take nor deal hits.
                    b.setInvulnerable(true);
                    b.setStayOutOfHiveCountdown(Integer.MAX_VALUE / 2);
                    sl.addFreshEntity(b);
                }
            }

            // Counts every HONINGBIJ critter in the box, not just ones spawned here, and no tag is
            // added to the new ones.
            List<Z3Critter> guh = sl.getEntitiesOfClass(Z3Critter.class, om,
                    c -> c.getType() == Z3WezensRegistry.HONINGBIJ.get());
            // Also at most one critter per player per pass.
            if (guh.size() < GUH) {
                BlockPos plek = plek(sl, p, r);
                Z3Critter c = plek == null ? null
                        : Z3WezensRegistry.HONINGBIJ.get().create(sl, EntitySpawnReason.NATURAL);
                if (c != null) {
                    c.snapTo(plek.getX() + 0.5, plek.getY() + 1.5, plek.getZ() + 0.5,
                            r.nextFloat() * 360, 0);
                    sl.addFreshEntity(c);
                }
            }
        }
    }

    /** Een plek op het dek 6 tot 20 blokken van de speler, liefst bij bloemen. */
    static BlockPos plek(ServerLevel sl, ServerPlayer p, RandomSource r) {
        // The first usable spot without flowers, returned only if none of the six attempts lands
        // near flowers.
        BlockPos reserve = null;
        for (int i = 0; i < 6; i++) {
            // A random angle and a distance of 6 to 20 blocks from the player.
            double a = r.nextDouble() * Math.PI * 2, d = 6 + r.nextDouble() * 14;
            int x = (int) Math.floor(p.getX() + Math.cos(a) * d), z = (int) Math.floor(p.getZ() + Math.sin(a) * d);
            // Skips columns whose chunk isn't loaded or that lie off the deck ring, measured at
            // the player's height.
            if (!sl.isLoaded(new BlockPos(x, 0, z)) || !opHoningtak(x, p.getY(), z)) continue;
            // Scans from 6 blocks above to 8 below the player's block.
            int y = vloer(sl, x, z, p.getBlockY() + 6, p.getBlockY() - 8);
            if (y == Integer.MIN_VALUE) continue;
            BlockPos b = new BlockPos(x, y, z);
            // A spot near flowers is returned at once; if all six attempts fail the result is
            // null.
            if (bijBloemen(sl, b)) return b;
            if (reserve == null) reserve = b;
        }
        return reserve;
    }

    /** Staan er bloemen in de buurt van de plek? */
    static boolean bijBloemen(ServerLevel sl, BlockPos b) {
        // A box of 9 by 4 by 9 blocks: ±4 on x and z, one block below to two above.
        for (BlockPos q : BlockPos.betweenClosed(b.offset(-4, -1, -4), b.offset(4, 2, 4))) {
            if (sl.getBlockState(q).is(BlockTags.FLOWERS)) return true;
        }
        return false;
    }

    /** Hoogste y met een vaste, droge bodem eronder en twee blokken lucht, of Integer.MIN_VALUE. */
    static int vloer(ServerLevel sl, int x, int z, int boven, int onder) {
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        // Top-down, so the highest matching y wins.
        for (int y = boven; y >= onder; y--) {
            m.set(x, y - 1, z);
            // The floor block needs a collision shape and no fluid.
            if (sl.getBlockState(m).getCollisionShape(sl, m).isEmpty() || !sl.getFluidState(m).isEmpty()) continue;
            m.set(x, y, z);
            // The spot itself must be free of collision and fluid; the block above only needs no
            // collision.
            boolean vrij1 = sl.getBlockState(m).getCollisionShape(sl, m).isEmpty()
                    && sl.getFluidState(m).isEmpty();
            m.set(x, y + 1, z);
            if (vrij1 && sl.getBlockState(m).getCollisionShape(sl, m).isEmpty()) return y;
        }
        return Integer.MIN_VALUE;
    }

    /** Deze bijen steken niet. */
    static void geenSteek(LivingIncomingDamageEvent e) {
        Entity bron = e.getSource().getEntity();
        // Only hits whose source entity is a tagged bee; the bee is also calmed so it doesn't keep
        // attacking.
        if (bron instanceof Bee b && b.entityTags().contains(TAG)) {
            e.setCanceled(true);
            b.stopBeingAngry();
        }
    }
}
