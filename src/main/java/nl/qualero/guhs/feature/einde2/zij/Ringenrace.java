package nl.qualero.guhs.feature.einde2.zij;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.feature.NpcRole;
import nl.qualero.guhs.feature.einde2.Plekken;
import nl.qualero.guhs.feature.einde2.bouwzij2.Zij2Plekken;
import nl.qualero.guhs.feature.verhaal.NpcRollen;
import nl.qualero.guhs.feature.verhaal.Praat;
import nl.qualero.guhs.quest.GuhAdvancements;
import nl.qualero.guhs.quest.GuhQuests;
import nl.qualero.guhs.quest.Highscores;
import nl.qualero.guhs.quest.Scorebord;

/** De ringenrace: start bij de racemeester, vlieg op volgorde door alle ringen en kom aan op de finish. Je beste tijd
 *  wordt bewaard en komt op het scorebord. */
public final class Ringenrace {

    /**
     * Translation key prefix for every line, title and option in this race.
     */
    static final String Q = "quest.guhs.einde2_zij.race.";
    /** De naam van de plek waar de race ligt. */
    static final String S = "guhvleugel_ringenrace";

    /** De highscore-tabel op het Scorebord. */
    public static final String BORD = "einde2_zij_ringenrace";
    /** De spelersdata-key van je eigen record (ticks). */
    public static final String BESTE = "guhs_einde2_zij_race_beste";
    /** Extra marge bovenop de straal van een ring. */
    static final double RAND = 1.5;
    /** Aftellen tussen start en vliegen, in ticks. */
    public static final int AFTEL = 60;
    /** Tijd in ticks waarbinnen je de titel krijgt. */
    public static final int PAR = 900;
    /** Na zoveel ticks telt de run als mislukt. */
    public static final int MAX = 3600;

    /** Een lopende run van één speler. */
    static final class Run {
        /**
         * Game time at which the clock starts, set AFTEL ticks after the start call. Time below
         * zero means the countdown is still running.
         */
        final long start;
        /**
         * Index of the next ring to fly through. Once it equals the ring count, only the finish
         * check remains.
         */
        int ring;
        /**
         * Where the player was last tick. The segment from here to the current position is tested
         * against the ring plane, so a fast flyer cannot skip a ring between two ticks.
         */
        Vec3 vorige;
        final ZijPlek.Kopie kopie;

        Run(long start, Vec3 waar, ZijPlek.Kopie kopie) {
            this.start = start;
            this.vorige = waar;
            this.kopie = kopie;
        }
    }

    /**
     * At most one run per player. Starting again replaces the old run and its clock.
     */
    private static final Map<UUID, Run> RUNS = new ConcurrentHashMap<>();

    private Ringenrace() {}

    /** Koppelt de racemeester aan zijn rol. */
    static void register() {
        NpcRollen.zet(GuhNpcEntity.Kind.RINGENRACEGUH, "guhvleugel_ringenrace/racemeester", new MeesterRol());
    }

    /** Je persoonlijke beste tijd in ticks, of 0 als je nog nooit finishte. */
    public static int beste(ServerPlayer p) {
        return GuhQuests.saved(p).getIntOr(BESTE, 0);
    }

    /** Heb je binnen de par-tijd gefinisht? */
    static boolean titel(ServerPlayer p) {
        int b = beste(p);
        // Zero means no finish yet, so it must not count as beating par.
        return b > 0 && b <= PAR;
    }

    /** De racemeester: start de race of legt hem uit. */
    static final class MeesterRol implements NpcRole {
        @Override
        public void talk(GuhNpcEntity npc, ServerPlayer p) {
            npc.speel("vlag");
            int b = beste(p);
            Praat.open(p, npc, null, b > 0 ? Q + "welkom_terug" : Q + "welkom", new Object[] { Highscores.tijd(b) },
                new Praat.Optie(1, Q + "optie.start"),
                new Praat.Optie(2, Q + "optie.uitleg"));
        }

        @Override
        public void antwoord(GuhNpcEntity npc, ServerPlayer p, int optie) {
            if (optie == 2) {
                Praat.open(p, npc, null, Q + "uitleg", new Object[] { Highscores.tijd(PAR) },
                    new Praat.Optie(1, Q + "optie.start"));
            } else if (optie == 1) {
                Praat.sluit(p);
                Ringenrace.start(p);
            }
        }
    }

    /** Start de run als je op de startplaat staat; de tijd loopt pas na het aftellen. */
    static boolean start(ServerPlayer p) {
        // The race copy is searched within 8 blocks, and the player must stand within 3 blocks of
        // its start spot.
        ZijPlek.Kopie k = ZijPlek.bij(p, S, 8);
        if (k == null || !k.in("start", p.position(), 3.0)) {
            Zij.melding(p, Q + "niet_op_start");
            return false;
        }
        // With AFTEL = 60, the first tick sees t = -60 and the clock reads 0 exactly 60 ticks
        // later.
        RUNS.put(p.getUUID(), new Run(p.level().getGameTime() + AFTEL, p.position(), k));
        Zij.melding(p, Q + "klaar");
        return true;
    }

