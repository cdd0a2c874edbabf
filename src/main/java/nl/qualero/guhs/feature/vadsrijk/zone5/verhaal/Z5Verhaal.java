/*
 * Runs the zone 5 story in the Vadsrijk. It checks whether a player may see and travel to
 * Hoogvads, and it plays short camera cinemas with per-tick particles, sounds and chat lines, then
 * their follow-up steps. Each scene starter plays a RijkScene and records its kind and start game
 * time in LOOPT through loopt(). tick() must be called every server tick: it derives the elapsed
 * ticks, drives the matching *Tik method, and once duur() is reached removes the entry and runs
 * einde(). einde() reports progress to NpcApi or Z5Finale, finishes zone 5 and may open dialogue.
 * LOOPT holds at most one running cinema per player UUID and is shared with bezig, speelt, vergeet
 * and spoel.
 */
package nl.qualero.guhs.feature.vadsrijk.zone5.verhaal;

import com.mojang.logging.LogUtils;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.scene.RijkScene;
import nl.qualero.guhs.feature.vadsrijk.kern.scene.RijkScenes;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcApi;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcRollen;
import nl.qualero.guhs.feature.vadsrijk.npc.Npcs;
import nl.qualero.guhs.feature.vadsrijk.npc.Quest;
import nl.qualero.guhs.feature.vadsrijk.npc.Questlog;
import nl.qualero.guhs.feature.vadsrijk.npc.Quests;
import nl.qualero.guhs.feature.verhaal.Praat;
import nl.qualero.guhs.quest.GuhAdvancements;

import org.slf4j.Logger;

public final class Z5Verhaal {

    private static final Logger LOG = LogUtils.getLogger();

    /**
     * Scene key passed to Praat.scene for the queen dialogue and the letter reading.
     */
    public static final String SLEUTEL = "vr_z5_verhaal";

    // — vlaggen ————————————————————————————————————————————————————————————
    public static final String VLAG_ZONE5 = "zone5_klaar";
    /**
     * Questlog flag that, once set, makes zone 5 visible in magZien.
     */
    public static final String VLAG_ZONE4 = "zone4_klaar";
    /**
     * Prefix for every translation key zeg() sends and for the letter keys in brief().
     */
    public static final String Z = "vadsrijk.z5verhaal.";

    // — duur van de cinema's in ticks ——————————————————————————————————————
    static final int AANKOMST_TICKS = 440;
    /**
     * Length of the short flight cinema vlieg() plays when no luchtlijn role handled the trip; it
     * has no tick method, only an end step.
     */
    static final int VLIEG_TICKS = 140;
    static final int ONTMASKER_TICKS = 220;
    static final int HERINNERING_TICKS = 360;
    static final int DROOM_TICKS = 200;
    static final int ONTWAKEN_TICKS = 220;
    static final int CLIFF_TICKS = 300;

    /** Pakketvoorvoegsel voor de "klasse#methode"-namen die reflectie() opzoekt. */
    static final String V = "nl.qualero.guhs.feature.vadsrijk.";

    /** Minimaal spelersniveau voor Hoogvads. */
    public static final int MIN_LEVEL = 55;

    private Z5Verhaal() {}

    // — toegang ————————————————————————————————————————————————————————————

    /** Zone 5 in zicht én minstens niveau MIN_LEVEL. */
    public static boolean magNaarHoogvads(ServerPlayer p) {
        // Visibility is checked first, then the level from Spelers must be at least 55.
        return magZien(p) && Spelers.level(p) >= MIN_LEVEL;
    }

    /** Zichtbaar zodra zone 4 af is, hq01 een status heeft of zone 5 al af is. */
    public static boolean magZien(ServerPlayer p) {
        // Any non-zero status of hq01 counts, so a player who has taken or finished that quest
        // sees zone 5 even without the zone 4 flag.
        return Questlog.vlag(p, VLAG_ZONE4) || Questlog.status(p, "z5_hq01_stad") != 0
                || Questlog.vlag(p, VLAG_ZONE5);
    }

    /** Vertaalsleutel van de slotmelding, of null als de reis open is. */
    public static String slot(ServerPlayer p) {
        // Returns null exactly when magNaarHoogvads is true.
        return magNaarHoogvads(p) ? null : "vadsrijk.npc.reis.slot.hoogvads";
    }

    public static boolean aankomstGezien(ServerPlayer p) {
        // True once aankomst() has added its marker; vlieg uses this to play the long cinema only
        // the first time.
        return Spelers.data(p).gezien.contains("npc:z5_aankomst");
    }

    // — #hq01: aankomst + luchtlijn ————————————————————————————————————————

