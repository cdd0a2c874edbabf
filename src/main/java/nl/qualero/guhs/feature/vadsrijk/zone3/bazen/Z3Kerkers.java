/*
 * Runs the zone-3 puzzle rooms from a server tick that acts only on even ticks. Each room is set
 * up lazily when a player comes near, and is torn down after 1200 ticks with nobody present. All
 * room state sits in static fields: cannon and ring positions, kettle entities, timers and
 * per-player cooldown maps. The rooms are the foundry (lava lanes), the shed (three levers turn
 * three cannons), the vein run (stand still on the heartbeat), the spore nursery (click kettles
 * out) and the rings (three knobs turn three rings). A room's gate closes when it is set up and
 * opens when its puzzle is solved.
 */
package nl.qualero.guhs.feature.vadsrijk.zone3.bazen;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.bazen.Herstel;
import nl.qualero.guhs.feature.vadsrijk.kern.Element;
import nl.qualero.guhs.feature.vadsrijk.kern.Schade;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Status;
import nl.qualero.guhs.feature.vadsrijk.kern.Statussen;
import nl.qualero.guhs.feature.vadsrijk.kern.Tips;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.Arena;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.Arenas;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.Telegraaf;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.VadsrijkBaas;
import nl.qualero.guhs.feature.vadsrijk.zone3.bazen.werf.Taleggio;

/**
 * Puzzelkamers van zone 3.
 * WERF: de gieterij met lavabanen en de loods met draaibare kanonnen.
 * HART: de aderloop, de sporen-kwekerij met ketels en de draaibare ringen.
 */
public final class Z3Kerkers {
    private Z3Kerkers() {}

    /**
     * Tests only the horizontal WERF rectangle, with inclusive bounds; the y argument plays no
     * part.
     */
    public static boolean inWerf(double x, double y, double z) {
        return x >= Z3BazenPlekken.WERF_X0 && x <= Z3BazenPlekken.WERF_X1
                && z >= Z3BazenPlekken.WERF_Z0 && z <= Z3BazenPlekken.WERF_Z1;
    }

    /**
     * The x and z bounds grow by marge, and the max side gets an extra +1 so a player anywhere on
     * the far block still counts. The y band is fixed at 3 below to 6 above the box, whatever
     * marge is. For example, corners x=10 and x=14 with marge 0 accept 10.0 ≤ x ≤ 15.0.
     */
    private static boolean inBox(ServerPlayer p, BlockPos a, BlockPos b, int marge) {
        return p.getX() >= Math.min(a.getX(), b.getX()) - marge
                && p.getX() <= Math.max(a.getX(), b.getX()) + 1 + marge
                && p.getZ() >= Math.min(a.getZ(), b.getZ()) - marge
                && p.getZ() <= Math.max(a.getZ(), b.getZ()) + 1 + marge
                && p.getY() >= Math.min(a.getY(), b.getY()) - 3
                && p.getY() <= Math.max(a.getY(), b.getY()) + 6;
    }

    /**
     * Compares squared distances to the block's bottom centre, which avoids a square root. The
     * test is strict, so a player exactly r away is outside.
     */
    private static boolean bij(ServerPlayer p, BlockPos c, double r) {
        return p.position().distanceToSqr(Vec3.atBottomCenterOf(c)) < r * r;
    }

    /**
     * Damage is a fraction of the player's own maximum from Spelers.maxVads, so 0.20 always takes
     * a fifth, however strong the player is. The source is null, so no entity is credited.
     */
    private static void kamerSchade(ServerPlayer p, double fractie, Element e, String skill) {
        Schade.doe(new Schade.Klap(null, p, Spelers.maxVads(p) * fractie,
                e, Schade.Soort.WAAR, false, skill));
    }

    // ---- poorten ----

    private static void poort(ServerLevel sl, String key, BlockPos b, boolean dicht) {
        // The gate is a frame 3 wide along x (dx −1..1) and 4 high, starting at b.
        BlockState s = dicht
                ? Z3BazenRegistry.POORT.get().defaultBlockState()
                : Blocks.AIR.defaultBlockState();
        for (int dx = -1; dx <= 1; dx++) for (int dy = 0; dy < 4; dy++) {
            BlockPos q = b.offset(dx, dy, 0);
            BlockState nu = sl.getBlockState(q);
            // Only air or an existing gate block is swapped, so any other block inside the frame
            // is left in place. Each change goes through Herstel.zet under the room's key.
            if (nu.isAir() || nu.is(Z3BazenRegistry.POORT.get()))
                Herstel.zet(sl, key, q, s);
        }
    }

    // ---- tick ----

