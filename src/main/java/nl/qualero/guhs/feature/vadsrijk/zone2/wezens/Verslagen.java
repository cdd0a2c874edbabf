/*
 * Plays the defeat effects for zone-2 creatures: glass shards, a smoke plume drifting toward a
 * fort, or a snow cloud. scherven spawns block displays tagged with TAG and remembers them in two
 * lists. tick must run each server tick: it counts each shard's age, starts a shrink interpolation
 * at 20, drips water while it shrinks and discards the shard after SMELT plus 20 ticks. binnen
 * must be hooked to entity join events, where it cancels any tagged entity this class did not
 * spawn itself.
 */
package nl.qualero.guhs.feature.vadsrijk.zone2.wezens;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

import nl.qualero.guhs.feature.vadsrijk.kern.Getallen;
import nl.qualero.guhs.storage.Nbt;

import org.joml.Quaternionf;

/**
 * Effecten bij verslagen wezens: scherven, een rookpluim of stof.
 * Scherven zijn tijdelijke block displays die wegsmelten; een scherf met de tag
 * die deze klasse niet zelf plaatste (bv. na het herladen van een chunk) wordt geweigerd.
 */
public final class Verslagen {

    public static final String TAG = "guhs_vr_z2_scherf";
    /**
     * Length of the shrink interpolation; together with the 20-tick wait before it, a shard lives
     * just over 80 ticks.
     */
    private static final int SMELT = 60; // ticks van het wegsmelten

    /**
     * Tracked shard; the age sits in a one-element array so tick can count it up inside a record
     * whose fields are final.
     */
    private record Scherf(ServerLevel level, Display.BlockDisplay d, int[] t) {}

    /**
     * Live shards in spawn order, walked and pruned by tick.
     */
    private static final List<Scherf> SCHERVEN = new ArrayList<>();
    /**
     * Displays this class spawned itself; binnen lets a tagged entity join only if it is in here.
     */
    private static final List<Entity> BEKEND = new ArrayList<>();

    private Verslagen() {}