    /** Neemt hq01 aan als die beschikbaar is en brengt de speler naar Hoogvads. */
    public static void vlieg(ServerPlayer p) {
        // The quest is accepted before any travel branch, so it is taken whichever way the player
        // arrives; a missing quest definition just skips this step.
        Quest v = Quests.van("z5_hq01_stad");
        if (v != null && Questlog.beschikbaar(p, v)) {
            Questlog.neemAan(p, v);
        }
        // First visit: the full arrival cinema plays, and its end step sends the arrival report.
        if (!aankomstGezien(p)) {
            aankomst(p);
            return;
        }
        // When the luchtlijn role reports that it handled the trip, only the arrival report is
        // sent and no cinema starts.
        if (NpcRollen.doe("z5_luchtlijn", p, "hoogvads")) {
            NpcApi.meld(p, "z5", "aangekomen");
            return;
        }
        // Geen luchtlijn-rol afgehandeld: zelf overzetten met een korte vlucht-cinema.
        zet(p, Z5VerhaalPlekken.AANKOMST, 180f);
        RijkScenes.speel(p, RijkScene.maak("npc:z5_vlucht", VLIEG_TICKS)
                .camera(0, Z5VerhaalPlekken.AANKOMST_SCENE[4], Z5VerhaalPlekken.AANKOMST_SCENE[5])
                .camera(VLIEG_TICKS, Z5VerhaalPlekken.AANKOMST_SCENE[6], Z5VerhaalPlekken.AANKOMST_SCENE[7])
                .titel("vadsrijk.z5verhaal.scene.aankomst.titel", "vadsrijk.z5verhaal.scene.aankomst.onder",
                        20, 80, 16759008)
                .bouw());
        geluid(p, SoundEvents.ELYTRA_FLYING, 0.5f, 0.8f);
        // Registers a 'vlucht' entry with no tick effects; after 140 ticks einde sends the same
        // arrival report as the role branch.
        loopt(p, "vlucht");
    }

    /** De wolkenzee-cinema — 22 seconden op camera-routes. */
    public static void aankomst(ServerPlayer p) {
        // The arrival is marked as seen before anything else, so a later vlieg takes the short
        // path even if this cinema is cut off.
        Spelers.data(p).gezien.add("npc:z5_aankomst");
        // Teleports only when the player is already in the Vadsrijk level; the camera path plays
        // either way.
        zet(p, Z5VerhaalPlekken.AANKOMST, 180f);
        Vec3[] k = Z5VerhaalPlekken.AANKOMST_SCENE;
        int[] t = Z5VerhaalPlekken.AANKOMST_T;
        RijkScene.Builder b = RijkScene.maak("npc:z5_aankomst", AANKOMST_TICKS);
        // AANKOMST_SCENE holds two points per keyframe, so keyframe i uses entries 2i and 2i+1 at
        // tick AANKOMST_T[i]; the point array needs twice as many entries as the tick array.
        for (int i = 0; i < t.length; i++) {
            b.camera(t[i], k[2 * i], k[2 * i + 1]);
        }
        // Slotcamera: 6 blokken lager en verschoven ten opzichte van het laatste camerapunt.
        b.camera(AANKOMST_TICKS, k[k.length - 2].add(0, -6, 6),
                k[k.length - 1]);
        RijkScenes.speel(p, b
                .titel("vadsrijk.z5verhaal.scene.aankomst.titel", "vadsrijk.z5verhaal.scene.aankomst.onder",
                        280, 100, 16759008)
                .bouw());
        geluid(p, SoundEvents.ELYTRA_FLYING, 0.7f, 0.6f);
        loopt(p, "aankomst");
    }

    /**
     * Per-tick effects keyed to the elapsed tick t: clouds before tick 140, a chime and message at
     * 150, and hearts every 6 ticks from 150 to 246 (17 bursts). A city message follows at 270,
     * with dust and cherry leaves on every tick from 260 to 379.
     */
    private static void aankomstTik(ServerPlayer p, ServerLevel sl, int t) {
        // Deeltjes volgen het huidige camerapunt.
        Vec3 cam = camera(Z5VerhaalPlekken.AANKOMST_SCENE, Z5VerhaalPlekken.AANKOMST_T, t);
        if (t == 10) {
            zeg(p, "scene.aankomst.zee", ChatFormatting.LIGHT_PURPLE);
        }
        if (t < 140) {
            deeltjes(p, sl, ParticleTypes.CLOUD, cam.add(4, -3, -4), 12, 8.0, 3.0, 0.02);
        }
        if (t == 150) {
            geluid(p, SoundEvents.AMETHYST_BLOCK_RESONATE, 1.5f, 0.6f);
            zeg(p, "scene.aankomst.oog", ChatFormatting.AQUA);
        }
        if (t >= 150 && t < 250 && t % 6 == 0) {
            deeltjes(p, sl, ParticleTypes.HEART, cam.add(6, 0, -6), 2, 4.0, 2.0, 0.0);
        }
        if (t == 270) {
            geluid(p, SoundEvents.NOTE_BLOCK_CHIME.value(), 1.5f, 1.2f);
            zeg(p, "scene.aankomst.stad", ChatFormatting.GOLD);
        }
        if (t >= 260 && t < 380) {
            // Same colour value as the arrival title.
            deeltjes(p, sl, new DustParticleOptions(
                    16759008, 1.6f), cam.add(0, -4, -10), 14, 14.0, 4.0, 0.0);
            deeltjes(p, sl, ParticleTypes.CHERRY_LEAVES,
                    cam.add(0, 2, -8), 6, 10.0, 3.0, 0.0);
        }
    }

