/*
 * Holds a fixed table of boss attack profiles, keyed by boss string, and answers lookups by boss
 * or by attack id. The first call to van or alle finds the map empty and runs vul, which builds
 * each Aanval through its fluent builder and stores the lists with zet; later calls read the same
 * map. aanval walks that table in insertion order. heel is the shared callback that three attacks
 * in phase 2 or 3 hand to nietOnderbroken: it restores part of the boss's maximum vads and plays
 * particles, a column and an overlay message.
 */
package nl.qualero.guhs.feature.vadsrijk.vfx;

import static nl.qualero.guhs.feature.vadsrijk.kern.Status.BRANDEND;
import static nl.qualero.guhs.feature.vadsrijk.kern.Status.GESPOREN;
import static nl.qualero.guhs.feature.vadsrijk.kern.Status.PLAKKERIG;
import static nl.qualero.guhs.feature.vadsrijk.vfx.Aanval.Anker.BAAS;
import static nl.qualero.guhs.feature.vadsrijk.vfx.Aanval.Anker.DOEL;
import static nl.qualero.guhs.feature.vadsrijk.vfx.Aanval.Anker.ELKE_SPELER;
import static nl.qualero.guhs.feature.vadsrijk.vfx.Aanval.Anker.MIDDEN;
import static nl.qualero.guhs.feature.vadsrijk.vfx.Aanval.Anker.WILLEKEURIG;
import static nl.qualero.guhs.feature.vadsrijk.vfx.Aanval.Stap.op;
import static nl.qualero.guhs.feature.vadsrijk.vfx.Vorm.cirkel;
import static nl.qualero.guhs.feature.vadsrijk.vfx.Vorm.donut;
import static nl.qualero.guhs.feature.vadsrijk.vfx.Vorm.kegel;
import static nl.qualero.guhs.feature.vadsrijk.vfx.Vorm.kruis;
import static nl.qualero.guhs.feature.vadsrijk.vfx.Vorm.lijn;
import static nl.qualero.guhs.feature.vadsrijk.vfx.Vorm.veilig;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import nl.qualero.guhs.feature.vadsrijk.kern.baas.VadsrijkBaas;

/**
 * De aanvalsprofielen van de bazen, per baas-sleutel. De tabel wordt bij het
 * eerste gebruik gevuld.
 */
public final class BaasProfielen {

    /**
     * Only static members, so no instance is ever created.
     */
    private BaasProfielen() {}

    /** Palet-waarden. */
    static final int ROOD = 0xFF2A2A;
    /**
     * Packed as 0xRRGGBB with no alpha byte, the same layout as the literal colour 0x8AF0A0 passed
     * to Vfx in heel.
     */
    static final int ROZE = 0xFF5FC8;
    static final int PAARS = 0xA040FF;
    static final int GEEL = 0xFFD62A;

    /**
     * Filled only by vul through zet and read through van and alle; LinkedHashMap keeps the order
     * in which vul registers bosses, so alle and aanval see klodderreus first and vahoegnir last.
     */
    private static final Map<String, List<Aanval>> PROFIELEN = new LinkedHashMap<>();

    /** De aanvallen van een baas, gekeyed door zijn id. Onbekend id geeft een lege lijst. */
    public static List<Aanval> van(String sleutel) {
        // An empty map is the signal that vul has not run yet, so the table is built on the first
        // lookup rather than at class load.
        if (PROFIELEN.isEmpty()) {
            vul();
        }
        // Any key missing from the table, including null, yields an immutable empty list instead
        // of null, so callers can iterate without a check.
        return PROFIELEN.getOrDefault(sleutel, List.of());
    }

    /** Alle profielen, per baas. */
    public static Map<String, List<Aanval>> alle() {
        // Same lazy fill as van, so alle is also a valid first entry point.
        if (PROFIELEN.isEmpty()) {
            vul();
        }
        // Returns the live map itself, not a copy, so any change a caller makes alters what van
        // and aanval see afterwards.
        return PROFIELEN;
    }

