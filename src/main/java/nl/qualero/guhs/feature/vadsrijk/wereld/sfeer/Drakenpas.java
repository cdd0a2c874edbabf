package nl.qualero.guhs.feature.vadsrijk.wereld.sfeer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import nl.qualero.guhs.feature.vadsrijk.kern.Gebieden;
import nl.qualero.guhs.feature.vadsrijk.kern.Schade;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.Arenas;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.VadsrijkBaas;
import nl.qualero.guhs.feature.vadsrijk.npc.RijkGuh;
import nl.qualero.guhs.feature.vadsrijk.wezens.draak.DraakVlucht;
import nl.qualero.guhs.feature.vadsrijk.wezens.draak.Vahoegnir;
import nl.qualero.guhs.feature.vadsrijk.wezens.mob.Slijmwezen;

/**
 * Af en toe vliegt de draak een pas over een speler die buiten in een gebied
 * van het Vadsrijk staat, of langs een vaste route over Zwamzoet. Niet als er
 * in de buurt gevochten wordt. Wezens onder de draak schrikken ervan.
 */
public final class Drakenpas {
    /** tijd tussen twee passen in ticks: minstens ELKE, plus tot SPREIDING erbij. */
    static final int ELKE = 36_000;
    /**
     * The gap between passes is ELKE + nextInt(SPREIDING), so 36000 to 53999 ticks.
     */
    static final int SPREIDING = 18_000;
    /** duur van een pas in ticks. */
    static final int DUUR = 260;
    /** zo lang na een klap telt een speler als vechtend, in ticks. */
    private static final int GEVECHT = 300;

    private static final RandomSource R = RandomSource.create();
    /**
     * Player UUID to the game time of the last hit dealt or taken. Entries stay until vergeet or
     * wis.
     */
    private static final Map<UUID, Long> LAATSTE_KLAP = new HashMap<>();
    /**
     * -1 means no pass is scheduled yet. The first tick sets one.
     */
    private static long volgende = -1L;

    private Drakenpas() {
    }

    /**
     * geschrokken holds the UUIDs that have already startled during this pass.
     */
    private record Pas(Vahoegnir draak, long eind, Set<UUID> geschrokken) {
    }

    private static final List<Pas> PASSEN = new ArrayList<>();
    static final int VRIJ = 12;

    /**
     * Both the attacker and the target are recorded when they are players. The time comes from the
     * target's level.
     */
    static void klap(Schade.Uitkomst uitkomst) {
        long nu = uitkomst.klap().doel().level().getGameTime();
        if (uitkomst.klap().bron() instanceof ServerPlayer bronSpeler) {
            LAATSTE_KLAP.put(bronSpeler.getUUID(), nu);
        }
        if (uitkomst.klap().doel() instanceof ServerPlayer doelSpeler) {
            LAATSTE_KLAP.put(doelSpeler.getUUID(), nu);
        }
    }

    /**
     * A player counts as fighting if hit within the last 300 ticks, if in a boss arena, or if a
     * boss with a target is within 40 blocks.
     */
    static boolean vecht(ServerPlayer speler) {
        Long t = LAATSTE_KLAP.get(speler.getUUID());
        if (t != null && speler.level().getGameTime() - t < GEVECHT) {
            return true;
        }
        // in een baasarena telt ook als gevecht
        if (Arenas.op(speler.getX(), speler.getY(), speler.getZ()) != null) {
            return true;
        }
        return !speler.level().getEntitiesOfClass(VadsrijkBaas.class,
                speler.getBoundingBox().inflate(40),
                baas -> baas.getTarget() != null).isEmpty();
    }

