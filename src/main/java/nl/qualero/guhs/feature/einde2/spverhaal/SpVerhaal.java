package nl.qualero.guhs.feature.einde2.spverhaal;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import nl.qualero.guhs.feature.einde2.Einde2Haken;
import nl.qualero.guhs.feature.einde2.Einde2Ids;
import nl.qualero.guhs.feature.einde2.reizen.E2Reizen;
import nl.qualero.guhs.feature.einde2.verhaal.E2Hervat;
import nl.qualero.guhs.feature.einde2.verhaal.E2Verhaal;
import nl.qualero.guhs.feature.guhpad.GroteVerhalen;
import nl.qualero.guhs.feature.verhaal.Sluiers;
import nl.qualero.guhs.feature.verhaal.Verhaallijn;
import nl.qualero.guhs.feature.verhaal.Verhaallijnen;

/**
 * Het Sponsguh-verhaal: twee verhaallijnen ({@code sponsguh_recept} en
 * {@code sponsguh_kroon}) in de Guheinde, gegroepeerd als één
 * {@link GroteVerhalen.GrootVerhaal}.
 */
public final class SpVerhaal {

    private SpVerhaal() {}

    /** Mag deze speler zelf aan het verhaal beginnen? */
    public static boolean magBeginnen(ServerPlayer player) {
        // This reads the swappable predicate on every call, so replacing the field takes effect
        // immediately.
        return guhvatarKlaar.test(player);
    }

    /**
     * Is het verhaal open voor deze speler: zelf, of via een gastheer die
     * zelf mag beginnen.
     */
    public static boolean open(ServerPlayer player) {
        if (magBeginnen(player)) {
            return true;
        }
        ServerPlayer host = gastheer.apply(player);
        // A missing host, or a player who is their own host, does not open the story.
        return host != null && host != player && magBeginnen(host);
    }

    public static final String RECEPT = "sponsguh_recept";
    public static final String KROON  = "sponsguh_kroon";

    /**
     * Order matters: recept comes before kroon. It is passed on to the big story and to the resume
     * order.
     */
    public static final List<String> LIJNEN = List.of(RECEPT, KROON);

    /* ── de zijlijnen ─────────────────────────────────────────────────────── */

    public static final String SANDY     = "sandy_boomkoepel";
    public static final String GUHLANDER = "vliegende_guhlander";
    public static final String ZEEMEERMAN = "zeemeerman";

    public static final List<String> ZIJLIJNEN = List.of(SANDY, GUHLANDER, ZEEMEERMAN);

    /* ── de wereld ────────────────────────────────────────────────────────── */

    /** Groep van de twee lijnen. */
    public static final String GROEP = "sponsguh";
    /** Id van het groot verhaal. */
    public static final String GROOT = "sponsguh";

    /**
     * These names must match the structure names in SpStappen.STANDIN.
     */
    public static final String BIKINIBODEM = "bikinibodem";
    public static final String SCHELPENSTAD = "schelpenstad";
    /** Rand van de sluier om elke Spons-structuur. */
    public static final int SLUIER_RAND = 8;

    /* ── de poorten ───────────────────────────────────────────────────────── */

    /** Voorvoegsel van de vertaalsleutels. */
    public static final String P = "gui.guhs.einde2_sp_verhaal.";

    /* De stap-indexen per lijn; beide lijnen tellen vanaf nul. */

    // sponsguh_recept
    public static final int R_BRIEF = 0,  R_REIS = 1,  R_BUBBEL = 2, R_SOLLICITATIE = 3,
        R_BAKKEN = 4, R_KWALLEN = 5, R_EXAMEN = 6, R_PLAN_Z = 7,
        R_VETEMMER = 8, R_TERUG = 9, R_BELLENKOM = 10, R_STAPPEN = 11;

    // sponsguh_kroon
    public static final int K_MANAGER = 0,  K_IJSSALON = 1,  K_KROON = 2,  K_RIT = 3,
        K_SLEUTEL = 4,  K_SNOR = 5,  K_LOOPGRAAF = 6,  K_DENNIS = 7,
        K_CYCLOOP = 8,  K_HASSELGUH = 9,  K_EMMERS = 10, K_GUHFY = 11, K_STAPPEN = 12;

    /* ── de twee reeksen ──────────────────────────────────────────────────── */

