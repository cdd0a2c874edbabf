/*
 * Runs a bowling minigame for one NPC on one of three lanes found near it. A static map links each
 * NPC UUID to its game, and another links each player to the NPC whose match they are playing.
 * talk and antwoord drive the dialogue and start a match. gooi sends a thrown wool ball through
 * doeGooi to gooiMet. The NPC's tick then steps the phases AANLOOP → ROLLEN → VEGEN, then back to
 * AANLOOP or on to NA → IDLE. Positions are local along/across lane coordinates, mapped to the
 * world from the lane's start block and facing; KegelBaan simulates, Bowling scores, and spawned
 * entity UUIDs are kept so they can be discarded.
 */
package nl.qualero.guhs.feature.mijnspellen.kegelgrot;

import java.util.ArrayList;
import java.util.Arrays;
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
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetHeldSlotPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.feature.Minigames;
import nl.qualero.guhs.feature.mijnspellen.Mijnspel;
import nl.qualero.guhs.feature.mijnspellen.MijnspelBlokken;
import nl.qualero.guhs.feature.spelen.Niveau;
import nl.qualero.guhs.feature.verhaal.Praat;
import nl.qualero.guhs.quest.GuhAdvancements;
import nl.qualero.guhs.quest.GuhQuests;
import nl.qualero.guhs.quest.Scorebord;
import nl.qualero.guhs.registry.ModSounds;

/**
 * Het kegelspel bij een NPC — drie banen, één per niveau. De speler staat op de aanloop, kijkt de
 * baan op en gooit met de wolbal. {@link Bowling} houdt de telling bij, {@link KegelBaan} de
 * beweging van bal en kegels.
 *
 * <p> Alle posities zijn <b>lokaal</b> langs de baan ({@link KegelBaan}) en worden via het
 * baan-beginblok en zijn richting naar de wereld vertaald. De entity-uuids van kegels, bal en
 * schuifwand worden bijgehouden en bij het einde van een partij opgeruimd.
 */
public final class KegelGame {

    // -- quest-/praat-opties ----------------------------------------------------------
    public static final int OPTIE_MAKKELIJK = 1;
    /**
     * antwoord turns options 1 to 3 into Niveau.of(optie - 1), so these three values must stay
     * consecutive and start at 1; 4 to 6 are handled by their own switch cases.
     */
    public static final int OPTIE_MEDIUM = 2;
    public static final int OPTIE_LASTIG = 3;
    public static final int OPTIE_WINKEL = 4;
    public static final int OPTIE_UITLEG = 5;
    public static final int OPTIE_STOP = 6;

    /** Ticks vegen tussen de worpen; NA_TIJD: ticks na de laatste worp tot het einde. */
    public static final int VEGEN = 36;
    /**
     * Both timers are counted down once per NPC tick in tick(). At the usual 20 ticks per second
     * VEGEN lasts 1.8 seconds, NA_TIJD 3 seconds, and IDLE_LIMIT 90 seconds.
     */
    public static final int NA_TIJD = 60;
    /** Zo lang niet gegooid → partij voorbij. */
    public static final int IDLE_LIMIT = 1800;

    /** Het hoogste aantal munten per potje, zonder record-bonus (zie {@link #munten}). */
    public static final int MAX_MUNTEN = 90;
    /** Munt-factor per niveau. */
    static final double[] MUNTEN = {0.7, 1.0, 1.45};

    /** Aanloop-zone (lokaal): langs van/tot, en hoe ver opzij. */
    public static final double AANLOOP_VAN = -7.0;
    /**
     * doeGooi accepts a throw only when the player's local along-coordinate lies in [AANLOOP_VAN,
     * AANLOOP_TOT] and the absolute across-coordinate is at most AANLOOP_BREED. For example, the
     * start spot at along -2.5, across 0 is inside, and a player at along 1.0 is past the line and
     * refused.
     */
    public static final double AANLOOP_TOT = 0.4;
    public static final double AANLOOP_BREED = 2.6;
    /** Zoekstraal rond de NPC voor de baan-beginblokken. */
    public static final int SCAN = 32;
    /** Wie zo ver weg is, is niet aan het spelen. */
    public static final int WEG = 40;
    /** Hoe vaak (in ticks) de scoreborden ververst worden. */
    public static final int SCORES_TICKS = 20 * 5;

    /** Naam van het scorebord boven de NPC. */
    public static final String BORD = "kegelen";

    /**
     * Key prefix in the player's saved quest data; the niveau id is appended, giving one personal
     * best per level. POTJES counts finished matches over all levels.
     */
    static final String BEST = "guhs_kegelen_best_";
    static final String POTJES = "guhs_kegelen_potjes";

    /**
     * IDLE means no match. AANLOOP waits for a throw, ROLLEN simulates it, VEGEN pauses before the
     * next rack, and NA is the pause after the score sheet before einde clears everything.
     */
    public enum Phase { IDLE, AANLOOP, ROLLEN, VEGEN, NA }

    /** NPC → haar spel. */
    private static final Map<UUID, KegelGame> GAMES = new ConcurrentHashMap<>();
    /** Speler → de spel-NPC wiens partij hij speelt. */
    private static final Map<UUID, UUID> SPELERS = new ConcurrentHashMap<>();
    /**
     * hasGuhdeNearby treats a game as alive only if its NPC ticked within this many game ticks,
     * which is 3 seconds at 20 ticks per second.
     */
    private static final int STALE_TICKS = 60;

    // -- state ------------------------------------------------------------------------

    private final UUID npcId;
    /** De speler van de lopende partij. */
    @Nullable
    private UUID player;
    /**
     * Only used to tell other players who is playing; it is set in start and never cleared, but
     * isRunning ignores it.
     */
    private String playerName = "";
    private Phase phase = Phase.IDLE;
    private Niveau niveau = Niveau.MEDIUM;
    /**
     * One countdown shared by VEGEN and NA; each phase sets it on entry and tick() decrements it
     * by one per NPC tick.
     */
    private int timer;
    /**
     * Refreshed on every NPC tick and at start; hasGuhdeNearby compares it with the current game
     * time.
     */
    private long lastTick;
    /** Game-tick van de laatste worp — stilvallen-detectie. */
    private long laatsteWorp;

    /**
     * Both are replaced with fresh objects in start, so nothing from the previous match carries
     * over. testBlad also swaps the sheet.
     */
    private KegelBaan baan = new KegelBaan(KegelBaan.Soort.RECHT);
    private Bowling blad = new Bowling();

