package nl.qualero.guhs.feature.einde2.h2water;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.einde2.Plekken;
import nl.qualero.guhs.feature.einde2.geestenwereld.Geestenwereld;
import nl.qualero.guhs.feature.einde2.verhaal.Richting;
import nl.qualero.guhs.feature.einde2.verhaal.StapHint;
import nl.qualero.guhs.feature.guheinde.GuheindeFeature;
import nl.qualero.guhs.feature.verhaal.Cutscene;
import nl.qualero.guhs.feature.verhaal.Cutscenes;

/// Wijs-hints voor deel 2: [StapHint]-hints in de lijn `guhvatar_water`, plus het leren
/// van de krachten na de scènes van de bijbehorende stap.
public final class H2Hints {

    /**
     * P prefixes every translation key of this part; T is the hint sub-prefix under P.
     */
    static final String P = "gui.guhs.einde2_h2_water.";
    static final String T = "gui.guhs.einde2_h2_water.hint.";

    /// Namen van de kijkscènes (`einde2_h2_water_kijk_<naam>`).
    static final String[] KIJK = {"pakguh", "zweep", "golf", "slee", "gondel", "yue", "haven",
            "ontsnap", "oase", "mediteer", "vis_halen", "vis_terug", "golf_kansel", "storm"};
    /// Op deze afstand wordt de kijkscène afgespeeld.
    static final double NABIJ = 56;

    /// Oever als terug-bestemming.
    static final int[] OEVER = {111, 43, 26};

    /**
     * Cache of watch scenes by name. computeIfAbsent on a ConcurrentHashMap builds each scene at
     * most once, even with concurrent callers.
     */
    private static final Map<String, Cutscene> SCENES =
            new ConcurrentHashMap<>();
    /**
     * Per player, the step whose watch scene counts as seen. seconde() plays nothing while this
     * equals the current step.
     */
    private static final Map<UUID, Integer> GEKEKEN =
            new ConcurrentHashMap<>();

    private H2Hints() {}

    /// De kijkscène `einde2_h2_water_kijk_<naam>` (gecachet).
    static Cutscene kijk(String naam) {
        return SCENES.computeIfAbsent(naam,
                n -> StapHint.kijkScene("einde2_h2_water_kijk_" + n, true));
    }

    /// Een vaste plek: offset vanaf de kaart-oorsprong.
    static StapHint.Doel punt(int x, int y, int z) {
        return StapHint.plek(
                GuheindeFeature.GUHEINDE,
                (pos, level) -> {
                    // No known origin means no target, so the hint has no position in this level.
                    BlockPos oorsprong = oorsprong(level);
                    return oorsprong == null ? null : oorsprong.offset(x, y, z);
                });
    }

    /// Een marker in de Geestenwereld.
    static StapHint.Doel geest(String marker) {
        return StapHint.plek(
                Geestenwereld.DIM,
                (pos, level) -> Geestenwereld.wereld(marker));
    }

    /// De oorsprong van de kaart: die van het testoord ([E2H2Water#TEST]) als dat in deze
    /// wereld staat, anders de bekende plek `noordelijke_waterstam`.
    @Nullable
    private static BlockPos oorsprong(ServerLevel level) {
        E2H2Water.Oord test = E2H2Water.TEST;
        // The test oord wins only when it lives in this exact level instance, compared by
        // identity. Elsewhere the known place is used.
        if (test != null && test.level() == level) return test.oorsprong();
        return Plekken.bekend(level, "noordelijke_waterstam")
                ? Plekken.oorsprong(level, "noordelijke_waterstam")
                : null;
    }

    /// Een plek-marker van `noordelijke_waterstam`, vanaf de kaart-oorsprong.
    static StapHint.Doel marker(String plek) {
        return StapHint.plek(
                GuheindeFeature.GUHEINDE,
                (pos, level) -> {
                    BlockPos oorsprong = oorsprong(level);
                    var marker = Plekken.plek("noordelijke_waterstam", plek);
                    // Marker positions are offsets from the map origin. A missing origin or an
                    // unknown marker gives no target.
                    return oorsprong == null || marker == null ? null : oorsprong.offset(marker.pos());
                });
    }