    public static final Verhaallijn RECEPT_LIJN = Verhaallijn
        .maak(RECEPT, GROEP)
        .stappen(11)
        .icoon("guhs:knabbelburger")
        .doelregel(true)
        // De stap-specifieke delen komen uit {@link SpStappen}.
        .sleutel((p, s) -> SpStappen.sleutel(RECEPT, p, s))
        .extraSleutels(SpStappen.varianten(RECEPT))
        .nodig((p, s) -> SpStappen.nodig(RECEPT, p, s))
        .beloningen(p -> SpStappen.beloningen(RECEPT, p))
        .doel((p, s) -> SpStappen.doel(RECEPT, p, s))
        .registreer();

    /**
     * Built after RECEPT_LIJN, which .na(RECEPT) refers to. extraSleutels reads
     * SpStappen.VARIANTEN once, here at class initialisation.
     */
    public static final Verhaallijn KROON_LIJN = Verhaallijn
        .maak(KROON, GROEP)
        .stappen(12)
        .icoon("guhs:neptuguh_spawn_egg")
        .doelregel(true)
        // Komt pas na het recept.
        .na(RECEPT)
        .sleutel((p, s) -> SpStappen.sleutel(KROON, p, s))
        .extraSleutels(SpStappen.varianten(KROON))
        .nodig((p, s) -> SpStappen.nodig(KROON, p, s))
        .beloningen(p -> SpStappen.beloningen(KROON, p))
        .doel((p, s) -> SpStappen.doel(KROON, p, s))
        .registreer();

    /* ── koppelingen van buiten ───────────────────────────────────────────── */

    /** Of de Guhvatar-finale klaar is; die opent het verhaal. */
    static volatile Predicate<ServerPlayer> guhvatarKlaar = E2Verhaal::finaleKlaar;
    /** De gastheer van een speler, of {@code null}. */
    static volatile Function<ServerPlayer, ServerPlayer> gastheer = E2Reizen::gastheer;

    /* ── de Grote-integratie ──────────────────────────────────────────────── */

    /** Pas gezet bij {@link #register}. */
    @Nullable
    private static GroteVerhalen.GrootVerhaal groot;

    /* ── query's ──────────────────────────────────────────────────────────── */

    public static int stap(ServerPlayer player, String lijn) {
        // Throws IllegalArgumentException for anything other than the two Sponsguh line ids.
        return lijn(lijn).stap(player);
    }

    public static boolean actief(ServerPlayer player, String lijn) {
        return E2Hervat.actief(player, lijn(lijn));
    }

    /** Is de recept-lijn klaar? */
    public static boolean receptKlaar(ServerPlayer player) {
        return RECEPT_LIJN.klaar(player);
    }

    public static boolean klaar(ServerPlayer player) {
        return KROON_LIJN.klaar(player);
    }

    /** Kent de speler het recept al (recept-lijn voorbij stap 9)? */
    public static boolean kentRecept(Player player) {
        // True from step 10 (R_BELLENKOM) onward. A Player that is not a ServerPlayer always gives
        // false.
        return player instanceof ServerPlayer speler && RECEPT_LIJN.stap(speler) > 9;
    }

    /** De gebouwen die voor deze speler bij het verhaal horen. */
    static List<String> gebouwen(ServerPlayer speler) {
        // A fresh mutable list each call. It is empty when the story is not open for this player.
        List<String> uit = new ArrayList<>();
        if (!open(speler)) {
            return uit;
        }
        uit.add(BIKINIBODEM);
        // De schelpenstad komt erbij zodra het recept klaar is en de kroon-lijn stap 3 bereikt.
        if (receptKlaar(speler) && stap(speler, KROON) >= 3) {
            uit.add(SCHELPENSTAD);
        }
        return uit;
    }

    /**
     * Het reisdoel van de speler: {@code null} als het verhaal niet open is of
     * geen lijn actief is; anders het gebouw waar de actieve stap speelt.
     */
    @Nullable
    public static String reisDoel(ServerPlayer player) {
        if (!open(player)) {
            return null;
        }
        // If both lines are active, the recept line decides.
        if (actief(player, RECEPT)) {
            return BIKINIBODEM;
        }
        // Kroon-stappen 4 tot en met 9 spelen in de schelpenstad.
        if (actief(player, KROON)) {
            int s = stap(player, KROON);
            // Steps 4 to 9 are K_SLEUTEL to K_HASSELGUH. All other kroon steps go to the
            // bikinibodem.
            return s >= 4 && s <= 9 ? SCHELPENSTAD : BIKINIBODEM;
        }
        return null;
    }