    static void tick(MinecraftServer server) {
        ServerLevel sl = Vadsrijk.level(server);
        // Odd ticks are skipped. Every room timer therefore adds 2 per call, which keeps it
        // counted in server ticks.
        if (sl == null || server.getTickCount() % 2 != 0) return;
        List<ServerPlayer> spelers = sl.players();
        if (spelers.isEmpty()) return;
        werf(sl, spelers);
        hart(sl, spelers);
    }

    // =========================================================================
    //  WERF
    // =========================================================================

    public static final String H_LOODS = "z3_werf_loods";
    /**
     * Lever offsets from LOODS, one per cannon and in the same order as KANONNEN.
     */
    public static final int[][] HENDELS = {{-4, 0, 0}, {0, 0, 0}, {4, 0, 0}};
    public static final int[][] KANONNEN = {{-4, 0, 5}, {0, 0, 5}, {4, 0, 5}};
    /**
     * Start stands in quarter turns, each 0–3. Stand 0 on all three cannons solves the shed.
     */
    public static final int[] LOODS_START = {1, 3, 2};
    /**
     * The live stands; kept apart from LOODS_START so a setup can copy the start back in.
     */
    private static final int[] kanonStand = LOODS_START.clone();
    private static boolean loodsOpgezet;
    private static boolean loodsOpen;
    /**
     * Ticks since the last player was within 24 blocks of the shed; reaching 1200 resets it.
     */
    private static int loodsLeeg;
    /**
     * One figure per cannon, turned to stand × 90 degrees. A failed spawn leaves it shorter than
     * three.
     */
    private static final List<Z3Figurant> KANON_FIGUREN = new ArrayList<>();

    /**
     * Ticks of foundry occupancy since the last eruption; it only advances while someone is in the
     * foundry.
     */
    private static int gieterijT;

    /**
     * One pass over the players sets the room flags and applies the net. Spectators are skipped,
     * so they neither trigger rooms nor get teleported.
     */
    private static void werf(ServerLevel sl, List<ServerPlayer> spelers) {
        boolean loods = false;
        boolean gieterij = false;
        for (ServerPlayer p : spelers) {
            if (p.isSpectator()) continue;
            // het net: wie binnen de werf tussen y 96 en 150 komt, gaat terug naar de ingang
            if (inWerf(p.getX(), p.getY(), p.getZ()) && p.getY() < 150 && p.getY() > 96) {
                BlockPos in = Z3BazenPlekken.WERF_INGANG;
                // Teleports to the block centre just above the entrance with an empty
                // relative-movement set, keeping the player's rotation. Fall distance is reset so
                // the drop taken so far does no harm on arrival.
                p.teleportTo(sl, in.getX() + 0.5, in.getY() + 0.1, in.getZ() + 0.5,
                        Set.of(), p.getYRot(), p.getXRot(), true);
                p.resetFallDistance();
                p.sendSystemMessage(Component.translatable("vadsrijk.z3bazen.werf.net")
                        .withStyle(ChatFormatting.AQUA));
            }
            // The flags are ORed across players, so one non-spectator nearby is enough to keep a
            // room active.
            loods |= bij(p, Z3BazenPlekken.LOODS, 24);
            gieterij |= inBox(p, Z3BazenPlekken.GIETERIJ_A, Z3BazenPlekken.GIETERIJ_B, 0);
        }

        // gieterij — lavabanen die na een waarschuwing uitbarsten
        if (gieterij && (gieterijT += 2) >= 100) {
            // Erupts every 100 ticks of occupancy. Lanes run along x, one every 4 blocks of z,
            // starting 2 in from z0 and stopping before z1.
            gieterijT = 0;
            BlockPos a = Z3BazenPlekken.GIETERIJ_A, b = Z3BazenPlekken.GIETERIJ_B;
            int x0 = Math.min(a.getX(), b.getX()), x1 = Math.max(a.getX(), b.getX());
            int z0 = Math.min(a.getZ(), b.getZ()), z1 = Math.max(a.getZ(), b.getZ());
            List<Integer> banen = new ArrayList<>();
            // For example, z0=0 and z1=20 give lanes at z 2, 6, 10, 14 and 18.
            for (int z = z0 + 2; z <= z1 - 1; z += 4) banen.add(z);
            // Seeding the shuffle with the game time makes the lane choice repeatable for a given
            // tick.
            Collections.shuffle(banen, new Random(sl.getGameTime()));
            int y = a.getY();
            // Half the lanes erupt, rounded down, with at least one. In the five-lane example that
            // is 2; with a single lane it is 1; with no lanes the sublist is empty.
            for (int z : banen.subList(0, Math.min(banen.size(), Math.max(1, banen.size() / 2)))) {
                final Vec3 va = new Vec3(x0, y, z + 0.5), vb = new Vec3(x1 + 1, y, z + 0.5);
                Telegraaf.lijn(sl, va, vb, 2.4, 40, 0xFF2A2A);
                // The body waits until t reaches 40, the same 40 passed to Telegraaf.lijn, so the
                // hit lands as the warning line ends.
                Z3Scenes.loop(t -> {
                    if (t < 40) return false;
                    for (double x = va.x; x <= vb.x; x += 1.5) {
                        sl.sendParticles(ParticleTypes.LAVA, x, y + 0.3, z + 0.5, 1, 0.3, 0.2, 0.3, 0);
                        sl.sendParticles(ParticleTypes.FLAME, x, y + 0.5, z + 0.5, 2, 0.3, 0.3, 0.3, 0.02);
                    }
                    for (ServerPlayer p2 : sl.players()) {
                        // Hit zone: within 1.3 of the lane's centre in z, half a block past either
                        // end in x, and within 2.5 in y.
                        if (Math.abs(p2.getZ() - (z + 0.5)) < 1.3
                                && p2.getX() >= va.x - 0.5 && p2.getX() <= vb.x + 0.5
                                && Math.abs(p2.getY() - y) < 2.5) {
                            kamerSchade(p2, 0.20, Element.VUUR, "z3_fondue");
                            Statussen.geef(p2, Status.BRANDEND, 60, 3.0, null);
                        }
                    }
                    sl.playSound(null, (va.x + vb.x) / 2, y, z, SoundEvents.LAVA_POP, SoundSource.BLOCKS, 2f, 0.6f);
                    return true;
                });
            }
        }

        // loods-assen
        if (loods) {
            // Any player nearby clears the empty counter, so the 1200 ticks must pass without
            // interruption.
            loodsLeeg = 0;
            if (!loodsOpgezet) loodsOpzetten(sl);
        } else if (loodsOpgezet && (loodsLeeg += 2) >= 1200) {
            // Runs once, because loodsReset clears loodsOpgezet and that stops this branch from
            // repeating.
            loodsReset(sl);
        }
    }

