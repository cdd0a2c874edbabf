/*
 * Runs a five-round fire duel for each player against a spawned NPC, keeping one Spel state per
 * player UUID in a concurrent map. start spawns the NPC and opens round one. tick advances the
 * duel by one step: it applies the movement powers, fires and tracks fireball entities, and checks
 * the current round's win condition. gewonnen clears the fireballs and calls begin for the next
 * round, with a cutscene pause before the last round and a closing cutscene after it. The fireball
 * callbacks lead player actions back into slaTerug and blus, which update the same Spel counters,
 * and stop removes the state and discards every spawned entity.
 */
package nl.qualero.guhs.feature.einde2.h4vuur;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.feature.bestaand.Schijn;
import nl.qualero.guhs.feature.einde2.audio.E2Audio;
import nl.qualero.guhs.feature.verhaal.Cutscene;
import nl.qualero.guhs.feature.verhaal.Cutscenes;
import nl.qualero.guhs.feature.verhaal.Duwtje;

public final class Duel {
    /**
     * Round numbers run from 1 to 5 and also index START, so their order decides which start point
     * each round uses.
     */
    public static final int LUCHT = 1;
    public static final int WATER = 2;
    public static final int AARDE = 3;
    public static final int VUUR = 4;
    public static final int STAAT = 5;

    /**
     * Dodges needed to win round LUCHT; it also caps how many shots may be counted or in flight at
     * once.
     */
    public static final int LUCHT_STOTEN = 8;

    /**
     * Deflections needed to win round VUUR.
     */
    public static final int VUUR_TERUG = 3;

    /**
     * Deflections needed in round STAAT, on top of STAAT_VLAMMEN extinguished flames.
     */
    public static final int STAAT_TERUG = 3;

    public static final int STAAT_VLAMMEN = 2;

    /**
     * Hits since the last dodge or round start that restart rounds LUCHT, WATER and VUUR; rounds
     * AARDE and STAAT never restart on hits.
     */
    public static final int RAAK_MAX = 4;

    /**
     * Indexed by round number, so slot 0 is never read; VUUR and STAAT share the same start
     * pillar.
     */
    private static final String[] START = {"", "duel_speler", "pilaar_11", "pilaar_13", "pilaar_12", "pilaar_12"};

    /**
     * Round WATER lights one standing flame on top of each of these pillars, and its win target is
     * the array length, 4.
     */
    private static final String[] WATERPILAREN = {"pilaar_01", "pilaar_02", "pilaar_10", "pilaar_03"};

    /**
     * Pillar the player must climb onto to win round AARDE.
     */
    private static final String TOP = "pilaar_07";

    /**
     * Per-player duel state. gedaan counts the current round's progress (dodges, extinguished
     * flames or deflections), gedaan2 counts flames put out in STAAT, and schot holds the tick of
     * the last shot. wasGrond, wasSluip and laatsteY remember the previous step for krachten, and
     * pauze is held while the cutscene before STAAT plays.
     */
    private static final class Spel {
        int ronde = 1;
        int ticks;
        int raak;
        int gedaan;
        int gedaan2;
        int schot;
        int ontweken;
        boolean wasGrond = true;
        boolean wasSluip;
        double laatsteY;
        @Nullable
        GuhNpcEntity mikai;
        final List<VuurbalEntity> ballen = new ArrayList<>();
        boolean pauze;
    }

    private static final Map<UUID, Spel> SPELLEN = new ConcurrentHashMap<>();

    private Duel() {}

    public static boolean actief(ServerPlayer p) {
        return SPELLEN.containsKey(p.getUUID());
    }

    /**
     * True only during the final round, STAAT.
     */
    public static boolean gloed(ServerPlayer p) {
        Spel s = SPELLEN.get(p.getUUID());
        return s != null && s.ronde == 5;
    }

    public static int ronde(ServerPlayer p) {
        Spel s = SPELLEN.get(p.getUUID());
        return s == null ? 0 : s.ronde;
    }

