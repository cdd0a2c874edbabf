/*
 * Runs the mushroom temple as one shared, static, server-wide state: a gated boss door and three
 * rooms that players solve in order. tick drives everything every fifth game tick while a player
 * is near the door. It sets the rooms up once, then advances the door, the mushroom-sequence room,
 * the lever room and the knight hall, in that order. Each room records the game time it was solved
 * and resets itself only after RESET_TICKS, once the temple is empty. Block callbacks reach this
 * state through klikDeur and lichtzwamAangestoken, and resetAlles puts everything back.
 */
package nl.qualero.guhs.feature.vadsrijk.bazen.opperzwam;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.PressurePlateBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.bazen.Adapters;
import nl.qualero.guhs.feature.vadsrijk.bazen.BazenPlekken;
import nl.qualero.guhs.feature.vadsrijk.bazen.BazenRegistry;
import nl.qualero.guhs.feature.vadsrijk.bazen.Herstel;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.VadsrijkMob;
import nl.qualero.guhs.feature.vadsrijk.kern.scene.RijkScene;
import nl.qualero.guhs.feature.vadsrijk.kern.scene.RijkScenes;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcApi;
import nl.qualero.guhs.feature.vadsrijk.npc.Questlog;

/**
 * De Zwamtempel: de baas-deur en drie puzzelkamers op volgorde — de
 * lichtzwamkamer (volgorde nadoen), de hendelkamer (patroon instellen en op de
 * plaat stappen) en de ridderzaal (drie golven overleven).
 */
public final class Zwamtempel {

    /** Mag een speler door de tempeldeur? */
    public static Predicate<ServerPlayer> MAG_NAAR_BINNEN = p -> waaromDicht(p) == null;

    /** Questlog-id van de tempelquest. */
    public static final String QUEST_TEMPEL = "hq10_zwamtempel";
    /** Questlog-id van de Opperzwam-quest. */
    public static final String QUEST_OPPERZWAM = "hq11_opperzwam";

    /** Vanaf dit level is de tempel altijd open, los van het verhaal. */
    public static final int TEMPEL_ALTIJD_LEVEL = 18;

    /** 10 minuten na het oplossen, als niemand er meer is: kamer resetten. */
    public static final int RESET_TICKS = 12000;
    /** Deur open voor latere bezoekers. */
    public static final int DEUR_OPEN_TICKS = 6000;
    /** Herstel-sleutel van de tempeldeur-blokken (zie [Herstel]). */
    private static final String H_DEUR = "tempel_deur";

    /** null = route open, anders de vertaalsleutel van de reden. */
    @Nullable
    public static String waaromDicht(ServerPlayer p) {
        // Level 18 and up always passes, below 16 is refused, and levels 16 and 17 also need
        // either quest active or finished. Example: level 17 with no quest started returns the
        // verhaal key.
        if (Spelers.level(p) >= TEMPEL_ALTIJD_LEVEL) return null;
        if (Spelers.level(p) < 16) return "vadsrijk.bazen.tempel.te_laag";
        boolean verhaal;
        try {
            verhaal = Questlog.actief(p, QUEST_TEMPEL) || Questlog.klaar(p, QUEST_TEMPEL)
                    || Questlog.actief(p, QUEST_OPPERZWAM) || Questlog.klaar(p, QUEST_OPPERZWAM);
        } catch (RuntimeException | LinkageError e) {
            // If the quest log throws or cannot be linked, the story condition counts as met, so
            // only the level check remains.
            verhaal = true; // zonder verhaallijn geen drempel
        }
        return verhaal ? null : "vadsrijk.bazen.tempel.verhaal";
    }

    // ---- De baas-deur -------------------------------------------------------

    /** Staat [pos] in of vlak bij de tempeldeur? */
    public static boolean bijDeur(BlockPos pos) {
        // The door area is the box between the two corners, widened by 3 on x, 1 on y and 4 on z;
        // min/max make the order of the corners irrelevant.
        BlockPos a = BazenPlekken.TEMPELDEUR_MIN, b = BazenPlekken.TEMPELDEUR_MAX;
        return pos.getX() >= Math.min(a.getX(), b.getX()) - 3
                && pos.getX() <= Math.max(a.getX(), b.getX()) + 3
                && pos.getY() >= Math.min(a.getY(), b.getY()) - 1
                && pos.getY() <= Math.max(a.getY(), b.getY()) + 1
                && pos.getZ() >= Math.min(a.getZ(), b.getZ()) - 4
                && pos.getZ() <= Math.max(a.getZ(), b.getZ()) + 4;
    }

    /**
     * Rechterklik op de baas-deur. Dicht: een melding. Mag je erin: hij gaat open.
     *
     * Een deur die al open is of beloofd wordt, wordt alleen nog gemeld.
     */
    public static boolean klikDeur(ServerPlayer p, BlockPos pos) {
        // Outside a server level or outside Vadsrijk the click is not handled and false is
        // returned.
        if (!(p.level() instanceof ServerLevel sl) || !Vadsrijk.in(sl)) return false;
        return klikDeurIn(sl, p, pos);
    }