    /** De in-world kegel-entities per plek (null zolang die plek op de baan leeg is). */
    private final UUID[] kegels = new UUID[10];
    /**
     * UUID of the ball entity while it rolls. It is null between throws, because worpKlaar
     * discards the ball and clears this field.
     */
    @Nullable
    private UUID bal;
    /** De schuifwand van de hindernisbaan. */
    @Nullable
    private UUID schuif;
    /** Of de huidige worp in de goot belandde — voor de titel. */
    private boolean wasGoot;

    /** Gevonden baan-beginblokken en hun richting, per niveau. */
    private boolean scanned;
    /**
     * Indexed by Niveau ordinal and, in scan, by the block's BAAN property, so those two
     * numberings must agree. A null entry means that lane was not found; richting stays SOUTH
     * until scan or load sets it.
     */
    private final BlockPos[] begin = new BlockPos[3];
    private final Direction[] richting = {Direction.SOUTH, Direction.SOUTH, Direction.SOUTH};

    /**
     * Instances are only created through GAMES.computeIfAbsent in of, so there is one game per NPC
     * UUID.
     */
    private KegelGame(final UUID npcId) {
        this.npcId = npcId;
    }

    /**
     * Loads cached lanes from roleData only while scanned is false. If nothing is stored, scanned
     * stays false and each later call retries load until a scan succeeds.
     */
    public static KegelGame of(final GuhNpcEntity npc) {
        final KegelGame game = GAMES.computeIfAbsent(npc.getUUID(), KegelGame::new);
        if (!game.scanned) {
            game.load(npc.roleData);
        }
        return game;
    }

    /**
     * Reads only the static player map, so it is true as soon as start registers the player and
     * false once einde or leave removes them.
     */
    public static boolean isPlaying(final Player p) {
        return SPELERS.containsKey(p.getUUID());
    }

    public boolean isRunning() {
        return this.player != null;
    }

    public boolean isPlayedBy(final Player p) {
        return p.getUUID().equals(this.player);
    }

    /** Hoort deze entity bij de lopende partij? */
    boolean owns(final KegelEntity e) {
        // Used to decide whether an entity belongs to the live match; every entity counts as
        // foreign when no player is set.
        if (!isRunning()) {
            return false;
        }
        final UUID id = e.getUUID();
        if (id.equals(this.bal) || id.equals(this.schuif)) {
            return true;
        }
        for (final UUID k : this.kegels) {
            if (id.equals(k)) {
                return true;
            }
        }
        return false;
    }

    public Phase phase() {
        return this.phase;
    }

    public Bowling blad() {
        return this.blad;
    }

    public KegelBaan baan() {
        return this.baan;
    }

    public Niveau niveau() {
        return this.niveau;
    }

    // -- geometrie: lokaal langs → wereld, en terug -----------------------------------

    public Vec3 punt(final Niveau n, final double u, final double v, final double dy) {
        final Direction f = this.richting[n.ordinal()];
        final Direction r = f.getClockWise();
        final BlockPos b = this.begin[n.ordinal()];
        return new Vec3(b.getX() + 0.5 + f.getStepX() * u + r.getStepX() * v, b.getY() + 1 + dy,
                b.getZ() + 0.5 + f.getStepZ() * u + r.getStepZ() * v);
    }

    /** Lokale [langs, dwars] van een wereld-positie op de baan van dit niveau. */
    public double[] lokaal(final Niveau n, final Vec3 pos) {
        // Inverse of punt on the horizontal axes: f and r are orthogonal unit steps, so projecting
        // the offset from the block centre onto each returns u and v. The height is ignored. The
        // example point (10.5, 65, 18.0) maps back to [-2.5, 0].
        final Direction f = this.richting[n.ordinal()];
        final Direction r = f.getClockWise();
        final BlockPos b = this.begin[n.ordinal()];
        final double dx = pos.x - (b.getX() + 0.5);
        final double dz = pos.z - (b.getZ() + 0.5);
        return new double[]{dx * f.getStepX() + dz * f.getStepZ(), dx * r.getStepX() + dz * r.getStepZ()};
    }

    /** Kijk-richting voor een baan-richtingsvector (lokale du/dv → wereld-yaw). */
    private float yaw(final double du, final double dv) {
        final Direction f = this.richting[this.niveau.ordinal()];
        final Direction r = f.getClockWise();
        final double x = f.getStepX() * du + r.getStepX() * dv;
        final double z = f.getStepZ() * du + r.getStepZ() * dv;
        return (float) (Math.atan2(-x, z) * 180 / Math.PI);
    }

    /**
     * Null when no start block for this level was found or loaded.
     */
    @Nullable
    public BlockPos begin(final Niveau n) {
        return this.begin[n.ordinal()];
    }

    // -- praat-knoop: start een partij ------------------------------------------------

    public static void talk(final GuhNpcEntity npc, final ServerPlayer p) {
        // Loading the game here also restores any cached lanes before the dialogue reads the game
        // state.
        final KegelGame game = KegelGame.of(npc);
        npc.playSound(ModSounds.GUH_AMBIENT.get(), 1F, 0.85F);
        KegelgrotFeature.checkKleding(p);

        // The current player is only offered stop, and a bystander sees who is playing. Everyone
        // else gets one of four greeting variants, chosen at random, with their bests for the
        // three levels.
        if (game.isPlayedBy(p)) {
            Praat.open(p, npc, null, "quest.guhs.kegelen.bezig_jij", new Object[]{game.blad.score()},
                    new Praat.Optie(KegelGame.OPTIE_STOP, "gui.guhs.kegelen.optie.stop"));
            return;
        }
        if (game.isRunning()) {
            Praat.open(p, npc, null, "quest.guhs.kegelen.bezig", new Object[]{game.playerName},
                    new Praat.Optie(KegelGame.OPTIE_WINKEL, "gui.guhs.kegelen.optie.winkel"),
                    new Praat.Optie(KegelGame.OPTIE_UITLEG, "gui.guhs.kegelen.optie.uitleg"));
            return;
        }
        Praat.open(p, npc, null, "quest.guhs.kegelen.hallo" + (1 + npc.getRandom().nextInt(4)),
                new Object[]{KegelGame.bestTekst(p, Niveau.MAKKELIJK), KegelGame.bestTekst(p, Niveau.MEDIUM),
                        KegelGame.bestTekst(p, Niveau.LASTIG)},
                new Praat.Optie(KegelGame.OPTIE_MAKKELIJK, "gui.guhs.kegelen.optie.makkelijk"),
                new Praat.Optie(KegelGame.OPTIE_MEDIUM, "gui.guhs.kegelen.optie.medium"),
                new Praat.Optie(KegelGame.OPTIE_LASTIG, "gui.guhs.kegelen.optie.lastig"),
                new Praat.Optie(KegelGame.OPTIE_WINKEL, "gui.guhs.kegelen.optie.winkel"),
                new Praat.Optie(KegelGame.OPTIE_UITLEG, "gui.guhs.kegelen.optie.uitleg"));
    }