    // — #hq02: herinnering —————————————————————————————————————————————————

    /** Herinnerings-cinema onder een duisternis-effect. */
    public static void herinnering(ServerPlayer p) {
        // Unlike ontmasker, ontwaken and cliffhanger, this starter does not check bezig, so any
        // running cinema is replaced in LOOPT without its end step.
        Spelers.data(p).gezien.add("npc:z5_herinnering");
        Vec3[] k = Z5VerhaalPlekken.HERINNERING;
        // The darkness lasts exactly as long as the cinema; ambient and visible are both false, so
        // no effect particles show.
        p.addEffect(new MobEffectInstance(MobEffects.DARKNESS, HERINNERING_TICKS, 0, false, false));
        RijkScenes.speel(p, RijkScene.maak("npc:z5_herinnering", HERINNERING_TICKS)
                .camera(0, k[0], k[1])
                .camera(HERINNERING_TICKS, k[2], k[3])
                .titel("vadsrijk.z5verhaal.scene.herinnering.titel",
                        "vadsrijk.z5verhaal.scene.herinnering.onder", 10, 90, 12101776)
                .bouw());
        loopt(p, "herinnering");
    }

    /**
     * Five chat lines at ticks 60, 120, 180, 240 and 310 use keys scene.herinnering.0 to .4; only
     * the last is light purple.
     */
    private static void herinneringTik(ServerPlayer p, ServerLevel sl, int t) {
        int[] op = {60, 120, 180, 240, 310};
        for (int i = 0; i < op.length; i++) {
            if (t == op[i]) {
                zeg(p, "scene.herinnering." + i, i == op.length - 1
                        ? ChatFormatting.LIGHT_PURPLE : ChatFormatting.GRAY);
            }
        }
        // Without a time list the pairs are spread over 0..1, so t is scaled by the cinema length.
        // At t = 180 the fraction is 0.5 and, with two pairs, cam is the midpoint of
        // HERINNERING[0] and HERINNERING[2].
        Vec3 cam = camera(Z5VerhaalPlekken.HERINNERING, null, (t / (double) HERINNERING_TICKS));
        deeltjes(p, sl, ParticleTypes.WHITE_ASH, cam.add(0, 0, 0), 20, 10.0, 4.0, 0.0);
        // Wind plays on ticks 180, 200, …, 280, six times in all.
        if (t >= 180 && t < 300 && t % 20 == 0) {
            geluid(p, SoundEvents.ELYTRA_FLYING, 0.4f, 0.6f);
        }
    }

    // — #hq03: ontmaskering ————————————————————————————————————————————————

    /** Ontmaskerings-cinema; doet niets als er al een cinema loopt. */
    public static void ontmasker(ServerPlayer p) {
        // Keeps a running cinema, and its pending end step, from being overwritten.
        if (bezig(p)) {
            return;
        }
        Spelers.data(p).gezien.add("npc:z5_ontmasker");
        Vec3[] k = Z5VerhaalPlekken.ONTMASKER;
        RijkScenes.speel(p, RijkScene.maak("npc:z5_ontmasker", ONTMASKER_TICKS)
                .camera(0, k[0], k[1])
                .camera(ONTMASKER_TICKS, k[2], k[3])
                .titel("vadsrijk.z5verhaal.scene.ontmasker.titel",
                        "vadsrijk.z5verhaal.scene.ontmasker.onder", 70, 80, 12632272)
                .bouw());
        loopt(p, "ontmasker");
    }

    /**
     * Chat lines at 10, 60, 110 and 170 use keys .0 to .3, only the third in dark grey; the cloud
     * burst at 60 and the bass note at 110 land on the second and third line.
     */
    private static void ontmaskerTik(ServerPlayer p, ServerLevel sl, int t) {
        Vec3 zaal = Vec3.atCenterOf(Z5VerhaalPlekken.RAADSZAAL);
        int[] op = {10, 60, 110, 170};
        for (int i = 0; i < op.length; i++) {
            if (t == op[i]) {
                zeg(p, "scene.ontmasker." + i, i == 2
                        ? ChatFormatting.DARK_GRAY : ChatFormatting.GRAY);
            }
        }
        if (t == 60) {
            geluid(p, SoundEvents.WOOL_BREAK, 1.5f, 0.7f);
            deeltjes(p, sl, ParticleTypes.CLOUD, zaal.add(0, 1, 0), 30, 0.6, 0.6, 0.05);
        }
        if (t == 110) {
            geluid(p, SoundEvents.NOTE_BLOCK_BASS.value(), 1.2f, 0.5f);
        }
        if (t >= 170) {
            // Spoor van de vluchtende spion langs de VLUCHT_SPION-punten.
            Vec3[] v = Z5VerhaalPlekken.VLUCHT_SPION;
            // f runs from 0 at tick 170 to 1 at tick 220 and is capped there. The first half
            // follows v[0]→v[1] and the second v[1]→v[2], so VLUCHT_SPION needs at least three
            // points. Example: t = 195 gives f = 0.5, which is exactly v[1], and t = 220 gives
            // v[2].
            double f = Math.min(1.0, (t - 170) / 50.0);
            Vec3 w = f < 0.5 ? v[0].lerp(v[1], f * 2) : v[1].lerp(v[2], f * 2 - 1);
            deeltjes(p, sl, new DustParticleOptions(10133674, 1.4f), w, 6, 0.3, 0.3, 0.0);
            if (t == 175) {
                geluid(p, SoundEvents.GLASS_BREAK, 1.2f, 1.2f);
            }
        }
    }