    static void tick(ServerLevel sl) {
        long nu = sl.getGameTime();
        if (volgende < 0) {
            volgende = nu + ELKE + R.nextInt(SPREIDING);
        }
        // Reactions run every tick, before the schedule check, so a pass in flight keeps its
        // effects while the next one waits.
        effecten(sl);
        if (nu < volgende) {
            return;
        }
        // The retry is set before any check, so every early return below tries again in 1200
        // ticks. Only a successful start pushes this out by a full interval.
        volgende = nu + 1200; // lukt het niet, dan over een minuut opnieuw
        if (DraakVlucht.actief() > 0 || sl.players().isEmpty()) {
            return; // al een draak in de lucht, of niemand op de wereld
        }
        List<ServerPlayer> kandidaten = new ArrayList<>();
        for (ServerPlayer p : sl.players()) {
            Gebieden.Gebied g = Gebieden.op(p.getX(), p.getY(), p.getZ());
            // A candidate is in an area other than "proeftuin", is not a spectator and stands
            // outside.
            if (g != null && !g.id().equals("proeftuin") && !p.isSpectator() && buiten(sl, p)) {
                kandidaten.add(p);
            }
        }
        if (kandidaten.isEmpty()) {
            return; // niemand staat buiten in een gebied
        }
        ServerPlayer doel = null;
        // Any candidate in Zwamzoet forces the city route. If there are several, the last one
        // wins.
        for (ServerPlayer p : kandidaten) {
            Gebieden.Gebied g = Gebieden.op(p.getX(), p.getY(), p.getZ());
            if (g != null && g.id().equals("zwamzoet")) {
                doel = p;
            }
        }
        boolean stad = doel != null;
        if (doel == null) {
            doel = kandidaten.get(R.nextInt(kandidaten.size()));
        }
        List<Vec3> pad = stad
                ? stadPad(R.nextBoolean())
                : pad(sl, doel.position(), R.nextDouble() * Math.PI * 2);
        if (start(sl, pad, false)) {
            volgende = nu + ELKE + R.nextInt(SPREIDING);
        }
    }