    /**
     * Does nothing if a duel is already running or the duel_mikai point is missing. The state is
     * stored before begin, so later lookups by UUID find it.
     */
    static void start(ServerPlayer p) {
        if (actief(p)) {
            return;
        }
        Vec3 mikaiPlek = Plek.staan(p, "duel_mikai");
        if (mikaiPlek == null) {
            return;
        }
        Spel s = new Spel();
        Vec3 jij = stand(p, START[1]);
        // Yaw from the player's start toward the NPC spot; adding 180 below turns the NPC to face
        // the player. Without a start point it falls back to 0 + 180.
        float yaw = jij == null ? 0 : Cutscene.yawVan(mikaiPlek.subtract(jij));
        s.mikai = E2H4Vuur.npc(p, GuhNpcEntity.Kind.VUURHEER_MIKAI_KOMEET, mikaiPlek, yaw + 180F);
        SPELLEN.put(p.getUUID(), s);
        E2Audio.moment(p, "duel");
        begin(p, s, LUCHT);
    }

    /**
     * Clears the old fireballs and zeroes every per-round counter before moving the player. ticks
     * restarts at 0 while schot is 0, so the first shot waits the round's full interval, for
     * example 41 ticks in LUCHT.
     */
    private static void begin(ServerPlayer p, Spel s, int ronde) {
        opruimen(s);
        s.ronde = ronde;
        s.ticks = 0;
        s.raak = 0;
        s.gedaan = 0;
        s.gedaan2 = 0;
        s.schot = 0;
        s.ontweken = 0;
        naarStart(p, s);
        E2H4Vuur.zeg(p, "duel.ronde." + ronde);
        E2H4Vuur.titel(p, "duel.titel." + ronde, "duel.sub." + ronde);

        if (ronde == WATER) {
            for (String pilaar : WATERPILAREN) {
                Vec3 top = stand(p, pilaar);
                if (top != null) {
                    vlam(p, s, top);
                }
            }
        }
        if (ronde == STAAT) {
            Look.sync(p);
            E2Audio.stopMoment(p, 10);
            E2Audio.moment(p, "duel_koor");
        }
    }

    /**
     * Reads START[s.ronde], so s.ronde must already hold the new round. laatsteY is reset to the
     * current height so krachten compares the next step against it and not against the height
     * before the move.
     */
    private static void naarStart(ServerPlayer p, Spel s) {
        Vec3 jij = stand(p, START[s.ronde]);
        Vec3 mikai = Plek.staan(p, "duel_mikai");
        ServerLevel g = Plek.wereld(p);
        if (jij != null && g != null) {
            float yaw = mikai == null ? p.getYRot() : Cutscene.yawVan(mikai.subtract(jij));
            Duwtje.terug(p, g.dimension(), jij, yaw);
            s.laatsteY = p.getY();
        }
    }

    @Nullable
    static Vec3 stand(ServerPlayer p, String id) {
        Vec3 v = Plek.staan(p, id);
        return v == null ? null : id.startsWith("pilaar_") ? v.add(0, 1, 0) : v;
    }

