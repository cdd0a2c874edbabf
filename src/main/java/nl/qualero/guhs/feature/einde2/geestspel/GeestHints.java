package nl.qualero.guhs.feature.einde2.geestspel;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.einde2.geestenwereld.Geestenwereld;
import nl.qualero.guhs.feature.einde2.verhaal.Richting;
import nl.qualero.guhs.feature.einde2.verhaal.StapHint;
import nl.qualero.guhs.feature.verhaal.Cutscene;
import nl.qualero.guhs.feature.verhaal.Cutscenes;
import nl.qualero.guhs.feature.verhaal.Verhaallijn;

/** The ghostworld's hints, built on the same step-hint system as the rest of the story. */
public final class GeestHints {
    private GeestHints() {
    }

    static final String HINT_SLEUTEL = "gui.guhs.einde2_geest_spel.hint.";
    static final String KIJK_SLEUTEL = "einde2_geest_spel_kijk_";

    /** A target in the ghostworld without a position. */
    static final StapHint.Doel NIET_TERUG = StapHint.plek(Geestenwereld.DIM, (speler, wereld) -> null);

    /** A hint target at the block named by a marker. */
    static StapHint.Doel op(String marker) {
        return op(speler -> marker);
    }

    /** As [#op], but the marker is chosen per player, or 'null' to keep quiet for now. */
    static StapHint.Doel op(java.util.function.Function<ServerPlayer, String> marker) {
        return StapHint.plek(Geestenwereld.DIM, (speler, wereld) -> blok(marker.apply(speler)));
    }

    /** A named place's block: middle of its declared box, else the marker's own position. */
    static @Nullable BlockPos blok(@Nullable String marker) {
        if (marker == null) {
            // A null marker yields no position, so the hint stays quiet instead of pointing
            // somewhere.
            return null;
        }
        AABB doos = GeestPlek.doos(marker);
        if (doos != null) {
            // The hint points at the box's floor, centred in X and Z only. For example, a box
            // spanning x 10..20 and y 64..70 gives x 15 at y 64.
            return BlockPos.containing((doos.minX + doos.maxX) / 2.0, doos.minY, (doos.minZ + doos.maxZ) / 2.0);
        }
        return GeestPlek.pos(marker);
    }

    /**
     * These stay null until registreer runs, and every hint below refers to them.
     */
    static Cutscene kPuzzel, kHof, kLeden, kVoetstuk, kArchief, kHeiBai, kEikel, kKoh, kChakra, kPad,
        kPadOpen;
    // One camera glance per master.
    static final java.util.Map<String, Cutscene> VLEUGEL = new java.util.HashMap<>();

