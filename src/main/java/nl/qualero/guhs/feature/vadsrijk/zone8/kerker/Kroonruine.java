package nl.qualero.guhs.feature.vadsrijk.zone8.kerker;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.Arenas;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.VadsrijkBaas;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.Spawners;
import nl.qualero.guhs.feature.vadsrijk.npc.Quest;
import nl.qualero.guhs.feature.vadsrijk.npc.QuestMotor;
import nl.qualero.guhs.feature.vadsrijk.npc.Questlog;
import nl.qualero.guhs.feature.vadsrijk.npc.Quests;
import nl.qualero.guhs.feature.vadsrijk.zone8.Z8Deuren;
import nl.qualero.guhs.feature.vadsrijk.zone8.bazen.Z8Baas;
import nl.qualero.guhs.feature.vadsrijk.zone8.bazen.Z8BazenPlekken;
import nl.qualero.guhs.feature.vadsrijk.zone8.bazen.Z8Zit;
import nl.qualero.guhs.world.TikWacht;

/// De Kroonruine: deuren, lift, stoelen en spawners van de Z8-kerker.
///
/// DEUREN op klik. [POORT] volgt de kerker-toegang ([Z8KerkerToegang]); de deuren bij
/// de Deurwachters en de Kruimelwacht staan open zolang hun baas verslagen is, en laten
/// daarna door wie die baas het laatste uur versloeg.
///
/// LIFT: wie even op de lift staat gaat naar boven; luik en vat brengen je terug naar beneden.
public final class Kroonruine {

    private Kroonruine() {
    }

    /** Een deur en wie er door mag.
     * @param van,tot   de blok-doos
     * @param arena     open zolang die arena verslagen is en de baas nog niet terug; `null`
     * = de kerker-toegang ([Z8KerkerToegang])
     * @param voor,achter punten aan weerszijden van de deur: wie aan de [voor]-kant klikt
     * gaat naar [achter], en andersom
     * @param opent     beschrijving van wat de deur opent
     */
    public record Deur(String id, BlockPos van, BlockPos tot, @Nullable String arena,
                       BlockPos voor, BlockPos achter, String opent) {
        /** Bloklocatie binnen de doos. */
        public boolean heeft(BlockPos p) {
            return p.getX() >= van.getX() && p.getX() <= tot.getX()
                && p.getY() >= van.getY() && p.getY() <= tot.getY()
                && p.getZ() >= van.getZ() && p.getZ() <= tot.getZ();
        }

        /** Staat [v] aan de [voor]-kant van het deurvlak (horizontaal gemeten)? */
        public boolean vooraan(Vec3 v) {
            // m is the centre of the door box. n points horizontally from achter to voor. A
            // positive dot product means the voor side; a point exactly on the door plane counts
            // as the achter side. For NA_U, n = (0,0,-5) and m.z = -298.5, so a player at z -301
            // gives 12.5, which is the voor side.
            Vec3 m = Vec3.atCenterOf(van).add(Vec3.atCenterOf(tot)).scale(0.5);
            Vec3 n = Vec3.atCenterOf(voor).subtract(Vec3.atCenterOf(achter)).multiply(1, 0, 1);
            return v.subtract(m).dot(n) > 0;
        }
    }

    public static final Deur POORT = new Deur("z8_kerker_poort",
        new BlockPos(5325, 60, -313), new BlockPos(5325, 62, -311),
        null, Z8KerkerPlekken.POORT_VOOR, Z8KerkerPlekken.POORT_ACHTER,
        "hq05 aangenomen (z8_kerker:open): klik; van binnen altijd");
    /** Bij de Deurwachters. */
    public static final Deur NA_U = new Deur("z8_kerker_deur_na_u",
        new BlockPos(5284, 49, -299), new BlockPos(5286, 51, -299),
        "z8kerker:deurwachters", new BlockPos(5285, 49, -302), new BlockPos(5285, 49, -297),
        "De Deurwachters opgevrolijkt (open tot ze terug zijn; daarna klik wie ze het laatste uur had)");
    /** Bij de Kruimelwacht. */
    public static final Deur KRUIMELS = new Deur("z8_kerker_deur_kruimels",
        new BlockPos(5298, 40, -258), new BlockPos(5298, 42, -256),
        "z8kerker:kruimels", new BlockPos(5295, 40, -257), new BlockPos(5300, 40, -257),
        "De Kruimelwacht opgevrolijkt (open tot hij terug is; daarna klik wie hem het laatste uur had)");