    /**
     * Returns early while paused or during a cutscene, so no ticks are counted. Leaving the arena,
     * or dropping more than 0.5 below pilaar_01, sends the player back to the round's start
     * without resetting its counters. A round that is won returns before ballen, because gewonnen
     * has already replaced the fireball list.
     */
    static void tick(ServerPlayer p) {
        Spel s = SPELLEN.get(p.getUUID());
        if (s == null || s.pauze || Cutscenes.bezig(p)) {
            return;
        }
        if (Plek.wereld(p) == null) {
            stop(p);
            return;
        }
        if (!Plek.in(p, "duel_arena")) {
            naarStart(p, s);
            return;
        }
        s.ticks++;
        krachten(p, s);

        Vec3 laag = Plek.staan(p, "pilaar_01");
        if (laag != null && p.getY() < laag.y - 0.5) {
            E2H4Vuur.balk(p, "duel.plons");
            naarStart(p, s);
            return;
        }

        Vec3 jij = p.position().add(0, 1, 0);
        switch (s.ronde) {
            case LUCHT -> {
                // A shot fires once more than 40 ticks have passed and dodges plus live uncounted
                // shots stay below 8; for example, gedaan 6 with two shots in flight gives 8, so
                // no new shot is fired.
                if (s.ticks - s.schot > 40 && s.gedaan + inDeLucht(s) < LUCHT_STOTEN) {
                    stoot(p, s, jij, 0.5);
                }
                if (s.ticks % 20 == 0) {
                    E2H4Vuur.balk(p, "duel.ontweken", s.gedaan, LUCHT_STOTEN);
                }
            }
            case WATER -> {
                // Shots here only add pressure; the round is won once blus has counted all four
                // pillar flames.
                if (s.ticks - s.schot > 70) {
                    stoot(p, s, jij, 0.45);
                }
                if (s.gedaan >= WATERPILAREN.length) {
                    gewonnen(p, s);
                    return;
                }
            }
            case AARDE -> {
                // Falling sparks come every 14 ticks, and every 10 ticks a particle column marks
                // the raw TOP point. The win check needs the feet at least 0.9 above that point
                // and within 2.5 horizontally; for example, top.y 64 is met at Y 64.9.
                if (s.ticks % 14 == 0) {
                    vonk(p, s, jij);
                }
                Vec3 top = Plek.staan(p, TOP);
                if (top != null && s.ticks % 10 == 0) {
                    p.level().sendParticles(p, ParticleTypes.END_ROD, true, true,
                            top.x, top.y + 4, top.z, 6, 0.1, 2.6, 0.1, 0);
                }
                if (top != null && p.getY() >= top.y + 0.9 && Math.hypot(p.getX() - top.x, p.getZ() - top.z) < 2.5) {
                    gewonnen(p, s);
                    return;
                }
            }
            case VUUR -> {
                if (s.ticks - s.schot > 55) {
                    stoot(p, s, jij, 0.42);
                }
                if (s.gedaan >= VUUR_TERUG) {
                    gewonnen(p, s);
                    return;
                }
            }
            // Mixes the earlier rounds: it draws the element ring, fires shots every 45 ticks and
            // offers flames to put out. Both deflections and flames must reach their targets to
            // win.
            case STAAT -> {
                staatRing(p, s);
                if (s.ticks - s.schot > 45) {
                    stoot(p, s, jij, 0.45);
                }
                // Checked on ticks 1, 121, 241 and so on, and only while no kind-1 flame exists,
                // so at most one flame waits at a time. It is placed 2 blocks ahead along the
                // horizontal look direction and 0.6 up.
                if (s.ticks % 120 == 1 && s.gedaan2 < STAAT_VLAMMEN
                        && s.ballen.stream().noneMatch(b -> b.soort() == 1)) {
                    Vec3 voor = p.position().add(p.getLookAngle().multiply(1, 0, 1).normalize().scale(2)).add(0, 0.6, 0);
                    vlam(p, s, voor);
                }
                if (s.gedaan >= STAAT_TERUG && s.gedaan2 >= STAAT_VLAMMEN) {
                    gewonnen(p, s);
                    return;
                }
            }
            default -> {
            }
        }
        ballen(p, s, jij);
    }