    /**
     * A squared distance over 100 means more than 10 blocks away; such answers are ignored
     * silently.
     */
    public static void antwoord(final GuhNpcEntity npc, final ServerPlayer p, final int optie) {
        if (p.distanceToSqr(npc) > 100.0D) {
            return;
        }
        final KegelGame game = KegelGame.of(npc);
        switch (optie) {
            // Option 1, 2 or 3 becomes Niveau.of(0), of(1) or of(2). The dialogue is closed before
            // start, and start may still refuse with its own message.
            case OPTIE_MAKKELIJK, OPTIE_MEDIUM, OPTIE_LASTIG -> {
                Praat.sluit(p);
                game.start(npc, p, Niveau.of(optie - 1));
            }
            case OPTIE_WINKEL -> {
                Praat.sluit(p);
                npc.openShop(p);
            }
            case OPTIE_UITLEG ->
                    Praat.open(p, npc, null, "quest.guhs.kegelen.uitleg", new Object[0],
                            new Praat.Optie(KegelGame.OPTIE_MAKKELIJK, "gui.guhs.kegelen.optie.makkelijk"),
                            new Praat.Optie(KegelGame.OPTIE_MEDIUM, "gui.guhs.kegelen.optie.medium"),
                            new Praat.Optie(KegelGame.OPTIE_LASTIG, "gui.guhs.kegelen.optie.lastig"));
            // Only the player of the running match can stop it; a stop from anyone else just
            // closes the dialogue.
            case OPTIE_STOP -> {
                Praat.sluit(p);
                if (game.isPlayedBy(p)) {
                    game.einde(npc, p, "quest.guhs.kegelen.gestopt");
                }
            }
            default -> { /* onbekende optie — negeren */ }
        }
    }

    /** Start een partij op deze baan; {@code true} bij succes. */
    public boolean start(final GuhNpcEntity npc, final ServerPlayer p, final Niveau n) {
        // The checks below run in this order: the caller already plays here, someone else plays,
        // Minigames refuses, the lane is missing, or there is no room for the ball. Each failure
        // returns false before any game state changes.
        final ServerLevel world = (ServerLevel) npc.level();
        if (isPlayedBy(p)) {
            return false;
        }
        if (isRunning()) {
            GuhQuests.say(p, npc, "quest.guhs.kegelen.bezig", this.playerName);
            return false;
        }
        if (Minigames.refuse(p, npc, "kegelen")) {
            return false;
        }
        // A forced scan skips the loaded-chunk check. A scan can succeed on other lanes while this
        // level's start block is still missing, which the second test catches.
        if (!scan(npc, true) || this.begin[n.ordinal()] == null) {
            GuhQuests.say(p, npc, "quest.guhs.kegelen.kapot");
            return false;
        }
        // Refuses only when no slot is free and the main hand is occupied, because geefBal can
        // always use an empty main hand.
        if (p.getInventory().getFreeSlot() < 0 && !p.getMainHandItem().isEmpty()) {
            GuhQuests.say(p, npc, "quest.guhs.kegelen.vol");
            return false;
        }

        this.niveau = n;
        this.player = p.getUUID();
        this.playerName = p.getGameProfile().name();
        // Registered before anything else so that gooi, isPlaying and leave can find this game
        // through the player.
        SPELERS.put(this.player, this.npcId);
        this.blad = new Bowling();
        // The lane kind is picked by Niveau ordinal, so the three levels pair with the first three
        // Soort constants by position.
        this.baan = new KegelBaan(KegelBaan.Soort.values()[n.ordinal()]);

        // kegels opzetten en de wolbal in je hand
        opzetten(world, true);
        // Both clocks start now, so IDLE_LIMIT counts from the start of the match and not from an
        // older throw.
        this.lastTick = world.getGameTime();
        this.laatsteWorp = world.getGameTime();
        geefBal(p);
        Minigames.startKeeping(p);
        p.clearFire();
        {
            // Places the player 2.5 blocks before the start block on the lane's centre line,
            // inside the run-up zone, facing down the lane with a slight downward pitch of 8.
            final Vec3 plek = punt(n, -2.5, 0, 0);
            p.teleportTo(world, plek.x, plek.y, plek.z, Set.of(), this.richting[n.ordinal()].toYRot(), 8F, true);
        }

        this.phase = Phase.AANLOOP;
        GuhQuests.say(p, npc, "quest.guhs.kegelen.start_" + n.id());
        p.sendSystemMessage(Component.translatable("quest.guhs.kegelen.hoe").withStyle(ChatFormatting.GRAY));
        return true;
    }

    // -- de worp ----------------------------------------------------------------------

    /**
     * Een worp met de wolbal. De speler moet in de aanloop-zone staan en de baan op kijken; met
     * shift gaat de bal recht, anders krijgt hij spin die afhangt van de plek op de aanloop.
     */
    public static void gooi(final ServerPlayer p, final float kracht) {
        // Looks the game up through the player map. isPlayedBy guards against a mapping that
        // points to a game already taken over or reset.
        final UUID npc = KegelGame.SPELERS.get(p.getUUID());
        final KegelGame game = npc == null ? null : KegelGame.GAMES.get(npc);
        if (game != null && game.isPlayedBy(p)) {
            game.doeGooi(p, kracht, p.isShiftKeyDown());
        }
    }

