package nl.qualero.guhs.feature.einde2;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiFunction;
import java.util.function.BiPredicate;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

/**
 * Haken waarmee andere delen van einde2 gedrag kunnen inpluggen; standaard doen
 * ze niets.
 */
public final class Einde2Haken {

    private Einde2Haken() {}

    /**
     * A slot returns null to allow and a reason to refuse. The copy-on-write list allows slots to
     * be added while a check is running.
     */
    public static final List<BiFunction<ServerLevel, Entity, Component>> PORTAAL_SLOTEN
            = new CopyOnWriteArrayList<>();


    /** De eerste weigerreden van een slot, of {@code null} als het mag. */
    @Nullable
    public static Component portaalGeweigerd(ServerLevel level, Entity entity) {
        // Slots run in the order they were added; the first reason wins and later slots are not
        // called.
        for (BiFunction<ServerLevel, Entity, Component> slot : PORTAAL_SLOTEN) {
            Component reden = slot.apply(level, entity);
            if (reden != null) return reden;
        }
        return null;
    }

    /** Alle weigerredenen van de sloten. */
    public static List<Component> portaalRedenen(ServerLevel level, Entity entity) {
        // Unlike portaalGeweigerd, every slot is called, even after a refusal. An empty list means
        // allowed.
        List<Component> redenen = new ArrayList<>();
        for (BiFunction<ServerLevel, Entity, Component> slot : PORTAAL_SLOTEN) {
            Component reden = slot.apply(level, entity);
            if (reden != null) redenen.add(reden);
        }
        return redenen;
    }

    /** Mag een entiteit naar guheinde? */
    public static boolean magNaarGuheinde(ServerLevel level, Entity entity) {
        return portaalGeweigerd(level, entity) == null;
    }


    /** Heeft deze speler dit element geleerd? Standaard niet. */
    public static BiPredicate<ServerPlayer, Einde2Ids.Element> ELEMENT_GELEERD = (p, e) -> false;

    /** Staat de werkplaats open voor deze speler? Standaard niet. */
    public static Predicate<Player> WERKPLAATS_OPEN = p -> false;

    /** Is deze structuur voor deze speler verborgen? Standaard niet. */
    public static BiPredicate<ServerPlayer, String> VERBORGEN = (p, structuur) -> false;

    /** De groep van de verhalen. */
    public static final String VERHAAL_GROEP = "guheinde";
    /**
     * groteVerhalenKlaar counts these, so its result lies between 0 and the size of this list.
     */
    public static final List<String> GROTE_VERHALEN = List.of("guhvatar_lucht", "guhvatar_water", "guhvatar_aarde", "guhvatar_vuur", "sponsguh_recept", "sponsguh_kroon");
    /**
     * Builds an unmodifiable list from the array.
     */
    public static final List<String> KLEINE_VERHALEN = List.of(new String[] {
            "omashguh", "westelijke_luchttempel", "vuurtempel_roku", "kyoshi_dorp", "bibliotheek_wan_shi_guh", "leeuwschildpad", "leegtewalvis",
            "mika_kok", "vetbootje", "sandy_boomkoepel", "vliegende_guhlander", "zeemeerman", "werktuigguh", "vredesballon" });
    /** Heeft de speler dit verhaal af? Standaard niet. */
    public static BiPredicate<ServerPlayer, String> VERHAAL_KLAAR = (p, id) -> false;

    /** Hoeveel grote verhalen de speler af heeft. */
    public static int groteVerhalenKlaar(ServerPlayer p) {
        // Stays 0 until VERHAAL_KLAAR is replaced, because the default hook answers false for
        // every story.
        int n = 0;
        for (String id : GROTE_VERHALEN) {
            if (VERHAAL_KLAAR.test(p, id)) n++;
        }
        return n;
    }


    /** Kent de speler het knabbelburgerrecept? Standaard niet. */
    public static Predicate<Player> KNABBELBURGER_RECEPT = p -> false;

    /** Wordt aangeroepen als het gevecht begint. */
    public static final List<Consumer<ServerLevel>> GEVECHT_BEGINT
            = new CopyOnWriteArrayList<>();
}
