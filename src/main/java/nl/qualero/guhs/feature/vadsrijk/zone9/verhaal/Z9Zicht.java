package nl.qualero.guhs.feature.vadsrijk.zone9.verhaal;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.function.Predicate;

import net.minecraft.server.level.ServerPlayer;

import nl.qualero.guhs.feature.vadsrijk.npc.Questlog;
import nl.qualero.guhs.feature.vadsrijk.zone9.Z9Stand;

/**
 * De <b>zicht-regels</b> van de Z9-npc's: is deze npc voor deze speler in beeld?
 * Een npc zonder regel is altijd in beeld.
 *
 * Gebruik: {@code Z9Zicht.ziet(speler, npcId)}.
 */
public final class Z9Zicht {

    private Z9Zicht() {}

    /**
     * Map.of is immutable. Any npc id not listed here is always in view.
     */
    private static final Map<String, Predicate<ServerPlayer>> REGELS = Map.of(
        // pas na de quest z9_bi2_wolf
        "z9_wolf", p -> Questlog.klaar(p, "z9_bi2_wolf"),
        // zolang het slot "repel" nog niet gezet is, daarna in de tuin
        "z9_nogmeer", p -> !Z9Stand.slot(p, "repel"),
        "z9_nogmeer_tuin", p -> Z9Stand.slot(p, "repel"),
        // alleen tijdens de quest z9_la2_markies
        "z9_nogmeer_bezoek", p -> Questlog.actief(p, "z9_la2_markies"));

    /** True als de npc voor deze speler in beeld is. */
    public static boolean ziet(ServerPlayer p, String npc) {
        Predicate<ServerPlayer> r = REGELS.get(npc);
        return r == null || r.test(p);
    }

    /** Alle npc's met een zicht-regel. */
    static Set<String> ids() {
        // The returned set cannot be modified, because it comes from Map.of.
        return REGELS.keySet();
    }

    /** Hangt ziet() via reflectie aan Z9Figuren.ZICHT. Geeft false als dat niet lukt. */
    static boolean verbind() {
        try {
            java.util.function.BiPredicate<ServerPlayer, String> f = Z9Zicht::ziet;
            Object o = Class.forName("nl.qualero.guhs.feature.vadsrijk.zone9.figuren.Z9Figuren")
                    .getField("ZICHT").get(null);
            // Only the cast to List is checked. A list holding other element types is not detected
            // here.
            @SuppressWarnings("unchecked")
            List<java.util.function.BiPredicate<ServerPlayer, String>> l =
                    (List<java.util.function.BiPredicate<ServerPlayer, String>>) o;
            // Each call adds another predicate, so calling this twice registers ziet twice.
            return l.add(f);
        } catch (ReflectiveOperationException | RuntimeException ex) {
            return false;
        }
    }
}