    // — droom + spion ——————————————————————————————————————————————————————

    /** Droom-cinema voor de fasen DROOM en SPION; alleen de droom krijgt een titel. */
    public static void droom(ServerPlayer p, Z5Finale.Fase fase) {
        // The spion and droom phases share the camera points and length; only the scene id suffix,
        // the title and the LOOPT kind differ.
        Vec3[] k = Z5VerhaalPlekken.DROOM;
        RijkScene.Builder b = RijkScene.maak("npc:z5_droom_"
                        + fase.name().toLowerCase(Locale.ROOT), DROOM_TICKS)
                .camera(0, k[0], k[1])
                .camera(DROOM_TICKS, k[2], k[3]);
        if (fase == Z5Finale.Fase.DROOM) {
            b.titel("vadsrijk.z5verhaal.scene.droom.titel",
                    "vadsrijk.z5verhaal.scene.droom.onder", 10, 80, 10129576);
        }
        RijkScenes.speel(p, b.bouw());
        // Any phase other than SPION is tracked as 'droom', whose end step calls
        // Z5Finale.droomOpgevrolijkt.
        loopt(p, fase == Z5Finale.Fase.SPION ? "spion" : "droom");
    }

    /**
     * basis selects the three chat keys: scene.droom.0 to .2 for the spy, .3 to .5 for the dream.
     */
    private static void droomTik(ServerPlayer p, ServerLevel sl, int t, boolean spion) {
        Vec3 c = Vec3.atCenterOf(Z5VerhaalPlekken.WOLKWALDROOM);
        int basis = spion ? 0 : 3;
        int[] op = {10, 80, 150};
        for (int i = 0; i < op.length; i++) {
            if (t == op[i]) {
                zeg(p, "scene.droom." + (basis + i), ChatFormatting.LIGHT_PURPLE);
            }
        }
        // The dream turns pink after tick 150, and only then do hearts appear every 8 ticks; the
        // spy version keeps the other colour throughout.
        boolean roze = !spion && t > 150;
        deeltjes(p, sl, new DustParticleOptions(
                roze ? 16747216 : 9079448, 2.6f), c.add(0, 2, 0), 24, 8.0, 3.0, 0.0);
        if (!spion && t >= 80 && t % 15 == 0) {
            // Pitch cycles over three notes: t = 90 gives 0.8, 105 gives 1.05, 120 gives 1.3, and
            // 135 is back at 0.8.
            geluid(p, SoundEvents.NOTE_BLOCK_FLUTE.value(), 1.2f, 0.8f + (t % 45) / 60f);
        }
        if (roze && t % 8 == 0) {
            deeltjes(p, sl, ParticleTypes.HEART, c.add(0, 3, 0), 4, 6.0, 2.0, 0.0);
        }
    }

    // — #hq06: ontwaken ————————————————————————————————————————————————————

    /** Ontwaak-cinema; doet niets als er al een cinema loopt. */
    public static void ontwaken(ServerPlayer p) {
        if (bezig(p)) {
            return;
        }
        Spelers.data(p).gezien.add("npc:z5_ontwaken");
        Vec3[] k = Z5VerhaalPlekken.ONTWAKEN;
        RijkScenes.speel(p, RijkScene.maak("npc:z5_ontwaken", ONTWAKEN_TICKS)
                .camera(0, k[0], k[1])
                .camera(ONTWAKEN_TICKS, k[2], k[3])
                .titel("vadsrijk.z5verhaal.scene.ontwaken.titel",
                        "vadsrijk.z5verhaal.scene.ontwaken.onder", 150, 70, 11065599)
                .bouw());
        loopt(p, "ontwaken");
    }

