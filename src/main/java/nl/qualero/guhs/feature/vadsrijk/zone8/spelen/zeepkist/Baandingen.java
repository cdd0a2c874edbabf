package nl.qualero.guhs.feature.vadsrijk.zone8.spelen.zeepkist;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.entity.GuhVariant;
import nl.qualero.guhs.feature.vadsrijk.zone8.rijdieren.RuiterEntity;
import nl.qualero.guhs.feature.vadsrijk.zone8.rijdieren.Z8RijdierenRegistry;
import nl.qualero.guhs.storage.Nbt;

/// Plaatst de dingen uit `Zeepkistbaan` (kippen, bellen, modder en poortpalen) in de wereld
/// zolang er op die wereld een race loopt, en ruimt ze op als de laatste race stopt.
public final class Baandingen {
    /// Hoe ver voor een racer dingen al geboren worden.
    private static final double ZICHT = 70.0;

    /// Een blok-ding op de baan: paal, bel of modder.
    public static class Ding extends Display.BlockDisplay {
        public Ding(EntityType<?> type, Level level) {
            super(type, level);
        }
    }

    /// Per wereld de lopende races en de geplaatste dingen.
    private static final Map<ServerLevel, Baandingen> ALLE = new HashMap<>();

    /**
     * Keys are the race objects themselves, so eraf must be given the same object that was passed
     * to erbij; the set only counts which races are still running.
     */
    private final Set<Object> races = new HashSet<>();
    /**
     * Track items are keyed by their index in Zeepkistbaan.dingen and gate posts by 10000 + 2p and
     * 10001 + 2p, so the two ranges only stay apart while there are fewer than 10000 items.
     */
    private final Map<Integer, Entity> dingen = new HashMap<>();

    /// Kippen die opzij zijn gezet, met hun resterende ticks tot ze terug mogen.
    private final Map<Integer, Integer> opzij = new HashMap<>();

    private Baandingen() {
    }

    /// Deze race leeft.
    static void erbij(ServerLevel sl, Object race) {
        ALLE.computeIfAbsent(sl, k -> new Baandingen()).races.add(race);
    }

    /// Race voorbij. Is het de laatste, dan ruimen we op.
    static void eraf(ServerLevel sl, Object race) {
        Baandingen b = ALLE.get(sl);
        if (b == null) {
            return;
        }
        b.races.remove(race);
        if (b.races.isEmpty()) {
            // The entities are discarded before this world's entry is dropped; wis skips this and
            // only clears the map, leaving placed entities where they are.
            b.dingen.values().forEach(Entity::discard);

            //Geen races meer — vergeet ze ook, zodat het hele circuit opnieuw geboren wordt als de volgende race begint.
            ALLE.remove(sl);
        }
    }

    public static void wis() {
        ALLE.clear();
    }

    static int aantal(ServerLevel sl) {
        Baandingen b = ALLE.get(sl);
        // Entities removed by the world still sit in dingen, so only live ones are counted.
        return b == null ? 0 : (int) b.dingen.values().stream().filter(e -> !e.isRemoved()).count();
    }

    /// Zorgt dat de dingen bij de racers (posities in `waar`) er staan, en zet opzij gezette kippen
    /// na hun tijd terug.
    static void tik(ServerLevel sl, List<Double> waar) {
        Baandingen b = ALLE.get(sl);
        if (b == null) {
            return; //Niemand op de baan.
        }
        Zeepkistbaan z = Zeepkistbaan.nu();
        for (int i = 0; i < z.dingen.size(); i++) {
            Zeepkistbaan.Ding d = z.dingen.get(i);
            if (dichtbij(waar, d.s())) {
                b.zorg(sl, z, i, d.s(), d.lat(), d.soort());
            }
            // This check runs for every item, not only nearby ones, so a timer keeps running while
            // no racer is near.
            Integer o = b.opzij.get(i);
            if (o != null && o <= 0) {
                b.opzij.remove(i);
                Entity e = b.dingen.get(i);
                if (e != null && !e.isRemoved()) {
                    Vec3 v = z.baan.op(d.s(), d.lat());
                    // The yaw + 90 matches the turn a chicken gets when zorg first spawns it.
                    e.snapTo(v.x, v.y, v.z, z.baan.yaw(d.s()) + 90.0F, 0.0F);
                }
            } else if (o != null) {
                b.opzij.put(i, o - 4);
            }
        }
        //Elke poort krijgt twee palen, links en rechts van het midden.
        for (int p = 0; p < z.poorten.size(); p++) {
            Zeepkistbaan.Poort g = z.poorten.get(p);
            if (dichtbij(waar, g.s())) {
                b.zorg(sl, z, 10000 + p * 2, g.s(), g.lat() - 2.0, null);
                b.zorg(sl, z, 10001 + p * 2, g.s(), g.lat() + 2.0, null);
            }
        }
    }

    private static boolean dichtbij(List<Double> waar, double s) {
        for (double w : waar) {
            // This is an open window from 25 blocks behind to ZICHT ahead of each racer; with no
            // racers nothing is near.
            if (s > w - 25.0 && s < w + ZICHT) {
                return true;
            }
        }
        return false;
    }