    /**
     * Also called lazily from draaiLoods, so a lever click works even before the tick has set the
     * room up.
     */
    private static void loodsOpzetten(ServerLevel sl) {
        loodsOpgezet = true;
        loodsOpen = false;
        // The stands go back to the start before the levers and figures are built, because both
        // read kanonStand.
        System.arraycopy(LOODS_START, 0, kanonStand, 0, 3);
        Herstel.terug(sl, "z3_werf_loods");
        BlockPos c = Z3BazenPlekken.LOODS;
        for (int i = 0; i < 3; i++) {
            BlockPos h = c.offset(HENDELS[i][0], HENDELS[i][1], HENDELS[i][2]);
            // de machine-stenen blijven; alleen de hendel verschijnt
            BlockState s = sl.getBlockState(h);
            // A lever is only placed on air, a replaceable block or an old lever, so other blocks
            // at that spot survive.
            if (s.isAir() || s.canBeReplaced() || s.getBlock() instanceof Z3Blokken.Hendel)
                Herstel.zet(sl, "z3_werf_loods", h,
                        Z3BazenRegistry.HENDEL.get().defaultBlockState()
                                .setValue(Z3Blokken.Hendel.STAND, kanonStand[i]));
        }
        // Old figures are discarded first so a second setup never leaves duplicate cannons.
        KANON_FIGUREN.forEach(Z3Figurant::discard);
        KANON_FIGUREN.clear();
        for (int i = 0; i < 3; i++) {
            Z3Figurant f = Z3Figurant.maak(sl,
                    Vec3.atBottomCenterOf(c.offset(KANONNEN[i][0], KANONNEN[i][1], KANONNEN[i][2])),
                    kanonStand[i] * 90f, "vr_z3_baas_kanon", "textures/vadsrijk/z3bazen/kanon.png",
                    "vr_z3_baas_kanon", "idle", 1.5f);
            // A null figure is skipped, so KANON_FIGUREN can hold fewer than three entries.
            if (f != null) KANON_FIGUREN.add(f);
        }
        poort(sl, "z3_werf_loods", Z3BazenPlekken.LOODS_POORT, true);
    }

    /**
     * loodsOpen is left as it is here; the next loodsOpzetten clears it.
     */
    private static void loodsReset(ServerLevel sl) {
        loodsOpgezet = false;
        KANON_FIGUREN.forEach(Z3Figurant::discard);
        KANON_FIGUREN.clear();
        Herstel.terug(sl, "z3_werf_loods");
    }