    static void registreer() {
        String lijn = "guhvatar_water";
        // Shared return target for steps 11, 12 and 13.
        StapHint.Doel oever = punt(OEVER[0], OEVER[1], OEVER[2]);

        StapHint.naar(marker("pakguh"))
                .tekst(T + "pakguh").kijk(kijk("pakguh")).bijStart().baken().zet(lijn, 1);
        StapHint.naar(marker("zweep_doel_3"))
                .tekst(T + "zweep").kijk(kijk("zweep")).bijStart().baken()
                .terug(punt(125, 37, 84)).zet(lijn, 2);
        StapHint.naar(marker("ijsbrug_a"))
                .tekst(T + "golf").kijk(kijk("golf")).bijStart().baken().zet(lijn, 3);
        // Step 4 has no watch scene, so opStap marks it seen at once.
        StapHint.naar(marker("ijsbrug_b"))
                .tekst(T + "ijsbrug").zonderKijk().bijStart().baken()
                .terug(marker("ijsbrug_a")).zet(lijn, 4);
        StapHint.naar(marker("slee_start"))
                .tekst(T + "slee").kijk(kijk("slee")).bijStart().baken().zet(lijn, 5);
        StapHint.naar(marker("gondel_start"))
                .tekst(T + "gondel").kijk(kijk("gondel")).bijStart().baken().zet(lijn, 6);
        StapHint.naar(marker("paleis_poort"))
                .tekst(T + "yue").kijk(kijk("yue")).bijStart().baken()
                .terug(punt(112, 45, 66)).zet(lijn, 7);
        // Steps 8 and 9 point at the same marker. Only their return targets differ.
        StapHint.naar(marker("sluip_start"))
                .tekst(T + "haven").kijk(kijk("haven")).bijStart().baken()
                .terug(marker("rustpunt_1")).zet(lijn, 8);
        // 9 — ontsnappen: terug wijst naar de cel.
        StapHint.naar(marker("sluip_start"))
                .tekst(T + "ontsnap").kijk(kijk("ontsnap")).bijStart().baken()
                .terug(StapHint.plek(
                        GuheindeFeature.GUHEINDE,
                        (pos, level) -> {
                            // The cell is worked out again on each use from the current origin, so
                            // it follows a moved test oord.
                            BlockPos oorsprong = oorsprong(level);
                            Vec3 cel = oorsprong == null ? null
                                    : Sluipen.cel(new E2H2Water.Oord(level, oorsprong));
                            return cel == null ? null : BlockPos.containing(cel);
                        }))
                .zet(lijn, 9);
        StapHint.naar(marker("oase_poort"))
                .tekst(T + "oase").kijk(kijk("oase")).bijStart().baken()
                .terug(marker("rustpunt_4")).zet(lijn, 10);
        StapHint.naar(marker("yue_maan"))
                .tekst(T + "mediteer").kijk(kijk("mediteer")).bijStart().baken()
                .terug(oever).zet(lijn, 11);
        // 12 en 13 — in de Geestenwereld.
        StapHint.naar(geest("grot_ingang"))
                .tekst(T + "koh").zonderKijk().baken()
                .terug(oever).zet(lijn, 12);
        StapHint.naar(geest("plek_hemelvijver"))
                .tekst(T + "hemelvijver").zonderKijk().bijStart().baken()
                .terug(oever).zet(lijn, 13);
        // Step 14 uses a start setting of 60 instead of the default.
        StapHint.naar(marker("rustpunt_2"))
                .tekst(T + "vis_halen").kijk(kijk("vis_halen")).bijStart(60).baken().zet(lijn, 14);
        StapHint.naar(marker("yue_maan"))
                .tekst(T + "vis_terug").kijk(kijk("vis_terug")).bijStart().baken()
                .terug(marker("rustpunt_4")).zet(lijn, 15);
        StapHint.naar(marker("golf_plek"))
                .tekst(T + "golf_kansel").kijk(kijk("golf_kansel")).bijStart().baken()
                .terug(marker("rustpunt_5")).zet(lijn, 16);
        StapHint.naar(marker("sneeuwstorm_vind"))
                .tekst(T + "storm").kijk(kijk("storm")).baken()
                .terug(marker("sneeuwstorm_start")).zet(lijn, 17);

        // Bij elke nieuwe stap van de lijn.
        E2H2WaterFeature.LIJN.opStap(H2Hints::opStap);
    }

