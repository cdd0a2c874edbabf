/*
 * Plays one-off story scenes for a player and drives their timed follow-ups from the server tick.
 * Starting the opening, the bam or a flight stores a Loopt in LOOPT under the player's UUID with
 * the game time it began; tick measures elapsed ticks against that start and fires sounds,
 * particles, quest acceptance, a welcome message or a landing, then drops the entry. vlieg,
 * ontmasker and advancement first ask NpcRollen.doe whether a role takes the moment over and stop
 * if it does; bam only records that answer. Particles, sounds and faked block changes go to the
 * one player, and VERWELKT remembers faked positions so herstel can resend the real blocks.
 */
package nl.qualero.guhs.feature.vadsrijk.npc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.bazen.mika.MikaSpion;
import nl.qualero.guhs.feature.vadsrijk.kern.Element;
import nl.qualero.guhs.feature.vadsrijk.kern.Gebieden;
import nl.qualero.guhs.feature.vadsrijk.kern.KernRegistry;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Tips;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.Arena;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.Arenas;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.klodderreus.Klodderreus;
import nl.qualero.guhs.feature.vadsrijk.kern.scene.RijkScene;
import nl.qualero.guhs.feature.vadsrijk.kern.scene.RijkScenes;
import nl.qualero.guhs.feature.vadsrijk.wereld.WereldReizen;
import nl.qualero.guhs.registry.ModSounds;

/**
 * Cinematische verhaalmomenten: de opening, de draak-bam, de luchtschip-vlucht,
 * de cliffhanger, het ontmaskeren van de spion en de advancement-banner.
 *
 * <p>Lopende scènes tikken per speler mee op de servertick.
 */
public final class Verhaal {

    private Verhaal() {
    }

    /**
     * Arena id, used both to see whether the arena already exists and to register it.
     */
    public static final String ARENA = "npc:kampvijver";

    // ── actieve scènes ─────────────────────────────────────────────────────────

    private record Loopt(String soort, long begin, String arg) {
    }

    /**
     * One running scene per player: a new put replaces whatever was running, and its follow-up
     * (welcome message, landing) is then lost.
     */
    private static final Map<java.util.UUID, Loopt> LOOPT = new HashMap<>();
    /**
     * Also the last camera key in bam and the point where tick ends the bam entry.
     */
    static final int BAM_TICKS = 220;
    /**
     * Scene length for a flight; tick lands the player 8 ticks before this, and vlieg spreads
     * camera keys across it.
     */
    static final int VLIEG_TICKS = 200;
    public static final double MAAN_HOOGTE = 32.0;

    /**
     * True during the opening_wacht delay as well, not only while a scene plays.
     */
    public static boolean bezig(ServerPlayer speler) {
        return LOOPT.containsKey(speler.getUUID());
    }

    // ── opening ───────────────────────────────────────────────────────────────

    /** Bij binnenkomst van het knuffelkamp wacht de opening even; bij vertrek vervalt de lopende scène. */
    static void binnen(ServerPlayer speler, boolean air) {
        // Leaving drops the entry whatever its kind, so a flight that is still running never
        // lands.
        if (!air) {
            LOOPT.remove(speler.getUUID());
            return;
        }
        // The wait only starts in the knuffelkamp area and only while "npc:opening" is unseen;
        // opening adds that mark, so later entries start nothing.
        var gebied = Gebieden.op(speler.getX(), speler.getY(), speler.getZ());
        if (gebied != null && gebied.id().equals("knuffelkamp")) {
            if (!Spelers.data(speler).gezien.contains("npc:opening")) {
                // tick turns this into the real opening once 20 ticks have passed.
                LOOPT.put(speler.getUUID(), new Loopt("opening_wacht", speler.level().getGameTime(), ""));
            }
        }
    }