    /** Registers all the ghostworld's hints. */
    static void registreer() {
        // The camera scenes have to exist before the hints that use them are built further down.
        kPuzzel = StapHint.kijkScene(KIJK_SLEUTEL + "puzzel", true);
        kHof = StapHint.kijkScene(KIJK_SLEUTEL + "hof", true);
        kLeden = StapHint.kijkScene(KIJK_SLEUTEL + "leden", true);
        kVoetstuk = StapHint.kijkScene(KIJK_SLEUTEL + "voetstukken", true);
        kArchief = StapHint.kijkScene(KIJK_SLEUTEL + "archief", true);
        kHeiBai = StapHint.kijkScene(KIJK_SLEUTEL + "hei_bai", true);
        kEikel = StapHint.kijkScene(KIJK_SLEUTEL + "eikel", true);
        kKoh = StapHint.kijkScene(KIJK_SLEUTEL + "koh", true);
        kChakra = StapHint.kijkScene(KIJK_SLEUTEL + "chakra", true);
        kPad = StapHint.kijkScene(KIJK_SLEUTEL + "pad", true);
        kPadOpen = StapHint.kijkScene(KIJK_SLEUTEL + "pad_open", true);
        for (String m : GeestLijnen.MEESTERS) {
            VLEUGEL.put(m, StapHint.kijkScene(KIJK_SLEUTEL + "vleugel_" + m, true));
        }
        String lotus = "geest_witte_lotus";
        StapHint.naar(op("tegel_5"))
            .tekst("gui.guhs.einde2_geest_spel.hint.lotus.poort")
            .kijk(kPuzzel)
            .baken()
            .terug(NIET_TERUG)
            .zet(lotus, 0);
        StapHint.naar(op("lotus_hof"))
            .tekst("gui.guhs.einde2_geest_spel.hint.lotus.hof")
            .kijk(kHof)
            .bijStart()
            .baken()
            .terug(NIET_TERUG)
            .zet(lotus, 1);
        // Points at whichever trial is next; no camera glance here.
        StapHint.naar(op(GeestLijnen::volgendeVleugel))
            .tekst("gui.guhs.einde2_geest_spel.hint.lotus.proeven")
            .zonderKijk()
            .baken()
            .terug(NIET_TERUG)
            .zet(lotus, 2);
        // Points at the next lotus member not yet met.
        StapHint.naar(op(GeestHints::volgendLid))
            .tekst("gui.guhs.einde2_geest_spel.hint.lotus.leden")
            .kijk(kLeden)
            .bijStart(60)
            .baken()
            .terug(NIET_TERUG)
            .zet(lotus, 3);
        StapHint.naar(op("stenen_lotus"))
            .tekst("gui.guhs.einde2_geest_spel.hint.lotus.voetstukken")
            .kijk(kVoetstuk)
            .bijStart(60)
            .baken()
            .terug(NIET_TERUG)
            .zet(lotus, 4);
        StapHint.naar(op("archief_ingang"))
            .tekst("gui.guhs.einde2_geest_spel.hint.lotus.archief")
            .kijk(kArchief)
            .bijStart()
            .baken()
            .terug(NIET_TERUG)
            .zet(lotus, 5);

        // With no lanterns following, point at the next lantern; otherwise at the lantern tree.
        // The hint covers all eight steps of the lantern line.
        int[] lantaarns = new int[8];
        // Fills the array with 0..7, so this one hint is bound to each of the lantern line's eight
        // steps.
        for (int i = 0; i < lantaarns.length; i++) {
            lantaarns[i] = i;
        }
        // Lantaarns.volgende may give null, which keeps the hint quiet while no lantern is left to
        // point at.
        StapHint.naar(op(speler -> Lantaarns.volgers(speler).isEmpty()
            ? Lantaarns.volgende(speler)
            : "lantaarnboom")).tekst("gui.guhs.einde2_geest_spel.hint.lantaarn").zonderKijk().bijStart(50).baken().terug(NIET_TERUG).zet("geest_lantaarns", lantaarns);
        StapHint.naar(op("hei_bai"))
            .tekst("gui.guhs.einde2_geest_spel.hint.hei_bai")
            .kijk(kHeiBai)
            .baken()
            .terug(NIET_TERUG)
            .zet("geest_hei_bai", 0);
        StapHint.naar(op("eikel_plek"))
            .tekst("gui.guhs.einde2_geest_spel.hint.eikel")
            .kijk(kEikel)
            .bijStart(40)
            .baken()
            .terug(NIET_TERUG)
            .zet("geest_hei_bai", 1);
        // One hint serves steps 0, 1 and 2 of the koh line.
        StapHint.naar(op("koh_raadsel"))
            .tekst("gui.guhs.einde2_geest_spel.hint.koh")
            .kijk(kKoh)
            .baken()
            .terug(NIET_TERUG)
            .zet("geest_koh", 0, 1, 2);
        // One hint per chakra; from the second one on it also plays at the step's start.
        for (int i = 0; i < 7; i++) {
            StapHint.Hint h = StapHint.naar(op("chakra_" + (i + 1)))
                .tekst("gui.guhs.einde2_geest_spel.hint.chakra." + (i + 1))
                .kijk(kChakra)
                .baken()
                .terug(NIET_TERUG);
            // The first chakra hint does not play at its step's start; the other six wait 40
            // ticks.
            if (i > 0) {
                h.bijStart(40);
            }
            h.zet("geest_chakra", i);
        }
        // Two steps at the same anchor: first the path, then the opened path.
        StapHint.naar(op("pad_8_anker"))
            .tekst("gui.guhs.einde2_geest_spel.hint.wan.pad")
            .kijk(kPad)
            .bijStart(60)
            .baken()
            .terug(NIET_TERUG)
            .zet("geest_wan", 1);
        // Same anchor as the step before, but with a different text and scene, because the line
        // has moved on to step 2.
        StapHint.naar(op("pad_8_anker"))
            .tekst("gui.guhs.einde2_geest_spel.hint.wan.eiland")
            .kijk(kPadOpen)
            .bijStart(60)
            .baken()
            .terug(NIET_TERUG)
            .zet("geest_wan", 2);

        // On reaching step 2 of the lotus line, point at the next trial after a delay.
        GeestLijnen.witteLotus().opStap((speler, oud, nieuw) -> {
            // This runs only on arriving at step 2, not on every step change.
            if (nieuw == 2) {
                StapHint.later(speler, 140, GeestHints::volgendeProef);
            }
        });
    }