    /** De aanval met dit id over alle bazen heen, of `null`. */
    public static @Nullable Aanval aanval(String id) {
        // Linear scan over every boss and every attack; if two bosses reused an id, the first one
        // in registration order would win.
        for (List<Aanval> l : alle().values()) {
            for (Aanval a : l) {
                if (a.id().equals(id)) {
                    return a;
                }
            }
        }
        // Reached only when no attack id in any profile equals the argument.
        return null;
    }

    private static void zet(String baas, Aanval... aanvallen) {
        // List.of freezes the attacks in the order given and rejects null elements; putting the
        // same boss twice would replace the earlier list.
        PROFIELEN.put(baas, List.of(aanvallen));
    }

    /**
     * Heelt de baas met een fractie van zijn maximale vads, toont dat met deeltjes
     * en een zuil, en meldt het aan de kijkers.
     */
    static void heel(VadsrijkBaas b, ServerLevel sl, double fractie) {
        // The healed amount scales with the maximum, not the current vads, e.g. maxVads 1000 with
        // fractie 0.08 passes 80 to heal.
        b.heal(b.maxVads() * fractie);
        // Thirty particles start at half the boss's bounding-box height and spread over 0.6 of its
        // width, so larger bosses get a wider burst.
        Vfx.deeltjes(sl, Deeltje.PLUIS, b.position().add(0, b.getBbHeight() * 0.5, 0), 30,
                0x8AF0A0, b.getBbWidth() * 0.6, 0.12);
        // The column reaches four blocks above the top of the bounding box, e.g. height 3 gives a
        // column of 7.
        Vfx.zuil(sl, b.position(), b.getBbHeight() + 4, 0x8AF0A0, 30);
        for (ServerPlayer p : Vfx.kijkers(b, sl)) {
            // The boss title is passed as a translatable argument, so each viewer's client fills
            // in its own language for both texts.
            p.sendOverlayMessage(Component.translatable("vadsrijk.vfx.geheeld", Component.translatable(b.titelKey()))
                    .withStyle(ChatFormatting.RED));
        }
    }

