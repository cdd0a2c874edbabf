/*
 * Plays the zone 2 story scenes for one player at a time: each starter builds a camera scene with
 * RijkScene, plays it through RijkScenes, and records a Loopt entry in LOOPT with the start game
 * time. Most starters first offer the step to an NpcRollen role, or to Z2Rollen.reflectie for
 * travel, and only build their own scene when that returns false. tick(server) advances every
 * recorded scene by its age in ticks, adds particles and sounds, and removes the entry when its
 * duration has passed. DRAAK holds the dragon entity spawned for each player and discards it when
 * the flashback ends, on vergeet, or when the player leaves. init wires the dragon dialogue back
 * into antwoord, so choosing option 1 after draakVraag starts draakHelp.
 */
package nl.qualero.guhs.feature.vadsrijk.zone2.npc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.scene.RijkScene;
import nl.qualero.guhs.feature.vadsrijk.kern.scene.RijkScenes;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcApi;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcPlekken;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcRollen;
import nl.qualero.guhs.feature.vadsrijk.npc.Npcs;
import nl.qualero.guhs.feature.vadsrijk.npc.Quest;
import nl.qualero.guhs.feature.vadsrijk.npc.Questlog;
import nl.qualero.guhs.feature.vadsrijk.npc.Quests;
import nl.qualero.guhs.feature.vadsrijk.wezens.draak.DraakVlucht;
import nl.qualero.guhs.feature.verhaal.Praat;

/**
 * Scenes van zone 2: opening, vlucht, gondel, draak, flashback en het einde.
 */
public final class Z2Verhaal {

    private Z2Verhaal() {}

    /** Sleutel van het draak-gesprek bij Praat. */
    public static final String SLEUTEL = "vr_z2_npc";

    /**
     * Registers antwoord under SLEUTEL, so replies to the dialogue that draakVraag opens arrive in
     * antwoord; without this call the help scene cannot be reached from the dialogue.
     */
    static void init() {
        Praat.luister(SLEUTEL, Z2Verhaal::antwoord);
    }

    // ─── opening & aankomst ─────────────────────────────────────

    /** Of de speler de opening al gezien heeft. */
    public static boolean openingGezien(ServerPlayer p) {
        // Uses the same "npc:z2_opening" key that opening and vlieg add, so either of them makes
        // this return true.
        return Spelers.data(p).gezien.contains("npc:z2_opening");
    }

    /** Zet de speler op het dok en speelt de aankomstscene af. */
    public static void opening(ServerPlayer p) {
        // Marked as seen before the scene plays, so a later outbound vlieg no longer routes back
        // into the opening.
        Spelers.data(p).gezien.add("npc:z2_opening");
        // The player is moved to the dock first, so the scene ends where the player already
        // stands.
        zet(p, Z2NpcPlekken.DOK_AANKOMST, 180f);
        Vec3[] k = Z2NpcPlekken.OPENING;
        // The keyframe times 0, 100, 180, 250, 310 and 400 must match the tijd table in camera(),
        // which reuses the even entries of OPENING to place effects near the view.
        RijkScene s = RijkScene.maak("npc:z2_opening", 400)
                .camera(0, k[0], k[1]).camera(100, k[2], k[3])
                .camera(180, k[4], k[5]).camera(250, k[6], k[7])
                .camera(310, k[8], k[9]).camera(400, k[10], k[11])
                .titel("vadsrijk.z2npc.scene.opening.titel",
                        "vadsrijk.z2npc.scene.opening.onder", 320, 80, 0xFFB3D1)
                .bouw();
        RijkScenes.speel(p, s);
        geluid(p, SoundEvents.ELYTRA_FLYING, 0.7f, 0.6f);
        // The arg starts empty; openingTik replaces it with "eigen_wolf" at tick 175 when no role
        // takes the wolf.
        LOOPT.put(p.getUUID(), new Loopt("opening", p.level().getGameTime(), ""));
    }