    private static void ontwakenTik(ServerPlayer p, ServerLevel sl, int t) {
        // Second entry of ONTWAKEN, used as the spot for the heart burst at tick 180.
        Vec3 oog = Z5VerhaalPlekken.ONTWAKEN[1];
        // Flute notes sound on ticks 0, 12, …, 108 (ten notes), with pitch cycling 0.6, 0.9, 1.2
        // over 36 ticks; note particles rise above BALKON_OOG.
        if (t % 12 == 0 && t < 120) {
            geluid(p, SoundEvents.NOTE_BLOCK_FLUTE.value(), 1.3f, 0.6f + (t % 36) / 40f);
            deeltjes(p, sl, ParticleTypes.NOTE, Vec3.atCenterOf(Z5VerhaalPlekken.BALKON_OOG)
                    .add(0, 2, 0), 3, 1.0, 0.5, 0.0);
        }
        if (t == 20) {
            zeg(p, "scene.ontwaken.0", ChatFormatting.AQUA);
        }
        if (t == 110) { // de spuitgaten: drie wolkenpilaren
            zeg(p, "scene.ontwaken.1", ChatFormatting.GOLD);
            geluid(p, SoundEvents.AMETHYST_BLOCK_RESONATE, 2.0f, 0.5f);
            // List.of rejects null, so both spout POI keys must be present in the map.
            for (BlockPos s : List.of(Z5VerhaalPlekken.SPUITGAT,
                    Z5VerhaalPlekken.POI.get("z5_spuitgat_noord"),
                    Z5VerhaalPlekken.POI.get("z5_spuitgat_zuid"))) {
                deeltjes(p, sl, ParticleTypes.CLOUD, Vec3.atCenterOf(s).add(0, 4, 0),
                        80, 1.5, 8.0, 0.15);
            }
        }
        if (t == 180) {
            zeg(p, "scene.ontwaken.2", ChatFormatting.LIGHT_PURPLE);
            deeltjes(p, sl, ParticleTypes.HEART, oog, 20, 6.0, 3.0, 0.0);
        }
    }

    /** Eenmalige gesprek met de koningin uit hq10, zolang die quest actief is. */
    static void ridder(ServerPlayer p) {
        // q.praat() maps speaker keys to lists with one speaker tag per line.
        Quest q = Quests.van("z5_hq10_stormrand");
        List<String> sprekers = q == null ? null : q.praat().get("z5_koningin");
        // eenmalig is checked last, so the one-time marker is only consulted after the lines exist
        // and hq10 is active.
        if (sprekers == null || !Questlog.actief(p, "z5_hq10_stormrand")
                || !Z5Haken.eenmalig(p, "ridder_hoogvads")) {
            return;
        }
        List<Praat.Regel> r = new ArrayList<>();
        for (int i = 0; i < sprekers.size(); i++) {
            // A 'jij' tag is spoken by the player and any other tag by the queen. Line i uses key
            // <quest key>.praat.z5_koningin.i, e.g. index 2 gives ….praat.z5_koningin.2.
            r.add(sprekers.get(i).equals("jij")
                    ? new Praat.Regel(p, "vadsrijk.npc.jij", q.sleutel() + ".praat.z5_koningin." + i)
                    : new Praat.Regel(null, "vadsrijk.npc.naam.z5_koningin",
                            q.sleutel() + ".praat.z5_koningin." + i));
        }
        Praat.scene(p, SLEUTEL, r);
    }

    /**
     * Completion step run from the ontwaken end: sets the zone 5 flag, shows a title, message and
     * sound, then notifies the ZONE5_KLAAR listeners.
     */
    static void zone5Klaar(ServerPlayer p) {
        // Al afgerond: niets opnieuw uitdelen.
        if (Z5VerhaalApi.zone5Klaar(p)) {
            return;
        }
        Questlog.zetVlag(p, VLAG_ZONE5, true);
        RijkScenes.titel(p, Component.translatable("vadsrijk.z5verhaal.zone5.klaar.titel")
                        .withStyle(ChatFormatting.LIGHT_PURPLE, ChatFormatting.BOLD),
                Component.translatable("vadsrijk.z5verhaal.zone5.klaar.onder"), 80,
                16759008);
        zeg(p, "zone5.klaar", ChatFormatting.LIGHT_PURPLE);
        // Passing null as the player makes this sound audible to everyone near the position,
        // unlike geluid, which reaches only this player.
        p.level().playSound(null, p.blockPosition(), SoundEvents.UI_TOAST_CHALLENGE_COMPLETE,
                SoundSource.PLAYERS, 1f, 1.2f);
        // Listeners run after the flag is set, so they see zone 5 as finished.
        Z5VerhaalApi.ZONE5_KLAAR.forEach(h -> h.accept(p));
    }

    // ─────────────────────── de grauwe brief ─────────────────────────────