    /** De openingsscène, één keer per speler. */
    public static void opening(ServerPlayer speler) {
        // Marked as seen before playing, so the scene is shown at most once per player even if it
        // is cut short.
        Spelers.data(speler).gezien.add("npc:opening");
        // Four keyframes each take a pair of points, so NpcPlekken.OPENING needs at least eight
        // entries.
        Vec3[] k = NpcPlekken.OPENING;
        // The 280-tick length matches the t >= 280 check in tick that sends the welcome message.
        RijkScene scene = RijkScene.maak("npc:opening", 280)
                .camera(0, k[0], k[1]).camera(90, k[2], k[3]).camera(190, k[4], k[5]).camera(280, k[6], k[7])
                .titel("vadsrijk.npc.scene.opening.titel", "vadsrijk.npc.scene.opening.onder",
                        110, 90, 0xFFB3D1)
                .bouw();
        RijkScenes.speel(speler, scene);
        geluid(speler, SoundEvents.AMETHYST_BLOCK_CHIME, 0.8f, 0.7f);
        // Restarts the clock at now, replacing the opening_wacht entry's start time.
        LOOPT.put(speler.getUUID(), new Loopt("opening", speler.level().getGameTime(), ""));
    }

    // ── de draak-bam ──────────────────────────────────────────────────────────

    /** Eén keer: neemt een rol de draak niet over, dan tekent de scène zelf een rookspoor. */
    public static void bam(ServerPlayer speler) {
        Spelers.data(speler).gezien.add("npc:bam");
        Vec3[] k = NpcPlekken.BAM;
        RijkScene scene = RijkScene.maak("npc:bam", BAM_TICKS)
                .camera(0, k[0], k[1]).camera(120, k[2], k[3]).camera(220, k[4], k[5])
                .titel("vadsrijk.npc.scene.draak.titel", "vadsrijk.npc.scene.draak.onder",
                        70, 80, 0x9A86B0)
                .bouw();
        RijkScenes.speel(speler, scene);
        // The role's answer becomes the entry's arg: "eigen" when no role took the dragon, which
        // tells bamTik to draw the smoke trail itself.
        var rol = NpcRollen.doe("draak", speler, "overvlucht");
        LOOPT.put(speler.getUUID(), new Loopt("bam", speler.level().getGameTime(),
                rol ? "wezens" : "eigen"));
    }

    /**
     * Called from tick on every tick of the bam, with t counting from 0 up to BAM_TICKS; each
     * event below is keyed to an exact t value.
     */
    private static void bamTik(ServerPlayer ziel, ServerLevel wereld, int t, boolean eigenDraak) {
        // zonder draak-rol: een rookspoor langs de vliegroute
        if (eigenDraak && t < 170) {
            // f runs from 0 towards 1 over 170 ticks; at t = 85, f = 0.5 and the smoke sits
            // halfway between DRAAK_VAN and DRAAK_NAAR.
            double f = t / 170.0;
            Vec3 j = NpcPlekken.DRAAK_VAN.lerp(NpcPlekken.DRAAK_NAAR, f);
            deeltjes(ziel, wereld, ParticleTypes.LARGE_SMOKE, j, 50, 7.0, 2.5, 0.02);
            deeltjes(ziel, wereld, ParticleTypes.SQUID_INK, j, 20, 6.0, 2.0, 0.02);
            // A third, flat smoke layer below the path, pinned to y 65.5 while following the
            // path's x and z.
            deeltjes(ziel, wereld, ParticleTypes.LARGE_SMOKE, new Vec3(j.x, 65.5, j.z), 25, 9.0, 0.2, 0.0);
        }
        // Two growls, the second lower: pitch 0.7 at t = 40 and 0.55 at t = 110.
        if (t == 40 || t == 110) {
            geluid(ziel, SoundEvents.ENDER_DRAGON_GROWL, 2.0f, t == 40 ? 0.7f : 0.55f);
        }
        if (t == 30) {
            geluid(ziel, SoundEvents.ENDER_DRAGON_FLAP, 2.0f, 0.6f);
        }
        // as dwarrelt rond de speler
        if (t >= 60 && t % 2 == 0) {
            deeltjes(ziel, wereld, ParticleTypes.WHITE_ASH, ziel.position().add(0, 6, 0), 40, 12, 3, 0);
            deeltjes(ziel, wereld, ParticleTypes.ASH, ziel.position().add(0, 6, 0), 30, 12, 3, 0);
        }
        // Flowers wilt once, at t = 80.
        if (t == 80) {
            verwelk(ziel, wereld);
        }
        if (t == 210) {
            // de klodderreus-quest wordt aangenomen als dat nog niet gebeurd is
            var q = Quests.van("hq05_klodderreus");
            // The quest is only accepted when Questlog.status gives 0 for it; the red message and
            // squish are sent either way.
            if (q != null && Questlog.status(ziel, q.id()) == 0) {
                Questlog.neemAan(ziel, q);
            }
            ziel.sendSystemMessage(Component.translatable("vadsrijk.npc.bam.aanval")
                    .withStyle(ChatFormatting.RED, ChatFormatting.BOLD));
            geluid(ziel, SoundEvents.SLIME_SQUISH, 2.0f, 0.4f);
        }
    }