    /**
     * True only when every cannon is at stand 0.
     */
    public static boolean loodsOpgelost() {
        return kanonStand[0] == 0 && kanonStand[1] == 0 && kanonStand[2] == 0;
    }

    /**
     * Returns a copy, so callers cannot change the live stands.
     */
    public static int[] kanonStanden() { return kanonStand.clone(); }

    /** Klik op een hendel: in een baas-arena gaat hij naar de Taleggio, anders draait hij de loods-assen. */
    static void hendel(ServerLevel sl, BlockPos pos, ServerPlayer p) {
        // Arenas are checked first at the block centre. Inside a Taleggio arena the click goes to
        // touw and never reaches the shed logic.
        Arena a = Arenas.op(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
        if (a != null && Arenas.baas(sl, a.id()) instanceof Taleggio t) {
            t.touw(sl, pos, p);
            return;
        }
        BlockPos c = Z3BazenPlekken.LOODS;
        for (int i = 0; i < 3; i++) {
            // Only the three shed lever positions react; a lever elsewhere outside an arena does
            // nothing.
            if (c.offset(HENDELS[i][0], HENDELS[i][1], HENDELS[i][2]).equals(pos)) {
                Tips.toon(p, "vadsrijk.z3bazen.tip.loods");
                draaiLoods(sl, i);
                return;
            }
        }
    }

    /** Een hendel draait zijn eigen kanon en het volgende een kwartslag. */
    public static void draaiLoods(ServerLevel sl, int i) {
        // Sets the room up if needed, which also resets the stands to LOODS_START before this
        // turn.
        if (!loodsOpgezet) loodsOpzetten(sl);
        // Once solved, the levers are locked until the next setup.
        if (loodsOpen) return;
        // Turns cannon i and the next one, with wrap-around: lever 2 turns cannons 2 and 0. From
        // {1,3,2}, three pulls of lever 0 and two of lever 1 reach {0,0,0}.
        for (int k : new int[]{i, (i + 1) % 3}) {
            kanonStand[k] = (kanonStand[k] + 1) % 4;
            // The size check stops an index error when a figure failed to spawn.
            if (k < KANON_FIGUREN.size()) KANON_FIGUREN.get(k).setYRot(kanonStand[k] * 90f);
        }
        BlockPos c = Z3BazenPlekken.LOODS;
        BlockPos h = c.offset(HENDELS[i][0], HENDELS[i][1], HENDELS[i][2]);
        // Only lever i's STAND property is written, and only if a lever block is still there.
        if (sl.getBlockState(h).getBlock() instanceof Z3Blokken.Hendel)
            sl.setBlock(h, sl.getBlockState(h).setValue(Z3Blokken.Hendel.STAND, kanonStand[i]),
                    Block.UPDATE_ALL);
        sl.playSound(null, c, SoundEvents.GRINDSTONE_USE, SoundSource.BLOCKS, 1f, 0.8f);

        // On solving, every cannon figure fires, the gate is blasted open, and players within 30
        // blocks get a message.
        if (loodsOpgelost()) {
            loodsOpen = true;
            for (Z3Figurant f : KANON_FIGUREN) {
                f.anim("1:schiet");
                sl.sendParticles(ParticleTypes.EXPLOSION, f.getX(), f.getY() + 1, f.getZ(), 2, 0.3, 0.3, 0.3, 0);
            }
            sl.playSound(null, c, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.BLOCKS, 2f, 0.9f);
            BlockPos poort = Z3BazenPlekken.LOODS_POORT;
            sl.sendParticles(ParticleTypes.EXPLOSION_EMITTER, poort.getX() + 0.5, poort.getY() + 2,
                    poort.getZ() + 0.5, 1, 0, 0, 0, 0);
            poort(sl, "z3_werf_loods", poort, false);
            for (ServerPlayer q : sl.players()) if (bij(q, c, 30))
                q.sendSystemMessage(Component.translatable("vadsrijk.z3bazen.werf.loods_open")
                        .withStyle(ChatFormatting.GREEN));
        }
    }

    // =========================================================================
    //  HART
    // =========================================================================

    public static final String H_KWEKERIJ = "z3_hart_kwekerij";
    public static final String H_RINGEN = "z3_hart_ringen";

    // hint bij de hoofdpoort van het hart, met een cooldown per speler
    private static final java.util.Map<UUID, Long> HART_HINT = new java.util.HashMap<>();
    /**
     * The hint fires within 10 blocks of HART_INGANG (strictly less) and 6 blocks in y.
     */
    public static final int HART_HINT_STRAAL = 10;
    public static final int HART_HINT_CD = 6000; // ~5min

    /**
     * Stuurt een speler vlak bij de hartingang een hint (met cooldown).
     * Geeft true terug als de hint verstuurd werd.
     */
    public static boolean hartPoort(ServerPlayer p) {
        // This runs every tick for every non-spectator from hart, so the cooldown is what stops it
        // repeating each tick.
        BlockPos g = Z3BazenPlekken.HART_INGANG;
        if (!bij(p, g, HART_HINT_STRAAL) || Math.abs(p.getY() - g.getY()) > 6) return false;
        long nu = p.level().getGameTime();
        Long vorig = HART_HINT.get(p.getUUID());
        // The cooldown applies only when the stored time is not in the future. If the game time is
        // now earlier than the stored value, the hint is sent again.
        if (vorig != null && nu - vorig < HART_HINT_CD && nu >= vorig) return false;
        HART_HINT.put(p.getUUID(), nu);
        p.sendSystemMessage(Component.translatable("vadsrijk.z3bazen.hart.welkom")
                        .withStyle(ChatFormatting.GOLD));
        // The welcome always goes out. The sleeping messages are added only when HART_VERHAAL does
        // not accept the player.
        if (!Z3BazenApi.HART_VERHAAL.test(p)) {
            // verhaal nog niet zo ver: het hart slaapt
            p.sendSystemMessage(Component.translatable("vadsrijk.z3bazen.hart.slaapt")
                    .withStyle(ChatFormatting.LIGHT_PURPLE, ChatFormatting.ITALIC));
            p.sendOverlayMessage(Component.translatable("vadsrijk.z3bazen.hart.slaapt_kort")
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
        }
        return true;
    }

    /**
     * Dropping the entry lets the next approach send the hint straight away.
     */
    public static void vergeetHartHint(net.minecraft.server.level.ServerPlayer p) {
        HART_HINT.remove(p.getUUID());
    }
    /**
     * Where each vein-run player stood at the beat (tick 70), keyed by UUID.
     */
    private static final Map<UUID, Vec3> ADER_STAND = new HashMap<>();
    /**
     * kwekerijOpen marks the nursery solved; ringenOpgezet and ringenOpen play the roles of
     * loodsOpgezet and loodsOpen for the rings.
     */
    private static boolean kwekerijOpen, ringenOpgezet, ringenOpen;
    private static final List<Z3Doel> KETELS = new ArrayList<>();

    /**
     * sporenT counts to the next spore cloud and aderT to the next beat cycle; both count ticks in
     * steps of 2.
     */
    private static int sporenT, aderT;
    private static int kwekerijLeeg, ringenLeeg;

    /**
     * Works like werf: one player pass sets the flags, then each room runs its timer, setup or
     * teardown.
     */
    private static void hart(ServerLevel sl, List<ServerPlayer> spelers) {
        boolean ader = false, kwekerij = false, ringen = false;
        List<ServerPlayer> inAder = new ArrayList<>();

        for (ServerPlayer p : spelers) {
            if (p.isSpectator()) continue;
            boolean inAder2 = inBox(p, Z3BazenPlekken.ADERLOOP_A, Z3BazenPlekken.ADERLOOP_B, 0);
            ader |= inAder2;
            if (inAder2) inAder.add(p);
            hartPoort(p);
            kwekerij |= bij(p, Z3BazenPlekken.KWEKERIJ, 22);
            ringen |= bij(p, Z3BazenPlekken.RINGEN, 22);
        }

        // aderloop: bij de hartslag stilstaan, wie daarna beweegt krijgt schade
        if (ader) {
            // aderT is always even, because it starts at 0 and only moves in steps of 2, so the ==
            // 70 test is always hit on the way to 100.
            aderT += 2;
            // At 70 ticks each player in the box gets 40 ticks of darkness and a heartbeat, and
            // their position is stored.
            if (aderT == 70) for (ServerPlayer p : inAder) {
                p.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 40, 0, false, false));
                Z3Vast.geluid(p, SoundEvents.WARDEN_HEARTBEAT, 2f, 0.6f);
                ADER_STAND.put(p.getUUID(), p.position());
                Tips.toon(p, "vadsrijk.z3bazen.tip.aderloop");
            }
            // At 100 ticks, anyone who moved more than 0.7 blocks from their stored spot takes 15%
            // damage. Players who entered after tick 70 have no stored spot and are spared.
            if (aderT >= 100) {
                aderT = 0;
                for (ServerPlayer p : inAder) {
                    Vec3 v = ADER_STAND.remove(p.getUUID());
                    if (v != null && p.position().distanceTo(v) > 0.7) {
                        kamerSchade(p, 0.15, Element.NATUUR, "z3_aderloop");
                        p.sendOverlayMessage(Component.translatable("vadsrijk.z3bazen.hart.bewogen")
                                .withStyle(ChatFormatting.RED));
                    }
                }
                // Clears spots left by players who left the box before the check.
                ADER_STAND.clear();
            }
        }

        // kwekerij — sporenwolken rond een ketel die nog brandt
        if (kwekerij) {
            kwekerijLeeg = 0;
            // Set up only when there are no kettles and the room is not solved, so a solved
            // nursery is not rebuilt while occupied.
            if (KETELS.isEmpty() && !kwekerijOpen) kwekerijOpzetten(sl);
            // Every 80 ticks a random kettle that is still burning (vads above 0.01) gets a spore
            // cloud. Once none are left, nothing happens.
            if ((sporenT += 2) >= 80) {
                sporenT = 0;
                List<Z3Doel> heel = KETELS.stream().filter(k -> !k.isRemoved() && k.vads() > 0.01).toList();
                if (!heel.isEmpty()) {
                    Z3Doel k = heel.get(sl.getRandom().nextInt(heel.size()));
                    Vec3 v = k.position();
                    Telegraaf.cirkel(sl, v, 4, 30, 0xA040FF);
                    Z3Scenes.loop(t -> {
                        if (t < 30) return false;
                        sl.sendParticles(new DustParticleOptions(0x7A8AA0, 2f), v.x, v.y + 1, v.z,
                                60, 2.0, 0.6, 2.0, 0.02);
                        for (ServerPlayer p2 : sl.players()) {
                            // The distance uses the player's own y, so this is a horizontal radius
                            // of 4, matching the radius-4 warning circle, plus a 3-block y band.
                            if (p2.position().distanceToSqr(v.x, p2.getY(), v.z) < 16
                                    && Math.abs(p2.getY() - v.y) < 3) {
                                kamerSchade(p2, 0.10, Element.WATER, "z3_sporen");
                                Statussen.geef(p2, Status.GESPOREN, 80, 3.0, null);
                            }
                        }
                        return true;
                    });
                }
            }
        } else if ((!KETELS.isEmpty() || kwekerijOpen) && (kwekerijLeeg += 2) >= 1200) {
            // After 1200 empty ticks the kettles are discarded and the room is fully restored,
            // even if it was solved.
            KETELS.forEach(Z3Doel::discard);
            KETELS.clear();
            kwekerijOpen = false;
            Herstel.terug(sl, "z3_hart_kwekerij");
        }

        // ringen
        if (ringen) {
            ringenLeeg = 0;
            if (!ringenOpgezet) ringenOpzetten(sl);
        } else if (ringenOpgezet && (ringenLeeg += 2) >= 1200) {
            ringenOpgezet = false;
            ringenTerug(sl);
        }
    }