    /** De kerkerdeuren. */
    public static final List<Deur> DEUREN = List.of(POORT, NA_U, KRUIMELS);

    /** Het laatste-uur-venster. */
    public static final int RUN_TICKS = 72_000;

    /** Eerder gezette stand per deur: `null` = nooit gezet. Transient. */
    static final Map<String, Boolean> STAAT = new ConcurrentHashMap<>();
    /** Per speler: arena → speltijd van de val. */
    static final Map<UUID, Map<String, Long>> VERSLAGEN = new ConcurrentHashMap<>();
    /** Hoelang iemand op de lift staat (in tick-rondes); transient. */
    private static final Map<UUID, Integer> LIFT_T = new ConcurrentHashMap<>();
    /** Laatste hint bij de poort per speler. Transient. */
    private static final Map<UUID, Long> HINT = new ConcurrentHashMap<>();

    static void registreer() {
        for (Deur d : DEUREN) {
            // Only a door without an arena (the POORT) is registered with the last flag true.
            Z8Deuren.voeg(d.id(), d.van(), d.tot(), d.opent(), d.arena() == null);
        }
        TikWacht.post("Z8Kroonruine", e -> {
            ServerLevel sl = Vadsrijk.level(e.getServer());
            if (sl != null) {
                tick(sl);
            }
        });
        NeoForge.EVENT_BUS.addListener(Kroonruine::klik);
        spawners();
    }

    // DEUREN

    /** Blok voor een dichte deur: het middelste blok is gestript hout, de rest planken. */
    static BlockState deurBlok(Deur d, BlockPos p) {
        // The doubling avoids integer division: the middle X/Z exists only when van+tot is even.
        // For POORT, z -313 + -311 = -624 = -312 * 2. A box with an even width has no middle block
        // and is all planks.
        boolean midden = p.getY() == d.van().getY() + 1
            && p.getX() * 2 == d.van().getX() + d.tot().getX()
            && p.getZ() * 2 == d.van().getZ() + d.tot().getZ();
        return midden ? Blocks.STRIPPED_DARK_OAK_WOOD.defaultBlockState()
            : Blocks.DARK_OAK_PLANKS.defaultBlockState();
    }

    /** Staat de deur open? Een open deur is lucht, dus alleen het [Deur#van]-blok telt. */
    public static boolean open(Deur d, ServerLevel sl) {
        return sl.getBlockState(d.van()).isAir();
    }

    /** Open of dicht. {@code false} als er bij dichtdoen iemand in de deuropening staat. */
    public static boolean zet(ServerLevel sl, Deur d, boolean open) {
        AABB doos = AABB.encapsulatingFullBlocks(d.van(), d.tot());
        // A living, non-spectator entity within 0.35 of the opening blocks closing, so nobody is
        // walled in. STAAT is then left untouched, so deuren retries on the next round.
        if (!open && !sl.getEntitiesOfClass(LivingEntity.class, doos.inflate(0.35),
            e -> e.isAlive() && !e.isSpectator()).isEmpty()) {
            return false;
        }
        for (BlockPos p : BlockPos.betweenClosed(d.van(), d.tot())) {
            BlockState s = sl.getBlockState(p);
            BlockState wil = open ? Blocks.CAVE_AIR.defaultBlockState() : deurBlok(d, p);
            // Only blocks not yet in the wanted state are changed. Closing fills air only and
            // leaves other non-air blocks as they are.
            if (open ? !s.isAir() : s.isAir()) {
                // immutable() because betweenClosed hands out one reused mutable position.
                sl.setBlock(p.immutable(), wil, 2);
            }
        }
        STAAT.put(d.id(), open);
        return true;
    }

