package nl.qualero.guhs.feature.einde2.h4vuur;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.feature.bestaand.Schijn;
import nl.qualero.guhs.feature.einde2.castschurk.CastWezen;
import nl.qualero.guhs.feature.einde2.castschurk.Wezens;

/**
 * De Drakendans: de speler loopt tegel voor tegel een pad af, terwijl
 * zuka_prins een eigen pad meeloopt. Elke juiste stap geeft vuur en draken-adem;
 * wie te lang wacht, krijgt de tegels opnieuw te zien.
 */
public final class Drakendans {

    /** Tijd per tegel, in ticks. */
    public static final int TIJD = 100;

    private static final class Dans {
        /** Jouw paadje. */
        final List<Vec3> jij;
        /** Zuka's paadje. */
        final List<Vec3> zuka;
        int stap;
        int over = TIJD;
        int tel;                                 // voor de drum-cadans
        @Nullable GuhNpcEntity zukaActeur;

        Dans(List<Vec3> jij, List<Vec3> zuka) {
            this.jij = jij;
            this.zuka = zuka;
        }
    }

    private static final Map<UUID, Dans> DANSEN = new ConcurrentHashMap<>();

    private Drakendans() {
    }

    /** Loopt er een dans voor deze speler? */
    public static boolean actief(ServerPlayer p) {
        return DANSEN.containsKey(p.getUUID());
    }

    /** Start de dans als beide paden kloppen en er nog geen dans loopt. */
    static void start(ServerPlayer p) {
        List<Vec3> jij = Plek.pad(p, "drakendans_speler");
        List<Vec3> zuka = Plek.pad(p, "drakendans_zuka");
        // An empty path would make get(0) fail, and unequal lengths would run zuka's list out of
        // range. A second start while a dance is running is ignored.
        if (jij.isEmpty() || zuka.size() != jij.size() || actief(p)) {
            return;
        }
        Dans d = new Dans(jij, zuka);
        // zuka_prins op zijn beginplek
        d.zukaActeur = E2H4Vuur.npc(p, GuhNpcEntity.Kind.ZUKA_PRINS, zuka.get(0), 180f);
        DANSEN.put(p.getUUID(), d);

        E2H4Vuur.zeg(p, "drakendans.start");
        E2H4Vuur.titel(p, "drakendans.titel", "drakendans.sub");
        licht(p, d);
        for (CastWezen draak : draken(p)) {
            draak.zetAnimatie("praat");
        }
        Schijn.geluid(p, SoundEvents.ENDER_DRAGON_GROWL, p.blockPosition(), 0.35f, 1.4f);
        for (int k = 0; k < 8; k++) {            // de pilaren branden aan
            Vec3 pilaar = pilaar(p, k);
            if (pilaar != null) {
                Schijn.deeltjes(p, ParticleTypes.FLAME, pilaar, 12, 0.2, 0.04);
            }
        }
    }

    /** Die ene dans-tik. */
    static void tick(ServerPlayer p) {
        Dans d = DANSEN.get(p.getUUID());
        if (d == null) {
            return;
        }
        if (!Plek.in(p, "drakendans")) {
            // buiten het danszaal-gebied: de dans stopt
            E2H4Vuur.balk(p, "drakendans.weg");
            stop(p, false);
            return;
        }
        drum(p, d);
        Vec3 doel = d.jij.get(d.stap);
        // The match is on block X/Z and a Y distance under 1.5, so anywhere on the tile counts.
        if (p.getBlockX() == (int) Math.floor(doel.x)
                && p.getBlockZ() == (int) Math.floor(doel.z)
                && Math.abs(p.getY() - doel.y) < 1.5) {
            // op de juiste tegel: vonk en draken-adem
            Schijn.deeltjes(p, ParticleTypes.FLAME, doel.add(0, 0.2, 0), 14, 0.25, 0.05);
            Schijn.deeltjes(p, ParticleTypes.SOUL_FIRE_FLAME,
                    d.zuka.get(d.stap).add(0, 0.2, 0), 14, 0.25, 0.05);
            // The pitch rises by 0.05 per step: 1.4 at step 0, 1.6 at step 4.
            Schijn.geluid(p, SoundEvents.FIRECHARGE_USE, BlockPos.containing(doel), 0.5f, 1.4f + 0.05f * d.stap);
            if (d.zukaActeur != null) {
                d.zukaActeur.speel("vuur");
            }
            adem(p, d, doel);

            // The effects above still use the step just reached. Only after that do the index and
            // the timer move on.
            d.stap++;
            d.over = TIJD;
            // Once the last tile is reached, klaar ends the dance before licht or get(d.stap) can
            // read past the end of the list.
            if (d.stap >= d.jij.size()) {
                klaar(p);
                return;
            }
            if (d.zukaActeur != null) {
                Vec3 z = d.zuka.get(d.stap);
                // Keeps zuka's current yaw and resets the pitch to 0.
                d.zukaActeur.snapTo(z.x, z.y, z.z, d.zukaActeur.getYRot(), 0f);
            }
            licht(p, d);
            E2H4Vuur.balk(p, "drakendans.stap", d.stap, d.jij.size());
        } else {
            // The timer only counts down while the player is off the tile. When it runs out it
            // restarts at TIJD + 20 = 120 ticks, not 100.
            if (--d.over <= 0) {
                // te langzaam: de tegels gaan opnieuw aan, met iets meer tijd
                Schijn.geluid(p, SoundEvents.FIRE_EXTINGUISH, p.blockPosition(), 0.6f, 1.0f);
                E2H4Vuur.balk(p, "drakendans.opnieuw");
                d.over = TIJD + 20;
                licht(p, d);
            } else if (d.over % 10 == 0) {
                // vlammetje boven de doeltegel
                Schijn.deeltjes(p, ParticleTypes.SMALL_FLAME, doel.add(0, 0.1, 0), 6, 0.3, 0.01);
            }
        }
    }