    public boolean doeGooi(final ServerPlayer p, final float kracht, final boolean recht) {
        // Throws are only taken while waiting on the run-up; during rolling, sweeping or the end
        // pause the player just sees a wait message.
        if (this.phase != Phase.AANLOOP) {
            p.sendOverlayMessage(Component.translatable("gui.guhs.kegelen.wacht").withStyle(ChatFormatting.LIGHT_PURPLE));
            return false;
        }
        final double[] at = lokaal(this.niveau, p.position());
        if (at[0] < KegelGame.AANLOOP_VAN || at[0] > KegelGame.AANLOOP_TOT || Math.abs(at[1]) > KegelGame.AANLOOP_BREED) {
            p.sendOverlayMessage(Component.translatable("gui.guhs.kegelen.sta").withStyle(ChatFormatting.LIGHT_PURPLE));
            return false;
        }
        // The look vector is a 3D unit vector, so looking steeply up or down shrinks its
        // along-part. Below 0.2 the throw is refused as not facing down the lane.
        final Vec3 look = p.getLookAngle();
        final Direction f = this.richting[this.niveau.ordinal()];
        final Direction r = f.getClockWise();
        final double langs = look.x * f.getStepX() + look.z * f.getStepZ();
        final double dwars = look.x * r.getStepX() + look.z * r.getStepZ();
        if (langs < 0.2) {
            p.sendOverlayMessage(Component.translatable("gui.guhs.kegelen.kijk").withStyle(ChatFormatting.LIGHT_PURPLE));
            return false;
        }
        // Without shift the spin opposes the side the player stands on, scaled by 1.2 and clamped
        // to [-1, 1]. Example: across 0.6 gives spin -0.5; across -2.0 gives -1.67, clamped to -1
        // and negated to 1.
        final double spin = recht ? 0 : -Math.max(-1, Math.min(1, at[1] / 1.2));
        // The release starts at the player's across offset. The angle is atan2(dwars, langs), in
        // radians off the lane axis.
        return gooiMet(p, kracht, at[1], Math.atan2(dwars, langs), spin);
    }

    /** Werpt mét expliciete hoek en spin (testen omzeilen de kijkrichting zo). */
    public boolean gooiMet(final ServerPlayer p, final float kracht, final double v0, final double hoek,
                           final double spin) {
        final ServerLevel world = p.level();
        // Checked again because this method is also called directly and not only through doeGooi.
        if (this.phase != Phase.AANLOOP) {
            return false;
        }

        // KegelBaan gets a fresh random seed and the game time; the ball state it produces is then
        // read back to place the entity.
        this.baan.gooi(v0, KegelBaan.snelheid(kracht), hoek, spin, world.getRandom().nextLong(), world.getGameTime());
        final KegelBaan.Bal b = this.baan.bal();
        final Vec3 pos = punt(this.niveau, b.u, b.v, 0);
        final KegelEntity e = KegelEntity.create(world, KegelgrotFeature.BAL.get(), this, pos, yaw(b.du, b.dv));
        this.bal = e.getUUID();
        // Reset on each throw; only the ROLLEN branch sets it again, and worpKlaar uses it for the
        // miss title.
        this.wasGoot = false;
        this.phase = Phase.ROLLEN;
        // Counts as activity, so a match with throws never hits IDLE_LIMIT while waiting on the
        // run-up.
        this.laatsteWorp = world.getGameTime();
        world.playSound(null, BlockPos.containing(pos), SoundEvents.WOOL_PLACE, SoundSource.PLAYERS, 1F, 0.7F);
        world.playSound(null, BlockPos.containing(pos), SoundEvents.MINECART_RIDING, SoundSource.PLAYERS,
                0.15F + kracht * 0.2F, 1.6F);
        return true;
    }

    // -- per tick ---------------------------------------------------------------------