    /** Verwelkt de bloemen rond het kampplein, alleen bij de speler zelf. */
    static void verwelk(ServerPlayer ziel, ServerLevel wereld) {
        // Scans a box from (-40, -6, -60) to (+70, +8, +50) around KAMPPLEIN, 111 × 15 × 111
        // positions.
        List<BlockPos> rij = new ArrayList<>();
        for (BlockPos p : BlockPos.betweenClosed(NpcPlekken.KAMPPLEIN.offset(-40, -6, -60),
                NpcPlekken.KAMPPLEIN.offset(70, 8, 50))) {
            // Only positions in loaded chunks are checked.
            if (wereld.hasChunkAt(p) && wereld.getBlockState(p).is(BlockTags.SMALL_FLOWERS)) {
                // betweenClosed hands out one reused mutable position, so a copy is needed before
                // storing it.
                BlockPos j = p.immutable();
                rij.add(j);
                // Only this player's client sees the change; the world keeps its flowers. Every
                // third flower found becomes a wither rose, the others dead bushes.
                ziel.connection.send(new ClientboundBlockUpdatePacket(
                        j, rij.size() % 3 == 0 ? Blocks.WITHER_ROSE.defaultBlockState()
                        : Blocks.DEAD_BUSH.defaultBlockState()));
            }
        }
        // Replaces any earlier list for this player, whose positions herstel then no longer
        // restores.
        VERWELKT.put(ziel.getUUID(), rij);
    }

    private static final Map<java.util.UUID, List<BlockPos>> VERWELKT = new HashMap<>();

    /**
     * Resends the level's real block at each stored position, undoing verwelk for this player;
     * nothing happens if no list is stored.
     */
    static void herstel(ServerPlayer ziel) {
        List<BlockPos> rij = VERWELKT.remove(ziel.getUUID());
        if (rij != null && ziel.level() instanceof ServerLevel wereld) {
            for (BlockPos p : rij) {
                ziel.connection.send(new ClientboundBlockUpdatePacket(wereld, p));
            }
            deeltjes(ziel, wereld, ParticleTypes.CHERRY_LEAVES,
                    Vec3.atCenterOf(NpcPlekken.KAMPPLEIN).add(0, 3, 0), 120, 18, 3, 0.02);
        }
    }

    // ── de kamp-arena ─────────────────────────────────────────────────────────

    /** Registreert de arena bij de kampvijver, tenzij die er al is of een rol de bam-baas beheert. */
    static void registreerArena() {
        // Keeps a second call from registering the arena twice.
        if (Arenas.van(ARENA) != null) {
            return;
        }
        // A role linked to "bam_baas" handles this itself, so no arena is made.
        if (NpcRollen.gekoppeld("bam_baas")) {
            return;
        }
        BlockPos c = NpcPlekken.KAMPVIJVER;
        Arenas.registreer(new Arena(ARENA, c, 26, NpcPlekken.KAMPVIJVER_DEUR, 20,
                c.below(58), "vadsrijk.kern.baas.klodderreus"), wereld -> {
            // The spawn factory yields no boss unless bamBezig finds a qualifying player.
            if (!bamBezig(wereld)) {
                return null; // alleen als iemand in de buurt de klodderreus-quest doet
            }
            Klodderreus k = KernRegistry.KLODDERREUS.get().create(wereld, EntitySpawnReason.SPAWNER);
            if (k != null) {
                k.stelIn(3, Element.WATER, false, Set.of());
            }
            return k;
        });
    }