    private static void vul() {
        // Both steps of kloddertjesregen apply PLAKKERIG for 60, while kloddergolf adds fase(2)
        // and a donut around the boss with push and shake.
        zet("klodderreus",
                Aanval.nieuw("kloddertjesregen").wacht(520).eerst(200)
                        .stap(op(0, 40, cirkel(2.6), WILLEKEURIG).aantal(6).factor(0.9).effect(Aanval.Effect.SLIJM).status(PLAKKERIG, 60))
                        .stap(op(12, 38, cirkel(2.6), ELKE_SPELER).factor(0.9).effect(Aanval.Effect.SLIJM).status(PLAKKERIG, 60)),
                Aanval.nieuw("kloddergolf").fase(2).wacht(440).eerst(120)
                        .stap(op(0, 44, donut(4.5, 13.0), BAAS).factor(1.3).duw(0.9).effect(Aanval.Effect.SLIJM).schud(0.55f)));

        // kroonregen is one of the attacks without an eerst call; koninklijk_bad pairs
        // onderbreek(0.05) with a nietOnderbroken heal of 0.08 of maximum vads.
        zet("koning_klodder",
                Aanval.nieuw("kroonregen").wacht(480).treffer("land")
                        .stap(op(0, 36, cirkel(3.0), ELKE_SPELER).factor(1.0).effect(Aanval.Effect.STER))
                        .stap(op(14, 36, cirkel(3.0), WILLEKEURIG).aantal(4).factor(1.0).effect(Aanval.Effect.STER)),
                Aanval.nieuw("koninklijk_bad").fase(2).wacht(700).eerst(160).onderbreek(0.05)
                        .treffer("brul")
                        .stap(op(0, 80, cirkel(3.5), BAAS).factor(0.6).kleur(PAARS).effect(Aanval.Effect.SLIJM))
                        .nietOnderbroken((b, sl) -> heel(b, sl, 0.08)));

        // sporenkegel stops at totFase(1) and sporenkruis starts at fase(2); the four cones turn
        // 0, 180, 90 and 270 degrees, and only the first pair, both at 0, applies GESPOREN.
        zet("opperzwam",
                Aanval.nieuw("sporenkegel").totFase(1).wacht(360).treffer("stamp")
                        .stap(op(0, 36, kegel(11.0, 70.0), BAAS).factor(1.3).status(GESPOREN, 80).effect(Aanval.Effect.SPOREN)),
                Aanval.nieuw("sporenkruis").fase(2).wacht(420).treffer("stamp")
                        .stap(op(0, 34, kegel(11.0, 70.0), BAAS).factor(1.3).status(GESPOREN, 80).effect(Aanval.Effect.SPOREN))
                        .stap(op(0, 34, kegel(11.0, 70.0), BAAS).draai(180).factor(1.3).status(GESPOREN, 80).effect(Aanval.Effect.SPOREN))
                        .stap(op(26, 30, kegel(11.0, 70.0), BAAS).draai(90).factor(1.3).effect(Aanval.Effect.SPOREN))
                        .stap(op(26, 30, kegel(11.0, 70.0), BAAS).draai(270).factor(1.3).effect(Aanval.Effect.SPOREN)));

        // In galmring the donut's first size equals the circle's 5.5, and its step's first
        // argument, 38, equals the circle step's second argument.
        zet("galmwolf",
                Aanval.nieuw("echobrul").wacht(400).treffer("adem")
                        .stap(op(0, 32, kegel(12.0, 60.0), BAAS).factor(1.2).effect(Aanval.Effect.KRISTAL))
                        .stap(op(16, 32, kegel(12.0, 60.0), BAAS).draai(180).factor(1.2).effect(Aanval.Effect.KRISTAL)),
                Aanval.nieuw("galmring").fase(2).wacht(460).treffer("galm")
                        .stap(op(0, 38, cirkel(5.5), BAAS).factor(1.3).duw(0.6).effect(Aanval.Effect.KRISTAL).schud(0.45f))
                        .stap(op(38, 22, donut(5.5, 14.0), BAAS).factor(1.3).effect(Aanval.Effect.KRISTAL).schud(0.45f)));

        // The three lines of spiegelscherven share first argument 0 and turn -40, 0 and 40
        // degrees, a fan in front of the boss.
        zet("spiegelzucht",
                Aanval.nieuw("spiegelscherven").wacht(380).treffer("straal")
                        .stap(op(0, 34, lijn(17.0, 3.0), BAAS).draai(-40).factor(1.2).effect(Aanval.Effect.KRISTAL))
                        .stap(op(0, 34, lijn(17.0, 3.0), BAAS).factor(1.2).effect(Aanval.Effect.KRISTAL))
                        .stap(op(0, 34, lijn(17.0, 3.0), BAAS).draai(40).factor(1.2).effect(Aanval.Effect.KRISTAL)),
                Aanval.nieuw("spiegelzaal").fase(2).wacht(620).eerst(160).treffer("spiegel")
                        .stap(op(0, 70, veilig(3.2), WILLEKEURIG).aantal(2).factor(1.6).effect(Aanval.Effect.KRISTAL).schud(0.6f)));

        // Only the unturned first line applies BRANDEND; the turned lines follow at 12 and 24 with
        // 28 and -28 degrees.
        zet("boormeester",
                Aanval.nieuw("boorlinie").wacht(380).treffer("stoot")
                        .stap(op(0, 30, lijn(18.0, 3.5), BAAS).factor(1.3).effect(Aanval.Effect.VUUR).status(BRANDEND, 60))
                        .stap(op(12, 30, lijn(18.0, 3.5), BAAS).draai(28).factor(1.3).effect(Aanval.Effect.VUUR))
                        .stap(op(24, 30, lijn(18.0, 3.5), BAAS).draai(-28).factor(1.3).effect(Aanval.Effect.VUUR)),
                Aanval.nieuw("overdruk").fase(2).wacht(700).eerst(200).onderbreek(0.06)
                        .treffer("stoom")
                        .stap(op(0, 90, veilig(3.5), WILLEKEURIG).aantal(2).factor(1.6).effect(Aanval.Effect.VUUR).schud(0.6f)));

        // windkegel has the largest duw value in the table, 1.7, with a factor below 1.
        zet("kruinroofvogel",
                Aanval.nieuw("veerregen").wacht(440).treffer("wind")
                        .stap(op(0, 40, cirkel(2.6), WILLEKEURIG).aantal(8).factor(1.0).effect(Aanval.Effect.VEREN))
                        .stap(op(14, 36, cirkel(3.0), ELKE_SPELER).factor(1.0).effect(Aanval.Effect.VEREN)),
                Aanval.nieuw("windkegel").fase(2).wacht(420).treffer("wind")
                        .stap(op(0, 32, kegel(15.0, 50.0), BAAS).factor(0.9).duw(1.7).effect(Aanval.Effect.VEREN).schud(0.4f)));

        // Both kaasvaten steps apply PLAKKERIG for 80 instead of the 60 used elsewhere.
        zet("taleggio",
                Aanval.nieuw("touwzwiep").wacht(360).treffer("slag")
                        .stap(op(0, 30, kegel(9.0, 140.0), BAAS).factor(1.4).duw(1.0).effect(Aanval.Effect.KAAS)),
                Aanval.nieuw("kaasvaten").fase(2).wacht(460).treffer("worp")
                        .stap(op(0, 42, cirkel(3.0), WILLEKEURIG).aantal(5).factor(1.0).status(PLAKKERIG, 80).effect(Aanval.Effect.KAAS))
                        .stap(op(10, 40, cirkel(3.0), ELKE_SPELER).factor(1.0).status(PLAKKERIG, 80).effect(Aanval.Effect.KAAS)));

        // Both brokkel attacks anchor their crosses on DOEL; the second cross of dubbel_kruisvuur
        // is turned 45 degrees.
        zet("brokkel",
                Aanval.nieuw("kruisvuur").totFase(1).wacht(400).treffer("worp")
                        .stap(op(0, 36, kruis(14.0, 3.0), DOEL).factor(1.3).effect(Aanval.Effect.VUUR)),
                Aanval.nieuw("dubbel_kruisvuur").fase(2).wacht(420).treffer("worp")
                        .stap(op(0, 34, kruis(14.0, 3.0), DOEL).factor(1.3).effect(Aanval.Effect.VUUR))
                        .stap(op(20, 34, kruis(14.0, 3.0), DOEL).draai(45).factor(1.3).effect(Aanval.Effect.VUUR)));

        // sabelsnede has factor 2.0 on a single DOEL circle, the same factor as duet.
        zet("roquefort",
                Aanval.nieuw("sabelsnede").wacht(420).treffer("sabel")
                        .stap(op(0, 40, cirkel(3.4), DOEL).factor(2.0).effect(Aanval.Effect.KAAS).schud(0.5f)),
                Aanval.nieuw("sabelstorm").fase(2).wacht(480).treffer("sabel")
                        .stap(op(0, 32, kruis(13.0, 3.0), BAAS).factor(1.3).effect(Aanval.Effect.VUUR))
                        .stap(op(18, 32, kruis(13.0, 3.0), BAAS).draai(45).factor(1.3).effect(Aanval.Effect.VUUR)));

        // piepkoor heals 0.06 of maximum vads through nietOnderbroken after its 80 step.
        zet("piepvel",
                Aanval.nieuw("capezwiep").wacht(400).treffer("capezwier")
                        .stap(op(0, 30, kegel(10.0, 120.0), BAAS).factor(1.3).effect(Aanval.Effect.SCHADUW))
                        .stap(op(16, 30, kegel(10.0, 120.0), BAAS).draai(180).factor(1.3).effect(Aanval.Effect.SCHADUW)),
                Aanval.nieuw("piepkoor").fase(2).wacht(700).eerst(160).onderbreek(0.05)
                        .treffer("buig")
                        .stap(op(0, 80, donut(4.0, 15.0), BAAS).factor(1.3).kleur(PAARS).effect(Aanval.Effect.SCHADUW).schud(0.5f))
                        .nietOnderbroken((b, sl) -> heel(b, sl, 0.06)));

        // Registers a single attack with no fase or totFase call.
        zet("wortelwurger",
                Aanval.nieuw("wortelgreep").wacht(400).treffer("grijp")
                        .stap(op(0, 34, cirkel(2.8), ELKE_SPELER).factor(1.1).status(PLAKKERIG, 60).effect(Aanval.Effect.WORTEL))
                        .stap(op(10, 34, cirkel(2.8), WILLEKEURIG).aantal(5).factor(1.1).effect(Aanval.Effect.WORTEL)));

        // Same shapes as galmring in reverse order: donut first, then the circle, whose first
        // argument 36 equals the donut step's second argument.
        zet("nestwachter",
                Aanval.nieuw("nestschok").wacht(440).treffer("stamp")
                        .stap(op(0, 36, donut(5.5, 14.0), BAAS).factor(1.3).effect(Aanval.Effect.KRISTAL).schud(0.4f))
                        .stap(op(36, 22, cirkel(5.5), BAAS).factor(1.3).duw(0.8).effect(Aanval.Effect.KRISTAL).schud(0.5f)));

        // duet is the only attack in the table that calls stapel().
        zet("bleu",
                Aanval.nieuw("degenreeks").wacht(380).treffer("slag")
                        .stap(op(0, 24, lijn(13.0, 2.4), BAAS).factor(1.1).effect(Aanval.Effect.STER))
                        .stap(op(10, 24, lijn(13.0, 2.4), BAAS).draai(20).factor(1.1).effect(Aanval.Effect.STER))
                        .stap(op(20, 24, lijn(13.0, 2.4), BAAS).draai(-20).factor(1.1).effect(Aanval.Effect.STER)),
                Aanval.nieuw("duet").fase(2).wacht(560).treffer("draai")
                        .stap(op(0, 46, cirkel(3.5), DOEL).factor(2.0).stapel().effect(Aanval.Effect.STER).schud(0.5f)));

        // All four attacks call totFase(3); laatste_brul has the largest wacht and eerst values
        // here, 900 and 300, and heals 0.05 of maximum vads through nietOnderbroken.
        zet("vahoegnir",
                Aanval.nieuw("vuurregen").totFase(3).wacht(440)
                        .stap(op(0, 44, cirkel(3.0), WILLEKEURIG).aantal(10).factor(1.1).effect(Aanval.Effect.VUUR).status(BRANDEND, 60))
                        .stap(op(14, 40, cirkel(3.0), ELKE_SPELER).factor(1.1).effect(Aanval.Effect.VUUR)),
                Aanval.nieuw("hemelstorm").fase(2).totFase(3).wacht(640).eerst(140)
                        .treffer("brul")
                        .stap(op(0, 80, veilig(3.6), WILLEKEURIG).aantal(2).factor(1.7).effect(Aanval.Effect.STER).schud(0.7f)),
                Aanval.nieuw("vlammenkruis").fase(3).totFase(3).wacht(520).treffer("adem")
                        .stap(op(0, 30, kruis(24.0, 4.0), MIDDEN).factor(1.4).effect(Aanval.Effect.VUUR))
                        .stap(op(22, 30, kruis(24.0, 4.0), MIDDEN).draai(45).factor(1.4).effect(Aanval.Effect.VUUR))
                        .stap(op(44, 30, kruis(24.0, 4.0), MIDDEN).factor(1.4).effect(Aanval.Effect.VUUR)),
                Aanval.nieuw("laatste_brul").fase(3).totFase(3).wacht(900).eerst(300).onderbreek(0.04)
                        .treffer("brul")
                        .stap(op(0, 100, donut(5.0, 30.0), MIDDEN).factor(1.6).kleur(PAARS).effect(Aanval.Effect.VUUR).schud(0.8f))
                        .nietOnderbroken((b, sl) -> heel(b, sl, 0.05)));
    }
}