    /** Elke NPC-tik: scoreborden en kegelzetters tonen, de partij besturen. */
    public void tick(final GuhNpcEntity npc) {
        final ServerLevel world = (ServerLevel) npc.level();
        // Updated before any early return, so hasGuhdeNearby sees the NPC as alive even with no
        // match running.
        this.lastTick = world.getGameTime();
        // Every 100 ticks, at offset 1: an unscanned game tries a non-forced scan once a player is
        // within 32 blocks, and the scoreboard above the NPC is refreshed.
        if (npc.tickCount % 100 == 1) {
            if (!this.scanned && world.getNearestPlayer(npc, 32.0) != null) {
                scan(npc, false);
            }
            showScores(npc);
        }
        // Pin-setter display runs once a second, at offset 7, and only after the lanes are known.
        if (npc.tickCount % 20 == 7 && this.scanned) {
            zetters(world);
        }

        if (this.player == null) {
            return;
        }
        final ServerPlayer p = world.getServer().getPlayerList().getPlayer(this.player);
        // The match ends when the player is offline, dead, in another level, or more than WEG
        // blocks from the NPC. The player is passed to einde only when still alive in this level,
        // so only then is the message sent.
        if (p == null || !p.isAlive() || p.level() != world || Mijnspel.afstand(p, npc) > WEG) {
            if (p != null) {
                removeBal(p);
            }
            einde(npc, p != null && p.isAlive() && p.level() == world ? p : null, "quest.guhs.kegelen.weggelopen");
            return;
        }

        // Once a second the player is kept in minigame mode and extinguished. A lost ball is
        // handed back unless the match is in its end pause or the inventory has no free slot.
        if (npc.tickCount % 20 == 0) {
            Minigames.keep(p);
            p.clearFire();
            // de wolbal opnieuw geven als hij kwijt is
            if (this.phase != Phase.NA && !p.getInventory().hasAnyMatching(s -> s.is(KegelgrotFeature.WOLBAL.get()))
                    && p.getInventory().getFreeSlot() >= 0) {
                geefBal(p);
            }
        }

        // de schuifwand van de hindernisbaan pendelt ook tussen de worpen
        if (this.baan.soort == KegelBaan.Soort.HINDERNIS) {
            schuif(world);
        }

        switch (this.phase) {
            case AANLOOP -> {
                // Measured from the last throw or re-rack, so only a player who stays idle on the
                // run-up for IDLE_LIMIT ticks is timed out.
                if (world.getGameTime() - this.laatsteWorp > IDLE_LIMIT) {
                    removeBal(p);
                    einde(npc, p, "quest.guhs.kegelen.te_lang");
                    return;
                }
            }
            case ROLLEN -> {
                // tik advances the simulation and returns whether anything still moves. gebeurd
                // returns bit flags: bit 1 plays hit sounds at along 12.5, bit 2 plays a sound at
                // the ball, and bit 4 marks the throw as a gutter ball.
                final boolean rolt = this.baan.tik();
                final int g = this.baan.gebeurd();
                // Entities are synced before the flags are handled, so sounds come from the
                // updated positions.
                zetEntities(world);
                if ((g & 1) != 0) {
                    final Vec3 at = punt(this.niveau, 12.5, 0, 0.5);
                    world.playSound(null, BlockPos.containing(at), ModSounds.GUH_AMBIENT.get(), SoundSource.NEUTRAL,
                            0.7F, 1.7F + world.getRandom().nextFloat() * 0.3F);
                    world.playSound(null, BlockPos.containing(at), SoundEvents.WOOL_HIT, SoundSource.BLOCKS, 0.9F, 1.2F);
                }
                if ((g & 2) != 0) {
                    final KegelBaan.Bal b = this.baan.bal();
                    final Vec3 at = punt(this.niveau, b.u, b.v, 0.2);
                    world.playSound(null, BlockPos.containing(at), SoundEvents.SLIME_BLOCK_HIT, SoundSource.BLOCKS, 0.6F, 1.3F);
                }
                if ((g & 4) != 0) {
                    this.wasGoot = true;
                    p.sendOverlayMessage(Component.translatable("gui.guhs.kegelen.goot").withStyle(ChatFormatting.GRAY));
                }
                // The throw is scored only once the simulation reports that nothing moves any
                // more; worpKlaar then switches the phase to VEGEN.
                if (!rolt) {
                    worpKlaar(npc, p);
                }
            }
            case VEGEN -> {
                // When the pause ends, a finished sheet goes to afgelopen, which starts NA.
                // Otherwise nieuweKegels() chooses between a full re-rack and sweeping the fallen
                // pins, and the idle clock restarts.
                this.timer--;
                if (this.timer <= 0) {
                    if (this.blad.klaar()) {
                        afgelopen(npc, p);
                    } else {
                        opzetten(world, this.blad.nieuweKegels());
                        this.phase = Phase.AANLOOP;
                        this.laatsteWorp = world.getGameTime();
                    }
                }
            }
            case NA -> {
                this.timer--;
                if (this.timer <= 0) {
                    // A normal end passes no message; the final texts were already sent by
                    // afgelopen.
                    einde(npc, p, null);
                    return;
                }
            }
            default -> { /* IDLE: niets te doen */ }
        }

        // kleine HUD-regel tijdens de aanloop
        if (isRunning() && npc.tickCount % 10 == 0 && this.phase == Phase.AANLOOP) {
            final int[] pos = this.blad.positie();
            p.sendOverlayMessage(Component.translatable("gui.guhs.kegelen.balk",
                    Math.min(10, pos[0] + 1), pos[1] + 1, this.blad.score(), this.blad.staand())
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
        }
    }

    /** ROLLEN klaar: meld, tel, en pauze tot de volgende opzet. */
    private void worpKlaar(final GuhNpcEntity npc, final ServerPlayer p) {
        // The standing count and sheet position are read before blad.gooi so the titles compare
        // knocked pins with the pins standing before this throw.
        final ServerLevel world = (ServerLevel) npc.level();
        final int staandVoor = this.blad.staand();
        final int[] pos = this.blad.positie();
        final int n = this.baan.omgevallen();
        this.blad.gooi(n);
        weg(world, this.bal);
        this.bal = null;

        final Component titel;
        final Component sub;
        // A strike means all ten stood and all fell. A spare means every remaining pin fell, e.g.
        // 6 standing and 6 down. With 0 down the title is a miss, or a gutter if flagged.
        // Otherwise the title shows the count, e.g. 7 of 10 down with 3 left in the subtitle.
        if (n == staandVoor && staandVoor == 10) {
            titel = Component.translatable("gui.guhs.kegelen.strike").withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD);
            sub = Component.translatable("gui.guhs.kegelen.strike_sub");
            Mijnspel.geluid(p, SoundEvents.FIREWORK_ROCKET_TWINKLE, 1F, 1F);
            Mijnspel.geluid(p, SoundEvents.PLAYER_LEVELUP, 0.6F, 1.4F);
            final Vec3 at = punt(this.niveau, 13.1, 0, 1);
            world.sendParticles(ParticleTypes.TOTEM_OF_UNDYING, at.x, at.y, at.z, 40, 1, 0.6, 1, 0.2);
            GuhAdvancements.grant(p, "kegelen_strike");
            GuhQuests.say(p, npc, "quest.guhs.kegelen.strike" + (1 + world.getRandom().nextInt(3)));
        } else if (n == staandVoor && n > 0) {
            titel = Component.translatable("gui.guhs.kegelen.spare")
                    .withStyle(ChatFormatting.AQUA, ChatFormatting.BOLD);
            sub = Component.translatable("gui.guhs.kegelen.spare_sub");
            Mijnspel.geluid(p, SoundEvents.NOTE_BLOCK_CHIME.value(), 1F, 1.5F);
            final Vec3 at = punt(this.niveau, 13.1, 0, 1);
            world.sendParticles(ParticleTypes.HAPPY_VILLAGER, at.x, at.y, at.z, 25, 1, 0.5, 1, 0.1);
        } else if (n == 0) {
            titel = Component.translatable(this.wasGoot ? "gui.guhs.kegelen.goot_titel" : "gui.guhs.kegelen.mis")
                    .withStyle(ChatFormatting.GRAY);
            sub = Component.translatable("gui.guhs.kegelen.mis_sub");
            Mijnspel.geluid(p, SoundEvents.NOTE_BLOCK_BASS.value(), 0.8F, 0.7F);
        } else {
            titel = Component.translatable("gui.guhs.kegelen.kegels", n).withStyle(ChatFormatting.LIGHT_PURPLE);
            sub = Component.translatable("gui.guhs.kegelen.kegels_sub", staandVoor - n);
        }
        Mijnspel.titel(p, titel, sub, 2, 28, 8);

        // frame-regel alleen bij een frame-wissel (of na de laatste worp)
        final int[] na = this.blad.positie();
        if (na[0] != pos[0] || this.blad.klaar()) {
            p.sendSystemMessage(Component.translatable("quest.guhs.kegelen.frame",
                    pos[0] + 1, this.blad.symbolen(), this.blad.score()).withStyle(ChatFormatting.LIGHT_PURPLE));
        }

        this.phase = Phase.VEGEN;
        this.timer = VEGEN;
    }

    /** Toont de stand van elke kegelzetter die een kracht-waarde geeft. */
    private void zetters(final ServerLevel world) {
        // Covers all three found lanes, not only the active one. Kegelzetter.kracht returns a
        // nullable Boolean, and lanes where it is null are skipped.
        for (int i = 0; i < 3; i++) {
            if (this.begin[i] == null) {
                continue;
            }
            final Boolean kracht = Kegelzetter.kracht(world, this.begin[i], this.richting[i]);
            if (kracht != null) {
                Kegelzetter.toon(world, this.begin[i], this.richting[i], kracht);
            }
        }
    }

    // -- de baan vullen/verversen -----------------------------------------------------

