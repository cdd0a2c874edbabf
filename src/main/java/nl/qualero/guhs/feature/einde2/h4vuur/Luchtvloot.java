package nl.qualero.guhs.feature.einde2.h4vuur;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.bestaand.Schijn;
import nl.qualero.guhs.feature.einde2.appa.Appa;
import nl.qualero.guhs.feature.einde2.appa.AppaGuhEntity;
import nl.qualero.guhs.feature.einde2.audio.E2Audio;
import nl.qualero.guhs.feature.verhaal.Cutscene;
import nl.qualero.guhs.feature.verhaal.Duwtje;

/**
 * Hoofdstuk 4: de vlucht op appa langs de luchtvloot. Zes schepen liggen langs de route; vijf moeten
 * neer voor de speler het einde van de route bereikt.
 */
public final class Luchtvloot {

    /**
     * Also sizes Vlucht.weg, which is indexed by Schip.nr. Only NODIG of the SCHEPEN ships must go
     * down, so one may survive.
     */
    public static final int SCHEPEN = 6;
    public static final int NODIG = 5;
    /** Zoveel treffers; daarna begint de vlucht opnieuw. */
    public static final int RAAK_MAX = 4;

    /** Zoveel ticks mag hij zonder appa vallen. Daarna vangt appa hem op. */
    static final int OPVANGEN = 50;

    /**
     * Order in tick: BOTS is checked first. Between BOTS and NEER a ship sinks. Within BOTS during
     * the 40-tick grace after a collision, it sinks too.
     */
    public static final double NEER = 16.0;
    /** Dichterbij dan dit botst hij tegen een schip. */
    public static final double BOTS = 4.5;
    /** Afstand waarop een vuurbal raakt. */
    public static final double RAAK = 2.4;
    /**
     * Distance to the last route point that counts as the end.
     */
    public static final double EINDE = 12.0;

    /**
     * Used in turn per sunk ship; each name picks its own message key.
     */
    private static final String[] HELPERS = {"sokka", "toph", "suki"};

    /** Een vlootschip: zijn post en de richting waarin het heen en weer vaart. */
    private static final class Schip {
        final LuchtschipEntity luchtschip;
        final Vec3 thuis;
        final Vec3 opzij;
        final int fase;
        final int nr;
        /** Laatste schot, in ticks sinds de start. */
        int schot;

        Schip(LuchtschipEntity e, Vec3 thuis, Vec3 opzij, int fase, int nr) {
            this.luchtschip = e;
            this.thuis = thuis;
            this.opzij = opzij;
            this.fase = fase;
            this.nr = nr;
        }
    }

    private static final class Vlucht {
        final List<Vec3> route;
        final List<Schip> schepen = new ArrayList<>();
        final List<VuurbalEntity> stoten = new ArrayList<>();
        int tijd;
        int raak;
        int neer;
        int helper;
        /** Hoeveel ticks hij al niet op appa zit. */
        int zonderAppa;
        /** Index van het volgende routepunt. */
        int volgende = 1;
        /** Tot deze tick telt een nieuwe botsing niet. */
        int botsTot;
        /**
         * Not reset by opDeStart, and neither is neer, so sunk ships stay sunk across restarts.
         */
        final boolean[] weg = new boolean[SCHEPEN];
        /** De appa van deze vlucht, of null. */
        @Nullable
        AppaGuhEntity appa;

        Vlucht(List<Vec3> route) {
            this.route = route;
        }
    }

    /**
     * One flight per player, keyed by UUID.
     */
    private static final Map<UUID, Vlucht> VLUCHTEN = new ConcurrentHashMap<>();

    private Luchtvloot() {
    }

    /** Is de vlucht actief? */
    public static boolean actief(ServerPlayer p) {
        return VLUCHTEN.containsKey(p.getUUID());
    }

