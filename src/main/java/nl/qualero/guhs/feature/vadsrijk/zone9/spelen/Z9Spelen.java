package nl.qualero.guhs.feature.vadsrijk.zone9.spelen;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

import nl.qualero.guhs.feature.vadsrijk.npc.QuestMotor;
import nl.qualero.guhs.feature.vadsrijk.zone9.spelen.kern.Z9Taak;
import nl.qualero.guhs.feature.vadsrijk.zone9.spelen.kern.Z9Vraag;
import nl.qualero.guhs.feature.vadsrijk.zone9.spelen.potje.Z9Potjes;
import nl.qualero.guhs.feature.vadsrijk.zone9.spelen.schaak.Schaak;
import nl.qualero.guhs.world.TikWacht;

/**
 * Zet de delen van de zone-9-spellen aan en houdt bij welke spellen op naam
 * te starten zijn, onder meer via de quest-actie "z9_spel".
 */
public final class Z9Spelen {

    /** Alle startbare spellen, op naam, in volgorde van registratie. */
    private static final Map<String, Consumer<ServerPlayer>> STARTS = new LinkedHashMap<>();

    private Z9Spelen() {
    }

    /** Registreert een spel dat op naam te starten is. */
    public static void voeg(String naam, Consumer<ServerPlayer> start) {
        // Registering a name again replaces the earlier start.
        STARTS.put(naam, start);
    }

    public static Map<String, Consumer<ServerPlayer>> starts() {
        // An unmodifiable snapshot. Map.copyOf does not keep the registration order.
        return Map.copyOf(STARTS);
    }

    /** Start een spel op naam; false als het er niet is. */
    public static boolean start(ServerPlayer p, String naam) {
        Consumer<ServerPlayer> c = STARTS.get(naam);
        if (c != null) {
            // The game's own result is thrown away. true only means the name exists.
            c.accept(p);
        }
        return c != null;
    }

    static void init() {
        // These two are set up regardless of which parts are on.
        Z9Taak.init();
        Z9Vraag.init();
        // Unknown names from a quest are ignored silently.
        QuestMotor.ACTIES.put("z9_spel", (p, arg) -> start(p, arg));

        // Elk deel dat aan staat, zet zichzelf op en registreert zijn spellen.
        deel("ritten", () -> {
            Z9Ritten.init();
            voeg("glijbaan", p -> Z9Ritten.roetsj(p, false));
            voeg("niesbaan", Z9Ritten::nies);
            voeg("kabel", Z9Ritten::kabel);
            voeg("katapult", Z9Ritten::katapult);
            voeg("wijzer", Z9Ritten::wijzer);
        });
        deel("heg", () -> {
            Z9Heg.init();
            voeg("dutje", Z9Heg::dutje);
        });
        deel("keuken", () -> {
            Z9Keuken.init();
            voeg("soep", Z9Keuken::soep);
        });
        deel("kikker", () -> {
            Z9Kikker.init();
            voeg("vangdebal", Z9Kikker::vang);
            voeg("kikkersprong", Z9Kikker::sprong);
            voeg("kus", Z9Kikker::kus);
        });
        deel("lelijk", () -> {
            Z9Lelijk.init();
            voeg("broeden", Z9Lelijk::broed);
            voeg("vleugels", Z9Lelijk::vleugels);
        });
        deel("kast", () -> {
            Z9Kast.init();
            voeg("klim", Z9Kast::klim);
        });
        deel("alice", () -> {
            Z9Alice.init();
            voeg("klein", Z9Alice::drink);
            voeg("thee", Z9Alice::thee);
        });
        deel("linksom", () -> {
            Z9Linksom.init();
            voeg("linksom", Z9Linksom::start);
        });
        deel("schaak", () -> {
            Schaak.init();
            voeg("schaak", Schaak::menu);
        });
        // Potjes registers no games to start by name here.
        deel("potjes", Z9Potjes::init);
        deel("praatjes", () -> {
            Z9Praatjes.init();
            voeg("raad", Z9Praatjes::raad);
        });

        // Per servertik de delen die zelf iets moeten bijhouden.
        TikWacht.post("Z9Spelen", e -> {
            // Bedjes has no deel() call; it is only ticked here.
            if (AAN.contains("bedjes")) {
                Z9Bedjes.tick(e.getServer());
            }
            if (AAN.contains("lelijk")) {
                Z9Lelijk.tick(e.getServer());
            }
            if (AAN.contains("alice")) {
                Z9Alice.tick(e.getServer());
                Z9Alice.sleutelTick();
            }
            if (AAN.contains("schaak")) {
                Schaak.tick(e.getServer());
            }
        });
        // Bij het stoppen van de server de bedjes opruimen.
        NeoForge.EVENT_BUS.addListener((ServerStoppingEvent e) -> Z9Bedjes.weg());

        Z9SpelCommando.init();
    }

    /** De delen die aan staan. */
    public static final Set<String> AAN = Set.of("ritten", "heg", "keuken", "bedjes", "kikker", "lelijk", "kast", "alice", "linksom", "praatjes", "schaak", "potjes");

    private static void deel(String naam, Runnable r) {
        // A part not listed in AAN skips its init, and its game names stay unknown to start() and
        // the command.
        if (AAN.contains(naam)) {
            r.run();
        }
    }
}