    /** Elke spelertick terwijl je een run hebt. */
    static void tick(ServerPlayer p) {
        Run run = RUNS.get(p.getUUID());
        if (run == null) {
            return;
        }
        ServerLevel level = p.level();
        long nu = level.getGameTime();
        long t = nu - run.start;
        if (t < 0) {
            // De aftelling: 3, 2, 1, vlieg.
            if (-t % 20 == 0) {
                long tel = -t / 20;
                Zij.titel(p, Component.literal(String.valueOf(tel)).withStyle(ChatFormatting.GOLD), null, 0, 15, 4);
                Zij.geluid(p, SoundEvents.NOTE_BLOCK_PLING.value(), 1.0F, 0.8F);
            }
            // The segment start keeps following the player during the countdown, so the first ring
            // test starts where the flight begins.
            run.vorige = p.position();
            return;
        }
        if (t == 0) {
            Zij.titel(p, Component.translatable(Q + "vlieg").withStyle(ChatFormatting.GREEN), null, 0, 20, 6);
            Zij.geluid(p, SoundEvents.NOTE_BLOCK_PLING.value(), 1.0F, 1.6F);
        }

        List<Plekken.Plek> ringen = Zij2Plekken.ringen();
        // Tests use mid-body height, so flying through a ring's centre lines up with its middle.
        Vec3 nuPos = p.position().add(0, p.getBbHeight() / 2, 0);
        if (run.ring < ringen.size()) {
            Plekken.Plek ring = ringen.get(run.ring);
            BlockPos c = Plekken.wereld(run.kopie.start(), ring);
            // RAND widens the hit circle. A ring of radius 4 accepts crossings up to 5.5 blocks
            // from its centre.
            if (c != null && door(run.vorige, nuPos, Vec3.atCenterOf(c), ring.as(), ring.straal() + RAND)) {
                run.ring++;
                // Pitch rises with each ring: ring 1 gives 0.86 and ring 10 gives 1.4.
                Zij.geluid(p, SoundEvents.EXPERIENCE_ORB_PICKUP, 1.0F, 0.8F + 0.06F * run.ring);
                level.sendParticles(p, ParticleTypes.HAPPY_VILLAGER, true, false,
                    c.getX() + 0.5, c.getY() + 0.5, c.getZ() + 0.5, 30, 2.0, 2.0, 2.0, 0.1);
                p.sendOverlayMessage(Component.translatable(Q + "ring", run.ring, ringen.size(),
                    Highscores.tijd((int) t)).withStyle(ChatFormatting.YELLOW));
            } else if (t % 4 == 0 && c != null) {
                toonRing(p, level, c, ring.as(), ring.straal());
            }
        } else if (run.kopie.in("finish", p.position(), 1.0)) {
            RUNS.remove(p.getUUID());
            gefinisht(p, (int) t);
            return;
        }
        run.vorige = nuPos;

        // Once per second, while rings remain, the overlay shows progress and elapsed time.
        if (t % 20 == 0 && run.ring < ringen.size()) {
            p.sendOverlayMessage(Component.translatable(Q + "ring", run.ring, ringen.size(), Highscores.tijd((int) t))
                .withStyle(ChatFormatting.YELLOW));
        }
        boolean timeout = t > MAX;
        // A run fails after MAX ticks, or at more than 260 blocks from the copy's centre. It also
        // fails on landing after the first ring and before the last, when not gliding or riding,
        // after 40 ticks, and away from the start.
        if (timeout || p.distanceToSqr(Vec3.atCenterOf(run.kopie.doos().getCenter())) > 260.0 * 260.0
            || p.onGround() && run.ring > 0 && run.ring < ringen.size() && !p.isFallFlying() && !p.isPassenger()
            && t > 40 && !run.kopie.in("start", p.position(), 2.0)) {
            // Te lang bezig, te ver weg, of halverwege geland: run mislukt, terug naar de start.
            RUNS.remove(p.getUUID());
            Zij.melding(p, Q + "mis");
            terugNaarStart(p, run.kopie);
        }
    }