    // ---- kwekerij ----

    private static void kwekerijOpzetten(ServerLevel sl) {
        // Calls Herstel.terug for the nursery first, so a rebuild starts from the restored room.
        Herstel.terug(sl, "z3_hart_kwekerij");
        kwekerijOpen = false;
        // gedeelde houder: een klik op een ketel brandt hem verder leeg
        Z3Doel.Doelhouder kamer = new Z3Doel.Doelhouder() {
            // One holder object is shared by every kettle. Any player may hit a kettle,
            // destruction does nothing, and a use goes to brand.
            @Override public boolean magRaken(Player p) { return true; }
            @Override public void kapot(Z3Doel d, @Nullable LivingEntity bron) {}
            @Override public void gebruikt(Z3Doel d, ServerPlayer p) { brand(sl, d, p); }
            @Override public boolean bestaat() { return true; }
        };
        // Creates one kettle per entry in KWEKERIJ_KETELS, placed relative to KWEKERIJ and given
        // its index. A null from create is skipped, so fewer kettles can exist.
        for (int i = 0; i < Z3BazenPlekken.KWEKERIJ_KETELS.length; i++) {
            Z3Doel k = Z3BazenRegistry.KETEL.get().create(sl, EntitySpawnReason.EVENT);
            if (k == null) continue;
            k.koppel(kamer, i, 49, 3.0, Vec3.atBottomCenterOf(
                    Z3BazenPlekken.op(Z3BazenPlekken.KWEKERIJ, Z3BazenPlekken.KWEKERIJ_KETELS[i])));
            k.zetRaakbaar(false); // alleen via klikken te branden
            sl.addFreshEntity(k);
            KETELS.add(k);
        }
        poort(sl, "z3_hart_kwekerij", Z3BazenPlekken.KWEKERIJ_POORT, true);
    }