    private static void licht(ServerPlayer p, Dans d) {
        // Both lists have the same length (checked in start), so the step index is valid for
        // zuka's path as well.
        Oplichten.zet(p, tegels(d.jij.get(d.stap), d.zuka.get(d.stap)));
    }

    /**
     * De gloeiende tegel onder jouw volgende stap en die onder zuka's stap.
     * Vallen beide op hetzelfde blok, dan blijft jouw tegel staan.
     */
    static Map<BlockPos, BlockState> tegels(Vec3 jij, Vec3 zuka) {
        Map<BlockPos, BlockState> m = new LinkedHashMap<>();
        m.put(BlockPos.containing(jij).below(), Blocks.SHROOMLIGHT.defaultBlockState());
        // putIfAbsent keeps the player's shroomlight when both positions fall on the same block.
        m.putIfAbsent(BlockPos.containing(zuka).below(),
                Blocks.SEA_LANTERN.defaultBlockState());
        return m;
    }

    /**
     * De drum: een basdrum iedere 10 ticks (luider en lager elke 20), een
     * didgeridoo elke 80 ticks en een hi-hat halverwege elke 40.
     */
    private static void drum(ServerPlayer p, Dans d) {
        // Post-increment means the very first tick is t = 0, which plays a loud drum and the
        // didgeridoo at once.
        int t = d.tel++;
        if (t % 10 != 0) {
            return;
        }
        BlockPos waar = p.blockPosition();
        boolean groot = t % 20 == 0;
        Schijn.geluid(p, SoundEvents.NOTE_BLOCK_BASEDRUM.value(), waar,
                groot ? 0.9f : 0.5f, groot ? 0.5f : 0.7f);
        if (t % 80 == 0) {
            // grondtoon, iets hoger naarmate de dans vordert
            Schijn.geluid(p, SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), waar, 0.45f,
                    0.5f + 0.06f * Math.min(d.stap, 6));
        }
        // t = 20, 60, 100, … always coincide with a loud drum beat, since those are also multiples
        // of 20.
        if (t % 40 == 20) {
            Schijn.geluid(p, SoundEvents.NOTE_BLOCK_HAT.value(), waar, 0.35f, 0.8f);
        }
    }

    /** Bij iedere stap: een draak spuwt vuur naar jouw of zuka's tegel, en een pilaar laait op. */
    private static void adem(ServerPlayer p, Dans d, Vec3 doel) {
        List<CastWezen> draken = draken(p);
        if (!draken.isEmpty()) {
            CastWezen draak = draken.get(d.stap % draken.size());
            draak.zetAnimatie("vuur");
            Vec3 bek = draak.getEyePosition();
            // Even steps aim at the player's tile with normal flame, odd steps at zuka's tile with
            // soul fire.
            Vec3 boven = (d.stap % 2 == 0 ? doel : d.zuka.get(d.stap)).add(0, 3.5, 0);
            // Starting at i = 1 skips the point inside the mouth. The ten points run from 10% to
            // 100% of the way.
            for (int i = 1; i <= 10; i++) {
                Schijn.deeltjes(p, d.stap % 2 == 0 ? ParticleTypes.FLAME : ParticleTypes.SOUL_FIRE_FLAME,
                        bek.lerp(boven, i / 10.0), 4, 0.15, 0.01);
            }
            Schijn.geluid(p, SoundEvents.BLAZE_SHOOT, BlockPos.containing(bek), 0.5f, 0.7f);
        }
        // de pilaar bij deze stap laait op
        Vec3 pilaar = pilaar(p, d.stap);
        if (pilaar != null) {
            Schijn.deeltjes(p, ParticleTypes.FLAME, pilaar, 30, 0.25, 0.08);
            Schijn.deeltjes(p, ParticleTypes.LAVA, pilaar, 4, 0.2, 0.0);
        }
        // Integer division with the index not yet incremented: with 5 tiles this fires on the
        // third tile (index 2).
        if (d.stap == d.jij.size() / 2) {
            // op de helft: alle draken brullen
            for (CastWezen draak : draken) {
                draak.zetAnimatie("vuur");
            }
            Schijn.geluid(p, SoundEvents.ENDER_DRAGON_GROWL, p.blockPosition(), 0.6f, 1.2f);
            Schijn.deeltjes(p, ParticleTypes.FIREWORK, doel.add(0, 2.5, 0), 30, 1.2, 0.05);
            E2H4Vuur.balk(p, "drakendans.brul");
        }
    }

    private static List<CastWezen> draken(ServerPlayer p) {
        Vec3 m = Plek.midden(p, "drakendans");
        if (m == null) {
            return List.of();
        }
        List<CastWezen> uit = new ArrayList<>(p.level().getEntitiesOfClass(
                CastWezen.class,
                new AABB(m, m).inflate(28, 12, 28),
                w -> w.isAlive() && w.wezens() == Wezens.DRAAKGUH));
        // Sorting by X gives a fixed order, so stap % size picks the dragons in turn.
        uit.sort(Comparator.comparingDouble(Entity::getX));
        return uit;
    }

    /** Een van de acht pilaren in een kring rond het midden van de danszaal. */
    private static @Nullable Vec3 pilaar(ServerPlayer p, int k) {
        Vec3 m = Plek.midden(p, "drakendans");
        if (m == null) {
            return null;
        }
        // k % 8 maps any step number onto one of the eight pillars. The angles are 22.5°, 67.5°, …
        // so none lies on an axis.
        double a = Math.toRadians(22.5 + 45 * (k % 8));
        // The offset is rounded per axis and then centred on the block. For k = 0: 8.2·cos 22.5° ≈
        // 7.58 → 8 and 8.2·sin 22.5° ≈ 3.14 → 3.
        return new Vec3(Math.floor(m.x) + Math.round(8.2 * Math.cos(a)) + 0.5, m.y + 5.2,
                Math.floor(m.z) + Math.round(8.2 * Math.sin(a)) + 0.5);
    }

    /**
     * Stops first so the dance is gone before the scene plays.
     */
    private static void klaar(ServerPlayer p) {
        stop(p, true);
        Schijn.geluid(p, SoundEvents.PLAYER_LEVELUP, p.blockPosition(), 0.8f, 1.2f);
        E2H4Vuur.titel(p, "drakendans.titel_klaar", null);
        E2H4Vuur.speel(p, Scenes.DRAKEN, "trap_boven", q -> {
            E2H4Vuur.VUUR.vlag(q, "zuka_team", true);
            E2H4Vuur.VUUR.vlag(q, "geleerd", true);
            if (E2H4Vuur.VUUR.verder(q, 9)) {
                E2H4Vuur.zeg(q, "drakendans.geleerd");
                E2H4Vuur.zeg(q, "drakendans.toneel");
            }
        });
    }

    static void stop(ServerPlayer p, boolean gewonnen) {
        // remove makes a second stop a no-op. Lights and the actor are only cleared when a dance
        // existed.
        Dans d = DANSEN.remove(p.getUUID());
        if (d != null) {
            Oplichten.wis(p);
            if (d.zukaActeur != null) {
                d.zukaActeur.discard();
            }
        }
    }

    // =========================================================================
    //  Test-toegang.
    // =========================================================================

    static int stap(ServerPlayer p) {
        Dans d = DANSEN.get(p.getUUID());
        return d == null ? -1 : d.stap;
    }

    static @Nullable Vec3 doel(ServerPlayer p) {
        Dans d = DANSEN.get(p.getUUID());
        return d == null ? null : d.jij.get(d.stap);
    }

    /** Slaat de dans over en zet de vlaggen en voortgang van een gewonnen dans. */
    static void winVoorTest(ServerPlayer p) {
        // Clears the lights and zuka's actor before setting the flags.
        stop(p, false);
        E2H4Vuur.VUUR.vlag(p, "zuka_team", true);
        E2H4Vuur.VUUR.vlag(p, "geleerd", true);
        E2H4Vuur.VUUR.verder(p, 9);
    }
}