    /**
     * True when any player in this level has the klodderreus quest active and stands within 80
     * blocks of the pond center; the squared distance is compared with 6400 to avoid a square
     * root.
     */
    static boolean bamBezig(ServerLevel wereld) {
        for (ServerPlayer p : wereld.players()) {
            if (Questlog.actief(p, "hq05_klodderreus")
                    && p.distanceToSqr(Vec3.atCenterOf(NpcPlekken.KAMPVIJVER)) < 80 * 80) {
                return true;
            }
        }
        return false;
    }

    // ── spion en reizen koppelen ──────────────────────────────────────────────

    static void koppelSpion() {
        // Installs callbacks into static hooks of other classes; each call overwrites what was
        // there.
        MikaSpion.MAG_ONTMASKEREN = Verhaal::magOntmaskeren;
        // naar de haven pas na de klodderreus, of tijdens de zwamzoet-quest
        WereldReizen.MAG_VLIEGEN = (ziel, wohin) ->
                !String.valueOf(wohin).equals("HAVEN")
                || Questlog.klaar(ziel, "hq05_klodderreus")
                || Questlog.actief(ziel, "hq06_zwamzoet");
    }

    /** Mag de spion nu ontmaskerd worden? Zo ja: vlag zetten en melden. */
    static boolean magOntmaskeren(ServerPlayer ziel) {
        // Allowed only while the spy quest exists, is active, objective 0 is done and objective 1
        // is not; only then are the flag and report set.
        var q = Quests.van("geheim_spion");
        if (q != null && Questlog.actief(ziel, q.id())
                && Questlog.doelKlaar(ziel, q, 0) && !Questlog.doelKlaar(ziel, q, 1)) {
            Questlog.zetVlag(ziel, "spion_ontmaskerd", true);
            NpcApi.meld(ziel, "spion", "ontmaskerd");
            return true;
        }
        return false;
    }

    // ── het luchtschip ────────────────────────────────────────────────────────

    /** De vlucht naar zwamzoet of terug naar het kamp; een rol mag het overnemen. */
    public static void vlieg(ServerPlayer speler, String wohin) {
        // When a role handles the flight, no scene, no LOOPT entry and no landing happen here.
        if (NpcRollen.doe("luchtschip", speler, wohin)) {
            return;
        }
        // Any destination other than "zwamzoet" takes the route back to camp.
        boolean stad = wohin.equals("zwamzoet");
        Vec3[] k = stad ? NpcPlekken.VLUCHT_NAAR_STAD : NpcPlekken.VLUCHT_NAAR_KAMP;
        var scene = RijkScene.maak("npc:vlucht_" + wohin, VLIEG_TICKS);
        // camerapunten gelijk verdeeld over de vlucht
        for (int i = 0; i < k.length / 2; i++) {
            scene.camera(i * VLIEG_TICKS / (k.length / 2 - 1), k[2 * i], k[2 * i + 1]);
        }
        scene.titel(stad ? "vadsrijk.npc.scene.stad.titel" : "vadsrijk.npc.scene.kamp.titel",
                stad ? "vadsrijk.npc.scene.stad.onder" : "vadsrijk.npc.scene.kamp.onder",
                130, 60, 0xFFD24A);
        RijkScenes.speel(speler, scene.bouw());
        geluid(speler, SoundEvents.ELYTRA_FLYING, 0.5f, 0.8f);
        // The destination rides along as arg so land knows where to put the player.
        LOOPT.put(speler.getUUID(), new Loopt("vlucht", speler.level().getGameTime(), wohin));
    }

    /** Zet de speler na de vlucht op de aankomstplek neer. */
    private static void land(ServerPlayer speler, String wohin) {
        if (speler.level() instanceof ServerLevel wereld) {
            // Arrival spot follows the same "zwamzoet" test as the scene choice in vlieg.
            BlockPos v = wohin.equals("zwamzoet")
                    ? NpcPlekken.HAVEN_AANKOMST : NpcPlekken.KAMP_AANKOMST_TERUG;
            // Height comes from Npcs.vloer; x and z are centered on the block by adding 0.5.
            double hy = Npcs.vloer(wereld, v);
            // Arrives standing still, facing yaw 180 at the haven and 0 back at camp.
            speler.teleport(new TeleportTransition(
                    wereld, new Vec3(v.getX() + 0.5, hy, v.getZ() + 0.5), Vec3.ZERO,
                    wohin.equals("zwamzoet") ? 180 : 0, 0,
                    TeleportTransition.DO_NOTHING));
            // Clears fall distance built up before the teleport so it is not counted on landing.
            speler.resetFallDistance();
        }
    }