    /** Is de baas van [arena] weg en loopt de respawn-tijd nog? */
    static boolean verslagenNu(ServerLevel sl, String arena) {
        VadsrijkBaas b = Arenas.baas(sl, arena);
        // Returns false while a boss is present, even if a respawn time is set.
        return b == null && Arenas.respawnOp(arena) > sl.getGameTime();
    }

    /** Spiegelt baas-staat op de deuren; geluid alleen bij een wissel na een eerder gezette stand. */
    static void deuren(ServerLevel sl) {
        for (Deur d : DEUREN) {
            // The POORT has no arena and is skipped here, so its blocks are never changed by this
            // loop. Doors in unloaded chunks wait.
            if (d.arena() == null || !sl.isLoaded(d.van())) {
                continue;
            }
            boolean wil = verslagenNu(sl, d.arena());
            Boolean is = STAAT.get(d.id());
            // On the first round after start (is == null) the wanted state is always applied, but
            // silently. Sound plays only on a real change.
            if (is != null && is == wil) {
                continue;
            }
            boolean gedaan = zet(sl, d, wil);
            if (gedaan && is != null) {
                Vec3 m = Vec3.atCenterOf(d.van()).add(Vec3.atCenterOf(d.tot())).scale(0.5);
                sl.playSound(null, m.x, m.y, m.z,
                    wil ? SoundEvents.WOODEN_DOOR_OPEN : SoundEvents.WOODEN_DOOR_CLOSE,
                    SoundSource.BLOCKS, 2F, 0.6F);
            }
        }
    }

    // LAATSTE UUR

    /** Stempel wie een baas versloeg. */
    public static void verslagen(ServerLevel sl, String arena, Iterable<ServerPlayer> wie) {
        for (ServerPlayer p : wie) {
            VERSLAGEN.computeIfAbsent(p.getUUID(), k -> new HashMap<>()).put(arena, sl.getGameTime());
        }
    }

    /** Mag {@code p} door deze deur?
     * De poort volgt de kerker-toegang. Een baasdeur: in creative, als je al eens binnen
     * geweest bent, of als je de baas binnen [RUN_TICKS] hebt verslagen. */
    public static boolean magDoor(ServerPlayer p, Deur d) {
        if (d.arena() == null) {
            return Z8KerkerToegang.mag(p);
        }
        if (p.isCreative() || Z8KerkerToegang.geweest(p)) {
            return true;
        }
        Long t = VERSLAGEN.getOrDefault(p.getUUID(), Map.of()).get(d.arena());
        // The window is inclusive: 72,000 ticks is one hour at 20 ticks per second, and a kill
        // exactly that long ago still counts. getOrDefault with Map.of() avoids creating an entry
        // for players with no kills.
        return t != null && p.level().getGameTime() - t <= RUN_TICKS;
    }

    /** Door/terug als [p] klikt. */
    public static boolean doorDeur(ServerLevel sl, ServerPlayer p, Deur d) {
        boolean vooraan = d.vooraan(p.position());
        // Only the voor side is checked, so anyone at the achter side can always go back out.
        if (vooraan && !magDoor(p, d)) {
            // Strips the "z8_kerker_" prefix: "z8_kerker_deur_na_u" gives the key
            // "...deur.dicht.deur_na_u". Every door id must start with that prefix.
            p.sendSystemMessage(Component.translatable("vadsrijk.z8kerker.deur.dicht."
                + d.id().substring("z8_kerker_".length())).withStyle(ChatFormatting.GRAY));
            sl.playSound(null, d.van(), SoundEvents.CHEST_LOCKED, SoundSource.BLOCKS, 1F, 0.7F);
            return false;
        }
        naar(sl, p, vooraan ? d.achter() : d.voor(), p.getYRot(),
            vooraan ? "vadsrijk.z8kerker.deur.in" : "vadsrijk.z8kerker.deur.uit");
        return true;
    }