    /// Zet de kippen tussen `van` en `tot` een stukje opzij, weg van het midden, voor een tijdje.
    static void kippenOpzij(ServerLevel sl, double van, double tot) {
        Baandingen b = ALLE.get(sl);
        if (b == null) {
            return; //Geen circuit op deze wereld.
        }
        Zeepkistbaan z = Zeepkistbaan.nu();
        for (int i = 0; i < z.dingen.size(); i++) {
            Zeepkistbaan.Ding d = z.dingen.get(i);
            Entity e = b.dingen.get(i);
            if (!(d.soort() == Zeepkistbaan.Soort.KIP && d.s() > van && d.s() < tot && e != null && !e.isRemoved())) {
                continue;
            }
            // The item moves 2.4 blocks against the sign of its lat, with lat 0 counting as
            // negative: lat 1.0 ends at -1.4, lat -1.0 at 1.4.
            double kant = d.lat() > 0 ? -1.0 : 1.0;
            Vec3 v = z.baan.op(d.s(), d.lat() + kant * 2.4);
            e.snapTo(v.x, v.y, v.z, z.baan.yaw(d.s()), 0.0F);
            sl.sendParticles(ParticleTypes.WHITE_SMOKE, v.x, v.y + 0.5, v.z, 6, 0.3, 0.2, 0.3, 0.02);
            // Being hit again while already moved resets the timer to 48.
            b.opzij.put(i, 48);
        }
    }

    private void zorg(ServerLevel sl, Zeepkistbaan z, int id, double s, double lat, @Nullable Zeepkistbaan.Soort soort) {
        Entity oud = dingen.get(id);
        // A removed entity does not count, so anything killed or unloaded is spawned again on the
        // next tik.
        if (oud != null && !oud.isRemoved()) {
            return; //Er staat er al een.
        }
        Vec3 v = z.baan.op(s, lat);
        // Nothing is stored here, so the spawn is tried again on each later tik until the spot
        // ticks.
        if (!sl.isPositionEntityTicking(BlockPos.containing(v))) {
            return; //Daar tikt de wereld niet.
        }
        Entity e = soort == Zeepkistbaan.Soort.KIP
                ? RuiterEntity.maak(sl, GuhVariant.KNABBELKIPPETJE, List.of(), null)
                : blok(sl, soort, z.baan.yaw(s));
        if (e == null) {
            return;
        }
        //De bel zweeft wat boven de baan, modder ligt er net op; alleen de kip wordt gedraaid.
        e.snapTo(v.x, v.y + (soort == Zeepkistbaan.Soort.BEL ? 0.75 : soort == Zeepkistbaan.Soort.MODDER ? 0.03 : 0.0), v.z, soort == Zeepkistbaan.Soort.KIP ? z.baan.yaw(s) + 90.0F : 0.0F, 0.0F);
        // Only a spawn that the world accepted is tracked; a rejected one is tried again.
        if (sl.addFreshEntity(e)) {
            dingen.put(id, e);
        }
    }

    /// Maakt het blok-ding voor een paal (null), bel of modder, gedraaid naar de baan.
    @Nullable
    private static Entity blok(ServerLevel sl, @Nullable Zeepkistbaan.Soort soort, float yaw) {
        // create can return null, and the caller then skips this spot for now.
        Ding d = Z8RijdierenRegistry.BAANDING.get().create(sl, EntitySpawnReason.EVENT);
        if (d == null) {
            return null;
        }
        String blok = soort == null ? "minecraft:yellow_wool"
                : soort == Zeepkistbaan.Soort.BEL ? "minecraft:light_blue_stained_glass" : "minecraft:mud";
        float[] m = soort == null ? new float[]{0.3f, 2.2f, 0.3f}
                : soort == Zeepkistbaan.Soort.BEL ? new float[]{0.8f, 0.8f, 0.8f} : new float[]{2.4f, 0.06f, 3.2f};
        CompoundTag tag = new CompoundTag();
        CompoundTag st = new CompoundTag();
        CompoundTag tf = new CompoundTag();
        st.putString("Name", blok);
        tag.put("block_state", st);
        // This is half of the -yaw angle, used for a quaternion about the Y axis: (0, sin h, 0,
        // cos h).
        double h = Math.toRadians(-yaw) / 2.0;
        boolean bel = soort == Zeepkistbaan.Soort.BEL;
        double cos = Math.cos(Math.toRadians(-yaw));
        double sin = Math.sin(Math.toRadians(-yaw));
        //Zó verschoven dat het midden wáár we staan ligt — en eerst draaien, niet pas daarna.
        double x = -m[0] / 2, zp = -m[2] / 2;
        // Worked example: mud is 2.4 by 3.2, so the corner offset is (-1.2, -1.6); at yaw 0 this
        // gives a translation of (-1.2, 0, -1.6). Only the bell is also moved down by half its
        // height, so it is centred in height as well.
        tf.put("translation", lijst((float) (x * cos + zp * sin), bel ? -m[1] / 2 : 0.0f, (float) (-x * sin + zp * cos)));
        tf.put("left_rotation", lijst(0.0f, (float) Math.sin(h), 0.0f, (float) Math.cos(h)));
        tf.put("scale", lijst(m));
        tf.put("right_rotation", lijst(0.0f, 0.0f, 0.0f, 1.0f));
        tag.put("transformation", tf);
        tag.putFloat("view_range", 1.5f);
        Nbt.load(d, tag);
        return d;
    }

    private static ListTag lijst(float... f) {
        ListTag l = new ListTag();
        for (float x : f) {
            l.add(FloatTag.valueOf(x));
        }
        return l;
    }
}