    // ── de cliffhanger ────────────────────────────────────────────────────────

    /** De draak in de verte, en zone 1 is klaar. */
    public static void cliffhanger(ServerPlayer speler) {
        // Needs at least six points: three keyframe pairs plus k[4] and k[5] for the final view.
        Vec3[] k = NpcPlekken.CLIFFHANGER;
        // het laatste kijkpunt ligt 20 blokken verder, 32° omhoog
        Vec3 vlak = new Vec3(k[5].x - k[4].x, 0, k[5].z - k[4].z).normalize();
        // A point 20 blocks out on a 32° upward line: about 16.96 blocks along that direction and
        // 10.60 blocks up.
        Vec3 maan = k[4].add(vlak.scale(20 * Math.cos(Math.toRadians(32))))
                .add(0, 20 * Math.sin(Math.toRadians(32)), 0);
        // Between ticks 258 and 278 the second camera point swings from k[5] to that raised point
        // and holds there until 312.
        RijkScene scene = RijkScene.maak("npc:cliffhanger", 312)
                .camera(0, k[0], k[1]).camera(120, k[2], k[3])
                .camera(258, k[4], k[5]).camera(278, k[4], maan)
                .camera(312, k[4], maan)
                .titel("vadsrijk.npc.scene.einde.titel", "vadsrijk.npc.scene.einde.onder",
                        150, 100, 0x9A86B0)
                .bouw();
        RijkScenes.speel(speler, scene);
        // The role's answer is ignored; the scene and growl play either way.
        NpcRollen.doe("draak", speler, "ver");
        geluid(speler, SoundEvents.ENDER_DRAGON_GROWL, 0.8f, 0.5f);
        // Zone 1 is marked done as the scene starts, not when it ends.
        NpcApi.zetZone1Klaar(speler);
    }

    // ── ontmaskeren ───────────────────────────────────────────────────────────