    /**
     * Does nothing when the copy has no start spot.
     */
    private static void terugNaarStart(ServerPlayer p, ZijPlek.Kopie kopie) {
        Vec3 plek = kopie.midden("start");
        if (plek == null) {
            return;
        }
        // The teleport waits 40 ticks. It is skipped if the player died, left, started a new run
        // or changed level in the meantime.
        ZijEvents.later(40, () -> {
            if (!p.isAlive() || p.hasDisconnected() || RUNS.containsKey(p.getUUID())
                || p.level() != kopie.level()) {
                return;
            }
            p.stopFallFlying();
            p.teleportTo(p.level(), plek.x, plek.y, plek.z, Set.of(), p.getYRot(), 0, true);
            p.setDeltaMovement(Vec3.ZERO);
            p.level().sendParticles(p, ParticleTypes.CLOUD, true, false, plek.x, plek.y + 1, plek.z,
                20, 0.5, 0.6, 0.5, 0.02);
            Zij.melding(p, Q + "terug");
        });
    }

    /** Kruist het segment a-b het ringvlak, en ligt het snijpunt binnen de straal van het midden? */
    static boolean door(Vec3 a, Vec3 b, Vec3 midden, @Nullable Direction.Axis as, double straal) {
        // A missing axis counts as X. The ring plane is perpendicular to this axis.
        Direction.Axis ax = as == null ? Direction.Axis.X : as;
        double va = a.get(ax) - midden.get(ax);
        double vb = b.get(ax) - midden.get(ax);
        // No crossing when both ends lie strictly on the same side, or when there is no movement
        // along the axis. The equality check also keeps the division below from being zero. An end
        // lying exactly on the plane counts.
        if (va == vb || Math.signum(va) == Math.signum(vb) && va != 0 && vb != 0) {
            return false;
        }
        // Fraction along a-b where the plane is met. For va = -2 and vb = 1, f = 2/3.
        double f = va / (va - vb);
        Vec3 snij = a.lerp(b, f);
        return snij.distanceToSqr(midden) <= straal * straal;
    }

    /** Toont de volgende ring met end-rod-deeltjes langs de omtrek, alleen voor deze speler. */
    private static void toonRing(ServerPlayer p, ServerLevel level, BlockPos c, @Nullable Direction.Axis as, int straal) {
        Direction.Axis ax = as == null ? Direction.Axis.X : as;
        for (int i = 0; i < 16; i++) {
            double h = 2 * Math.PI * i / 16;
            double u = Math.cos(h) * straal;
            double v = Math.sin(h) * straal;
            double x = c.getX() + 0.5 + (ax == Direction.Axis.X ? 0 : u);
            double y = c.getY() + 0.5 + v;
            double z = c.getZ() + 0.5 + (ax == Direction.Axis.Z ? 0 : (ax == Direction.Axis.X ? u : 0));
            level.sendParticles(p, ParticleTypes.END_ROD, true, false, x, y, z, 1, 0, 0, 0, 0);
        }
    }

    private static void gefinisht(ServerPlayer p, int ticks) {
        int oud = beste(p);
        // A record is the first finish ever, or one strictly faster than the stored time.
        boolean record = oud <= 0 || ticks < oud;
        if (record) {
            GuhQuests.saved(p).putInt(BESTE, ticks);
        }
        // Every finish goes to the board, not only personal records.
        Scorebord.submit(p, BORD, ticks, true);
        Zij.titel(p, Component.translatable(Q + "finish").withStyle(ChatFormatting.GOLD),
            Component.translatable(record ? Q + "finish_record" : Q + "finish_tijd", Highscores.tijd(ticks)),
            4, 60, 10);
        Zij.geluid(p, SoundEvents.PLAYER_LEVELUP, 1.0F, 1.2F);
        p.level().sendParticles(p, ParticleTypes.FIREWORK, true, false, p.getX(), p.getY() + 1, p.getZ(),
            40, 1.0, 1.0, 1.0, 0.15);
        // Announced once, when a time first gets within par. Old 950 and new 880 announces; old
        // 880 and new 850 does not.
        if (ticks <= PAR && (oud <= 0 || oud > PAR)) {
            Zij.stem(p, Q + "naam", Q + "titel", Highscores.tijd(PAR));
        }
        GuhAdvancements.grant(p, "einde2_zij_ringenrace");
    }

    /** Toont (of herschildert) de stand op het scorebord bij de race. */
    static void bord(ServerPlayer p) {
        // Does nothing unless a race copy with a scoreboard spot lies within 48 blocks.
        ZijPlek.Kopie k = ZijPlek.bij(p, S, 48);
        BlockPos b = k == null ? null : k.pos("scorebord");
        if (b == null) {
            return;
        }
        Component tekst = Scorebord.text(p.level().getServer(), Component.translatable(Q + "bord"),
            List.of(BORD), List.of(), Highscores::tijd);
        Scorebord.show(p.level(), new Vec3(b.getX() - 0.6, b.getY() + 1.2, b.getZ() + 0.5), BORD, tekst);
    }

    /** Gooit een lopende run weg. */
    static void vergeet(UUID id) {
        RUNS.remove(id);
    }

    /** De lopende run, of {@code null} voor wie niet in een race zit. */
    @Nullable
    static Run run(UUID id) {
        return RUNS.get(id);
    }
}