    public static boolean klikDeurIn(ServerLevel sl, ServerPlayer p, BlockPos pos) {
        // False leaves the click to normal handling; true means the click was consumed, whether
        // the door opened or not.
        if (!bijDeur(pos)) return false;
        String waarom = waaromDicht(p);
        if (waarom != null) {
            p.sendOverlayMessage(dichtTekst(p, waarom));
            sl.playSound(null, pos, SoundEvents.WOODEN_DOOR_CLOSE, SoundSource.BLOCKS, 0.6f, 0.5f);
            return true;
        }
        // Een echte deur, valluik of hek werkt gewoon zelf.
        var st = sl.getBlockState(pos);
        // Vanilla door, trapdoor and fence gate blocks toggle themselves, so the click is accepted
        // without touching the temple door state.
        boolean deurBlok = st.getBlock() instanceof net.minecraft.world.level.block.DoorBlock
                || st.getBlock() instanceof net.minecraft.world.level.block.TrapDoorBlock
                || st.getBlock() instanceof net.minecraft.world.level.block.FenceGateBlock;
        if (deurBlok) return true;
        try { nl.qualero.guhs.feature.vadsrijk.wereld.WereldDeuren.ontgrendel("zwamtempel", p); }
        catch (RuntimeException | LinkageError e) { /* wereld-deuren is optioneel */ }
        // With neither an open timer nor a running slide the door was never opened or has been
        // forgotten since, so the full opening scene plays.
        if (deurOpenTot < 0 && deurAnim < 0) {
            ceremonie(sl, sl.getGameTime());
        } else {
            // Deur al open of beloofd: alleen heropenen als hij dicht is, en melden.
            if (!deurStaatOpen()) heropen(sl, sl.getGameTime(), java.util.List.of(p));
            meldDeurOpen(p);
        }
        return true;
    }

    /** Staat de tempeldeur open of schuift hij nog? */
    public static boolean deurStaatOpen() {
        // A running slide counts as open. Otherwise a registered world door decides, and without
        // one the own timer is used; it stays positive until deur() or a reset sets it back to -1.
        if (deurAnim >= 0) return true;
        try { if (nl.qualero.guhs.feature.vadsrijk.wereld.WereldDeuren.deur("zwamtempel") != null)
            return nl.qualero.guhs.feature.vadsrijk.wereld.WereldDeuren.gaatOpen("zwamtempel"); }
        catch (RuntimeException | LinkageError e) { /* val terug op de eigen timer */ }
        return deurOpenTot > 0;
    }