    /** Geeft eenmalig de grauwe brief, zet de brief-vlag en speelt de voorleesscène. */
    static void brief(ServerPlayer p) {
        // The whole gift is skipped once the one-time marker has been used.
        if (!Z5Haken.eenmalig(p, "grauwe_brief")) {
            return;
        }
        Questlog.geef(p, new ItemStack(Z5VerhaalRegistry.item("grauwe_brief")));
        // Records the letter in the z5_brieven questlog map under ringvinger.
        Questlog.map(p, "z5_brieven").putBoolean("ringvinger", true);
        GuhAdvancements.grant(p, "vr_z5_grauwe_brief");
        p.level().playSound(null, p.blockPosition(), SoundEvents.BOOK_PAGE_TURN, SoundSource.PLAYERS,
                1f, 0.7f);
        Praat.scene(p, SLEUTEL, List.of(
                new Praat.Regel(null, "vadsrijk.npc.verteller", Z + "brief.0"),
                new Praat.Regel(null, Z + "brief.naam", Z + "brief.1"),
                new Praat.Regel(null, Z + "brief.naam", Z + "brief.2")));
    }

    // ─────────────────────── cliffhanger-cinema ──────────────────────────

    /** Slot-cinema bij de stormrand; doet niets als er al een cinema loopt. */
    public static void cliffhanger(ServerPlayer p) {
        if (bezig(p)) {
            return;
        }
        Spelers.data(p).gezien.add("npc:z5_cliffhanger");
        Vec3[] k = Z5VerhaalPlekken.CLIFFHANGER;
        RijkScenes.speel(p, RijkScene.maak("npc:z5_cliff", CLIFF_TICKS)
                .camera(0, k[0], k[1])
                .camera(CLIFF_TICKS, k[2], k[3])
                .titel("vadsrijk.z5verhaal.scene.cliff.titel",
                        "vadsrijk.z5verhaal.scene.cliff.onder", 210, 90, 14205024)
                .bouw());
        loopt(p, "cliff");
    }

    /**
     * Storm dust appears on every tick to the west of STORMRAND; chat lines play at 20, 90, 150
     * and 200, the last in gold.
     */
    private static void cliffTik(ServerPlayer p, ServerLevel sl, int t) {
        Vec3 s = Z5VerhaalPlekken.STORMRAND;
        int[] op = {20, 90, 150, 200};
        for (int i = 0; i < op.length; i++) {
            if (t == op[i]) {
                zeg(p, "scene.cliff." + i, i == op.length - 1
                        ? ChatFormatting.GOLD : ChatFormatting.GRAY);
            }
        }
        deeltjes(p, sl, new DustParticleOptions(5921382, 4.0f),
                s.add(-60, 10, 0), 40, 30.0, 25.0, 0.0);
        // Lightning on ticks 5, 45, 85, …; the spark's z offset t % 80 - 40 alternates between -35
        // and 5.
        if (t % 40 == 5) {
            deeltjes(p, sl, ParticleTypes.ELECTRIC_SPARK,
                    s.add(0, 30, t % 80 - 40), 1, 0.0, 0.0, 0.0);
            geluid(p, SoundEvents.LIGHTNING_BOLT_THUNDER, 0.6f, 0.6f);
        }
        // Een rij gouden deeltjes onder de stormrand.
        if (t >= 150 && t < 200 && t % 5 == 0) {
            // Ten dust points 1.5 blocks apart, from x offset -80 to -66.5, repeated every 5 ticks
            // from 150 to 195.
            for (int i = 0; i < 10; i++) {
                deeltjes(p, sl, new DustParticleOptions(16765514, 1.2f),
                        s.add(-80 + i * 1.5, -8, 6), 1, 0.1, 0.1, 0.0);
            }
        }
    }

    // ─────────────────────── de cinema-tijdloper ─────────────────────────

    private record Loopt(String soort, long begin) {}
    // soort = scène-sleutel zonder namespace: "aankomst", "herinnering", …

    private static final Map<UUID, Loopt> LOOPT = new HashMap<>();

    /**
     * Must run every server tick; only players in the Vadsrijk level are driven, and an empty map
     * returns at once.
     */
    static void tick(MinecraftServer server) {
        ServerLevel sl = Vadsrijk.level(server);
        if (sl == null || LOOPT.isEmpty()) {
            return;
        }
        long nu = sl.getGameTime();
        // Afsluitingen pas na de lus uitvoeren: einde() kan LOOPT wijzigen.
        List<Runnable> daarna = new ArrayList<>();
        var it = LOOPT.entrySet().iterator();
        while (it.hasNext()) {
            var e = it.next();
            ServerPlayer p = server.getPlayerList().getPlayer(e.getKey());
            Loopt l = e.getValue();
            if (p == null || p.level() != sl) {
                it.remove(); // offline of buiten het Vadsrijk: cinema vervalt zonder afsluiting
                continue;
            }
            // Elapsed ticks since loopt; e.g. begin 1000 and game time 1140 give t = 140, the
            // final tick of a vlucht.
            int t = (int) (nu - l.begin());
            // Kinds without a case here, such as vlucht, get no per-tick effects but still end
            // through duur.
            switch (l.soort()) {
                case "aankomst" -> aankomstTik(p, sl, t);
                case "herinnering" -> herinneringTik(p, sl, t);
                case "ontmasker" -> ontmaskerTik(p, sl, t);
                case "spion" -> droomTik(p, sl, t, true);
                case "droom" -> droomTik(p, sl, t, false);
                case "ontwaken" -> ontwakenTik(p, sl, t);
                case "cliff" -> cliffTik(p, sl, t);
            }
            // The tick method also runs when t equals the length, so the last frame's effects play
            // before the end step.
            if (t >= duur(l.soort())) {
                it.remove();
                daarna.add(() -> einde(p, l.soort()));
            }
        }
        daarna.forEach(Runnable::run);
    }