    private void opzetten(final ServerLevel world, final boolean nieuw) {
        // nieuw racks all ten pins; otherwise KegelBaan sweeps. The loop then syncs entities:
        // removed pins are discarded, existing entities are moved and stood up, and missing ones
        // are spawned with a puff of particles.
        if (nieuw) {
            final boolean[] alle = new boolean[10];
            Arrays.fill(alle, true);
            this.baan.opzetten(alle);
        } else {
            this.baan.vegen();
        }

        for (final KegelBaan.Kegel k : this.baan.kegels()) {
            if (k.weg) {
                weg(world, this.kegels[k.nr]);
                this.kegels[k.nr] = null;
                continue;
            }
            final Vec3 pos = punt(this.niveau, k.u, k.v, 0);
            if (this.kegels[k.nr] != null && world.getEntity(this.kegels[k.nr]) instanceof KegelEntity e) {
                e.zet(pos, yaw(-1, 0));
                e.om(false);
            } else {
                this.kegels[k.nr] = KegelEntity.create(world, KegelgrotFeature.KEGEL.get(), this, pos, yaw(-1, 0)).getUUID();
                world.sendParticles(ParticleTypes.POOF, pos.x, pos.y + 0.4, pos.z, 3, 0.1, 0.2, 0.1, 0.01);
            }
        }

        if (nieuw) {
            final Vec3 at = punt(this.niveau, 13.1, 0, 0.5);
            world.playSound(null, BlockPos.containing(at), SoundEvents.WOOL_PLACE, SoundSource.BLOCKS, 1F, 1.2F);
            // na een volle opzet: de kegelzetter tonen en met kracht de lamp laten zien,
            // zonder kracht krijgt de speler een pauze-melding
            final BlockPos b = this.begin[this.niveau.ordinal()];
            // A null start block or no lamp skips the pin-setter display. With power the lamp
            // effect is shown; without it the player gets a pause notice.
            final BlockPos lamp = b == null ? null : Kegelzetter.lamp(world, b, this.richting[this.niveau.ordinal()]);
            if (lamp != null) {
                // Comparing with Boolean.TRUE makes a null result count as no power without
                // unboxing a null.
                final boolean kracht = Kegelzetter.kracht(world, b, this.richting[this.niveau.ordinal()]) == Boolean.TRUE;
                Kegelzetter.toon(world, b, this.richting[this.niveau.ordinal()], kracht);
                if (kracht) {
                    Kegelzetter.show(world, lamp, at);
                } else if (this.player != null && world.getServer().getPlayerList().getPlayer(this.player) instanceof ServerPlayer p) {
                    p.sendOverlayMessage(Component.translatable("gui.guhs.kegelen.zetter_pauze").withStyle(ChatFormatting.GRAY));
                }
            }
        } else {
            final Vec3 at = punt(this.niveau, 13.1, 0, 0.5);
            world.playSound(null, BlockPos.containing(at), SoundEvents.BRUSH_GENERIC, SoundSource.BLOCKS, 1F, 1F);
        }
    }

    /**
     * Mirrors the simulation onto the entities each rolling tick. Pins whose entity is missing are
     * skipped, not respawned, until the next rack. Fallen pins take their yaw from ligHoek, while
     * standing pins keep their current yaw.
     */
    private void zetEntities(final ServerLevel world) {
        for (final KegelBaan.Kegel k : this.baan.kegels()) {
            if (this.kegels[k.nr] == null || !(world.getEntity(this.kegels[k.nr]) instanceof KegelEntity e)) {
                continue;
            }
            if (k.weg) {
                e.discard();
                this.kegels[k.nr] = null;
                continue;
            }
            // op de rechte baan zakken kegels ver opzij (in de goot) wat lager
            final double dy = this.baan.soort == KegelBaan.Soort.RECHT && Math.abs(k.v) > 1.7 ? -0.25 : 0;
            e.zet(punt(this.niveau, k.u, k.v, dy),
                    k.om ? yaw(Math.cos(k.ligHoek), Math.sin(k.ligHoek)) : e.getYRot());
            e.om(k.om);
        }
        final KegelBaan.Bal b = this.baan.bal();
        // A ball that leaves the lane is discarded and its UUID cleared, so worpKlaar's later
        // discard of this.bal has nothing left to do.
        if (this.bal != null && world.getEntity(this.bal) instanceof KegelEntity e) {
            if (b.weg) {
                e.discard();
                this.bal = null;
            } else {
                e.zet(punt(this.niveau, b.u, b.v, b.goot ? -0.25 : 0), yaw(b.du, b.dv));
                e.rol((float) b.rol);
            }
        }
    }

    /** De schuifwand van de hindernisbaan: pendelt dwars over de baan. */
    private void schuif(final ServerLevel world) {
        // The across position comes only from the game time, so the wall's place is the same
        // whichever tick sees it; a lost entity is simply spawned again.
        final Vec3 pos = punt(this.niveau, 10, KegelBaan.schuifV(world.getGameTime()), 0);
        if (this.schuif != null && world.getEntity(this.schuif) instanceof KegelEntity e) {
            e.zet(pos, yaw(-1, 0));
        } else {
            this.schuif = KegelEntity.create(world, KegelgrotFeature.SCHUIF.get(), this, pos, yaw(-1, 0)).getUUID();
        }
    }

    /**
     * Discards only KegelEntity instances; a null UUID or an entity that is not loaded is ignored.
     */
    private static void weg(final ServerLevel world, @Nullable final UUID id) {
        if (id != null && world.getEntity(id) instanceof KegelEntity e) {
            e.discard();
        }
    }

    // -- het eind-blad ----------------------------------------------------------------

    private void afgelopen(final GuhNpcEntity npc, final ServerPlayer p) {
        // No existing key gives oud = -1, so a first score is saved but not called a record. A
        // record needs a strictly higher score; an equal score leaves the stored best unchanged.
        // The match count grows by one each finished match.
        final ServerLevel world = (ServerLevel) npc.level();
        final int score = this.blad.score();
        final var saved = GuhQuests.saved(p);
        final String key = BEST + this.niveau.id();
        final int oud = saved.contains(key) ? saved.getIntOr(key, 0) : -1;
        final boolean record = oud >= 0 && score > oud;
        if (oud < 0 || score > oud) {
            saved.putInt(key, score);
        }
        saved.putInt(POTJES, saved.getIntOr(POTJES, 0) + 1);

        final int munten = munten(this.niveau, score, record);

        p.sendSystemMessage(Component.translatable("quest.guhs.kegelen.telling",
                        score, this.niveau.naam(), this.blad.strikes())
                .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));
        p.sendSystemMessage(Component.literal(this.blad.symbolen()).withStyle(ChatFormatting.LIGHT_PURPLE));
        if (record) {
            p.sendSystemMessage(Component.translatable("quest.guhs.kegelen.record", score, oud)
                    .withStyle(ChatFormatting.GOLD));
        } else if (oud < 0) {
            p.sendSystemMessage(Component.translatable("quest.guhs.kegelen.eerste_record", score)
                    .withStyle(ChatFormatting.GOLD));
        } else {
            p.sendSystemMessage(Component.translatable("quest.guhs.kegelen.geen_record", oud)
                    .withStyle(ChatFormatting.GRAY));
        }
        p.sendSystemMessage(Component.translatable("quest.guhs.kegelen.munten", munten)
                .withStyle(ChatFormatting.LIGHT_PURPLE));
        Minigames.give(p, new ItemStack(KegelgrotFeature.KEGELKNOOP.get(), munten));