    /** Heropent een eerder geopende deur, zonder nieuwe scène. */
    static void heropen(ServerLevel sl, long nu, java.util.List<ServerPlayer> wie) {
        // Slide only if no adapter opened the door and no animation is running.
        // The timer is extended either way.
        if (!Adapters.deurOpen(sl, "zwamtempel") && deurAnim < 0) {
            // Geen adapter die de deur opent: zelf schuiven.
            deurAnim = 0;
        }
        // The open period restarts from now on every reopen, even when an adapter or a running
        // slide handled the opening.
        deurOpenTot = nu + DEUR_OPEN_TICKS;
        for (ServerPlayer p : wie) {
            p.sendOverlayMessage(Component.translatable("vadsrijk.bazen.tempel.open")
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
            meldDeurOpen(p);
        }
    }

    /** Vergeet dat de deur open was en sluit hem. */
    public static void deurVergeet(ServerLevel sl) {
        // Both markers go back to -1, so the next allowed player triggers a fresh ceremony.
        deurOpenTot = -1L;
        deurAnim = -1;
        Adapters.deurDicht(sl, "zwamtempel");
    }

    public static long deurOpenTot() {
        return deurOpenTot;
    }

    static Component dichtTekst(ServerPlayer p, String key) {
        // The translation receives the minimum level 16, the player's level and the always-open
        // level as its arguments.
        return Component.translatable(key, 16, Spelers.level(p), TEMPEL_ALTIJD_LEVEL)
                .withStyle(ChatFormatting.GOLD);
    }

    static void meldDeurOpen(ServerPlayer p) {
        // Called repeatedly: on every door click while open, and every 20 ticks for each player in
        // room 1.
        try { NpcApi.meld(p, "zwamtempel", "deur"); }
        catch (RuntimeException | LinkageError e) { /* NPC-laag is optioneel */ }
    }

    // ---- De kamers ----------------------------------------------------------

    private static long deurOpenTot = -1;
    /** Anti-spam voor het dicht-bericht: hoogstens eens per 5s. */
    private static long deurDichtBericht;
    /**
     * -1 when idle; otherwise the ticks since the slide started, advanced by 5 per tick() call and
     * ended after 100.
     */
    private static int deurAnim = -1;

    // Lichtzwamkamer
    /** De getoonde volgorde van de lichtzwammen. */
    private static int[] volgorde = {0, 1, 2, 3, 4};
    /**
     * Reaches 5 only together with setting k1Klaar.
     */
    private static int stap; // aantal goed aangestoken in deze ronde
    /**
     * -20 marks the pause after a wrong press, which lasts until the delayed task restarts the
     * show.
     */
    private static int toonT = -1; // -1 wacht op speler, -2 getoond, 0+ bezig met tonen
    /**
     * Players present when the current show started; a newcomer after the show causes a replay.
     */
    private static final Set<UUID> k1Gezien = new HashSet<>();
    /**
     * Game time room 1 was solved, or -1; lichtzwamAangestoken ignores presses while it is
     * positive.
     */
    private static long k1Klaar = -1;

    // Hendelkamer
    private static boolean[] patroon = {true, false, true, true};
    private static long k2Klaar = -1;
    /**
     * Powered state of the plate at the previous check, so the levers are tested only when the
     * plate goes from unpowered to powered.
     */
    private static boolean k2Plaat;

    // Ridderzaal
    private static int golf;
    /**
     * UUIDs of the current wave's mobs; only these count when deciding whether a wave is over.
     */
    private static final List<UUID> wezens = new ArrayList<>();
    private static long k3Klaar = -1;
    /**
     * Game time the hall was first seen empty during a wave, or 0 while players are present.
     */
    private static long k3Leeg;
    /**
     * Game time the next wave or the completion is due, or -1 when no pause is running.
     */
    private static long golfOp = -1;

    /**
     * Set on the first active tick, or by resetAlles, so the rooms are laid out only once.
     */
    private static boolean opgezet;

    private Zwamtempel() {}

    /**
     * Player coordinates are doubles, so the max corner gets +1 on x and z to cover its whole
     * block; y allows 1 block below and 2 above the box.
     */
    static boolean binnen(Player p, BlockPos a, BlockPos b) {
        return p.getX() >= Math.min(a.getX(), b.getX()) && p.getX() <= Math.max(a.getX(), b.getX()) + 1
                && p.getZ() >= Math.min(a.getZ(), b.getZ()) && p.getZ() <= Math.max(a.getZ(), b.getZ()) + 1
                && p.getY() >= Math.min(a.getY(), b.getY()) - 1
                && p.getY() <= Math.max(a.getY(), b.getY()) + 2;
    }

    /**
     * Empty means no non-spectator within a horizontal radius of 28 blocks of the centre block's
     * middle and within 20 blocks vertically; squared distances avoid a square root.
     */
    static boolean halLeeg(ServerLevel sl) {
        BlockPos c = BazenPlekken.OZ_CENTRUM;
        for (ServerPlayer p : sl.players()) {
            double dx = p.getX() - (c.getX() + 0.5), dz = p.getZ() - (c.getZ() + 0.5);
            if (!p.isSpectator() && dx * dx + dz * dz < 28 * 28 && Math.abs(p.getY() - c.getY()) < 20) return false;
        }
        return true;
    }

    static List<ServerPlayer> in(ServerLevel sl, BlockPos a, BlockPos b) {
        List<ServerPlayer> l = new ArrayList<>();
        // Spectators are left out, so they neither trigger nor block any room logic.
        for (ServerPlayer p : sl.players()) if (!p.isSpectator() && binnen(p, a, b)) l.add(p);
        return l;
    }

    private static void zeg(List<ServerPlayer> l, String key, ChatFormatting k, Object... args) {
        for (ServerPlayer p : l) p.sendOverlayMessage(Component.translatable(key, args).withStyle(k));
    }

    /** Sluit een kamerpoort; alleen lucht zonder spelers wordt gevuld. */
    public static void poortDicht(ServerLevel sl, BlockPos a, BlockPos b) {
        for (BlockPos p : BlockPos.betweenClosed(a, b)) {
            // Non-air blocks are left alone, and a block a player stands in stays open so nobody
            // is walled inside the gate; flag 3 updates neighbours and clients.
            if (sl.getBlockState(p).isAir() && sl.getEntitiesOfClass(Player.class, new AABB(p)).isEmpty()) {
                sl.setBlock(p, BazenRegistry.ZWAMPOORT.get().defaultBlockState(), 3);
            }
        }
    }

    public static void poortOpen(ServerLevel sl, BlockPos a, BlockPos b) {
        for (BlockPos p : BlockPos.betweenClosed(a, b)) {
            // Only gate blocks are removed, so other blocks in the gate area survive.
            if (sl.getBlockState(p).is(BazenRegistry.ZWAMPOORT.get())) {
                sl.setBlock(p, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), 3);
                // About one removed block in three gets a particle puff.
                if (sl.getRandom().nextInt(3) == 0)
                    sl.sendParticles(net.minecraft.core.particles.ParticleTypes.SPORE_BLOSSOM_AIR,
                            p.getX() + 0.5, p.getY() + 0.5, p.getZ() + 0.5, 4, 0.3, 0.3, 0.3, 0.0);
            }
        }
        // The sound plays at the horizontal middle of the gate, at the height of the first corner.
        BlockPos m = BlockPos.containing((a.getX() + b.getX()) / 2.0, a.getY(), (a.getZ() + b.getZ()) / 2.0);
        sl.playSound(null, m, SoundEvents.PISTON_CONTRACT, SoundSource.BLOCKS, 1.5f, 0.6f);
    }

    // ---- De tick ------------------------------------------------------------

    public static void tick(MinecraftServer server) {
        ServerLevel sl = Vadsrijk.level(server);
        // Work runs only on every fifth game tick, and every tick counter in this class advances
        // by 5 to match.
        if (sl == null || sl.getGameTime() % 5 != 0) return;
        // Nothing runs unless both the door front and the boss centre are loaded.
        if (!sl.isLoaded(BazenPlekken.TEMPELDEUR_VOOR) || !sl.isLoaded(BazenPlekken.OZ_CENTRUM)) return;
        Vec3 d = Vec3.atCenterOf(BazenPlekken.TEMPELDEUR_VOOR);
        boolean iemand = false;
        for (ServerPlayer p : sl.players()) {
            // Any player within 160 blocks of the door front keeps the temple active; otherwise
            // the call returns before any timer is checked.
            if (p.position().distanceToSqr(d) < 160 * 160) { iemand = true; break; }
        }
        if (!iemand) return;
        long nu = sl.getGameTime();
        // The first setup shuffles room 1, rolls a lever pattern and closes the knight hall gate,
        // all before any room logic runs.
        if (!opgezet) {
            opgezet = true;
            k1Reset(sl);
            k2Reset(sl);
            poortDicht(sl, BazenPlekken.K3_POORT_MIN, BazenPlekken.K3_POORT_MAX);
        }
        // The door runs first, then the rooms in order.
        deur(sl, nu);
        kamer1(sl, nu);
        kamer2(sl, nu);
        kamer3(sl, nu);
    }