    /// Bij een nieuwe stap: markeer de kijkscène als gekeken als de autoplay hem zelf
    /// speelt, en leer na de scènes de kracht die bij deze stap hoort.
    static void opStap(ServerPlayer p, int oud, int nieuw) {
        // Speelt de autoplay de kijkscène zelf af (bijStart, dichtbij), dan hoeft seconde()
        // hem niet meer te spelen.
        var h = StapHint.hint("guhvatar_water", nieuw);
        var doel = h == null ? null : h.doel().blok(p);
        // Treated as played by the autoplay only within 96 blocks in the same dimension. That is
        // wider than NABIJ (56), which seconde() uses.
        boolean speeltZelf = h != null && h.bijStartAan() && h.kijk() != null && doel != null
                && p.level().dimension() == h.doel().dim()
                && p.position().distanceTo(Vec3.atCenterOf(doel))
                <= 96.0;
        // Without a hint or scene there is nothing to play, so the step counts as seen. Otherwise
        // the mark is cleared so seconde() can play it on approach.
        if (speeltZelf || h == null || h.kijk() == null) GEKEKEN.put(p.getUUID(), nieuw);
        else GEKEKEN.remove(p.getUUID());
        // Only steps 2, 3, 4 and 6 teach a power. The other steps return without scheduling
        // anything.
        String kracht = switch (nieuw) {
            case 2 -> "einde2_h2_water_waterzweep";
            case 3 -> "einde2_h2_water_watergolf";
            case 4 -> "einde2_h2_water_ijsbrug";
            case 6 -> "einde2_h2_water_waterstroom";
            default -> null;
        };
        if (kracht == null) return;
        // Waits 104 ticks (5.2 s at 20 ticks/s), then keeps waiting while a cutscene runs.
        naScene(p, 104,
                speler -> {
            // Alleen als de speler nog op deze stap staat.
            if (E2H2Water.lijn().stap(speler) == nieuw) leer(speler, kracht);
        });
    }

    /// Chatbericht met uitleg over de nieuwe kracht en de toets ervoor.
    static void leer(ServerPlayer p, String kracht) {
        var toets = Component.keybind("key.guhs.einde2_kracht")
                .withStyle(ChatFormatting.YELLOW);
        p.sendSystemMessage(Component.literal("✦ ")
                .withStyle(ChatFormatting.AQUA)
                .append(Component.translatable(
                        "quest.guhs.einde2_h2_water.kracht.uitleg",
                        Component.translatable(
                                        P + "kracht." + kracht)
                                .withStyle(ChatFormatting.WHITE,
                                        ChatFormatting.BOLD),
                        toets).withStyle(ChatFormatting.AQUA)));
    }

    /// Voer `wat` uit na `ticks` ticks, en wacht zolang er een cutscene speelt
    /// (hoogstens 30 keer 20 ticks extra).
    static void naScene(ServerPlayer p, int ticks, Consumer<ServerPlayer> wat) {
        // At most 30 retries of 20 ticks, so 600 extra ticks. After that `wat` runs even if a
        // cutscene is still playing.
        naScene(p, ticks, wat, 30);
    }

    private static void naScene(ServerPlayer p, int ticks, Consumer<ServerPlayer> wat,
                                int nog) {
        StapHint.later(p, ticks, speler -> {
            // When `nog` reaches 0 the action runs regardless of cutscenes.
            if (Cutscenes.bezig(speler) && nog > 0) {
                naScene(speler, 20, wat, nog - 1);
                return;
            }
            wat.accept(speler);
        });
    }