    /** Effecten per tick tijdens de opening. */
    private static void openingTik(ServerPlayer p, ServerLevel sl, int t) {
        // Het schip schuift in 300 ticks van begin naar eind.
        double f = Math.min(1.0, t / 300.0);
        // Example: at t = 150, f = 0.5, so the ship sits halfway between SCHIP_VAN and SCHIP_NAAR;
        // from t = 300 on it stays at SCHIP_NAAR.
        Vec3 schip = Z2NpcPlekken.SCHIP_VAN.lerp(Z2NpcPlekken.SCHIP_NAAR, f);

        // An estimate of the camera position at this tick, so the storm and petals surround the
        // view instead of a fixed spot.
        Vec3 cam = camera(Z2NpcPlekken.OPENING, t);
        // Sneeuwstorm rond de camera tot tick 290.
        if (t < 290) {
            // Snow and ash are offset in front of the camera, and the spread values widen them
            // sideways and up.
            deeltjes(p, sl, ParticleTypes.SNOWFLAKE, cam.add(6, 0, -10), 70, 14, 7, 0.25);
            deeltjes(p, sl, ParticleTypes.WHITE_ASH, cam.add(4, 0, -8), 50, 12, 6, 0.10);
            // The rain sound repeats at t = 0, 20, …, 280 while the storm lasts.
            if (t % 20 == 0) {
                geluid(p, SoundEvents.WEATHER_RAIN, 0.6f, 0.5f);
            }
        }

        // Drie klappen van ijs tussen camera en schip.
        if (t == 50 || t == 75 || t == 95) {
            // The burst sits 4 blocks from the camera along the line to the ship's current
            // position.
            Vec3 klap = cam.add(cam.vectorTo(schip).normalize().scale(4));
            deeltjes(p, sl, new BlockParticleOption(
                    ParticleTypes.BLOCK, Blocks.PACKED_ICE.defaultBlockState()),
                    klap, 60, 1.2, 1.0, 0.2);
            // The middle hit, at t = 75, uses a lower pitch than the other two.
            geluid(p, SoundEvents.GLASS_BREAK, 1.2f, t == 75 ? 0.6f : 0.8f);
            geluid(p, SoundEvents.ANVIL_LAND, 0.35f, 0.5f);
            if (t == 50) {
                p.sendSystemMessage(Component.translatable("vadsrijk.z2npc.scene.storm")
                        .withStyle(ChatFormatting.AQUA, ChatFormatting.ITALIC));
            }
        }

        // Het licht valt uit.
        if (t == 120) {
            p.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 60, 0, false, false));
            p.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 30, 0, false, false));
            geluid(p, SoundEvents.BEACON_DEACTIVATE, 1.2f, 0.7f);
            p.sendSystemMessage(Component.translatable("vadsrijk.z2npc.scene.licht_uit")
                    .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
        }

        // De wolf bij de naald.
        Vec3 naald = Z2NpcPlekken.OPENING_NAALD;
        // Only tick 175 exactly triggers this, so it relies on tick running every game tick.
        if (t == 175) {
            // The role gets the needle position as truncated integers "x,y,z". When doe returns
            // false, the entry is replaced with the same begin time. Replacing the value of an
            // existing HashMap key is not a structural change, so the iterator in tick stays
            // valid.
            if (!NpcRollen.doe("z2_galmwolf_opening", p,
                    (int) naald.x + "," + (int) naald.y + "," + (int) naald.z)) {
                // Geen rol gekoppeld: een eigen wolf van deeltjes tonen.
                LOOPT.put(p.getUUID(), new Loopt("opening", LOOPT.get(p.getUUID()).begin(), "eigen_wolf"));
            }
            p.sendSystemMessage(Component.translatable("vadsrijk.z2npc.scene.wolf")
                    .withStyle(ChatFormatting.DARK_AQUA, ChatFormatting.ITALIC));
        }

        // De eigen wolf uit stofdeeltjes.
        if (t >= 175 && t < 245 && "eigen_wolf".equals(LOOPT.get(p.getUUID()).arg())) {
            // Six dust specks per tick are scattered in an ellipse around the needle, 2.4 to 4.0
            // blocks up; the blue speck at +1 x, +3.6 y marks a single fixed point.
            for (int i = 0; i < 6; i++) {
                double a = p.getRandom().nextDouble() * Math.PI * 2;
                double r = p.getRandom().nextDouble() * 1.4;
                deeltjes(p, sl, new DustParticleOptions(0x8A90A0, 2.2f),
                        naald.add(Math.cos(a) * r * 1.6, 2.4 + p.getRandom().nextDouble() * 1.6,
                                Math.sin(a) * r), 1, 0.05, 0.05, 0.0);
            }
            deeltjes(p, sl, new DustParticleOptions(0x7FE8FF, 1.0f),
                    naald.add(1, 3.6, 0), 2, 0.05, 0.05, 0.0);
        }

        // Het gehuil van de wolf.
        if (t == 200 || t == 222) {
            // Builds a direct holder from the default-namespace id "entity.wolf.howl", so the
            // packet carries the sound by id and does not need a registry lookup.
            geluid(p, Holder.direct(SoundEvent
                    .createVariableRangeEvent(Identifier
                            .withDefaultNamespace("entity.wolf.howl"))), 3.0f, t == 200 ? 0.6f : 0.5f);
            geluid(p, SoundEvents.WARDEN_ROAR, 0.5f, 1.6f);
            deeltjes(p, sl, ParticleTypes.SONIC_BOOM, naald.add(0, 3, 0), 1, 0.0, 0.0, 0.0);
        }

        // De naald breekt.
        if (t == 245) {
            // Amethyst and calcite block fragments both spread 6 blocks high, so the needle
            // appears to burst along its whole height.
            deeltjes(p, sl, new BlockParticleOption(
                    ParticleTypes.BLOCK, Blocks.AMETHYST_BLOCK.defaultBlockState()),
                    naald, 200, 2.5, 6.0, 0.4);
            deeltjes(p, sl, new BlockParticleOption(
                    ParticleTypes.BLOCK, Blocks.CALCITE.defaultBlockState()),
                    naald, 120, 2.5, 6.0, 0.4);
            deeltjes(p, sl, ParticleTypes.EXPLOSION, naald.add(0, 2, 0), 4, 1.5, 3, 0);
            geluid(p, SoundEvents.AMETHYST_CLUSTER_BREAK, 3.0f, 0.5f);
            geluid(p, SoundEvents.GLASS_BREAK, 2.0f, 0.4f);
            p.sendSystemMessage(Component.translatable("vadsrijk.z2npc.scene.naald")
                    .withStyle(ChatFormatting.AQUA, ChatFormatting.ITALIC));
        }

        // Na de storm: roze stof en kersenbladeren.
        if (t >= 290) {
            // From t = 290 to the end at 400 this runs every tick; the chime fires once, at t =
            // 300.
            deeltjes(p, sl, new DustParticleOptions(0xFF9AD5, 1.6f),
                    cam.add(0, -4, -20), 12, 12, 6, 0);
            deeltjes(p, sl, ParticleTypes.CHERRY_LEAVES, cam.add(0, 2, -12), 6, 8, 3, 0);
            if (t == 300) {
                geluid(p, SoundEvents.AMETHYST_BLOCK_CHIME, 1.5f, 0.8f);
                geluid(p, SoundEvents.AMETHYST_BLOCK_RESONATE, 1.2f, 1.0f);
            }
        }
    }

    /** Camerapositie op tijd t, tussen de sleutelframes van de opening. */
    private static Vec3 camera(Vec3[] k, int t) {
        // These times must stay equal to the keyframe times used in opening(), because k is
        // indexed by segment.
        int[] tijd = {0, 100, 180, 250, 310, 400};
        for (int i = 0; i < tijd.length - 1; i++) {
            // Example: for t = 140, i = 0 fails (140 > 100) and i = 1 matches, giving
            // k[2].lerp(k[4], (140 − 100) / 80 = 0.5), the midpoint of the second segment.
            if (t <= tijd[i + 1]) {
                return k[2 * i].lerp(k[2 * i + 2], (double) (t - tijd[i]) / (tijd[i + 1] - tijd[i]));
            }
        }
        // Reached only when t exceeds 400; it returns the last even entry, k[10], the final camera
        // position.
        return k[k.length - 2];
    }

    /** Zone 1 klaar en minstens level 20. */
    public static boolean magNaarKandijkom(ServerPlayer p) {
        // Both conditions must hold; naarKandijkom itself re-checks only the level.
        return NpcApi.zone1Klaar(p) && Spelers.level(p) >= 20;
    }

    /**
     * Sends the player to Kandijkom after a level check, accepting the first zone 2 quest on the
     * way when Questlog says it is available.
     */
    static void naarKandijkom(ServerPlayer p) {
        // Below level 20 the player only gets a message that includes the current level, and
        // nothing else happens.
        if (Spelers.level(p) < 20) {
            // Te laag level: geen vlucht.
            p.sendSystemMessage(Component.translatable(
                    "vadsrijk.z2npc.luchtschip.te_laag", Spelers.level(p))
                    .withStyle(ChatFormatting.AQUA));
            return;
        }
        // Neem de eerste quest van zone 2 aan als die beschikbaar is.
        Quest q = Quests.van("z2_hq01_splinterpieken");
        // Quests.van can return null, so the quest is only accepted when it exists and is
        // available.
        if (q != null && Questlog.beschikbaar(p, q)) {
            Questlog.neemAan(p, q);
        }
        vlieg(p, "kandijkom");
    }

    // ─── de lijnen (luchtschip = de vlucht · gondel = de baan) ──

    public static void vlieg(ServerPlayer p, String naar) {
        // Only the exact name "kandijkom" counts as outbound; every other destination is treated
        // as the way back.
        boolean heen = naar.equals("kandijkom");
        // Eerste keer heen zonder gekoppelde luchtlijn: de opening.
        if (heen && !openingGezien(p) && !NpcRollen.gekoppeld("z2_luchtlijn")) {
            // The opening replaces the flight only on the first outbound trip, and only while no
            // z2_luchtlijn role is linked.
            opening(p);
            return;
        }
        // Heen telt de opening als gezien.
        if (heen) {
            // Any outbound trip marks the opening as seen, including trips a role or reflection
            // handles, so the opening cannot play later.
            Spelers.data(p).gezien.add("npc:z2_opening");
        }
        // The order is role first, then reflection, then the own scene; the first handler that
        // returns true ends the method.
        if (NpcRollen.doe("z2_luchtlijn", p, naar)) {
            return;
        }
        if (Z2Rollen.reflectie(p, naar, "zone2.wereld.Z2Reizen#vlieg",
                "zone2.wereld.Luchtlijn#vlieg")) {
            return;
        }
        // Geen rol en geen reflectie: eigen vluchtscene.
        Vec3[] k = Z2NpcPlekken.VLUCHT_KANDIJKOM;
        // The scene lasts 160 ticks, but tick ends the "vlucht" entry at 154, so the return
        // teleport happens shortly before the camera finishes.
        RijkScene.Builder b = RijkScene.maak("npc:z2_vlucht_" + naar, 160);
        if (heen) {
            // Outbound trips move the player to the dock at once; return trips are moved by tick
            // when the scene ends.
            zet(p, Z2NpcPlekken.DOK_AANKOMST, 180f);
            b.camera(0, k[0], k[1]).camera(80, k[2], k[3]).camera(160, k[4], k[5]);
        } else {
            // The way back runs the positions in reverse (k[4], k[2], k[0]); the last frame looks
            // at k[1] raised 40 blocks and moved 400 along z.
            b.camera(0, k[4], k[5]).camera(80, k[2], k[1])
                    .camera(160, k[0], k[1].add(0, 40, 400));
        }
        b.titel("vadsrijk.z2npc.scene.vlucht." + naar + ".titel",
                        "vadsrijk.z2npc.scene.vlucht." + naar + ".onder", 100, 60, 0xFFD24A);
        RijkScenes.speel(p, b.bouw());
        geluid(p, SoundEvents.ELYTRA_FLYING, 0.5f, 0.8f);
        // The destination is stored as arg, so tick knows whether to teleport to the harbour at
        // the end.
        LOOPT.put(p.getUUID(), new Loopt("vlucht", p.level().getGameTime(), naar));
    }

    /** Gondelrit omhoog of omlaag. */
    public static void gondel(ServerPlayer p, boolean omhoog) {
        // The direction is passed as "op" or "af", both to the role and to the reflection.
        if (NpcRollen.doe("z2_gondelbaan", p, omhoog ? "op" : "af")) {
            return;
        }
        if (Z2Rollen.reflectie(p, omhoog ? "op" : "af",
                "zone2.wereld.Z2Reizen#gondel", "zone2.wereld.Gondel#rij")) {
            return;
        }
        Vec3[] k = Z2NpcPlekken.GONDEL;
        RijkScene.Builder b = RijkScene.maak("npc:z2_gondel", 140);
        if (omhoog) {
            b.camera(0, k[0], k[1]).camera(70, k[2], k[3]).camera(140, k[4], k[5])
                    .titel("vadsrijk.z2npc.scene.gondel.titel",
                            "vadsrijk.z2npc.scene.gondel.onder", 90, 50, 0xBFE8FF);
            p.sendSystemMessage(Component.translatable("vadsrijk.z2npc.gondel.omhoog")
                    .withStyle(ChatFormatting.AQUA));
        } else {
            // The downward ride runs the positions k[4], k[2], k[0] and ends looking at the centre
            // of PLEIN.
            b.camera(0, k[4], k[0]).camera(70, k[2], k[0])
                    .camera(140, k[0], Vec3.atCenterOf(Z2NpcPlekken.PLEIN));
        }
        RijkScenes.speel(p, b.bouw());
        geluid(p, SoundEvents.CHAIN_PLACE, 1.0f, 0.6f);
        // The player is not moved here; tick teleports them at t = 4, after the scene has started.
        LOOPT.put(p.getUUID(), new Loopt("gondel", p.level().getGameTime(), omhoog ? "op" : "af"));
    }

    // ─── de draak ───────────────────────────────────────────────

    /** Draakquest actief, eerste doel klaar, tweede nog niet, en geen scene bezig. */
    static boolean draakKlaarVoorScene(ServerPlayer p) {
        // Also false while any scene is recorded for the player, so two scenes never overlap
        // through this check.
        Quest q = Quests.van("z2_hq09_draak");
        return q != null && Questlog.actief(p, q.id())
                && Questlog.doelKlaar(p, q, 0) && !Questlog.doelKlaar(p, q, 1)
                && !LOOPT.containsKey(p.getUUID());
    }

    /** Eerste draakscene met de rustende draak. */
    public static void draak(ServerPlayer p) {
        // Scenes and particles need a ServerLevel; in any other level nothing is played or
        // recorded.
        if (!(p.level() instanceof ServerLevel sl)) {
            return;
        }
        Vec3[] k = Z2NpcPlekken.DRAAK_1;
        RijkScenes.speel(p, RijkScene.maak("npc:z2_draak_1", 160)
                .camera(0, k[0], k[1]).camera(160, k[2], k[3])
                .titel("vadsrijk.z2npc.scene.draak.titel",
                        "vadsrijk.z2npc.scene.draak.onder", 50, 80, 0x9A86B0)
                .bouw());
        Vec3 r = Z2NpcPlekken.DRAAK_RUST;
        // The role gets "x,y,z,760", where 760 is the hover time in ticks passed to rustendeDraak
        // when no role answers.
        if (!NpcRollen.doe("z2_draak_rust", p,
                (int) r.x + "," + (int) r.y + "," + (int) r.z + ",760")) {
            Entity d = rustendeDraak(sl, r, 760);
            if (d != null) {
                // Stored so the help scene and the flashback can later replace or discard this
                // dragon.
                DRAAK.put(p.getUUID(), d);
            }
        }
        geluid(p, SoundEvents.ENDER_DRAGON_GROWL, 0.6f, 0.4f);
        Spelers.data(p).gezien.add("npc:z2_draak_1");
        // tick calls draakVraag 160 ticks later, when this entry ends.
        LOOPT.put(p.getUUID(), new Loopt("draak1", p.level().getGameTime(), ""));
    }

    /**
     * Asks the dragon question again, first respawning the resting dragon for 600 ticks when none
     * is stored or the stored one has been removed.
     */
    static void draakOpnieuw(ServerPlayer p) {
        if (!(p.level() instanceof ServerLevel sl)) {
            return;
        }
        // An existing live dragon is reused, so repeated calls do not stack dragons.
        Entity d = DRAAK.get(p.getUUID());
        if (d == null || d.isRemoved()) {
            if (!NpcRollen.doe("z2_draak_rust", p,
                    (int) Z2NpcPlekken.DRAAK_RUST.x + ","
                    + (int) Z2NpcPlekken.DRAAK_RUST.y + ","
                    + (int) Z2NpcPlekken.DRAAK_RUST.z + ",600")) {
                Entity n = rustendeDraak(sl, Z2NpcPlekken.DRAAK_RUST, 600);
                if (n != null) {
                    DRAAK.put(p.getUUID(), n);
                }
            }
        }
        draakVraag(p);
    }

    /** Laat de draak vrijwel stil op de rustplek hangen. */
    @Nullable
    static Entity rustendeDraak(ServerLevel sl, Vec3 plek, int ticks) {
        // The two path points are only 0.01 x and 0.3 z apart, so the flight barely moves and
        // reads as hovering; the result may be null.
        return DraakVlucht
                .vlieg(sl, List.of(plek, plek.add(0.01, 0, -0.3)), ticks, false);
    }

    /** Vraagt of de speler de draak helpt. */
    static void draakVraag(ServerPlayer p) {
        // Four narrator lines with no speaker entity, the last being the question itself.
        List<Praat.Regel> r = List.of(
                new Praat.Regel(null, "vadsrijk.npc.verteller", "vadsrijk.z2npc.draak.splinter.0"),
                new Praat.Regel(null, "vadsrijk.npc.verteller", "vadsrijk.z2npc.draak.splinter.1"),
                new Praat.Regel(null, "vadsrijk.npc.verteller", "vadsrijk.z2npc.draak.splinter.2"),
                new Praat.Regel(null, "vadsrijk.npc.verteller", "vadsrijk.z2npc.draak.splinter.vraag"));
        // Option id 1 is the only choice offered, and antwoord acts on that id alone.
        Praat.scene(p, SLEUTEL, r, new Praat.Optie(1, "vadsrijk.z2npc.draak.splinter.optie"));
    }

    /**
     * Handler registered in init for dialogue replies under SLEUTEL; any option other than 1 is
     * ignored.
     */
    private static void antwoord(ServerPlayer p, @Nullable Entity spreker, int optie) {
        if (optie != 1) {
            return;
        }
        // The dialogue is closed before the help scene starts.
        Praat.sluit(p);
        draakHelp(p);
    }

    // ─── helpen ─────────────────────────────────────────────────

    /** Tweede draakscene: de speler helpt de draak. */
    static void draakHelp(ServerPlayer p) {
        // As in draak, nothing runs outside a ServerLevel.
        if (!(p.level() instanceof ServerLevel sl)) {
            return;
        }
        Vec3[] k = Z2NpcPlekken.DRAAK_2;
        RijkScenes.speel(p, RijkScene.maak("npc:z2_draak_2", 180)
                .camera(0, k[0], k[1]).camera(80, k[2], k[3]).camera(180, k[4], k[5])
                .bouw());
        // The help is reported through NpcApi.meld under "z2"/"draak_geholpen" before the scene's
        // effects run, and the scene is marked seen.
        NpcApi.meld(p, "z2", "draak_geholpen");
        Spelers.data(p).gezien.add("npc:z2_draak");
        // draakTik runs this scene for 180 ticks and swaps the resting dragon for a departing one
        // at t = 70.
        LOOPT.put(p.getUUID(), new Loopt("draak2", p.level().getGameTime(), ""));

        Vec3 r = Z2NpcPlekken.DRAAK_RUST;
        // A tuff burst 2 blocks up and 2 along x from the rest spot, sent once at the start.
        deeltjes(p, sl, new BlockParticleOption(
                ParticleTypes.BLOCK, Blocks.TUFF.defaultBlockState()),
                r.add(2, 2, 0), 80, 1, 1, 0.3);
        geluid(p, SoundEvents.AMETHYST_CLUSTER_BREAK, 2.0f, 0.6f);
    }

    // ─── flashback ──────────────────────────────────────────────

    public static void flashback(ServerPlayer p) {
        // As in draak, nothing runs outside a ServerLevel.
        if (!(p.level() instanceof ServerLevel sl)) {
            return;
        }
        Vec3[] k = Z2NpcPlekken.FLASHBACK;
        // The frame at 70 only shifts the first position 0.5 up and 2 along z; the cut to k[2] at
        // 90 is covered by the blindness flashbackTik applies at t = 70.
        RijkScenes.speel(p, RijkScene.maak("npc:z2_flashback", 260)
                .camera(0, k[0], k[1]).camera(70, k[0].add(0, 0.5, 2), k[1])
                .camera(90, k[2], k[3]).camera(260, k[4], k[5])
                .titel("vadsrijk.z2npc.scene.flashback.titel",
                        "vadsrijk.z2npc.scene.flashback.onder", 100, 120, 0xFF8AD0)
                .bouw());
        geluid(p, SoundEvents.AMETHYST_BLOCK_RESONATE, 1.5f, 0.7f);
        LOOPT.put(p.getUUID(), new Loopt("flashback", p.level().getGameTime(), ""));
        Spelers.data(p).gezien.add("npc:z2_flashback");
    }

    /**
     * Runs each tick of the flashback: pink dust until 85, then the pink dragon's flight from t =
     * 90, with particles that follow the stored dragon.
     */
    private static void flashbackTik(ServerPlayer p, ServerLevel sl, int t) {
        // Before 85 the dust sits on FLASHBACK[1], the first look target, and the method returns
        // early so no dragon effects run.
        if (t < 85) {
            deeltjes(p, sl, new DustParticleOptions(0xFF8AD0, 1.2f),
                    Z2NpcPlekken.FLASHBACK[1], 6, 0.3, 0.3, 0.01);
            if (t == 70) {
                p.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 20, 0, false, false));
                geluid(p, SoundEvents.BEACON_ACTIVATE, 1.5f, 1.4f);
            }
            return;
        }
        // De roze draak vliegt het flashbackpad.
        if (t == 90) {
            // Builds the role path as "x,y,z" points joined by ";", with truncating int casts:
            // (3.9, 70.2, −4.7) becomes "3,70,-4". The role gets the path plus "|170", the flight
            // length in ticks.
            String pad = Arrays.stream(Z2NpcPlekken.FLASHBACK_DRAAK)
                    .map(v -> (int) v.x + "," + (int) v.y + "," + (int) v.z)
                    .collect(java.util.stream.Collectors.joining(";"));
            if (!NpcRollen.doe("z2_draak_roze", p, pad + "|170")) {
                Entity d = DraakVlucht
                        .vlieg(sl, List.of(Z2NpcPlekken.FLASHBACK_DRAAK), 170, false);
                if (d != null) {
                    DRAAK.put(p.getUUID(), d);
                }
            }
            geluid(p, SoundEvents.ENDER_DRAGON_FLAP, 1.5f, 1.1f);
        }
        // Reads the dragon each tick, so the particles follow it as it flies and stop once it is
        // removed.
        Entity d = DRAAK.get(p.getUUID());
        if (d != null && !d.isRemoved()) {
            // Deeltjes rond de vliegende draak.
            Vec3 v = d.position();
            deeltjes(p, sl, new DustParticleOptions(0xFF8AD0, 3.0f),
                    v.add(0, 2, 0), 40, 5, 2.5, 0.0);
            deeltjes(p, sl, ParticleTypes.CHERRY_LEAVES, v.add(0, -3, 0), 12, 8, 2, 0.0);
            // Hearts are added only on every sixth tick.
            if (t % 6 == 0) {
                deeltjes(p, sl, ParticleTypes.HEART, v.add(0, 3, 0), 3, 4, 2, 0.0);
            }
        }
        if (t == 150) {
            geluid(p, SoundEvents.ENDER_DRAGON_GROWL, 0.8f, 1.5f);
        }
    }

    // ─── het einde van zone 2 ───────────────────────────────────

    public static void cliffhanger(ServerPlayer p) {
        // Unlike the other scenes this adds no Loopt entry, so tick does not follow it and bezig
        // stays false.
        Vec3[] k = Z2NpcPlekken.CLIFFHANGER;
        RijkScenes.speel(p, RijkScene.maak("npc:z2_cliffhanger", 280)
                .camera(0, k[0], k[1]).camera(120, k[2], k[3])
                .camera(280, k[4], k[5])
                .titel("vadsrijk.z2npc.scene.einde.titel",
                        "vadsrijk.z2npc.scene.einde.onder", 150, 110, 0x9AD08A)
                .bouw());
        // The boolean result is not used; the scene plays whether or not a role handles the
        // "draak" role with "ver".
        NpcRollen.doe("draak", p, "ver");
        geluid(p, SoundEvents.ENDER_DRAGON_GROWL, 0.6f, 0.6f);
        // Zone 2 als klaar markeren.
        Z2NpcApi.zetZone2Klaar(p);
        // Sent right after zone 2 is marked complete.
        p.sendSystemMessage(Component.translatable("vadsrijk.z2npc.zone2.klaar")
                .withStyle(ChatFormatting.LIGHT_PURPLE));
    }

    // ─── de lus ─────────────────────────────────────────────────

    private record Loopt(String soort, long begin, String arg) {}

    /**
     * One running scene per player; each new starter overwrites any earlier entry for the same
     * UUID.
     */
    private static final Map<UUID, Loopt> LOOPT = new HashMap<>();
    /**
     * The dragon entity spawned for each player, kept so it can be replaced or discarded.
     */
    private static final Map<UUID, Entity> DRAAK = new HashMap<>();

    /**
     * These durations match the lengths passed to RijkScene.maak, for example 400 for the opening;
     * tick ends an entry once its age reaches the value.
     */
    static final int OPENING_TICKS = 400;
    static final int DRAAK1_TICKS = 160;
    static final int DRAAK2_TICKS = 180;
    static final int FLASH_TICKS = 260;
    static final int EINDE_TICKS = 280;
    static final int VLIEG_TICKS = 160;
    static final int GONDEL_TICKS = 140;
    static final int SPLINTER = 1;
    public static final String VLAG_ZONE2 = "zone2_klaar";

    /**
     * Must be called every server tick; the exact-tick steps (t == 4, t == 70, t == 90 and so on)
     * are skipped if a tick is missed.
     */
    static void tick(MinecraftServer server) {
        ServerLevel sl = Vadsrijk.level(server);
        // Nothing happens without the Vadsrijk level or without any running scene.
        if (sl == null || LOOPT.isEmpty()) {
            return;
        }
        long nu = sl.getGameTime();
        // Follow-ups run only after the loop, so nothing they start, such as a new dialogue or
        // teleport, touches LOOPT while the iterator is open.
        List<Runnable> daarna = new ArrayList<>();
        var it = LOOPT.entrySet().iterator();
        while (it.hasNext()) {
            var e = it.next();
            ServerPlayer p = server.getPlayerList().getPlayer(e.getKey());
            Loopt l = e.getValue();
            // A player who is offline or outside the Vadsrijk level loses the scene, and their
            // dragon is discarded.
            if (p == null || p.level() != sl) {
                it.remove();
                Entity d = DRAAK.remove(e.getKey());
                if (d != null) {
                    d.discard();
                }
                continue;
            }
            // The age comes from game time. Example: begin 1000 and now 1175 give t = 175, the
            // wolf step of the opening.
            int t = (int) (nu - l.begin());
            switch (l.soort()) {
                case "opening" -> {
                    openingTik(p, sl, t);
                    if (t >= OPENING_TICKS) {
                        it.remove();
                        daarna.add(() -> p.sendSystemMessage(Component.translatable(
                                "vadsrijk.z2npc.scene.aankomst").withStyle(ChatFormatting.LIGHT_PURPLE)));
                    }
                }
                case "vlucht" -> {
                    // Return flights teleport to HAVEN_AANKOMST, 6 ticks before the 160-tick scene
                    // ends; outbound flights were already placed at the dock by vlieg.
                    if (t >= 154) {
                        it.remove();
                        if (!l.arg().equals("kandijkom")) {
                            daarna.add(() -> zet(p, NpcPlekken.HAVEN_AANKOMST, 180f));
                        }
                    }
                }
                case "gondel" -> {
                    // Only t equal to 4 triggers this, so the player moves once, shortly after the
                    // scene starts, facing yaw 90.
                    if (t == 4) {
                        zet(p, l.arg().equals("op") ? Z2NpcPlekken.GONDEL_BOVEN
                                : Z2NpcPlekken.GONDEL_BENEDEN, 90f);
                    }
                    if (t >= GONDEL_TICKS) {
                        it.remove();
                    }
                }
                case "draak1" -> {
                    draakTik(p, sl, "draak1", t);
                    if (t >= DRAAK1_TICKS) {
                        it.remove();
                        // When the resting-dragon scene finishes, the player is asked whether they
                        // help.
                        daarna.add(() -> draakVraag(p));
                    }
                }
                case "draak2" -> {
                    draakTik(p, sl, "draak2", t);
                    if (t >= DRAAK2_TICKS) {
                        it.remove();
                    }
                }
                case "flashback" -> {
                    flashbackTik(p, sl, t);
                    if (t >= FLASH_TICKS) {
                        it.remove();
                        daarna.add(() -> {
                            // The flashback dragon is discarded before the next quest is offered;
                            // Quests.van may be null, and the quest is accepted only when its
                            // status is 0.
                            Entity d1 = DRAAK.remove(p.getUUID());
                            if (d1 != null) {
                                d1.discard();
                            }
                            Quest q = Quests.van("z2_hq12_hartsplinter");
                            if (q != null && Questlog.status(p, q.id()) == 0) {
                                Questlog.neemAan(p, q);
                            }
                        });
                    }
                }
                // Any unknown kind is dropped at once.
                default -> it.remove();
            }
        }
        // Runs after the iterator is done, in the order the follow-ups were added.
        daarna.forEach(Runnable::run);
    }

    /** Effecten van beide draakscenes. */
    private static void draakTik(ServerPlayer p, ServerLevel sl, String soort, int t) {
        // Both scenes use DRAAK_RUST as the anchor for their effects.
        Vec3 r = Z2NpcPlekken.DRAAK_RUST;
        if (soort.equals("draak1")) {
            // De adem van de rustende draak.
            deeltjes(p, sl, new DustParticleOptions(0x6A6478, 1.8f),
                    r.add(3, 3, 1), 4, 0.3, 0.6, 0.0);
            deeltjes(p, sl, ParticleTypes.WHITE_ASH, r.add(0, 6, 0), 10, 8, 3, 0.0);
            // The growl plays at t = 10, 60, 110 and 160.
            if (t % 50 == 10) {
                geluid(p, SoundEvents.ENDER_DRAGON_AMBIENT, 0.5f, 0.45f);
            }
            return;
        }
        // Pink dust and hearts cover the first 50 ticks of the help scene, before the dragon
        // leaves.
        if (t < 50) {
            deeltjes(p, sl, new DustParticleOptions(0xFF8AD0, 1.5f),
                    r.add(3, 3, 1), 8, 0.6, 0.6, 0.02);
            deeltjes(p, sl, ParticleTypes.HEART, r.add(0, 5, 0), 1, 1.5, 1.0, 0.0);
        }
        // De draak vliegt weg.
        if (t == 20) {
            geluid(p, SoundEvents.ENDER_DRAGON_GROWL, 0.5f, 1.3f);
            p.sendSystemMessage(Component.translatable("vadsrijk.z2npc.draak.weg")
                    .withStyle(ChatFormatting.LIGHT_PURPLE, ChatFormatting.ITALIC));
        }
        // The resting dragon is discarded before the departing one is spawned, so DRAAK tracks
        // only one dragon per player.
        if (t == 70) {
            Entity oud = DRAAK.remove(p.getUUID());
            if (oud != null) {
                oud.discard();
            }
            if (!NpcRollen.doe("z2_draak_weg", p, "")) {
                Entity d = DraakVlucht
                        .vlieg(sl, List.of(Z2NpcPlekken.DRAAK_WEG), 160, false);
                if (d != null) {
                    DRAAK.put(p.getUUID(), d);
                }
            }
            geluid(p, SoundEvents.ENDER_DRAGON_FLAP, 2.0f, 0.7f);
        }
    }

    /**
     * Teleports the player to the centre of block b at floor height: BlockPos (10, 64, −5) becomes
     * x 10.5, z −4.5, with y from Npcs.vloer.
     */
    static void zet(ServerPlayer p, BlockPos b, float yaw) {
        // The player's current level is used when it is a Vadsrijk level, otherwise the main
        // Vadsrijk level; with neither, nothing happens.
        ServerLevel sl = p.level() instanceof ServerLevel s && Vadsrijk.in(s)
                ? s : Vadsrijk.level(p.level().getServer());
        if (sl == null) {
            return;
        }
        double y = Npcs.vloer(sl, b);
        p.teleport(new TeleportTransition(sl,
                new Vec3(b.getX() + 0.5, y, b.getZ() + 0.5), Vec3.ZERO, yaw, 0f,
                TeleportTransition.DO_NOTHING));
        // Clears fall distance gathered before the teleport, so landing at the new spot does not
        // deal fall damage.
        p.resetFallDistance();
    }

    /**
     * Particle helper: spreid is used for both x and z, hoog for y.
     */
    static void deeltjes(ServerPlayer p, ServerLevel sl, ParticleOptions soort, Vec3 v,
                         int n, double spreid, double hoog, double snel) {
        // Sent only to p, with both boolean flags set to true.
        sl.sendParticles(p, soort, true, true, v.x, v.y, v.z, n, spreid, hoog, spreid, snel);
    }

    /**
     * Wraps the plain SoundEvent as a registry holder and delegates to the holder overload.
     */
    static void geluid(ServerPlayer p, SoundEvent s, float volume, float toon) {
        geluid(p, BuiltInRegistries.SOUND_EVENT.wrapAsHolder(s), volume, toon);
    }

    static void geluid(ServerPlayer p, Holder<SoundEvent> s,
                       float volume, float toon) {
        // The packet goes only to this player, at their own position, with the AMBIENT source and
        // a random seed.
        p.connection.send(new ClientboundSoundPacket(s, SoundSource.AMBIENT,
                p.getX(), p.getY(), p.getZ(), volume, toon, p.getRandom().nextLong()));
    }

    /**
     * Drops the player's running scene and discards their dragon without running any end-of-scene
     * follow-up.
     */
    static void vergeet(ServerPlayer p) {
        LOOPT.remove(p.getUUID());
        Entity d = DRAAK.remove(p.getUUID());
        if (d != null) {
            d.discard();
        }
    }

    /**
     * True while the player has any scene recorded; draakKlaarVoorScene relies on the same check.
     */
    static boolean bezig(ServerPlayer p) {
        return LOOPT.containsKey(p.getUUID());
    }
}