    /** Route: eerst uit de data, anders een boog van de kade naar de arena. */
    static List<Vec3> route(ServerPlayer p) {
        // At least two points are needed: opDeStart reads route.get(1) and punt lerps up to index
        // size-2.
        List<Vec3> pad = Plek.pad(p, "luchtvloot_route");
        if (pad.size() >= 2) return pad;
        Vec3 a = Plek.staan(p, "leeuwschildpad_kade");
        Vec3 b = Plek.midden(p, "duel_arena");
        if (a == null || b == null) return List.of();
        a = a.add(0, 50, 20);
        b = b.add(0, 40, 0);
        List<Vec3> uit = new ArrayList<>();
        // Six points at f = 0, 0.2 … 1. The sine lifts the middle: f=0.5 gives +10 blocks, and the
        // ends get +0.
        for (int i = 0; i <= 5; i++) {
            double f = i / 5.0;
            uit.add(a.lerp(b, f).add(0, Math.sin(f * Math.PI) * 10, 0));
        }
        return uit;
    }

    /** Start de vlucht: appa naar het begin, de vloot langs de route. */
    static void start(ServerPlayer p) {
        // A second start while flying is ignored.
        if (actief(p)) return;
        List<Vec3> route = route(p);
        ServerLevel level = Plek.guheinde(p);
        if (route.isEmpty() || level == null) return;
        // Hergebruik zijn eigen appa als hij er al is; anders krijgt hij er een.
        AppaGuhEntity appa = Appa.heeft(p) ? Appa.roep(p) : Appa.geef(p);
        if (appa == null) {
            // Zonder appa kan er niet gevlogen worden.
            E2H4Vuur.balk(p, "vloot.geen_appa");
            return;
        }
        Vlucht v = new Vlucht(route);
        VLUCHTEN.put(p.getUUID(), v);
        opDeStart(p, v, appa);
        E2Audio.moment(p, "luchtvloot");
        E2H4Vuur.zeg(p, "vloot.start", 5, SCHEPEN);
        E2H4Vuur.titel(p, "vloot.titel", "vloot.sub");
    }

    /** Zet appa op de start en legt de overgebleven vloot klaar. */
    private static void opDeStart(ServerPlayer p, Vlucht v, @Nullable AppaGuhEntity appa) {
        ServerLevel level = p.level();
        // Removes the ships and fireballs of the previous attempt before new ones are spawned.
        opruimen(v);
        v.tijd = 0;
        v.botsTot = 0;
        v.raak = 0;
        v.volgende = 1;
        Vec3 start = v.route.get(0);
        Vec3 voor = v.route.get(1).subtract(start).normalize();
        float yaw = Cutscene.yawVan(voor);
        // Geen appa meegegeven: roep de zijne.
        if (appa == null) appa = Appa.roep(p);
        v.appa = appa;
        if (appa != null) {
            // Dismount and remount only when he is not already on this appa.
            if (!(p.getVehicle() == appa)) p.stopRiding();
            appa.snapTo(start.x, start.y, start.z, yaw, 0);
            appa.setDeltaMovement(Vec3.ZERO);
            if (!(p.getVehicle() == appa)) p.startRiding(appa, true, false);
        } else {
            Plek.breng(p, level, start, yaw);
        }

        for (int i = 0; i < SCHEPEN; i++) {
            if (v.weg[i]) continue;
            // Spreads the ships evenly along the route, never at the ends: f = 1/7 … 6/7.
            double f = (i + 1.0) / (SCHEPEN + 1);
            Vec3 op = punt(v.route, f);
            // Schepen afwisselend links en rechts van de route, op verschillende hoogtes.
            Vec3 kijk = punt(v.route, Math.min(1, f + 0.05)).subtract(op);
            Vec3 opzij = new Vec3(-kijk.z, 0, kijk.x).normalize();
            // Even i goes 9 blocks to one side and odd i to the other. Height is i%3*3-3, so -3, 0
            // or +3. For example, i=4 gives +9 and height 0.
            Vec3 thuis = op.add(opzij.scale(i % 2 == 0 ? 9 : -9)).add(0, i % 3 * 3 - 3, 0);
            LuchtschipEntity e = E2H4VuurFeature.LUCHTSCHIP.get().create(level, EntitySpawnReason.TRIGGERED);
            if (e == null) continue;
            e.snapTo(thuis.x, thuis.y, thuis.z, Cutscene.yawVan(kijk.scale(-1)), 0);
            E2H4Vuur.eigen(e, p);
            level.addFreshEntity(e);
            // Fase i*37 offsets both the sway and the firing interval per ship.
            v.schepen.add(new Schip(e, thuis, opzij, i * 37, i));
        }
    }