    public static void deur(ServerLevel sl, long nu) {
        Vec3 voor = Vec3.atBottomCenterOf(BazenPlekken.TEMPELDEUR_VOOR);
        // During a slide nothing else about the door is checked. The first 40 ticks pass without
        // change, and after that schuif receives the ticks counted since then.
        if (deurAnim >= 0) {
            deurAnim += 5;
            if (deurAnim >= 40) schuif(sl, deurAnim - 40); // niet de hele wand in één klap
            // Ending the slide at -1 hands control to the open-timer branch below, because
            // deurOpenTot is already set.
            if (deurAnim > 100) deurAnim = -1;
            return;
        }
        if (deurOpenTot > 0) {
            // An external door can be shut while the timer still runs; allowed players within 6
            // blocks then reopen it without a new scene.
            boolean open = deurStaatOpen();
            if (!open) {
                List<ServerPlayer> mag = sl.players().stream()
                        .filter(p -> p.position().distanceToSqr(voor) <= 6 * 6
                                && MAG_NAAR_BINNEN.test(p))
                        .toList();
                if (!mag.isEmpty()) {
                    heropen(sl, nu, mag);
                    return;
                }
            }
            // Past the deadline the door closes only when nobody is within 12 blocks, or at once
            // if it is already shut; otherwise the check repeats on the next call.
            if (nu > deurOpenTot) {
                boolean dichtbij = sl.players().stream().anyMatch(p -> p.position().distanceToSqr(voor) < 12 * 12);
                // Sluiten zodra niemand dichtbij is, of als de deur toch al dicht is.
                if (!dichtbij || !open) {
                    deurOpenTot = -1;
                    // If no adapter closes the door, the blocks that schuif saved under H_DEUR are
                    // put back.
                    if (!Adapters.deurDicht(sl, "zwamtempel"))
                        Herstel.terug(sl, H_DEUR);
                }
            }
            return;
        }
        // With no open period, the first allowed player within 6 blocks starts the ceremony and
        // the loop stops.
        for (ServerPlayer p : sl.players()) {
            if (p.position().distanceToSqr(voor) > 6 * 6) continue;
            if (!MAG_NAAR_BINNEN.test(p)) {
                // deurDichtBericht is a single shared game time, so at most one closed message
                // goes out per 100 ticks across all players.
                if (nu > deurDichtBericht) {
                    deurDichtBericht = nu + 100;
                    // MAG_NAAR_BINNEN can be replaced and may refuse a player that waaromDicht
                    // lets in; the too-low key is then used for the message.
                    String waarom = waaromDicht(p);
                    p.sendOverlayMessage(dichtTekst(p, waarom == null
                            ? "vadsrijk.bazen.tempel.te_laag" : waarom));
                }
                continue;
            }
            ceremonie(sl, nu);
            return;
        }
    }

    /** Opent de tempeldeur met een scène voor spelers in de buurt. */
    public static void ceremonie(ServerLevel sl, long nu) {
        Vec3 voor = Vec3.atBottomCenterOf(BazenPlekken.TEMPELDEUR_VOOR);
        BlockPos a = BazenPlekken.TEMPELDEUR_MIN, b = BazenPlekken.TEMPELDEUR_MAX;
        // The midpoint uses the first corner's z, so the door is treated as a wall running along
        // x.
        Vec3 deurMidden = new Vec3((a.getX() + b.getX()) / 2.0 + 0.5, (a.getY() + b.getY()) / 2.0,
                a.getZ() + 0.5);
        // Horizontal unit vector from the door towards its front; y is zeroed before normalising
        // so the camera offsets stay level.
        Vec3 richting = voor.subtract(deurMidden).multiply(1, 0, 1).normalize();
        // In the 110-tick scene the camera moves from 26 to 18 to 9 blocks out in front and 6 to 8
        // blocks low, looking at or just above the door's middle.
        RijkScene s = RijkScene.maak("zwamtempel_deur", 110)
                .camera(0, deurMidden.add(richting.scale(26)).add(0, -6, 0),
                        deurMidden.add(0, 4, 0))
                .camera(50, deurMidden.add(richting.scale(18)).add(0, -7, 0),
                        deurMidden.add(0, 6, 0))
                .camera(110, deurMidden.add(richting.scale(9)).add(0, -8, 0), deurMidden)
                .titel("vadsrijk.bazen.zwamtempel", "vadsrijk.bazen.zwamtempel.onder", 50, 55,
                        0xE85696)
                .bouw();
        for (ServerPlayer p : sl.players()) {
            // Only players within 24 blocks of the front see the scene and get the messages.
            if (p.position().distanceToSqr(voor) < 24 * 24) {
                RijkScenes.speel(p, s);
                p.sendOverlayMessage(Component.translatable("vadsrijk.bazen.tempel.open")
                        .withStyle(ChatFormatting.LIGHT_PURPLE));
                meldDeurOpen(p);
            }
        }
        sl.playSound(null, BlockPos.containing(deurMidden), SoundEvents.WARDEN_EMERGE,
                SoundSource.BLOCKS, 2f, 1.4f);
        deurOpenTot = nu + DEUR_OPEN_TICKS;
        // If an adapter opened the door no slide is needed; otherwise the slide starts at 0 and
        // deur() advances it.
        deurAnim = Adapters.deurOpen(sl, "zwamtempel") ? -1 : 0;
    }