    // KLIK-HANDLER

    /** Klikken op deuren, het liftluik/-vat en de stoelen in de kerker. */
    static void klik(PlayerInteractEvent.RightClickBlock e) {
        if (!(e.getEntity() instanceof ServerPlayer p) || !(p.level() instanceof ServerLevel sl)
            || !Vadsrijk.in(sl)) {
            return;
        }
        BlockPos b = e.getPos();
        // A cheap coordinate filter before any other work. Clicks outside this box are never
        // cancelled.
        if (b.getX() < 5270 || b.getX() > 5390
            || b.getZ() < -360 || b.getZ() > -240
            || b.getY() > 66) {
            return;
        }
        // alleen de hoofdhand: anders telt deze klik twee keer
        if (e.getHand() != InteractionHand.MAIN_HAND) {
            return;
        }

        for (Deur d : DEUREN) {
            if (d.heeft(b)) {
                // Cancelling stops the normal interaction, such as placing a block against the
                // door.
                e.setCanceled(true);
                doorDeur(sl, p, d);
                return;
            }
        }

        if (b.equals(Z8KerkerPlekken.LIFT_LUIK) || b.equals(Z8KerkerPlekken.LIFT_VAT)) {
            e.setCanceled(true);
            // The lift down is only for players who have been inside before.
            if (Z8KerkerToegang.geweest(p)) {
                naar(sl, p, Z8KerkerPlekken.LIFT.south(3), 0F, "vadsrijk.z8kerker.lift.neer");
            } else {
                p.sendSystemMessage(Component.translatable("vadsrijk.z8kerker.lift.soep")
                    .withStyle(ChatFormatting.GRAY));
            }
            return;
        }

        // stoelen: alleen trappen op de hoogte van de HAL en op een stoelplek
        if (b.getY() == Z8KerkerPlekken.HAL.getY()
            && sl.getBlockState(b).getBlock() instanceof StairBlock) {
            for (int i = 0; i < Z8KerkerPlekken.STOELEN.size(); i++) {
                int[] o = Z8KerkerPlekken.STOELEN.get(i);
                // Each STOELEN entry is a {dx, dz} offset from HAL, and its index is the chair
                // number.
                if (b.equals(Z8KerkerPlekken.HAL.offset(o[0], 0, o[1]))) {
                    e.setCanceled(true);
                    stoel(sl, p, i);
                    return;
                }
            }
        }
    }

    // STOELEN

    /** Is de kerker in hq05 klaar maar de tafel nog niet? */
    public static boolean tafelStap(ServerPlayer p) {
        if (!Questlog.actief(p, "z8_hq05_ronde_tafel")) {
            return false;
        }
        Quest q = Quests.alle().get("z8_hq05_ronde_tafel");
        boolean kerker = false;
        // tafel starts true and kerker false, so a quest without both goals, or a missing quest,
        // never counts as the table step.
        boolean tafel = true;
        for (int i = 0; q != null && i < q.doelen().size(); i++) {
            String doel = q.doelen().get(i).doel();
            if ("z8:kerker_klaar".equals(doel)) {
                kerker = Questlog.doelKlaar(p, q, i);
            } else if ("z8:tafel".equals(doel)) {
                tafel = Questlog.doelKlaar(p, q, i);
            }
        }
        return kerker && !tafel;
    }