    private static final java.util.Map<UUID, Long> KLIK_CD = new java.util.HashMap<>();

    /**
     * Each accepted click burns 1 off the kettle's vads. A kettle counts as out at 0.01 or below.
     */
    public static void brand(ServerLevel sl, Z3Doel k, ServerPlayer p) {
        // klik-cooldown per speler
        long nu = sl.getGameTime();
        // Clicks are ignored during the player's cooldown and on a kettle that is already out.
        if (nu < KLIK_CD.getOrDefault(p.getUUID(), 0L) || k.vads() <= 0.01) return;
        // The next click is allowed 20 game ticks later. The map is shared across all kettles, so
        // the cooldown is per player, not per kettle.
        KLIK_CD.put(p.getUUID(), nu + 20);
        Tips.toon(p, "vadsrijk.z3bazen.tip.ketel");
        k.zetVads(k.vads() - 1);
        sl.sendParticles(ParticleTypes.FLAME, k.getX(), k.getY() + 1.2, k.getZ(), 20, 0.4, 0.4, 0.4, 0.03);
        sl.playSound(null, k.blockPosition(), SoundEvents.FIRECHARGE_USE, SoundSource.BLOCKS, 1f, 1f);
        // A spent kettle stays in KETELS but is made invisible, so the all-out check below still
        // counts it.
        if (k.vads() <= 0.01) {
            // ketel gedoofd
            Z3Baas.pluis(sl, k.position().add(0, 1, 0), 1.2, 1.4);
            k.setInvisible(true);
            p.sendOverlayMessage(Component.translatable("vadsrijk.z3bazen.hart.ketel_uit").withStyle(ChatFormatting.GREEN));
            // The gate opens only when every kettle in the list is out.
            if (KETELS.stream().allMatch(x -> x.vads() <= 0.01)) {
                kwekerijOpen = true;
                poort(sl, "z3_hart_kwekerij", Z3BazenPlekken.KWEKERIJ_POORT, false);
                for (ServerPlayer q : sl.players()) if (bij(q, Z3BazenPlekken.KWEKERIJ, 30))
                    q.sendSystemMessage(Component.translatable("vadsrijk.z3bazen.hart.kwekerij_open")
                            .withStyle(ChatFormatting.GREEN));
            }
        }
    }