    /** Of de speler ongeveer onder de open lucht staat (hooguit 6 blokken onder het hoogste vaste blok). */
    private static boolean buiten(ServerLevel sl, ServerPlayer p) {
        // Leaves are ignored, so a tree canopy does not count as a roof. With height 80, a player
        // at 75 is outside (75 > 74).
        return p.getY() > sl.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                p.getBlockX(), p.getBlockZ()) - 6;
    }

    /** Vaste route over Zwamzoet; met {@code omgekeerd} in de andere richting. */
    static List<Vec3> stadPad(boolean omgekeerd) {
        List<Vec3> p = new ArrayList<>(List.of(
                new Vec3(-200, 165, 150), new Vec3(-110, 118, 100), new Vec3(-35, 100, 68),
                new Vec3(35, 100, 58), new Vec3(110, 118, 82), new Vec3(200, 165, 30)));
        if (omgekeerd) {
            Collections.reverse(p);
        }
        return p;
    }

    /**
     * Zes steunpunten in een rechte lijn door {@code midden} in de richting {@code hoek}, elk op
     * zijn eigen minimale hoogte boven de grond en minstens 12 blokken boven het hoogste
     * geladen terrein op zijn stuk van de route.
     */
    static List<Vec3> pad(ServerLevel sl, Vec3 midden, double hoek) {
        double dx = Math.cos(hoek), dz = Math.sin(hoek);
        // The base height is never below 64.
        double grond = Math.max(64, sl.getHeight(Heightmap.Types.MOTION_BLOCKING, (int) midden.x, (int) midden.z));
        double[] af = {-190, -100, -30, 30, 100, 190};
        double[] hoog = {95, 50, 32, 32, 50, 95};
        List<Vec3> p = new ArrayList<>();
        for (int i = 0; i < af.length; i++) {
            // het steunpunt dekt zijn stuk van de route tot halverwege de buren,
            // in een strook van 16 blokken aan weerszijden.
            double van = i == 0 ? af[0] : (af[i - 1] + af[i]) / 2;
            double tot = i == af.length - 1 ? af[i] : (af[i] + af[i + 1]) / 2;
            double top = Double.NEGATIVE_INFINITY;
            // Samples run every 6 blocks along the route and every 4 sideways. Only loaded chunks
            // count, and with none loaded, top stays negative infinity so grond + hoog decides.
            for (double t = van; t <= tot; t += 6) {
                for (int zij = -16; zij <= 16; zij += 4) {
                    // (-dz, dx) is the sideways direction, at right angles to the route.
                    int x = (int) Math.floor(midden.x + dx * t - dz * zij);
                    int z = (int) Math.floor(midden.z + dz * t + dx * zij);
                    if (sl.hasChunk(x >> 4, z >> 4)) {
                        top = Math.max(top, sl.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z));
                    }
                }
            }
            // With grond 70, the first point sits at 165 unless terrain plus 12 is higher.
            p.add(new Vec3(midden.x + dx * af[i],
                    Math.max(grond + hoog[i], top + 12),
                    midden.z + dz * af[i]));
        }
        return p;
    }

    /** Start een pas; {@code dev} slaat de controle op gevechten in de buurt over. */
    static boolean start(ServerLevel sl, List<Vec3> pad, boolean dev) {
        // This is the point at index size/2, which for six points is index 3.
        Vec3 m = pad.get(pad.size() / 2);
        if (!dev) {
            for (ServerPlayer p : sl.players()) {
                if (p.position().distanceTo(m) < 200 && vecht(p)) {
                    return false;
                }
            }
        }
        // A null result means no dragon was spawned, so no pass is recorded.
        Vahoegnir d = DraakVlucht.vlieg(sl, pad, DUUR, true);
        if (d == null) {
            return false;
        }
        PASSEN.add(new Pas(d, sl.getGameTime() + DUUR, new HashSet<>()));
        for (ServerPlayer p : sl.players()) {
            // Only players within 260 blocks of the midpoint get the pass message.
            if (p.position().distanceTo(m) < 260) {
                PacketDistributor.sendToPlayer(p, new SfeerPayloads.DraakPas(d.getId(), DUUR));
            }
        }
        return true;
    }

    /**
     * Wezens onder een vliegende draak reageren: een RijkGuh kijkt op en springt
     * eenmalig geschrokken op, een Slijmwezen zonder doelwit springt van de draak weg.
     */
    private static void effecten(ServerLevel sl) {
        if (PASSEN.isEmpty()) {
            return;
        }
        long nu = sl.getGameTime();
        // Finished passes and removed dragons are pruned every tick, before the every-fourth-tick
        // check.
        PASSEN.removeIf(p -> nu > p.eind() || p.draak().isRemoved());
        if (nu % 4 != 0L) {
            return; // alleen elke vierde tick
        }
        for (Pas pas : PASSEN) {
            Vahoegnir d = pas.draak();
            // The box is 68 blocks wide and reaches from 110 below the dragon to 4 above.
            AABB onder = new AABB(d.getX() - 34, d.getY() - 110, d.getZ() - 34,
                    d.getX() + 34, d.getY() + 4, d.getZ() + 34);
            for (Entity e : sl.getEntities((Entity) null, onder,
                    p -> p instanceof RijkGuh || p instanceof Slijmwezen)) {
                if (e instanceof RijkGuh g) {
                    g.getLookControl().setLookAt(d, 40F, 60F);
                    // add is false once the UUID is in the set, so each RijkGuh startles at most
                    // once per pass. One first seen in the air is marked and never jumps.
                    if (pas.geschrokken().add(g.getUUID()) && g.onGround()) {
                        g.setDeltaMovement(g.getDeltaMovement().add(0, 0.42, 0));
                        sl.playSound(null, g.getX(), g.getY(), g.getZ(), SoundEvents.ALLAY_HURT,
                                SoundSource.NEUTRAL, 0.5f, 1.6f);
                    }
                } else if (e instanceof Slijmwezen s && (s.getTarget() == null && s.onGround())) {
                    // The Y offset cancels out, so this is the horizontal direction away from the
                    // dragon. Right below it, the vector falls back to +X.
                    Vec3 weg = s.position().subtract(d.getX(), s.getY(), d.getZ());
                    weg = weg.lengthSqr() < 0.01 ? new Vec3(1, 0, 0) : weg.normalize();
                    s.setDeltaMovement(weg.x * 0.45, 0.42, weg.z * 0.45);
                    // atan2(-x, z) turns the direction into yaw degrees, so the slime faces away
                    // from the dragon.
                    s.setYRot((float) Math.toDegrees(Math.atan2(-weg.x, weg.z)));
                    s.setYBodyRot(s.getYRot());
                }
            }
        }
    }

    /** Start direct een pas: 22 blokken voor {@code boven} in zijn kijkrichting, of over de stad
     *  als {@code stad} gezet is of er niemand is. */
    static boolean nu(ServerLevel sl, @Nullable LivingEntity boven, boolean stad) {
        List<Vec3> pad;
        if (stad || boven == null) {
            pad = stadPad(R.nextBoolean());
        } else {
            // The centre is 22 blocks ahead along (-sin, cos). pad then uses (cos, sin), so the
            // route crosses at right angles to the view.
            double yaw = Math.toRadians(boven.getYRot());
            Vec3 voor = boven.position().add(-Math.sin(yaw) * 22, 0, Math.cos(yaw) * 22);
            pad = pad(sl, voor, yaw);
        }
        // The natural schedule moves on even if this start fails.
        volgende = sl.getGameTime() + ELKE + R.nextInt(SPREIDING);
        return start(sl, pad, true);
    }

    static long volgende() {
        return volgende;
    }

    /**
     * Drops the hit time kept for this player.
     */
    static void vergeet(UUID id) {
        LAATSTE_KLAP.remove(id);
    }

    /**
     * Clears all shared state and leaves the next pass unscheduled.
     */
    static void wis() {
        PASSEN.clear();
        LAATSTE_KLAP.clear();
        volgende = -1;
    }
}