    /**
     * A jump counts when the player was grounded last step, is airborne now and rose more than
     * 0.15; it is boosted to 0.85 up and 0.55 along the look direction. A sneak press counts only
     * on the step where shift goes down, while on the ground in AARDE or STAAT. Setting hurtMarked
     * makes the server send the new velocity to the client.
     */
    private static void krachten(ServerPlayer p, Spel s) {
        boolean grond = p.onGround();
        if (s.wasGrond && !grond && p.getY() > s.laatsteY + 0.15) {
            Vec3 kijk = p.getLookAngle().multiply(1, 0, 1).normalize();
            p.setDeltaMovement(kijk.x * 0.55, 0.85, kijk.z * 0.55);
            p.hurtMarked = true;
            p.level().sendParticles(p, ParticleTypes.CLOUD, true, false,
                    p.getX(), p.getY(), p.getZ(), 10, 0.3, 0.1, 0.3, 0.02);
            Schijn.geluid(p, SoundEvents.BREEZE_JUMP, p.blockPosition(), 0.6F, 1.2F);
        }
        boolean sluip = p.isShiftKeyDown();
        if (sluip && !s.wasSluip && grond && (s.ronde == AARDE || s.ronde == STAAT)) {
            Vec3 kijk = p.getLookAngle().multiply(1, 0, 1).normalize();
            p.setDeltaMovement(kijk.x * 0.5, 1.15, kijk.z * 0.5);
            p.hurtMarked = true;
            p.level().sendParticles(p, new BlockParticleOption(
                    ParticleTypes.BLOCK, Blocks.STONE.defaultBlockState()), true, false,
                    p.getX(), p.getY(), p.getZ(), 30, 0.4, 0.2, 0.4, 0.1);
            Schijn.geluid(p, SoundEvents.STONE_BREAK, p.blockPosition(), 1, 0.7F);
            // Counted as airborne so the next tick does not take this launch for a jump.
            grond = false;
        }
        // Grounded players lose their built-up fall distance, so landing after a boosted jump or
        // launch does no fall damage.
        if (grond) {
            p.resetFallDistance();
        }
        s.wasSluip = sluip;
        s.wasGrond = grond;
        s.laatsteY = p.getY();
    }

    /**
     * schot is set before spawning, so a failed spawn still delays the next try. The shot starts
     * 2.2 above the NPC, or at the duel_mikai point if there is no NPC, and flies at speed tempo
     * toward the aim point one block above the player's feet.
     */
    private static void stoot(ServerPlayer p, Spel s, Vec3 naar, double tempo) {
        s.schot = s.ticks;
        Vec3 van = s.mikai != null ? s.mikai.position().add(0, 2.2, 0) : Plek.staan(p, "duel_mikai");
        if (van == null) {
            return;
        }
        VuurbalEntity b = bal(p, s, van, 0);
        if (b == null) {
            return;
        }
        b.setDeltaMovement(naar.subtract(van).normalize().scale(tempo));
        b.leven = 140;
        b.bijSlag = (bal, speler) -> slaTerug(speler, s, bal);
        if (s.mikai != null) {
            s.mikai.speel("vuurstoot");
        }
        Schijn.geluid(p, SoundEvents.BLAZE_SHOOT, BlockPos.containing(van), 0.8F, 0.8F);
    }

    /**
     * Only a kind-0 shot within 6 blocks can be deflected, and only in VUUR or STAAT. Marking it
     * geteld keeps ballen from counting it as a dodge or a hit.
     */
    private static void slaTerug(ServerPlayer p, Spel s, VuurbalEntity bal) {
        if (s.ronde != VUUR && s.ronde != STAAT || bal.soort() != 0 || bal.distanceTo(p) > 6) {
            return;
        }
        // a deflected shot becomes kind 3 and flies back at Mikai
        bal.zetSoort(3);
        bal.geteld = true;
        bal.leven = 100;
        // Without an NPC, the target is the point ten velocity steps back along the ball's own
        // path, so it flies back the way it came.
        Vec3 naar = s.mikai != null ? s.mikai.position().add(0, 1.5, 0)
                : bal.position().add(bal.getDeltaMovement().scale(-10));
        bal.setDeltaMovement(naar.subtract(bal.position()).normalize().scale(0.9));
        s.gedaan++;
        Schijn.geluid(p, SoundEvents.FIRECHARGE_USE, p.blockPosition(), 1, 1.6F);
        E2H4Vuur.balk(p, "duel.terug", s.gedaan, s.ronde == STAAT ? STAAT_TERUG : VUUR_TERUG);
    }