    /** Het groot verhaal van de twee reeksen, {@code null} tot {@link #register} heeft gedraaid. */
    @Nullable
    public static GroteVerhalen.GrootVerhaal grootVerhaal() {
        return groot;
    }

    public static Verhaallijn lijn(String id) {
        return switch (id) {
            case RECEPT -> RECEPT_LIJN;
            case KROON  -> KROON_LIJN;
            // Side lines are not accepted here; use zijlijn for those.
            default -> throw new IllegalArgumentException("not a Sponsguh story line: " + id);
        };
    }

    /** De verhaallijn met dit id, of {@code null}. */
    @Nullable
    public static Verhaallijn zijlijn(String id) {
        return Verhaallijnen.van(id);
    }

    /* ── registreren ────────────────────────────────────────────────────────── */

    public static void register() {
        // 1. De twee reeksen laden.
        RECEPT_LIJN.id();
        KROON_LIJN.id();

        // 2. De groep en het groot verhaal.
        GroteVerhalen.zetGroep(GROEP, GroteVerhalen.Wereld.GUHEINDE);
        // Until this assignment, grootVerhaal() returns null.
        groot = GroteVerhalen.registreer(new GroteVerhalen.GrootVerhaal(
            GROOT,
            GroteVerhalen.Wereld.GUHEINDE,
            GroteVerhalen.Wereld.GUHEINDE,
            "guhs:knabbelburger",
            List.of(BIKINIBODEM),
            LIJNEN,
            () -> true,
            SpVerhaal::klaar
        ));

        // 3. De poorten om de Spons-structuren.
        for (String structuur : Einde2Ids.SPONS_STRUCTUREN) {
            // Each Spons structure gets a veil with an 8-block border that only lets through
            // players for whom open() is true.
            Sluiers.registreer(structuur, SLUIER_RAND, SpVerhaal::open);
            // For example, "gui.guhs.einde2_sp_verhaal.poort.balk".
            Sluiers.BERICHTEN.put(structuur, P + "poort.balk");
        }

        // 4. Haken naar de rest van Einde2.
        Einde2Haken.KNABBELBURGER_RECEPT = SpVerhaal::kentRecept;
        E2Verhaal.EXTRA_GEBOUWEN.add(SpVerhaal::gebouwen);
        E2Hervat.EXTRA_GROEPEN.add(GROEP);

        // 5. Beide lijnen komen na de hoofdstukken.
        E2Hervat.NA_HOOFDSTUKKEN.addAll(LIJNEN);
        // 6. Stand-in bij elke stapwissel, en de event-luisteraars.
        SpStappen.registreer();
        // Each call subscribes these handlers again and adds the hooks again, so register runs
        // only once.
        NeoForge.EVENT_BUS.addListener(SpVerhaal::opTick);
        NeoForge.EVENT_BUS.addListener(SpVerhaal::opUitloggen);
        NeoForge.EVENT_BUS.addListener(SpCommando::register);
    }

    /* ── de ticks ───────────────────────────────────────────────────────────── */

    private static void opTick(PlayerTickEvent.Post event) {
        // Only server-side players are handled.
        if (!(event.getEntity() instanceof ServerPlayer speler) || speler.level().isClientSide()) {
            return;
        }

        // Elke 100 ticks: start de recept-lijn zodra de speler mag beginnen.
        if ((speler.tickCount + speler.getId()) % 100 == 13) {
            // The begonnen check keeps an already started recept line from being restarted.
            if (magBeginnen(speler) && !RECEPT_LIJN.begonnen(speler)) {
                RECEPT_LIJN.begin(speler);
            }
        }

        // Elke 20 ticks: de poort.
        if ((speler.tickCount + speler.getId()) % 20 == 5) {
            SpPoort.tick(speler);
        }

        // Elke 10 ticks: de stand-in.
        if ((speler.tickCount + speler.getId()) % 10 == 0) {
            SpStandIn.tick(speler);
        }
    }

    /** Bij het uitloggen de per-speler-staat van poort en stand-in vergeten. */
    private static void opUitloggen(PlayerEvent.PlayerLoggedOutEvent event) {
        // The per-player state is keyed by UUID, so it is dropped here to keep it from piling up
        // across logins.
        SpPoort.vergeet(event.getEntity().getUUID());
        SpStandIn.vergeet(event.getEntity().getUUID());
    }
}