    /** Op stoel [i] gaan zitten, met het gezicht naar het midden van de HAL. Niet terwijl het
     * Harnas wakker is; in de tafelstap van hq05 speelt in plaats daarvan de tafelscène. */
    static void stoel(ServerLevel sl, ServerPlayer p, int i) {
        // instanceof also rejects a null boss, so a missing Harnas allows sitting.
        if (Arenas.baas(sl, "z8kerker:harnas") instanceof Z8Baas b && b.wakker()) {
            return;
        }
        BiConsumer<ServerPlayer, String> scene = QuestMotor.ACTIES.get("z8_scene");
        if (tafelStap(p) && scene != null) {
            scene.accept(p, "tafel");
            return;
        }
        Vec3 v = Z8KerkerPlekken.stoel(i);
        Vec3 m = Vec3.atBottomCenterOf(Z8KerkerPlekken.HAL);
        // Minecraft yaw 0 faces +Z. A chair 5 blocks north of the hall centre gives atan2(0, 5) =
        // 0, facing south toward the hall. A chair 5 blocks west gives -90, facing east.
        float yaw = (float) Math.toDegrees(Math.atan2(-(m.x - v.x), m.z - v.z));
        // The exit point lies 1.4 blocks further out from the centre than the chair.
        Vec3 weg = v.add(v.subtract(m).normalize().scale(1.4));
        if (Z8Zit.zit(sl, p, v.add(0, 0.35, 0), yaw, weg.add(0, 0.1, 0), null) != null) {
            // Chairs 4 and above share the key ".4".
            p.sendOverlayMessage(Component.translatable("vadsrijk.z8kerker.stoel." + Math.min(i, 4))
                .withStyle(ChatFormatting.GOLD));
        }
    }

    /** Verplaatst [p] naar [b] met deurgeluid en optioneel een melding. */
    static void naar(ServerLevel sl, ServerPlayer p, BlockPos b, float yaw, @Nullable String key) {
        sl.getChunk(b);
        sl.playSound(null, p.blockPosition(), SoundEvents.WOODEN_DOOR_OPEN, SoundSource.PLAYERS, 1F, 0.7F);
        // Dismount first, so a seated player is moved themselves and does not carry a seat along.
        p.stopRiding();
        // +0.5 centres the player on the block and +0.05 lifts them just off the floor. An empty
        // relative set means absolute coordinates.
        p.teleportTo(sl, b.getX() + 0.5, b.getY() + 0.05, b.getZ() + 0.5, Set.of(), yaw, p.getXRot(), true);
        // Clears fall distance so a teleport down does not end in fall damage.
        p.resetFallDistance();
        if (key != null) {
            p.sendOverlayMessage(Component.translatable(key).withStyle(ChatFormatting.LIGHT_PURPLE));
        }
    }

    // TICK