    /**
     * Works within 7 blocks in WATER or STAAT. The flame is discarded first; WATER counts it
     * toward the round target and STAAT counts it in gedaan2.
     */
    private static void blus(ServerPlayer p, Spel s, VuurbalEntity bal) {
        if (s.ronde != WATER && s.ronde != STAAT || bal.distanceTo(p) > 7) {
            return;
        }
        p.level().sendParticles(p, ParticleTypes.SPLASH, true, false,
                bal.getX(), bal.getY() + 0.5, bal.getZ(), 40, 0.4, 0.4, 0.4, 0.1);
        p.level().sendParticles(p, ParticleTypes.CLOUD, true, false,
                bal.getX(), bal.getY() + 0.5, bal.getZ(), 10, 0.3, 0.3, 0.3, 0.02);
        Schijn.geluid(p, SoundEvents.FIRE_EXTINGUISH, bal.blockPosition(), 1, 1);
        bal.discard();
        if (s.ronde == WATER) {
            s.gedaan++;
            E2H4Vuur.balk(p, "duel.geblust", s.gedaan, WATERPILAREN.length);
        } else {
            s.gedaan2++;
        }
    }

    /**
     * Runs on even ticks only. Four particles 90 degrees apart sit on a 1.4-block circle that
     * turns 0.25 rad per tick; for example, at tick 4 the first one is at angle 1.0.
     */
    private static void staatRing(ServerPlayer p, Spel s) {
        if (s.ticks % 2 != 0) {
            return;
        }
        double a = s.ticks * 0.25;
        ParticleOptions[] soorten = {ParticleTypes.CLOUD, ParticleTypes.SPLASH,
                new BlockParticleOption(ParticleTypes.BLOCK, Blocks.STONE.defaultBlockState()),
                ParticleTypes.FLAME};
        for (int i = 0; i < 4; i++) {
            double h = a + i * Math.PI / 2;
            p.level().sendParticles(p, soorten[i], true, false,
                    p.getX() + Math.cos(h) * 1.4, p.getY() + 1, p.getZ() + Math.sin(h) * 1.4, 1, 0, 0, 0, 0);
        }
    }

    /**
     * Standing flames get leven 36000 and a click callback that hands extinguishing to blus.
     */
    private static void vlam(ServerPlayer p, Spel s, Vec3 waar) {
        VuurbalEntity b = bal(p, s, waar, 1);
        if (b != null) {
            b.leven = 20 * 60 * 30;
            b.bijKlik = (bal, speler) -> blus(speler, s, bal);
        }
    }

    /**
     * Spawns 12 blocks above the aim point, offset at random by up to 3.5 on each horizontal axis,
     * and falls straight down at 0.4 per tick.
     */
    private static void vonk(ServerPlayer p, Spel s, Vec3 jij) {
        Vec3 van = jij.add((p.getRandom().nextDouble() - 0.5) * 7, 12, (p.getRandom().nextDouble() - 0.5) * 7);
        VuurbalEntity b = bal(p, s, van, 2);
        if (b != null) {
            b.setDeltaMovement(0, -0.4, 0);
            b.leven = 50;
        }
    }

    // soort: 0 = shot from Mikai, 1 = standing flame, 2 = falling spark, 3 = deflected shot
    @Nullable
    private static VuurbalEntity bal(ServerPlayer p, Spel s, Vec3 waar, int soort) {
        VuurbalEntity b = E2H4VuurFeature.VUURBAL.get().create(p.level(), EntitySpawnReason.TRIGGERED);
        if (b == null) {
            return null;
        }
        b.zetSoort(soort);
        b.snapTo(waar.x, waar.y, waar.z, 0, 0);
        E2H4Vuur.eigen(b, p);
        p.level().addFreshEntity(b);
        s.ballen.add(b);
        return b;
    }