    /** Schuift de deur vanuit het midden blok voor blok naar de zijden open. */
    private static void schuif(ServerLevel sl, int t) {
        BlockPos a = BazenPlekken.TEMPELDEUR_MIN, b = BazenPlekken.TEMPELDEUR_MAX;
        // Integer division picks the middle column, and half is the number of steps outwards that
        // reach the edge.
        int midden = (a.getX() + b.getX()) / 2;
        int half = (b.getX() - a.getX()) / 2 + 1;
        // Every 5 ticks widens the opening by one column on each side, up to half. Example:
        // corners at x 10 and 18 give midden 14 and half 5; t 0 clears column 14, and t 20 clears
        // 10 through 18.
        int tot = Math.min(half, t / 5 + 1);
        // Each call walks all columns opened so far; blocks already cleared are skipped as air,
        // including the middle column that dx 0 visits twice.
        for (int dx = 0; dx < tot; dx++) {
            for (int x : new int[] {midden - dx, midden + dx}) {
                for (int y = a.getY(); y <= b.getY(); y++) {
                    BlockPos p = new BlockPos(x, y, a.getZ());
                    BlockState s = sl.getBlockState(p);
                    // Air and unbreakable blocks (negative destroy speed) are neither touched nor
                    // recorded.
                    if (s.isAir() || s.getDestroySpeed(sl, p) < 0f) continue;
                    // Herstel records the old block under H_DEUR, so the wall can be rebuilt when
                    // the door closes.
                    Herstel.zet(sl, H_DEUR, p, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState());
                    // Particles only on every third y level keep the effect light.
                    if (y % 3 == 0) sl.sendParticles(net.minecraft.core.particles.ParticleTypes.CLOUD,
                            x + 0.5, y + 0.5, a.getZ() + 0.5, 2, 0.3, 0.3, 0.3, 0.01);
                }
            }
        }
        sl.playSound(null, new BlockPos(midden, a.getY(), a.getZ()), SoundEvents.PISTON_CONTRACT,
                SoundSource.BLOCKS, 1f, 0.4f);
    }

    // ---- Kamer 1 — De lichtzwamkamer ----------------------------------------

    private static void k1Reset(ServerLevel sl) {
        List<Integer> l = new ArrayList<>(List.of(0, 1, 2, 3, 4));
        // The level's random seeds a java.util.Random because Collections.shuffle takes one; any
        // permutation of the five indices can come out.
        Collections.shuffle(l, new Random(sl.getRandom().nextLong()));
        volgorde = l.stream().mapToInt(Integer::intValue).toArray();
        stap = 0;
        toonT = -1;
        k1Klaar = -1;
        for (BlockPos p : BazenPlekken.K1_ZWAMMEN) {
            // A mushroom is placed only where the spot is replaceable or already holds one, so
            // other blocks are kept.
            if (!sl.getBlockState(p).canBeReplaced() && !(sl.getBlockState(p).getBlock() instanceof LichtzwamBlok)) continue;
            sl.setBlock(p, BazenRegistry.LICHTZWAM.get().defaultBlockState(), 3);
        }
        poortDicht(sl, BazenPlekken.K1_POORT_MIN, BazenPlekken.K1_POORT_MAX);
    }

    private static void kamer1(ServerLevel sl, long nu) {
        List<ServerPlayer> l = in(sl, BazenPlekken.K1_MIN, BazenPlekken.K1_MAX);
        // nu is a multiple of 5 here, so this fires on every fourth call, once per second.
        if (nu % 20 == 0) l.forEach(Zwamtempel::meldDeurOpen);

        if (k1Klaar > 0) {
            // A solved room resets only after RESET_TICKS (12000 ticks, ten minutes) and only when
            // all three rooms and the boss hall are empty; until then it does nothing.
            if (nu - k1Klaar > RESET_TICKS && l.isEmpty()
                    && in(sl, BazenPlekken.K2_MIN, BazenPlekken.K2_MAX).isEmpty()
                    && in(sl, BazenPlekken.K3_MIN, BazenPlekken.K3_MAX).isEmpty() && halLeeg(sl)) {
                k1Reset(sl);
            }
            return;
        }
        // A negative toonT means no show is running: -1 waits for a player, -2 means the show has
        // played, and -20 is the pause after a mistake.
        if (toonT < 0) {
            if (l.isEmpty()) {
                // Lege kamer na een getoonde show: opnieuw tonen zodra er iemand komt.
                if (stap == 0 && toonT == -2) toonT = -1;
                return;
            }
            // The first player to enter starts the show, and everybody present at that moment is
            // remembered as having seen it.
            if (toonT == -1) {
                toonT = 0;
                k1Gezien.clear();
                l.forEach(p -> k1Gezien.add(p.getUUID()));
                zeg(l, "vadsrijk.bazen.tempel.kamer1", ChatFormatting.LIGHT_PURPLE);
            } else if (toonT == -2 && stap == 0 && l.stream().anyMatch(p -> !k1Gezien.contains(p.getUUID()))) {
                // Nieuwe bezoeker: de show opnieuw.
                toonT = -1;
            }
            return;
        }
        // toonT counts game ticks since the show began. Mushroom i lights at 20 + 20·i and goes
        // out 15 ticks later; for i = 2 that is ticks 60 and 75.
        toonT += 5;
        int i = (toonT - 20) / 20;
        if (toonT >= 20 && i < 5 && (toonT - 20) % 20 == 0)
            LichtzwamBlok.zet(sl, BazenPlekken.K1_ZWAMMEN.get(volgorde[i]), true);
        if (toonT >= 20 && (toonT - 20) % 20 == 15 && i < 5)
            LichtzwamBlok.zet(sl, BazenPlekken.K1_ZWAMMEN.get(volgorde[i]), false);
        // The fifth mushroom goes out at 115, and the show ends on the first call past 130, which
        // is 135.
        if (toonT > 20 + 5 * 20 + 10) toonT = -2; // show klaar
    }