        // advancements en de scorebord-ranglijst van dit niveau
        GuhAdvancements.grant(p, "kegelen_gespeeld");
        // Thresholds are in points; 300 is the highest score in ten-pin bowling.
        if (score >= 150) {
            GuhAdvancements.grant(p, "kegelen_150");
        }
        if (score >= 300) {
            GuhAdvancements.grant(p, "kegelen_perfect");
        }
        // The level's ranking uses the same "kegelen_" + id names that showScores reads. A return
        // value of 1 adds the cave-record message.
        if (Scorebord.submit(p, "kegelen_" + this.niveau.id(), score, false) == 1) {
            p.sendSystemMessage(Component.translatable("quest.guhs.kegelen.grot_record")
                    .withStyle(ChatFormatting.GOLD));
        }
        KegelGame.showScores(npc);

        Mijnspel.titel(p, Component.translatable("gui.guhs.kegelen.klaar", score).withStyle(ChatFormatting.GOLD),
                Component.translatable("gui.guhs.kegelen.klaar_sub", munten), 5, 60, 15);
        Mijnspel.geluid(p, score >= 150 ? SoundEvents.UI_TOAST_CHALLENGE_COMPLETE : SoundEvents.PLAYER_LEVELUP, 0.8F, 1.1F);
        // Verdict bands: 200 and up is top, 130 to 199 good, 70 to 129 fair, below 70 practice.
        GuhQuests.say(p, npc, "quest.guhs.kegelen.oordeel_" + (score >= 200 ? "top" : score >= 130 ? "goed" : score >= 70 ? "aardig" : "oefenen"));