    /**
     * Iterates over a copy because ontweken can end the round, and begin then clears and refills
     * s.ballen during the loop. A removed kind-0 shot not yet counted still counts as a dodge.
     */
    private static void ballen(ServerPlayer p, Spel s, Vec3 jij) {
        for (VuurbalEntity b : List.copyOf(s.ballen)) {
            if (b.isRemoved()) {
                if (b.soort() == 0 && !b.geteld) {
                    b.geteld = true;
                    // true means the round was won and the state reset, so the remaining old balls
                    // must not be handled.
                    if (ontweken(p, s)) {
                        return;
                    }
                }
                s.ballen.remove(b);
                continue;
            }
            // A deflected shot that comes within 2.2 of the NPC's body point is discarded with
            // effects; kind 3 never hits the player.
            if (b.soort() == 3) {
                if (s.mikai != null && b.position().distanceTo(s.mikai.position().add(0, 1.5, 0)) < 2.2) {
                    b.discard();
                    s.mikai.speel("brul");
                    p.level().sendParticles(p, ParticleTypes.SOUL_FIRE_FLAME, true, false,
                            s.mikai.getX(), s.mikai.getY() + 2, s.mikai.getZ(), 30, 0.8, 0.8, 0.8, 0.05);
                    Schijn.geluid(p, SoundEvents.GENERIC_EXPLODE.value(),
                            s.mikai.blockPosition(), 0.4F, 1.6F);
                }
                continue;
            }
            if (b.soort() == 1) {
                continue;
            }
            // The hit radius is 1.3 for sparks and 1.5 for everything else.
            double raakAfstand = b.soort() == 2 ? 1.3 : 1.5;
            if (b.soort() == 0 && !b.geteld && voorbij(b, jij, raakAfstand)) {
                b.geteld = true;
                if (ontweken(p, s)) {
                    return;
                }
                continue;
            }
            // Each hit pushes the player along the ball's motion, harder for shots than for
            // sparks, and raises raak; on the fourth hit in a restartable round, begin replays the
            // same round.
            if (b.position().distanceTo(jij) < raakAfstand) {
                b.geteld = true;
                b.discard();
                s.raak++;
                Duwtje.duw(p, b.getDeltaMovement(), b.soort() == 2 ? 0.5 : 0.9);
                Schijn.geluid(p, SoundEvents.FIRECHARGE_USE, p.blockPosition(), 0.7F, 1.1F);
                if (s.ronde != AARDE && s.ronde != STAAT && s.raak >= RAAK_MAX) {
                    E2H4Vuur.zeg(p, "duel.opnieuw");
                    begin(p, s, s.ronde);
                    return;
                }
                if (s.ronde == LUCHT) {
                    E2H4Vuur.balk(p, "duel.duw_lucht", s.gedaan, LUCHT_STOTEN);
                } else {
                    E2H4Vuur.balk(p, "duel.duw");
                }
            }
        }
    }

    /**
     * A negative dot product between the player offset and the velocity means the ball is already
     * moving away. For example, a ball at x=5 moving +x with the player at x=3 gives -2 times the
     * speed. Balls with almost no velocity and balls still inside the radius never count.
     */
    static boolean voorbij(VuurbalEntity b, Vec3 jij, double raakAfstand) {
        Vec3 v = b.getDeltaMovement();
        return v.lengthSqr() > 1.0E-6 && jij.subtract(b.position()).dot(v) < 0
                && b.position().distanceTo(jij) >= raakAfstand;
    }

    /**
     * Counts live kind-0 shots not yet counted, so stoot can limit the shots in flight.
     */
    private static int inDeLucht(Spel s) {
        int n = 0;
        for (VuurbalEntity b : s.ballen) {
            n += !b.isRemoved() && b.soort() == 0 && !b.geteld ? 1 : 0;
        }
        return n;
    }

    /**
     * Every dodge resets the hit streak, but only in LUCHT does it count toward winning. Returns
     * true only when that dodge wins the round.
     */
    private static boolean ontweken(ServerPlayer p, Spel s) {
        s.raak = 0;
        s.ontweken++;
        if (s.ronde != LUCHT) {
            return false;
        }
        s.gedaan++;
        Schijn.geluid(p, SoundEvents.BREEZE_WIND_CHARGE_BURST.value(), p.blockPosition(), 0.4F, 1.6F);
        E2H4Vuur.balk(p, "duel.ontweken", s.gedaan, LUCHT_STOTEN);
        if (s.gedaan >= LUCHT_STOTEN) {
            gewonnen(p, s);
            return true;
        }
        return false;
    }