    /** The first lotus member not yet met, else the founder. */
    static @Nullable String volgendLid(ServerPlayer p) {
        for (String lid : WitteLotus.LEDEN) {
            if (!GeestLijnen.witteLotus().vlag(p, "lid_" + lid)) {
                return lid;
            }
        }
        return "lid_stichter";
    }

    /** Points at the echo of the first master whose tile is still missing. */
    static void volgendeProef(ServerPlayer p) {
        Verhaallijn lijn = GeestLijnen.witteLotus();
        // This runs after a delay, so the player may have moved past step 2 or left the ghostworld
        // in the meantime.
        if (lijn.stap(p) != 2 || !Geestenwereld.in(p)) {
            return;
        }
        String meester = null;
        for (String m : GeestLijnen.MEESTERS) {
            if (!GeestLijnen.heeftTegel(p, m)) {
                meester = m;
                break;
            }
        }
        // Every master's tile is already held, so there is no trial left to point at.
        if (meester == null) {
            return;
        }
        BlockPos at = blok("echo_" + meester);
        // Without an echo marker there is nothing to aim at, so no message is sent.
        if (at == null) {
            return;
        }
        // An effectively final copy, so the lambda below can capture it.
        String m = meester;
        // Plays the master's camera glance first when possible, else gives the direction right away.
        java.util.function.Consumer<ServerPlayer> regel = p2 -> {
            net.minecraft.network.chat.Component naam = net.minecraft.network.chat.Component.translatable(
                "gui.guhs.einde2_geest_spel.hint.meester." + m);
            net.minecraft.network.chat.Component richting = Richting.van(p2.getEyePosition(),
                net.minecraft.world.phys.Vec3.atCenterOf(at));
            p2.sendSystemMessage(net.minecraft.network.chat.Component.literal("➜ ").withStyle(net.minecraft.ChatFormatting.GOLD)
                .append(net.minecraft.network.chat.Component.translatable("gui.guhs.einde2_geest_spel.hint.lotus.volgende." + m, naam, richting)
                .withStyle(net.minecraft.ChatFormatting.YELLOW)));
            // The same direction on the action bar.
            p2.sendOverlayMessage(net.minecraft.network.chat.Component.translatable("gui.guhs.einde2_verhaal.hint.balk", richting)
                .withStyle(net.minecraft.ChatFormatting.GOLD));
        };
        Cutscene kijk = VLEUGEL.get(m);
        // Short-circuit order: the direction is sent straight away when there is no scene, when a
        // cutscene is already running, or when speelKijk declines to play.
        if (kijk == null || Cutscenes.bezig(p) || !StapHint.speelKijk(p, kijk, at, regel)) {
            regel.accept(p);
        }
    }

    /** Shows the lotus line's hint shortly after it starts. */
    static void lotusBegonnen(ServerPlayer p) {
        // Waits 60 ticks before showing the lotus hint, without forcing it.
        StapHint.later(p, 60, s -> StapHint.toon(s, "geest_witte_lotus", false));
    }

    /** Shows the first lotus hint once, when the player nears the puzzle. */
    static void tick(ServerPlayer p) {
        Verhaallijn lijn = GeestLijnen.witteLotus();
        if (lijn.stap(p) != 0 || !GeestToegang.zoneOpen(p, "lotus_ruines")) {
            return;
        }
        Vec3 puzzel = GeestPlek.midden("tegel_5");
        // The once-only flag is tested last, so it is used up only when the player is actually
        // within 36 blocks of the puzzle.
        if (puzzel != null && p.position().closerThan(puzzel, 36) && lijn.eenmalig(p, "kijk_poort")) {
            StapHint.toon(p, "geest_witte_lotus", true);
        }
    }

    /** All the ghostworld's hint keys, sorted. */
    static List<String> alle() {
        // Only keys with the geest_ prefix are returned, in sorted order, whatever order
        // StapHint.alle gives.
        return StapHint.alle().stream().filter(s -> s.startsWith("geest_")).sorted().toList();
    }
}