    /**
     * Returns the live list, not a copy.
     */
    public static List<Z3Doel> ketels() { return KETELS; }
    public static boolean kwekerijOpen() { return kwekerijOpen; }

    // ---- ringen ----

    public static BlockPos knop(int i) {
        // Knobs stand in a row 3 blocks beyond the outer ring in +x, at z offsets −2, 0 and +2 for
        // i = 0, 1, 2.
        return Z3BazenPlekken.RINGEN.offset(Z3BazenPlekken.RING_STRALEN[2] + 3, 0, -2 + 2 * i);
    }

    /** De nerf op ring `ring` in stand `stand` (acht standen per ring). */
    private static BlockPos nerf(int ring, int stand) {
        // Each step is 45 degrees. For example, stand 2 gives 90 degrees and an offset of (0, −1,
        // r), because cos rounds to 0. Stand 0 lies on +x.
        double a = stand * Math.PI / 4;
        double r = Z3BazenPlekken.RING_STRALEN[ring];
        return Z3BazenPlekken.RINGEN.offset((int) Math.round(Math.cos(a) * r), -1,
                (int) Math.round(Math.sin(a) * r));
    }

    /**
     * Start stands in eighths of a turn; stand 0 on all three rings solves the room.
     */
    public static final int[] RINGEN_START = {3, 5, 2};
    private static final int[] ringStand = RINGEN_START.clone();

    private static void ringenOpzetten(ServerLevel sl) {
        ringenOpgezet = true;
        ringenOpen = false;
        System.arraycopy(RINGEN_START, 0, ringStand, 0, 3);
        // Calls ringenTerug before placing new nerfs and knobs.
        ringenTerug(sl);
        for (int i = 0; i < 3; i++) {
            BlockPos k = knop(i);
            BlockState s = sl.getBlockState(k);
            if (s.isAir() || s.canBeReplaced() || s.getBlock() instanceof Z3Blokken.Ringknop)
                Herstel.zet(sl, "z3_hart_ringen", k,
                        Z3BazenRegistry.RINGKNOP.get().defaultBlockState()
                                .setValue(Z3Blokken.Ringknop.STAND, ringStand[i]));
            // Each ring's nerf has its own key ending in the ring index, so draaiRing can restore
            // just that one block.
            Herstel.zet(sl, "z3_hart_ringen_" + i, nerf(i, ringStand[i]), Z3BazenRegistry.NERF.get().defaultBlockState());
        }
        poort(sl, "z3_hart_ringen", Z3BazenPlekken.RINGEN_POORT, true);
    }