    /**
     * Rounds 1 to 3 move straight on. Round 4 pauses the duel and plays a cutscene, resuming with
     * STAAT in its callback, or at once if speel returns false. Winning STAAT ends the duel.
     */
    private static void gewonnen(ServerPlayer p, Spel s) {
        opruimen(s);
        Schijn.geluid(p, SoundEvents.PLAYER_LEVELUP, p.blockPosition(), 0.7F, 1.4F);
        if (s.ronde < STAAT - 1) {
            E2H4Vuur.zeg(p, "duel.gewonnen." + s.ronde);
            begin(p, s, s.ronde + 1);
        } else if (s.ronde == STAAT - 1) {
            E2H4Vuur.zeg(p, "duel.gewonnen." + s.ronde);
            s.pauze = true;
            if (!E2H4Vuur.speel(p, Scenes.OMSLAG, "duel_speler", q -> {
                s.pauze = false;
                begin(q, s, STAAT);
            })) {
                s.pauze = false;
                begin(p, s, STAAT);
            }
        } else {
            einde(p);
        }
    }

    /**
     * The state is removed first, so tick does nothing while the closing cutscene plays; naTrekWeg
     * runs directly if speel returns false.
     */
    private static void einde(ServerPlayer p) {
        stop(p);
        E2Audio.stopMoment(p, 20);
        if (!E2H4Vuur.speel(p, Scenes.TREK_WEG, "duel_speler", Duel::naTrekWeg)) {
            naTrekWeg(p);
        }
    }

    /**
     * Teleports and shows the closing line only when FINALE.verder accepts step 4.
     */
    private static void naTrekWeg(ServerPlayer p) {
        if (E2H4Vuur.FINALE.verder(p, 4)) {
            Plek.breng(p, "rustpunt_2", 180);
            E2H4Vuur.zeg(p, "duel.klaar");
        }
        Look.sync(p);
    }

    private static void opruimen(Spel s) {
        s.ballen.forEach(Entity::discard);
        s.ballen.clear();
    }

    /**
     * Discards the fireballs and the NPC; it does nothing if no duel is running.
     */
    static void stop(ServerPlayer p) {
        Spel s = SPELLEN.remove(p.getUUID());
        if (s != null) {
            opruimen(s);
            if (s.mikai != null) {
                s.mikai.discard();
            }
            Look.sync(p);
        }
    }


    /**
     * Dodges in the current round, since begin sets the count back to zero.
     */
    static int ontweken(ServerPlayer p) {
        Spel s = SPELLEN.get(p.getUUID());
        return s == null ? 0 : s.ontweken;
    }

    /**
     * Returns a separate list of live kind-0 shots, or an empty list when no duel is running.
     */
    static List<VuurbalEntity> stoten(ServerPlayer p) {
        Spel s = SPELLEN.get(p.getUUID());
        return s == null ? List.of() : s.ballen.stream().filter(b -> !b.isRemoved() && b.soort() == 0).toList();
    }

    /**
     * Starts a duel if none is running, then jumps to the clamped round; for example 9 becomes 5
     * and 0 becomes 1. Nothing happens if start could not find duel_mikai.
     */
    static void naarRonde(ServerPlayer p, int ronde) {
        start(p);
        Spel s = SPELLEN.get(p.getUUID());
        if (s != null) {
            begin(p, s, Math.max(LUCHT, Math.min(STAAT, ronde)));
        }
    }

    /**
     * Ends the duel and goes straight to the final step, skipping the remaining rounds and the
     * closing cutscene.
     */
    static void winVoorTest(ServerPlayer p) {
        stop(p);
        naTrekWeg(p);
    }
}