        // Only the ball is taken back here; the pins stay on the lane through the NA pause until
        // einde clears them.
        removeBal(p);
        this.phase = Phase.NA;
        this.timer = NA_TIJD;
    }

    /** Het aantal munten voor een potje, plus een bonus bij een record. */
    public static int munten(final Niveau n, final int score, final boolean record) {
        // The level factor is applied to a quarter of the score and capped at MAX_MUNTEN before
        // the record bonus of 5. Example: 300 points at factor 1.45 gives 75 × 1.45 = 108.75,
        // rounded to 109, capped to 90, plus 5 = 95. 120 points at 0.7 gives 21.
        return Math.min(KegelGame.MAX_MUNTEN, (int) Math.round(score / 4.0 * KegelGame.MUNTEN[n.ordinal()])) + (record ? 5 : 0);
    }

    /**
     * With a null player, no ball is removed and no message is sent, but the entities are still
     * cleared.
     */
    private void einde(final GuhNpcEntity npc, @Nullable final ServerPlayer p, @Nullable final String melding) {
        final ServerLevel world = (ServerLevel) npc.level();
        if (p != null) {
            removeBal(p);
            if (melding != null) {
                GuhQuests.say(p, npc, melding);
            }
        }
        opruimen(world);
        if (this.player != null) {
            // The two-argument remove drops the mapping only if it still points to this NPC, so a
            // mapping the player already has for another game is kept.
            SPELERS.remove(this.player, this.npcId);
        }
        this.player = null;
        this.phase = Phase.IDLE;
    }

    private void opruimen(final ServerLevel world) {
        for (int i = 0; i < 10; i++) {
            weg(world, this.kegels[i]);
            this.kegels[i] = null;
        }
        weg(world, this.bal);
        weg(world, this.schuif);
        this.schuif = null;
        this.bal = null;
    }

    /** Ruimt de partij van een vertrekkende speler op. */
    public static void leave(final ServerPlayer p) {
        // Drops the mapping and the ball and resets the game's player and phase directly, without
        // needing a level or the NPC entity.
        final UUID npc = SPELERS.remove(p.getUUID());
        removeBal(p);
        final KegelGame game = npc == null ? null : GAMES.get(npc);
        if (game != null && game.isPlayedBy(p)) {
            game.player = null;
            game.phase = Phase.IDLE;
        }
    }

    /** Is de spel-NPC van deze speler in de buurt en nog onlangs getikt? */
    public static boolean hasGuhdeNearby(final ServerPlayer p) {
        // True only when the NPC entity is loaded in the player's current level and the game
        // ticked within STALE_TICKS.
        final UUID npc = SPELERS.get(p.getUUID());
        final KegelGame game = npc == null ? null : GAMES.get(npc);
        return game != null && p.level().getEntity(npc) instanceof GuhNpcEntity
                && p.level().getGameTime() - game.lastTick <= STALE_TICKS;
    }

    // -- de wolbal --------------------------------------------------------------------

    private static void geefBal(final ServerPlayer p) {
        // Removing first keeps the player at one ball. Order: empty main hand; else the first
        // empty hotbar slot, which is selected and sent to the client so its hand matches; else
        // the held item moves to a free slot and the ball takes its place; else add.
        removeBal(p);
        final var inv = p.getInventory();
        final ItemStack stack = new ItemStack(KegelgrotFeature.WOLBAL.get());
        // lege hoofdhand → daarin; anders een vrij hotbar-slot; anders ruilen met de hoofdhand
        if (inv.getSelectedItem().isEmpty()) {
            inv.setItem(inv.getSelectedSlot(), stack);
            return;
        }
        for (int i = 0; i < Inventory.getSelectionSize(); i++) {
            if (inv.getItem(i).isEmpty()) {
                inv.setItem(i, stack);
                inv.setSelectedSlot(i);
                if (p.connection != null) {
                    p.connection.send(new ClientboundSetHeldSlotPacket(i));
                }
                return;
            }
        }
        final int free = inv.getFreeSlot();
        if (free >= 0) {
            inv.setItem(free, inv.getSelectedItem());
            inv.setItem(inv.getSelectedSlot(), stack);
        } else {
            inv.add(stack);
        }
    }

    /** Haalt wolballen van de speler weg (inventaris, craft-slots, cursor). */
    public static void removeBal(final Player p) {
        // A count of -1 clears every match, including the 2×2 crafting slots; the stack held on
        // the cursor is not in the inventory and is cleared separately.
        p.getInventory().clearOrCountMatchingItems(s -> s.is(KegelgrotFeature.WOLBAL.get()), -1, p.inventoryMenu.getCraftSlots());
        if (p.containerMenu.getCarried().is(KegelgrotFeature.WOLBAL.get())) {
            p.containerMenu.setCarried(ItemStack.EMPTY);
        }
    }

    // -- de banen zoeken --------------------------------------------------------------

    /** Zoekt de baan-beginblokken rond de NPC. */
    public boolean scan(final GuhNpcEntity npc, final boolean force) {
        // Once lanes are known this returns true without scanning. The box reaches 32 blocks out
        // horizontally and 6 vertically, 65 × 13 × 65 = 54,925 positions. A non-forced scan runs
        // only when all those chunks are loaded.
        if (this.scanned) {
            return true;
        }
        final ServerLevel world = (ServerLevel) npc.level();
        final BlockPos c = npc.blockPosition();
        final BlockPos min = c.offset(-SCAN, -6, -SCAN);
        final BlockPos max = c.offset(SCAN, 6, SCAN);
        if (!force && !world.hasChunksAt(min, max)) {
            return false;
        }

        boolean any = false;
        for (final BlockPos pos : BlockPos.betweenClosed(min, max)) {
            final BlockState s = world.getBlockState(pos);
            if (s.is(KegelgrotFeature.BAANBEGIN.get())) {
                // The BAAN property picks the slot, so two start blocks with the same value leave
                // the later one in iteration order.
                final int b = s.getValue(MijnspelBlokken.BAAN);
                this.begin[b] = pos.immutable();
                this.richting[b] = s.getValue(MijnspelBlokken.Begin.FACING);
                any = true;
            }
        }
        // With nothing found, scanned stays false and both tick and start can try again later.
        if (!any) {
            return false;
        }
        this.scanned = true;

        // bewaar de gevonden banen zodat ze na herstart niet opnieuw gezocht hoeven te worden
        final CompoundTag tag = new CompoundTag();
        for (int i = 0; i < 3; i++) {
            if (this.begin[i] != null) {
                tag.putLong("Begin" + i, this.begin[i].asLong());
                tag.putString("Richting" + i, this.richting[i].getName());
            }
        }
        // Stored in roleData as a packed long and a direction name per lane, which load reads
        // back.
        npc.roleData.put("Kegelgrot", tag);
        return true;
    }

    /**
     * A missing, unknown or vertical direction falls back to SOUTH. The game counts as scanned
     * only if at least one lane was restored.
     */
    private void load(final CompoundTag data) {
        final CompoundTag tag = data.getCompoundOrEmpty("Kegelgrot");
        boolean any = false;
        for (int i = 0; i < 3; i++) {
            if (tag.contains("Begin" + i)) {
                this.begin[i] = BlockPos.of(tag.getLongOr("Begin" + i, 0L));
                final Direction d = Direction.byName(tag.getStringOr("Richting" + i, "south"));
                this.richting[i] = d == null || d.getAxis().isVertical() ? Direction.SOUTH : d;
                any = true;
            }
        }
        this.scanned = any;
    }

    /** Test-haak: zet een baan-begin (plek + richting) zonder gebouw. */
    public void testBegin(final Niveau n, final BlockPos pos, final Direction f) {
        // Marks the game as scanned so later scans and loads leave these values alone.
        this.begin[n.ordinal()] = pos;
        this.richting[n.ordinal()] = f;
        this.scanned = true;
    }

    /** Test-haak: de in-world kegel-entities. */
    public java.util.List<KegelEntity> testKegels(final ServerLevel world) {
        final java.util.List<KegelEntity> out = new java.util.ArrayList<>();
        for (final UUID id : this.kegels) {
            if (id != null && world.getEntity(id) instanceof KegelEntity e) {
                out.add(e);
            }
        }
        return out;
    }

    /** Test-haak: vul het blad met deze worpen en laat het vegen meteen aflopen. */
    public void testBlad(final int... worpen) {
        this.blad = new Bowling();
        for (final int w : worpen) {
            this.blad.gooi(w);
        }
        this.phase = Phase.VEGEN;
        this.timer = 1;
    }

    /** Test-haak: laat het vegen bij de volgende tik aflopen. */
    public void testVegenKlaar() {
        // Does nothing outside VEGEN.
        if (this.phase == Phase.VEGEN) {
            this.timer = 1;
        }
    }

    // -- scoreborden ------------------------------------------------------------------

    /** Toont boven de NPC het scorebord met de ranglijst per niveau. */
    public static void showScores(final GuhNpcEntity npc) {
        // Builds one board and heading per Niveau, named like the boards afgelopen submits to. It
        // appends " pt" to each score and shows the text 2.6 blocks above the NPC.
        final ServerLevel world = (ServerLevel) npc.level();
        final java.util.List<String> boards = new java.util.ArrayList<>();
        final java.util.List<net.minecraft.network.chat.Component> headings = new java.util.ArrayList<>();
        for (final Niveau n : Niveau.values()) {
            boards.add("kegelen_" + n.id());
            headings.add(Component.translatable("gui.guhs.kegelen.baan." + n.id()));
        }
        final net.minecraft.network.chat.Component text = nl.qualero.guhs.quest.Scorebord.text(
                world.getServer(), Component.translatable("gui.guhs.scorebord.kegelen"),
                boards, headings, s -> s + " pt");
        nl.qualero.guhs.quest.Scorebord.show(world, npc.position().add(0, 2.6, 0), "kegelen", text);
    }

    /** Persoonlijk record — -1 als nog niet gespeeld. */
    public static int best(final Player p, final Niveau n) {
        // The saved key exists only once a match on that level has been finished, so -1 means
        // never played.
        final var saved = GuhQuests.saved(p);
        return saved.contains(BEST + n.id()) ? saved.getIntOr(BEST + n.id(), 0) : -1;
    }

    /** Tekst met het persoonlijk record ("-" als nog niet gespeeld). */
    static Component bestTekst(final Player p, final Niveau n) {
        // -1 shows as "-"; any stored score, 0 included, shows as its number.
        final int b = KegelGame.best(p, n);
        return Component.literal(b < 0 ? "-" : String.valueOf(b));
    }
}