    /** Een lichtzwam is aangestoken: controleer de volgorde. */
    public static void lichtzwamAangestoken(ServerLevel sl, BlockPos pos, ServerPlayer p) {
        // Only the five puzzle mushrooms count; a mushroom's position in K1_ZWAMMEN is the index
        // compared with volgorde.
        int i = BazenPlekken.K1_ZWAMMEN.indexOf(pos);
        if (i < 0 || k1Klaar > 0) return;
        // Lighting a mushroom while the show plays is undone at once and does not count as a
        // press.
        if (toonT >= 0) { LichtzwamBlok.zet(sl, pos, false); return; } // alleen kijken
        List<ServerPlayer> l = in(sl, BazenPlekken.K1_MIN, BazenPlekken.K1_MAX);
        // stap is below 5 here, because reaching 5 sets k1Klaar, which the check above rejects.
        if (volgorde[stap] == i) {
            stap++;
            if (stap == 5) {
                k1Klaar = sl.getGameTime();
                poortOpen(sl, BazenPlekken.K1_POORT_MIN, BazenPlekken.K1_POORT_MAX);
                zeg(l, "vadsrijk.bazen.tempel.kamer1_goed", ChatFormatting.GREEN);
                sl.playSound(null, pos, SoundEvents.PLAYER_LEVELUP, SoundSource.BLOCKS, 1f, 1.2f);
            }
            return;
        }
        // Verkeerd: alles uit, na een pauze wordt de volgorde opnieuw getoond.
        for (BlockPos z : BazenPlekken.K1_ZWAMMEN) LichtzwamBlok.zet(sl, z, false);
        // A wrong press turns every mushroom off, with spores and a sound at the one pressed.
        sl.sendParticles(net.minecraft.core.particles.ParticleTypes.SPORE_BLOSSOM_AIR,
                pos.getX() + 0.5, pos.getY() + 1, pos.getZ() + 0.5, 60, 2, 1, 2, 0.02);
        sl.playSound(null, pos, SoundEvents.PUFFER_FISH_BLOW_OUT, SoundSource.BLOCKS, 1f, 0.6f);
        zeg(l, "vadsrijk.bazen.tempel.kamer1_fout", ChatFormatting.RED);
        stap = 0;
        // -20 keeps kamer1 from replaying or re-arming the show until the delayed task runs.
        toonT = -20; // even uit, dan opnieuw tonen
        // After 60 ticks the show restarts from 0, unless the room was solved or a correct press
        // started a new attempt in the meantime.
        BazenRegistry.later(sl.getServer(), 60, () -> {
            if (k1Klaar < 0 && stap == 0) toonT = 0;
        });
    }

    // ---- Kamer 2 — De hendelkamer -------------------------------------------

    private static void k2Reset(ServerLevel sl) {
        RandomSource r = sl.getRandom();
        int n;
        // Four coin flips are rolled until at least one lever is on and one is off, so 14 of the
        // 16 patterns can occur.
        do {
            n = 0;
            for (int i = 0; i < 4; i++) { patroon[i] = r.nextBoolean(); n += patroon[i] ? 1 : 0; }
        } while (n == 0 || n == 4); // nooit alle hendels aan of alle uit
        k2Klaar = -1;
        for (int i = 0; i < 4; i++) {
            BlockPos h = BazenPlekken.K2_HENDELS.get(i);
            // A floor lever facing north is placed only on a replaceable spot or over an existing
            // lever, which puts that lever back to off.
            if (sl.getBlockState(h).canBeReplaced() || sl.getBlockState(h).is(net.minecraft.world.level.block.Blocks.LEVER))
                sl.setBlock(h, Blocks.LEVER.defaultBlockState()
                        .setValue(net.minecraft.world.level.block.LeverBlock.FACE,
                                net.minecraft.world.level.block.state.properties.AttachFace.FLOOR)
                        .setValue(net.minecraft.world.level.block.LeverBlock.FACING, Direction.NORTH), 3);
            BlockPos z = BazenPlekken.K2_HINTS.get(i);
            // Each hint mushroom shows the desired state of the lever with the same index; lit
            // means on.
            if (sl.getBlockState(z).canBeReplaced() || sl.getBlockState(z).getBlock() instanceof LichtzwamBlok)
                sl.setBlock(z, BazenRegistry.LICHTZWAM.get().defaultBlockState()
                        .setValue(LichtzwamBlok.LIT, patroon[i]), 3);
        }
        // The plate is placed only on a replaceable spot, so an existing plate is left as it is.
        if (sl.getBlockState(BazenPlekken.K2_PLAAT).canBeReplaced())
            sl.setBlock(BazenPlekken.K2_PLAAT, Blocks.STONE_PRESSURE_PLATE.defaultBlockState(), 3);
        poortDicht(sl, BazenPlekken.K2_POORT_MIN, BazenPlekken.K2_POORT_MAX);
    }