    /** Breekt het wezen in glas-deeltjes en laat een paar scherven op de grond liggen. */
    public static void scherven(ServerLevel sl, Vec3 pos, float breed, float hoog) {
        RandomSource r = sl.getRandom();
        sl.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK,
                Blocks.GRAY_STAINED_GLASS.defaultBlockState()),
                pos.x, pos.y + hoog * 0.5, pos.z, 50, breed * 0.5, hoog * 0.4, breed * 0.5, 0.20);
        sl.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK,
                Blocks.CALCITE.defaultBlockState()),
                pos.x, pos.y + hoog * 0.5, pos.z, 20, breed * 0.4, hoog * 0.3, breed * 0.4, 0.15);
        sl.playSound(null, BlockPos.containing(pos), SoundEvents.GLASS_BREAK,
                SoundSource.HOSTILE, 1.2f, 0.70f);
        sl.playSound(null, BlockPos.containing(pos), SoundEvents.AMETHYST_CLUSTER_BREAK,
                SoundSource.HOSTILE, 1.0f, 0.60f);
        // Five to seven shards, since nextInt(3) adds 0, 1 or 2.
        int n = 5 + r.nextInt(3);
        for (int i = 0; i < n; i++) {
            double a = r.nextDouble() * Math.PI * 2;
            // Distance from the centre grows with width: for breed 1 it lies between 0.3 and 1.4
            // blocks.
            double d = 0.3 + r.nextDouble() * (breed * 0.6 + 0.5);
            Vec3 p = pos.add(Math.cos(a) * d, 0.01, Math.sin(a) * d);
            // Shard size between 0.18 and 0.40 of a block.
            float s = 0.18f + r.nextFloat() * 0.22f;
            // Shards 0, 3 and 6 use the lighter glass, the rest the grey.
            Display.BlockDisplay b = blok(sl, p, i % 3 == 0 ? "minecraft:light_gray_stained_glass"
                    : "minecraft:gray_stained_glass", s, r);
            if (b != null) {
                b.addTag(TAG);
                // The display is added to BEKEND before addFreshEntity, because the join event
                // runs during that call and binnen would cancel a tagged display it does not know
                // yet.
                BEKEND.add(b);
                sl.addFreshEntity(b);
                // The age starts at 0 and tick raises it before checking it, so the first tick
                // already sees 1.
                SCHERVEN.add(new Scherf(sl, b, new int[]{0}));
            }
        }
    }

    /** Rook en geluid, met een rookspoor richting het fort en optioneel een zwevende tekst. */
    public static void rookpluim(ServerLevel sl, Vec3 pos, float hoog, BlockPos fort, Component roep) {
        sl.sendParticles(ParticleTypes.LARGE_SMOKE, pos.x, pos.y + hoog * 0.5, pos.z,
                30, 0.5, hoog * 0.4, 0.5, 0.03);
        sl.sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE, pos.x, pos.y + hoog * 0.3, pos.z,
                10, 0.4, 0.3, 0.4, 0.02);
        sl.sendParticles(ParticleTypes.POOF, pos.x, pos.y + hoog * 0.5, pos.z,
                20, 0.4, 0.4, 0.4, 0.05);
        sl.playSound(null, BlockPos.containing(pos), SoundEvents.FIRE_EXTINGUISH,
                SoundSource.HOSTILE, 1.0f, 1.3f);
        sl.playSound(null, BlockPos.containing(pos), SoundEvents.FIREWORK_ROCKET_LAUNCH,
                SoundSource.HOSTILE, 0.7f, 1.5f);
        // Direction to the fort centre with the vertical part zeroed, so the trail stays level
        // apart from its own rise.
        Vec3 naar = Vec3.atCenterOf(fort).subtract(pos).multiply(1, 0, 1);
        // When the fort is within about one block there is no clear direction, so the trail is
        // skipped and normalize is never called on a near-zero vector.
        if (naar.lengthSqr() > 1.0) {
            naar = naar.normalize();
            for (int i = 1; i <= 10; i++) {
                // Puffs step 0.9 blocks out and 0.25 up each: the tenth sits 9 blocks toward the
                // fort and 2.5 above half height.
                Vec3 p = pos.add(naar.scale(i * 0.9)).add(0, hoog * 0.5 + i * 0.25, 0);
                sl.sendParticles(ParticleTypes.SMOKE, p.x, p.y, p.z, 4, 0.12, 0.12, 0.12, 0.01);
            }
        }
        // A null call gives a plume without floating text.
        if (roep != null)
            Getallen.tekst(sl, pos.x, pos.y + hoog + 0.6, pos.z, roep, 0.90f);
    }

    /** Een wolk van stof, sneeuwvlokken en sneeuwblok-deeltjes. */
    public static void stof(ServerLevel sl, Vec3 pos, float breed, float hoog) {
        sl.sendParticles(new DustParticleOptions(0x9A98A0, 1.8f), pos.x, pos.y + hoog * 0.4,
                pos.z, 30, breed * 0.5, hoog * 0.4, breed * 0.5, 0);
        sl.sendParticles(ParticleTypes.SNOWFLAKE, pos.x, pos.y + hoog * 0.4, pos.z,
                16, breed * 0.5, hoog * 0.3, breed * 0.5, 0.03);
        sl.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK,
                Blocks.SNOW_BLOCK.defaultBlockState()),
                pos.x, pos.y + 0.2, pos.z, 20, breed * 0.5, 0.1, breed * 0.5, 0.1);
        sl.playSound(null, BlockPos.containing(pos), SoundEvents.POWDER_SNOW_BREAK,
                SoundSource.HOSTILE, 1.0f, 0.80f);
    }

    private static Display.BlockDisplay blok(ServerLevel sl, Vec3 p, String blok, float s, RandomSource r) {
        // Display creation can fail and return null, and scherven then skips that shard.
        Display.BlockDisplay d = EntityType.BLOCK_DISPLAY.create(sl, EntitySpawnReason.TRIGGERED);
        if (d == null) return null;
        // Tilt up to 0.6 radians either way about X and Z, and a random turn about Y.
        float ax = (r.nextFloat() - 0.5f) * 1.2f, az = (r.nextFloat() - 0.5f) * 1.2f, ay = r.nextFloat() * 6.28f;
        Quaternionf q = new Quaternionf().rotateY(ay).rotateX(ax).rotateZ(az);
        // Height is 70% of width, so the shard lies flat; duration 0 means no interpolation when
        // it spawns.
        CompoundTag tag = transformatie(s, s * 0.7f, q, 0);
        CompoundTag state = new CompoundTag();
        state.putString("Name", blok);
        tag.put("block_state", state);
        tag.putFloat("view_range", 0.8f);
        // The transformation, block state and view range are written into the display through its
        // NBT.
        Nbt.load(d, tag);
        d.snapTo(p.x, p.y, p.z, 0, 0);
        return d;
    }

    /** Bouwt de transformation-NBT van een display, met interpolatie als duur groter dan 0 is. */
    private static CompoundTag transformatie(float s, float sy, Quaternionf q, int duur) {
        CompoundTag tag = new CompoundTag();
        CompoundTag t = new CompoundTag();
        // Moving half the size back on X and Z centres the block on the entity position, with its
        // bottom resting there.
        t.put("translation", floats(-s / 2, 0, -s / 2));
        t.put("left_rotation", floats(q.x, q.y, q.z, q.w));
        t.put("scale", floats(s, sy, s));
        t.put("right_rotation", floats(0, 0, 0, 1));
        tag.put("transformation", t);
        // Interpolation keys are only written for a positive duration, so a new shard appears at
        // once at full size.
        if (duur > 0) {
            tag.putInt("interpolation_duration", duur);
            tag.putInt("start_interpolation", 0);
        }
        return tag;
    }

    private static ListTag floats(float... v) {
        ListTag l = new ListTag();
        for (float f : v) l.add(FloatTag.valueOf(f));
        return l;
    }

    public static void tick() {
        Iterator<Scherf> it = SCHERVEN.iterator();
        while (it.hasNext()) {
            Scherf s = it.next();
            // The age is raised before the removal check, so an entity removed elsewhere is still
            // dropped from both lists.
            int t = ++s.t()[0];
            // A display removed outside this class, for example on chunk unload, is forgotten here
            // so the lists do not keep it.
            if (s.d().isRemoved()) { BEKEND.remove(s.d()); it.remove(); continue; }
            // At age 20 the current transformation is read back, so the random rotation is kept
            // while scale shrinks to 0.01 and translation resets over SMELT ticks.
            if (t == 20) {
                CompoundTag huidig = Nbt.saveWithoutId(s.d());
                CompoundTag tr = huidig.getCompound("transformation").orElse(new CompoundTag());
                CompoundTag nieuw = new CompoundTag();
                CompoundTag t2 = tr.copy();
                t2.put("scale", floats(0.01f, 0.01f, 0.01f));
                t2.put("translation", floats(0, 0, 0));
                nieuw.put("transformation", t2);
                nieuw.putInt("interpolation_duration", SMELT);
                nieuw.putInt("start_interpolation", 0);
                Nbt.merge(s.d(), nieuw);
            }
            // While the shard shrinks, one water drip falls every 8 ticks, at ages 24, 32 and on.
            if (t > 20 && t % 8 == 0)
                s.level().sendParticles(ParticleTypes.DRIPPING_WATER,
                        s.d().getX(), s.d().getY() + 0.15, s.d().getZ(), 1, 0.08, 0.02, 0.08, 0);
            // At age 81 the shard has finished shrinking and is discarded and forgotten.
            if (t > SMELT + 20) {
                s.d().discard();
                BEKEND.remove(s.d());
                it.remove();
            }
        }
    }

    public static void binnen(EntityJoinLevelEvent e) {
        if (e.getLevel().isClientSide()) return;
        // A tagged shard this class did not spawn in this session, for example one loaded back
        // from disk, is kept out of the world.
        if (e.getEntity().entityTags().contains(TAG) && !BEKEND.contains(e.getEntity()))
            e.setCanceled(true);
    }

    public static int aantalScherven() {
        return SCHERVEN.size();
    }
}