    /** Duur van een cinema in ticks; 0 voor een onbekende soort. */
    static int duur(String soort) {
        // Because unknown kinds get 0, they end on the first tick they are seen.
        return switch (soort) {
            case "aankomst" -> AANKOMST_TICKS;
            case "cliff" -> CLIFF_TICKS;
            case "herinnering" -> HERINNERING_TICKS;
            case "ontmasker" -> ONTMASKER_TICKS;
            case "ontwaken" -> ONTWAKEN_TICKS;
            case "vlucht" -> VLIEG_TICKS;
            case "spion", "droom" -> DROOM_TICKS;
            default -> 0;
        };
    }

    /** Afsluiting van een cinema: meldingen en vervolgstappen per soort. */
    static void einde(ServerPlayer p, String soort) {
        // Kinds without a case end without any follow-up.
        switch (soort) {
            case "aankomst" -> {
                zeg(p, "scene.aankomst.welkom", ChatFormatting.LIGHT_PURPLE);
                NpcApi.meld(p, "z5", "aangekomen");
            }
            case "vlucht" -> NpcApi.meld(p, "z5", "aangekomen");
            case "herinnering" -> NpcApi.meld(p, "z5", "herinnering");
            case "ontmasker" -> {
                NpcApi.meld(p, "z5", "ontmaskerd");
                zeg(p, "finale.wacht", ChatFormatting.RED);
            }
            // Spy and dream ends hand off to Z5Finale.
            case "spion" -> Z5Finale.spionVerslagen(p);
            case "droom" -> Z5Finale.droomOpgevrolijkt(p);
            // Order: the report first, then zone completion, then the queen's dialogue, which
            // plays only while hq10 is active.
            case "ontwaken" -> {
                NpcApi.meld(p, "z5", "wolkwal_wakker");
                zone5Klaar(p);
                ridder(p);
            }
            case "cliff" -> NpcApi.meld(p, "z5", "cliffhanger");
        }
    }

    private static void loopt(ServerPlayer p, String soort) {
        // One entry per player; a new cinema replaces any running one, and the replaced cinema's
        // end step never runs.
        LOOPT.put(p.getUUID(), new Loopt(soort, p.level().getGameTime()));
    }

    /** Interpoleer over camerapunt-paren mét per-punt tijden (of — zónder
     *  tijden-lijst — gelijk verdeeld over 0..1). */
    static Vec3 camera(Vec3[] k, int[] tijd, double t) {
        // n is the number of point pairs; only the first point of each pair is interpolated, from
        // pair i to pair i+1.
        int n = k.length / 2;
        for (int i = 0; i < n - 1; i++) {
            // With tijd, keyframe times are in ticks and t must be too; without it, pair i sits at
            // i/(n-1), e.g. three pairs at 0, 0.5 and 1.
            double start = tijd == null ? i / (double) (n - 1) : tijd[i];
            double eind = tijd == null ? (i + 1) / (double) (n - 1) : tijd[i + 1];
            if (t <= eind) {
                // The first segment whose end is not yet passed is used; Math.max holds the point
                // at the segment start for a t before the first keyframe time.
                return k[2 * i].lerp(k[2 * i + 2], Math.max(0, (t - start) / (eind - start)));
            }
        }
        // Past the last keyframe, or with a single pair, the last pair's first point is returned.
        return k[k.length - 2];
    }

    // ─────────────────────── spel-kern: teleport, geluid ─────────────────

    static void zeg(ServerPlayer p, String sleutel, ChatFormatting kleur) {
        // Italic chat line in the given colour, with the key prefixed by Z.
        p.sendSystemMessage(Component.translatable(Z + sleutel)
                .withStyle(kleur, ChatFormatting.ITALIC));
    }

    /** Teleporteer naar de vloer boven b, alleen binnen het Vadsrijk. */
    static void zet(ServerPlayer p, BlockPos b, float yaw) {
        // Outside the Vadsrijk level nothing happens, so scene starters still play their camera
        // without moving the player.
        if (!(p.level() instanceof ServerLevel sl) || !Vadsrijk.in(sl)) {
            return;
        }
        // Npcs.vloer supplies the standing height at b; x and z are centred on the block.
        double y = Npcs.vloer(sl, b);
        p.teleport(new TeleportTransition(sl,
                new Vec3(b.getX() + 0.5, y, b.getZ() + 0.5), Vec3.ZERO, yaw, 0f,
                TeleportTransition.DO_NOTHING));
        // Clears the accumulated fall distance so the change of position does not lead to fall
        // damage.
        p.resetFallDistance();
    }