    private static void kamer2(ServerLevel sl, long nu) {
        List<ServerPlayer> l = in(sl, BazenPlekken.K2_MIN, BazenPlekken.K2_MAX);
        if (k2Klaar > 0) {
            // The reset waits RESET_TICKS after solving and also needs rooms 2 and 3 and the boss
            // hall empty, with no wave running.
            if (nu - k2Klaar > RESET_TICKS && l.isEmpty()
                    && in(sl, BazenPlekken.K3_MIN, BazenPlekken.K3_MAX).isEmpty() && golf == 0 && halLeeg(sl))
                k2Reset(sl);
            return;
        }
        BlockState plaat = sl.getBlockState(BazenPlekken.K2_PLAAT);
        // A missing or replaced plate has no POWERED property and counts as not pressed.
        boolean op = plaat.hasProperty(PressurePlateBlock.POWERED) && plaat.getValue(PressurePlateBlock.POWERED);
        if (op && !k2Plaat) {
            boolean goed = true;
            for (int i = 0; i < 4; i++) {
                BlockState h = sl.getBlockState(BazenPlekken.K2_HENDELS.get(i));
                boolean aan = h.hasProperty(net.minecraft.world.level.block.LeverBlock.POWERED)
                        && h.getValue(net.minecraft.world.level.block.LeverBlock.POWERED);
                // All four levers must match. Example: pattern on, off, on, on needs levers 0, 2
                // and 3 on and lever 1 off; a spot without a lever counts as off.
                goed &= aan == patroon[i];
            }
            if (goed) {
                k2Klaar = nu;
                poortOpen(sl, BazenPlekken.K2_POORT_MIN, BazenPlekken.K2_POORT_MAX);
                zeg(l, "vadsrijk.bazen.tempel.kamer2_goed", ChatFormatting.GREEN);
            } else {
                // Fout: alle hendels terug uit.
                for (BlockPos h : BazenPlekken.K2_HENDELS) {
                    BlockState s = sl.getBlockState(h);
                    // Only powered levers are switched off; the hint mushrooms keep showing the
                    // pattern.
                    if (s.hasProperty(net.minecraft.world.level.block.LeverBlock.POWERED)
                            && s.getValue(net.minecraft.world.level.block.LeverBlock.POWERED))
                        sl.setBlock(h, s.setValue(net.minecraft.world.level.block.LeverBlock.POWERED, false), 3);
                }
                sl.sendParticles(net.minecraft.core.particles.ParticleTypes.SPORE_BLOSSOM_AIR,
                        BazenPlekken.K2_PLAAT.getX() + 0.5, BazenPlekken.K2_PLAAT.getY() + 1,
                        BazenPlekken.K2_PLAAT.getZ() + 0.5, 50, 2, 1, 2, 0.02);
                zeg(l, "vadsrijk.bazen.tempel.kamer2_fout", ChatFormatting.RED);
            }
        }
        // Storing the plate state after every check keeps a player who stays on the plate from
        // triggering the test again.
        k2Plaat = op;
        // The room hint repeats every 400 ticks (20 seconds) while someone is inside.
        if (!l.isEmpty() && nu % 400 == 0) zeg(l, "vadsrijk.bazen.tempel.kamer2", ChatFormatting.LIGHT_PURPLE);
    }

    // ---- Kamer 3 — De ridderzaal --------------------------------------------