    /// Elke seconde: speel de kijkscène van deze stap af als de speler dichtbij is en
    /// hem nog niet zag.
    static void seconde(ServerPlayer p, int stap) {
        Integer gekeken = GEKEKEN.get(p.getUUID());
        // The Integer unboxes here. A player with no entry falls through to the checks below.
        if (gekeken != null && gekeken == stap) return;
        var h = StapHint.hint("guhvatar_water", stap);
        Cutscene scene = h == null ? null : h.kijk();
        // Because of short-circuit evaluation, h is non-null once scene is non-null.
        if (scene == null || p.level().dimension() != h.doel().dim()
                || Cutscenes.bezig(p)
                || p.getVehicle() != null) return;
        var doel = h.doel().blok(p);
        if (doel == null || p.position().distanceTo(
                Vec3.atCenterOf(doel)) > NABIJ) return;
        // Marked before playing, so the next second does not start the scene again.
        GEKEKEN.put(p.getUUID(), stap);
        StapHint.speelKijk(p, scene, doel, null);
    }

    /// Gametick waarop de geest-richtingsbalk per speler voor het laatst getoond is.
    private static final Map<UUID, Long> GEEST_BALK =
            new ConcurrentHashMap<>();

    /// Toont in de actiebalk de richting naar een geest-marker; hoogstens eens per 120 ticks
    /// en niet als de speler er al dichtbij is. [naamKey] is een vertaal-sleutel voor de naam.
    static void geestRichting(ServerPlayer p, String marker, String naamKey) {
        var b = Geestenwereld.wereld(marker);
        if (b == null || Cutscenes.bezig(p)) return;
        long nu = p.level().getGameTime();
        Long vorig = GEEST_BALK.get(p.getUUID());
        // The `nu >= vorig` check stops the throttle from blocking forever if game time is lower
        // than the stored tick.
        if (vorig != null && nu - vorig < 120L && nu >= vorig)
            return;
        // 400 is 20 blocks squared.
        if (b.distToCenterSqr(p.position()) < 400) return; // bijna daar: richting zegt niks
        // The timestamp is stored only when the bar is actually sent.
        GEEST_BALK.put(p.getUUID(), nu);
        p.sendOverlayMessage(Component.translatable(
                        P + "hint.geest_balk",
                        Component.translatable(naamKey),
                        Richting.van(p.position(),
                                Vec3.atCenterOf(b)))
                .withStyle(ChatFormatting.LIGHT_PURPLE));
    }

    /// Minigame gehaald: titel en ondertitel plus een level-up-geluid.
    /// [naam] is de titel-sleutel (`titel.<naam>`).
    static void gehaald(ServerPlayer p, String naam) {
        // Without a connection the titles are skipped, but the sound still plays.
        if (p.connection != null) {
            // Fade in 8, stay 50, fade out 14 ticks.
            p.connection.send(new ClientboundSetTitlesAnimationPacket(8, 50, 14));
            p.connection.send(new ClientboundSetSubtitleTextPacket(
                    Component.translatable(P + "titel." + naam + ".onder")
                            .withStyle(ChatFormatting.AQUA)));
            p.connection.send(new ClientboundSetTitleTextPacket(
                    Component.translatable(P + "titel." + naam)
                            .withStyle(ChatFormatting.GOLD)));
        }
        // A null player means everyone nearby hears it, including p.
        p.level().playSound(null, p.blockPosition(),
                SoundEvents.PLAYER_LEVELUP,
                SoundSource.PLAYERS, 0.7F, 1.3F);
    }

    /**
     * Drops both per-player maps for this UUID. Without this call the entries stay in memory.
     */
    static void vergeet(UUID speler) {
        GEKEKEN.remove(speler);
        GEEST_BALK.remove(speler);
    }
}