    static void deeltjes(ServerPlayer p, ServerLevel sl, ParticleOptions soort, Vec3 v, int n,
            double spreid, double hoog, double snel) {
        // Sent only to p with the distance limit overridden; spreid is the spread for both x and
        // z, hoog for y, and snel is the speed.
        sl.sendParticles(p, soort, true, true, v.x, v.y, v.z, n, spreid, hoog, spreid, snel);
    }

    static void geluid(ServerPlayer p, SoundEvent s, float volume, float toon) {
        // Wraps the plain event in a registry holder so both overloads send the same packet.
        geluid(p, BuiltInRegistries.SOUND_EVENT.wrapAsHolder(s), volume, toon);
    }

    static void geluid(ServerPlayer p, Holder<SoundEvent> s,
            float volume, float toon) {
        // The packet goes only to this player, at their own position, in the ambient category with
        // a random seed.
        p.connection.send(new ClientboundSoundPacket(s,
                SoundSource.AMBIENT, p.getX(), p.getY(), p.getZ(), volume, toon,
                p.getRandom().nextLong()));
    }

    // ─────────────────────── reflectie-brug ──────────────────────────────

    /** Roept de eerste bestaande statische methode aan uit "klasse#methode"-namen
     *  (relatief aan V), met (speler) of (speler, arg) als parameters.
     *  Een methode die false teruggeeft of faalt telt niet; dan wordt de volgende geprobeerd. */
    static boolean reflectie(ServerPlayer p, String arg, String... eindpunten) {
        // Names are tried in the given order; the first call that does not return false ends the
        // search with true.
        for (String naam : eindpunten) {
            int h = naam.indexOf('#');
            Class<?> c;
            try {
                // The part before # is a class name relative to V: 'npc.NpcApi#meld' loads
                // nl.qualero.guhs.feature.vadsrijk.npc.NpcApi and looks for methods named meld.
                c = Class.forName(V + naam.substring(0, h));
            } catch (ClassNotFoundException | LinkageError e) {
                continue; // klasse niet beschikbaar
            }
            // getMethods lists public methods, inherited ones included; every static overload with
            // the right name is tried in turn.
            for (Method m : c.getMethods()) {
                if (!m.getName().equals(naam.substring(h + 1))
                        || !Modifier.isStatic(m.getModifiers())) {
                    continue;
                }
                Class<?>[] t = m.getParameterTypes();
                try {
                    Object r;
                    // Accepted shapes are (ServerPlayer or a supertype) and (ServerPlayer or a
                    // supertype, String); other overloads are skipped.
                    if (t.length == 1 && t[0].isAssignableFrom(ServerPlayer.class)) {
                        r = m.invoke(null, p);
                    } else if (t.length == 2 && t[0].isAssignableFrom(ServerPlayer.class)
                            && t[1] == String.class) {
                        r = m.invoke(null, p, arg);
                    } else {
                        continue;
                    }
                    // false betekent: niet afgehandeld.
                    if (r instanceof Boolean b && !b) {
                        continue;
                    }
                    // A void method (null result) or any non-Boolean result counts as handled.
                    return true;
                } catch (ReflectiveOperationException | RuntimeException e) {
                    // Failures, including exceptions thrown inside the called method, are logged
                    // and the search goes on.
                    LOG.warn("Vadsrijk z5 verhaal: adapter {} failed", naam, e);
                }
            }
        }
        // Reached when nothing matched or every match declined or failed.
        return false;
    }

    /** Vergeet de lopende cinema van de speler zonder afsluiting. */
    static void vergeet(ServerPlayer p) {
        // Unlike spoel, no end step runs.
        LOOPT.remove(p.getUUID());
    }

    static boolean bezig(ServerPlayer p) {
        // True while any cinema is recorded for the player, whatever its kind.
        return LOOPT.containsKey(p.getUUID());
    }

    static boolean speelt(ServerPlayer p, String soort) {
        Loopt l = LOOPT.get(p.getUUID());
        // Matches the kind string only, e.g. 'droom' but not the scene id 'npc:z5_droom_droom'.
        return l != null && l.soort().equals(soort);
    }

    /** Rond lopende cinema's direct af, inclusief cinema's die einde() zelf start;
     *  hoogstens 4 na elkaar. */
    static void spoel(ServerPlayer p) {
        // Each round removes the current entry and runs its end step; if that step started a new
        // cinema, the next round ends it too. After four rounds a still-running entry stays in
        // LOOPT.
        for (int i = 0; i < 4; i++) {
            Loopt l = LOOPT.remove(p.getUUID());
            if (l == null) {
                return;
            }
            einde(p, l.soort());
        }
    }
}