    private static void kamer3(ServerLevel sl, long nu) {
        List<ServerPlayer> l = in(sl, BazenPlekken.K3_MIN, BazenPlekken.K3_MAX);
        if (k3Klaar > 0) {
            // After RESET_TICKS, with rooms 2 and 3 and the boss hall empty, the hall becomes
            // unsolved again and its gate closes.
            if (nu - k3Klaar > RESET_TICKS && l.isEmpty()
                    && in(sl, BazenPlekken.K2_MIN, BazenPlekken.K2_MAX).isEmpty() && halLeeg(sl)) {
                k3Klaar = -1;
                poortDicht(sl, BazenPlekken.K3_POORT_MIN, BazenPlekken.K3_POORT_MAX);
            }
            return;
        }
        if (golf == 0) {
            // De ridders komen pas als iemand diep de zaal in loopt.
            boolean diep = l.stream().anyMatch(p -> p.getZ() < BazenPlekken.K3_MAX.getZ() - 4);
            if (diep) golf(sl, 1, l);
            return;
        }
        // A wave with nobody in the hall is abandoned after 30 seconds: its mobs are removed, the
        // hall returns to wave 0, and the lever room's gate reopens if that room was solved.
        if (l.isEmpty()) {
            if (k3Leeg == 0) k3Leeg = nu;
            else if (nu - k3Leeg > 30 * 20) {
                for (UUID id : wezens) if (sl.getEntity(id) != null) sl.getEntity(id).discard();
                wezens.clear();
                golf = 0;
                golfOp = -1;
                if (k2Klaar > 0) poortOpen(sl, BazenPlekken.K2_POORT_MIN, BazenPlekken.K2_POORT_MAX);
            }
            return;
        }
        k3Leeg = 0;
        // A tracked mob counts as alive only while the level finds it, it is a VadsrijkMob, it has
        // not exploded and it is not removed; a UUID the level cannot find counts as dead.
        boolean levend = wezens.stream().anyMatch(id -> {
            Entity e = sl.getEntity(id);
            // geplofde mobs tellen niet meer als levend
            return e instanceof VadsrijkMob m && !m.geplofd() && !m.isRemoved();
        });
        if (levend) return;
        // The first call with no living mobs schedules the next step 40 ticks later, and later
        // calls wait for that time.
        if (golfOp < 0) {
            golfOp = nu + 2 * 20; // even pauze na de laatste klap
        } else if (nu >= golfOp) {
            golfOp = -1;
            // Once wave 3 is cleared the hall is solved, its gate opens, and the lever room's gate
            // opens too if that room was solved.
            if (golf >= 3) {
                golf = 0;
                wezens.clear();
                k3Klaar = nu;
                poortOpen(sl, BazenPlekken.K3_POORT_MIN, BazenPlekken.K3_POORT_MAX);
                if (k2Klaar > 0) poortOpen(sl, BazenPlekken.K2_POORT_MIN, BazenPlekken.K2_POORT_MAX);
                zeg(l, "vadsrijk.bazen.tempel.ridders_klaar", ChatFormatting.GOLD);
                sl.playSound(null, BazenPlekken.K3_POORT_MIN, SoundEvents.PLAYER_LEVELUP,
                        SoundSource.BLOCKS, 1.5f, 0.8f);
            } else {
                golf(sl, golf + 1, l);
            }
        }
    }

    private static void golf(ServerLevel sl, int n, List<ServerPlayer> l) {
        // Setting golf and clearing the tracked list here is what tells kamer3 that the new wave
        // is running.
        golf = n;
        wezens.clear();
        // Golf 1: drie ridders, golf 2: vier, golf 3: twee plus een sporenpriester.
        int ridders = n == 1 ? 3 : n == 2 ? 4 : 2;
        List<BlockPos> s = BazenPlekken.K3_SPAWNS;
        for (int i = 0; i < ridders; i++) {
            // Knights cycle through the spawn points by index and get level 18 or 19; a null spawn
            // is not tracked, so it does not hold the wave back.
            VadsrijkMob m = Adapters.spawn(sl, "guhs:vr_mob_tempelridder",
                    s.get(i % s.size()), 18 + sl.getRandom().nextInt(2), false);
            if (m != null) wezens.add(m.getUUID());
        }
        if (n == 3) {
            // In wave 3 the priest spawns at the second spawn point at level 19.
            VadsrijkMob m = Adapters.spawn(sl, "guhs:vr_mob_sporenpriester", s.get(1), 19, true);
            if (m != null) wezens.add(m.getUUID());
        }
        for (BlockPos p : s) // sporen bij elk spawnpunt
            sl.sendParticles(net.minecraft.core.particles.ParticleTypes.SPORE_BLOSSOM_AIR,
                    p.getX() + 0.5, p.getY() + 1, p.getZ() + 0.5, 30, 0.8, 1, 0.8, 0.02);
        // The wave number is passed as the message argument.
        zeg(l, "vadsrijk.bazen.tempel.ridders", ChatFormatting.LIGHT_PURPLE, n);
    }

    // ---- Nooduitgang --------------------------------------------------------

    /** Alle puzzels en de deur terug naar de uitgangsstand. */
    public static void resetAlles(ServerLevel sl) {
        // Only mobs the level still finds are discarded; the list is emptied either way.
        for (UUID id : wezens) if (sl.getEntity(id) != null) sl.getEntity(id).discard();
        wezens.clear();
        golf = 0;
        golfOp = -1;
        k3Klaar = -1;
        k1Reset(sl);
        k2Reset(sl);
        poortDicht(sl, BazenPlekken.K3_POORT_MIN, BazenPlekken.K3_POORT_MAX);
        deurOpenTot = -1;
        deurAnim = -1;
        if (!Adapters.deurDicht(sl, "zwamtempel")) Herstel.terug(sl, H_DEUR);
        // Marks setup as done, so tick does not repeat the layout that was just built.
        opgezet = true;
    }

    /** De oplossing van kamer 1 en 2 als tekst. */
    public static String oplossing() {
        StringBuilder b = new StringBuilder("Lichtzwamkamer: ");
        // Mushroom indices are printed 1-based. Example: volgorde 2, 0, 4, 1, 3 with pattern on,
        // off, on, on gives "Lichtzwamkamer: 3 1 5 2 4 | Hendels aan: 1011".
        for (int v : volgorde) b.append(v + 1).append(' ');
        b.append("| Hendels aan: ");
        for (int i = 0; i < 4; i++) b.append(patroon[i] ? "1" : "0");
        return b.toString();
    }
}