    /** De spion is ontmaskerd; een rol mag het vervolg overnemen. */
    public static void ontmasker(ServerPlayer speler) {
        // Flag and report happen before the role check, so they are set even when a role takes
        // over.
        Questlog.zetVlag(speler, "spion_ontmaskerd", true);
        NpcApi.meld(speler, "spion", "ontmaskerd");
        if (NpcRollen.doe("mika_spion", speler)) {
            return;
        }
        // Only the path without a role reports "gevangen".
        NpcApi.meld(speler, "spion", "gevangen");
        RijkScenes.titel(speler,
                Component.translatable("vadsrijk.npc.spion.titel")
                        .withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.BOLD),
                Component.translatable("vadsrijk.npc.spion.onder"), 80, 0x7A3CA0);
        geluid(speler, ModSounds.MIKA_AMBIENT.get(), 1.2f, 0.8f);
        speler.sendSystemMessage(Component.translatable("vadsrijk.npc.spion.later")
                .withStyle(ChatFormatting.GRAY));
    }

    // ── advancements ──────────────────────────────────────────────────────────

    /** Een klasse-tier bereikt: de hoogste tier onthouden en een titel-banner tonen. */
    public static void advancement(ServerPlayer speler, String klas, int nieuw) {
        // Keeps the highest tier seen: stored 3 with nieuw 2 stays 3, though the banner below
        // still shows tier 2.
        Questlog.data(speler).putInt("adv_" + klas, Math.max(nieuw,
                Questlog.data(speler).getIntOr("adv_" + klas, 0)));
        // The role receives the class and tier joined as "klas:nieuw".
        if (NpcRollen.doe("advancement", speler, klas + ":" + nieuw)) {
            return;
        }
        RijkScenes.titel(speler,
                Component.translatable("vadsrijk.npc.adv." + klas + "." + nieuw)
                        .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD),
                Component.translatable("vadsrijk.npc.adv.onder"), 80, 0xFFD24A);
        if (speler.level() instanceof ServerLevel wereld) {
            // Unlike deeltjes, this sends the totem particles to every player near the spot.
            wereld.sendParticles(ParticleTypes.TOTEM_OF_UNDYING,
                    speler.getX(), speler.getY() + 1, speler.getZ(), 80, 0.6, 1.2, 0.6, 0.3);
        }
        geluid(speler, SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, 1.0f, 1.0f);
    }

    // ── de tickers ────────────────────────────────────────────────────────────

    static void tick(MinecraftServer server) {
        // Only the level given by Vadsrijk.level is handled; entries for players elsewhere are
        // dropped below.
        ServerLevel wereld = Vadsrijk.level(server);
        if (wereld == null || LOOPT.isEmpty()) {
            return;
        }
        long nu = wereld.getGameTime();
        var it = LOOPT.entrySet().iterator();
        // Follow-ups run after the loop because opening puts a new entry into LOOPT, which would
        // change the map while the iterator walks it.
        List<Runnable> daarna = new ArrayList<>();
        while (it.hasNext()) {
            var e = it.next();
            ServerPlayer ziel = server.getPlayerList().getPlayer(e.getKey());
            Loopt l = e.getValue();
            // Offline players and players in another level lose their entry with no follow-up.
            if (ziel == null || ziel.level() != wereld) {
                it.remove();
                continue;
            }
            // Elapsed ticks since the entry's start time.
            int t = (int) (nu - l.begin());
            switch (l.soort()) {
                case "opening_wacht" -> {
                    if (t >= 20) {
                        it.remove();
                        daarna.add(() -> opening(ziel));
                    }
                }
                case "opening" -> {
                    if (t >= 280) {
                        it.remove();
                        ziel.sendSystemMessage(Component.translatable("vadsrijk.npc.opening.welkom")
                                .withStyle(ChatFormatting.LIGHT_PURPLE));
                        Tips.toon(ziel, "vadsrijk.npc.tip.weergave");
                    }
                }
                case "bam" -> {
                    bamTik(ziel, wereld, t, l.arg().equals("eigen"));
                    if (t >= BAM_TICKS) {
                        it.remove();
                    }
                }
                case "vlucht" -> {
                    // Landing begins 8 ticks before the flight scene's end.
                    if (t >= VLIEG_TICKS - 8) {
                        it.remove();
                        daarna.add(() -> land(ziel, l.arg()));
                    }
                }
                // Unknown kinds are removed at once.
                default -> it.remove();
            }
        }
        daarna.forEach(Runnable::run);
    }

    // ── helpers ───────────────────────────────────────────────────────────────

    static void deeltjes(ServerPlayer w, ServerLevel wereld, ParticleOptions soort,
                         Vec3 waar, int aantal, double vs, double vh, double vz) {
        // vs spreads particles on both horizontal axes and vh vertically; vz goes in as the
        // particle speed. Only this player receives them, with the distance limit overridden.
        wereld.sendParticles(w, soort, true, true, waar.x, waar.y, waar.z, aantal, vs, vh, vs, vz);
    }

    /**
     * Plays at the player's position in the AMBIENT source, sent only to that player, with a
     * random seed from the player.
     */
    static void geluid(ServerPlayer speler, SoundEvent geluid, float volume, float toon) {
        speler.connection.send(new ClientboundSoundPacket(
                BuiltInRegistries.SOUND_EVENT.wrapAsHolder(geluid),
                SoundSource.AMBIENT, speler.getX(), speler.getY(), speler.getZ(), volume, toon,
                speler.getRandom().nextLong()));
    }

    /**
     * Overload for sounds already held as a Holder, such as entries from ModSounds.
     */
    static void geluid(ServerPlayer speler, Holder<SoundEvent> geluid,
                       float volume, float toon) {
        speler.connection.send(new ClientboundSoundPacket(
                geluid, SoundSource.AMBIENT, speler.getX(), speler.getY(), speler.getZ(),
                volume, toon, speler.getRandom().nextLong()));
    }

    /**
     * Forgets both the running scene and the wilted list, without sending the real blocks back.
     */
    static void vergeet(ServerPlayer speler) {
        LOOPT.remove(speler.getUUID());
        VERWELKT.remove(speler.getUUID());
    }
}