    /**
     * True only when every ring is at stand 0, meaning every nerf lies on the +x axis.
     */
    public static boolean ringenOpgelost() {
        return ringStand[0] == 0 && ringStand[1] == 0 && ringStand[2] == 0;
    }

    public static int[] ringStanden() { return ringStand.clone(); }

    /**
     * Only the three knob positions from knop react.
     */
    static void ringknop(ServerLevel sl, BlockPos pos, ServerPlayer p) {
        for (int i = 0; i < 3; i++) if (knop(i).equals(pos)) {
            Tips.toon(p, "vadsrijk.z3bazen.tip.ringen");
            draaiRing(sl, i);
            return;
        }
    }

    /** Een knop draait zijn eigen ring en de volgende ring een stand verder. */
    public static void draaiRing(ServerLevel sl, int i) {
        // As with the shed, a click sets the rings up if needed and does nothing once they are
        // solved.
        if (!ringenOpgezet) ringenOpzetten(sl);
        if (ringenOpen) return;
        for (int k : new int[]{i, (i + 1) % 3}) {
            // For each of the two rings, its old nerf is restored before the stand moves and the
            // new nerf is placed. Ring i and the next one turn, with wrap-around.
            Herstel.terug(sl, "z3_hart_ringen_" + k);
            ringStand[k] = (ringStand[k] + 1) % 8;
            // From {3,5,2}, five presses of knob 0 and six of knob 1 reach {0,0,0}.
            Herstel.zet(sl, "z3_hart_ringen_" + k, nerf(k, ringStand[k]), Z3BazenRegistry.NERF.get().defaultBlockState());
            BlockPos kb = knop(k);
            if (sl.getBlockState(kb).getBlock() instanceof Z3Blokken.Ringknop)
                sl.setBlock(kb, sl.getBlockState(kb).setValue(Z3Blokken.Ringknop.STAND, ringStand[k]),
                        Block.UPDATE_ALL);
        }
        sl.playSound(null, Z3BazenPlekken.RINGEN, SoundEvents.WOOD_PLACE, SoundSource.BLOCKS, 1.5f, 0.6f);
        if (ringenOpgelost()) {
            ringenOpen = true;
            Vec3 c = Vec3.atBottomCenterOf(Z3BazenPlekken.RINGEN);
            // The dust runs along +x from the centre to the outer radius, the line all nerfs share
            // at stand 0.
            for (double s = 0; s <= Z3BazenPlekken.RING_STRALEN[2]; s += 0.5)
                sl.sendParticles(new DustParticleOptions(0xFF5FC8, 2f), c.x + s, c.y + 0.2, c.z, 3, 0.1, 0.2, 0.1, 0);
            sl.playSound(null, Z3BazenPlekken.RINGEN, SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.BLOCKS, 2f, 1f);
            poort(sl, "z3_hart_ringen", Z3BazenPlekken.RINGEN_POORT, false);
            for (ServerPlayer q : sl.players()) if (bij(q, Z3BazenPlekken.RINGEN, 30))
                q.sendSystemMessage(Component.translatable("vadsrijk.z3bazen.hart.ringen_open")
                        .withStyle(ChatFormatting.GREEN));
        }
    }

    // ---- gedeeld ----

    /** Standen na een druk op knop `i`, zonder de wereld te veranderen. */
    public static int[] druk(int[] stand, int i, int stappen) {
        // Works on a copy. stappen is 4 for the shed and 8 for the rings; for example,
        // druk({1,3,2}, 2, 4) gives {2,3,3}, with wrap-around to index 0.
        int[] s = stand.clone();
        s[i] = (s[i] + 1) % stappen;
        s[(i + 1) % s.length] = (s[(i + 1) % s.length] + 1) % stappen;
        return s;
    }

    /** Zet alle kerkers terug. */
    public static void reset(ServerLevel sl) {
        // Restores the shed, the nursery and the rings. ringenOpen is left as it is here; the next
        // ringenOpzetten clears it.
        loodsReset(sl);
        KETELS.forEach(Z3Doel::discard);
        KETELS.clear();
        kwekerijOpen = false;
        Herstel.terug(sl, "z3_hart_kwekerij");
        ringenOpgezet = false;
        ringenTerug(sl);
    }

    /**
     * Restores the shared ring key and then each ring's own nerf key.
     */
    private static void ringenTerug(ServerLevel sl) {
        Herstel.terug(sl, "z3_hart_ringen");
        for (int i = 0; i < 3; i++) Herstel.terug(sl, "z3_hart_ringen_" + i);
    }

    /**
     * Passes straight through to Arenas.baas for the given arena id and can return null.
     */
    @Nullable
    static VadsrijkBaas baas(ServerLevel sl, String arena) { return Arenas.baas(sl, arena); }
}