    /** Elke 10 ticks, alleen als er iemand in de buurt is: bouwen, toegang bewaken,
     * poorthint, lift en deuren. */
    static void tick(ServerLevel sl) {
        long nu = sl.getGameTime();
        // Runs on ticks 3, 13, 23 and so on. The lift and hint counters below count these rounds,
        // not single ticks.
        if (nu % 10 != 3) {
            return;
        }
        boolean iemand = false;
        for (ServerPlayer p : sl.players()) {
            // This box is 48 blocks wider on each side than the click filter in klik.
            if (p.getX() > 5222 && p.getX() < 5438 && p.getZ() > -408 && p.getZ() < -192) {
                iemand = true;
                break;
            }
        }
        // Without these three chunks loaded, nothing runs this round, including the building and
        // the doors.
        if (!iemand || !sl.isLoaded(Z8KerkerPlekken.POORT_VOOR) || !sl.isLoaded(Z8KerkerPlekken.MARKER)
            || !sl.isLoaded(Z8KerkerPlekken.ZAAL_B)) {
            return;
        }
        if (!KroonBouw.gebouwd(sl)) {
            KroonBouw.bouw(sl, false);
        }
        for (ServerPlayer p : sl.players()) {
            if (p.isSpectator()) {
                continue;
            }
            boolean binnen = Z8KerkerPlekken.in(p.getX(), p.getY(), p.getZ());
            // Players inside without access are put outside the poort. Yaw 90 faces west (-X).
            if (binnen && !Z8KerkerToegang.mag(p)) {
                naar(sl, p, Z8KerkerPlekken.POORT_VOOR, 90F, "vadsrijk.z8kerker.eruit");
                continue;
            }
            // A squared distance below 9 means within 3 blocks.
            if (!binnen && p.position().distanceToSqr(Vec3.atBottomCenterOf(Z8KerkerPlekken.POORT_VOOR)) < 9) {
                Long vorig = HINT.get(p.getUUID());
                // hoogstens elke 100 ticks; ook opnieuw als de speltijd terugliep
                if (vorig == null || nu - vorig > 100 || nu < vorig) {
                    HINT.put(p.getUUID(), nu);
                    p.sendOverlayMessage(Component.translatable(Z8KerkerToegang.mag(p)
                            ? "vadsrijk.z8kerker.poort.hint" : "vadsrijk.z8kerker.poort.hint.dicht")
                        .withStyle(ChatFormatting.GRAY));
                }
            }
            if (binnen) {
                lift(sl, p);
                if (nlBinnen(p)) {
                    p.sendSystemMessage(Component.translatable("vadsrijk.z8kerker.binnen")
                        .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
                }
            }
        }
        deuren(sl);
    }

    /** {@code true} alleen de eerste keer dat [p] binnen is. */
    private static boolean nlBinnen(ServerPlayer p) {
        // Set.add returns false once the key is present, so the message shows only while the key
        // is absent.
        return Spelers.data(p).gezien.add("z8kerker:binnen");
    }

    // LIFT

    /** Wie op de lift blijft staan krijgt eerst een hint en gaat na vier rondes naar boven. */
    static void lift(ServerLevel sl, ServerPlayer p) {
        Vec3 l = Vec3.atBottomCenterOf(Z8KerkerPlekken.LIFT);
        // Within 2 blocks vertically and a horizontal radius of 1.8 (1.8² = 3.24).
        if (Math.abs(p.getY() - l.y) < 2 && p.position().distanceToSqr(l.x, p.getY(), l.z) < 3.24) {
            // At 10 ticks per round: the hint comes on the first round, and the ride up on the
            // fourth, about 30 ticks later. Stepping off resets the count.
            int t = LIFT_T.merge(p.getUUID(), 1, Integer::sum);
            if (t == 1) {
                p.sendOverlayMessage(Component.translatable("vadsrijk.z8kerker.lift.hint")
                    .withStyle(ChatFormatting.GOLD));
                sl.playSound(null, p.blockPosition(), SoundEvents.CHAIN_PLACE, SoundSource.BLOCKS, 1F, 0.8F);
            } else if (t >= 4) {
                LIFT_T.remove(p.getUUID());
                naar(sl, p, boven(sl), 0F, "vadsrijk.z8kerker.lift.boven");
            }
        } else {
            LIFT_T.remove(p.getUUID());
        }
    }

    /** Het landingspunt boven, op de grond bij [Z8KerkerPlekken#BOVEN]. */
    static BlockPos boven(ServerLevel sl) {
        sl.getChunk(Z8KerkerPlekken.BOVEN);
        return Z8BazenPlekken.opDeGrond(sl, Z8KerkerPlekken.BOVEN);
    }

    /** De harnasje-spawners in de kerker. */
    private static void spawners() {
        s("z8kerker:trap_west#harnasje", new BlockPos(5312, 54, -312), 2, 2, 78, 79, 51, 58);
        s("z8kerker:trap_zuid#harnasje", new BlockPos(5285, 44, -284), 2, 2, 78, 79, 40, 48);
        s("z8kerker:wachtrij#harnasje", new BlockPos(5316, 33, -257), 2, 2, 79, 80, 30, 38);
        s("z8kerker:wachtrij_eind#harnasje", new BlockPos(5330, 30, -264), 2, 1, 79, 80, 30, 34);
    }

    /**
     * Every spawner shares 1200 and 0.05. y0..y1 are passed to grot.
     */
    private static void s(String id, BlockPos c, int r, int max, int min, int maxLv, int y0, int y1) {
        Spawners.registreer(new Spawners.Spawner(id, c, r, Z8Mobs.type("harnasje"),
            max, 1200, min, maxLv, null, 0.05).grot(y0, y1));
    }
}