    /** Punt op de route op positie f in [0,1]. */
    static Vec3 punt(List<Vec3> route, double f) {
        // f is clamped. Example with 6 points: f=0.5 gives plek 2.5 and i=2, halfway between
        // points 2 and 3. The cap on i makes f=1 land exactly on the last point.
        double plek = Math.max(0, Math.min(1, f)) * (route.size() - 1);
        int i = Math.min(route.size() - 2, (int) Math.floor(plek));
        return route.get(i).lerp(route.get(i + 1), plek - i);
    }

    static void tick(ServerPlayer p) {
        Vlucht v = VLUCHTEN.get(p.getUUID());
        if (v == null) return;
        // Buiten guheinde stopt de vlucht.
        if (Plek.guheinde(p) == null) {
            stop(p, false);
            return;
        }
        v.tijd++;
        ServerLevel level = p.level();
        Entity rijdier = p.getRootVehicle();
        Vec3 jij = rijdier.position().add(0, 1.2, 0);

        // Vallen doet geen schade.
        p.resetFallDistance();
        // Off appa, ships, fireballs and the end check all pause. After OPVANGEN ticks appa
        // catches him. Slow falling lasts 90 ticks, longer than that wait.
        if (!(rijdier instanceof AppaGuhEntity)) {
            v.zonderAppa++;
            if (v.zonderAppa == 1) {
                E2H4Vuur.balk(p, "vloot.op_appa");
                // Langzaam vallen tot appa hem opvangt.
                p.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 90, 0, false, false));
            }
            if (v.zonderAppa > OPVANGEN) {
                vang(p, v);
            }
            return;
        }
        v.zonderAppa = 0;

        wijs(p, v, jij);

        // De vloot: elk schip naar zijn post, en de afstand tot de speler.
        for (Schip s : v.schepen) {
            if (s.luchtschip.isRemoved() || s.luchtschip.zinkt()) continue;
            // Sway of ±6 blocks along opzij. A full period is 2π·45, about 283 ticks.
            double golf = Math.sin((v.tijd + s.fase) / 45.0);
            Vec3 waar = s.thuis.add(s.opzij.scale(golf * 6));
            // Each tick the ship closes 5% of the gap to its post.
            s.luchtschip.setDeltaMovement(waar.subtract(s.luchtschip.position()).scale(0.05));

            double afstand = s.luchtschip.position().add(0, 1.5, 0).distanceTo(jij);
            // A 40-tick grace keeps one pass from counting as several collisions.
            if (afstand < BOTS && v.tijd >= v.botsTot) {
                // Botsing: telt als treffer en duwt het rijdier weg van het schip.
                v.raak++;
                v.botsTot = v.tijd + 40;
                Vec3 weg = jij.subtract(s.luchtschip.position()).normalize();
                rijdier.setDeltaMovement(weg.scale(1.2));
                rijdier.hurtMarked = true;
                E2H4Vuur.zeg(p, "vloot.botsing");
                if (v.raak >= RAAK_MAX) {
                    terug(p, v, "vloot.geraakt");
                    return;
                }
            } else if (afstand < NEER) {
                // Dichtbij genoeg: het schip gaat neer.
                s.luchtschip.zink();
                v.weg[s.nr] = true;
                v.neer++;
                String wie = HELPERS[v.helper++ % HELPERS.length];
                p.sendSystemMessage(Component.translatable("quest.guhs.einde2_h4_vuur.vloot.neer." + wie)
                        .withStyle(ChatFormatting.WHITE));
                Schijn.geluid(p, SoundEvents.GENERIC_EXPLODE.value(), s.luchtschip.blockPosition(), 0.5f, 1.4f);
                E2H4Vuur.balk(p, "vloot.stand", v.neer, NODIG);
            } else if (afstand < 48 && v.tijd - s.schot > 55 + s.fase % 30) {
                // Schieten op waar de speler straks is; elk schip op zijn eigen ritme.
                s.schot = v.tijd;
                Vec3 onderweg = jij.add(rijdier.getDeltaMovement().scale(12));
                schiet(p, v, s.luchtschip.position().add(0, 1, 0), onderweg);
            }
        }

        // Inkomende vuurballen.
        for (VuurbalEntity stoot : List.copyOf(v.stoten)) {
            if (stoot.isRemoved()) { v.stoten.remove(stoot); continue; }
            // A hit is decided by distance only, after the ships have moved.
            if (stoot.position().distanceTo(jij) < RAAK) {
                v.stoten.remove(stoot);
                stoot.discard();
                v.raak++;
                Duwtje.duw(p, stoot.getDeltaMovement(), 1.1);
                Schijn.geluid(p, SoundEvents.FIRECHARGE_USE, p.blockPosition(), 0.8f, 0.8f);
                level.sendParticles(p, ParticleTypes.LARGE_SMOKE, true, false,
                        jij.x, jij.y, jij.z, 12, 0.6, 0.6, 0.6, 0.02);
                if (v.raak >= RAAK_MAX) {
                    terug(p, v, "vloot.geraakt");
                    return;
                }
                E2H4Vuur.balk(p, "vloot.au", RAAK_MAX - v.raak);
            }
        }

        // At the end with too few ships down, the flight goes on, with a reminder every 40 ticks.
        if (jij.distanceTo(v.route.get(v.route.size() - 1)) < EINDE) {
            if (v.neer >= NODIG) {
                gelukt(p);
            } else if (v.tijd % 40 == 0) {
                E2H4Vuur.balk(p, "vloot.nog_niet", v.neer, NODIG);
            }
        } else if (v.tijd % 100 == 0) {
            E2H4Vuur.balk(p, "vloot.stand", v.neer, NODIG);
        }
    }

    /** Deeltjes bij het volgende routepunt en bij het einde van de route. */
    private static void wijs(ServerPlayer p, Vlucht v, Vec3 jij) {
        // Skips every point within 18 blocks, possibly several in one tick, but never past the
        // last index.
        while (v.volgende < v.route.size() - 1
                && jij.distanceTo(v.route.get(v.volgende)) < 18) {
            v.volgende++;
        }
        // Particles only every 5 ticks.
        if (v.tijd % 5 != 0) return;
        ServerLevel level = p.level();
        Vec3 n = v.route.get(v.volgende);
        level.sendParticles(p, ParticleTypes.END_ROD, true, true,
                n.x, n.y + 1.5, n.z, 8, 1.6, 1.6, 1.6, 0);
        // En het einde van de route.
        Vec3 eind = v.route.get(v.route.size() - 1);
        level.sendParticles(p, ParticleTypes.END_ROD, true, true, eind.x, eind.y + 4, eind.z, 10, 0.3, 6, 0.3, 0);
        if (v.neer >= NODIG) {
            level.sendParticles(p, ParticleTypes.HAPPY_VILLAGER, true, true,
                    eind.x, eind.y + 1, eind.z, 8, 2, 1, 2, 0);
        }
    }

    /** Van appa gevallen: appa vangt hem op, of de vlucht begint opnieuw. */
    private static void vang(ServerPlayer p, Vlucht v) {
        AppaGuhEntity appa = v.appa;
        // Appa gone or in another world: the flight restarts instead.
        if (appa == null || appa.isRemoved() || appa.level() != p.level()) {
            terug(p, v, "vloot.van_appa");
            return;
        }
        v.zonderAppa = 0;
        // Appa is placed one block under him, so he can be seated at once.
        appa.snapTo(p.getX(), p.getY() - 1.0, p.getZ(), p.getYRot(), 0);
        appa.setDeltaMovement(Vec3.ZERO);
        p.startRiding(appa, true, false);
        p.removeEffect(MobEffects.SLOW_FALLING);
        Schijn.geluid(p, SoundEvents.PHANTOM_FLAP, p.blockPosition(), 0.8f, 0.7f);
        E2H4Vuur.balk(p, "vloot.gevangen");
    }

    private static void schiet(ServerPlayer p, Vlucht v, Vec3 van, Vec3 naar) {
        VuurbalEntity stoot = E2H4VuurFeature.VUURBAL.get().create(p.level(), EntitySpawnReason.TRIGGERED);
        if (stoot == null) return;
        stoot.snapTo(van.x, van.y, van.z, 0, 0);
        stoot.setDeltaMovement(naar.subtract(van).normalize().scale(0.75));
        stoot.leven = 100;
        E2H4Vuur.eigen(stoot, p);
        p.level().addFreshEntity(stoot);
        v.stoten.add(stoot);
        Schijn.geluid(p, SoundEvents.BLAZE_SHOOT, BlockPos.containing(van), 0.6f, 0.7f);
    }

    /** Geraakt of appa kwijt: opnieuw vanaf de start. */
    private static void terug(ServerPlayer p, Vlucht v, String waarom) {
        E2H4Vuur.zeg(p, waarom);
        E2H4Vuur.zeg(p, "vloot.opnieuw");
        // Passes his current appa only when he rides one; otherwise opDeStart calls his own.
        opDeStart(p, v, p.getRootVehicle() instanceof AppaGuhEntity a ? a : null);
    }

    private static void gelukt(ServerPlayer p) {
        // The flight ends before FINALE.verder; if that returns false, there is no landing.
        stop(p, true);
        E2Audio.stopMoment(p, 60);
        if (!E2H4Vuur.FINALE.verder(p, 2)) return;
        Schijn.geluid(p, SoundEvents.PLAYER_LEVELUP, p.blockPosition(), 0.8f, 1.2f);
        E2H4Vuur.titel(p, "vloot.titel_gelukt", null);
        E2H4Vuur.zeg(p, "vloot.gelukt");
        // De landing: afstappen op het plein.
        p.stopRiding();
        Vec3 plein = Plek.staan(p, "agni_kai_midden");
        if (plein == null) plein = Plek.midden(p, "kroning");
        ServerLevel g = Plek.guheinde(p);
        if (plein != null && g != null) {
            Plek.breng(p, g, plein.add(0, 0, 4), 180);
            Appa.roep(p);
        }
    }

    private static void opruimen(Vlucht v) {
        v.schepen.forEach(s -> s.luchtschip.discard());
        v.schepen.clear();
        v.stoten.forEach(Entity::discard);
        v.stoten.clear();
    }

    /** Stopt de vlucht en ruimt vloot en vuurballen op. */
    static void stop(ServerPlayer p, boolean gelukt) {
        Vlucht v = VLUCHTEN.remove(p.getUUID());
        if (v != null) {
            opruimen(v);
            // Only a failed stop ends the music here; gelukt ends it with 60 itself.
            if (!gelukt) E2Audio.stopMoment(p, 20);
        }
    }

    /** Testhulp: telt de vlucht als gewonnen zonder te vliegen. */
    static void winVoorTest(ServerPlayer p) {
        // Ends the flight as won, then advances the finale the same way gelukt does.
        stop(p, true);
        E2H4Vuur.FINALE.verder(p, 2);
    }
}
