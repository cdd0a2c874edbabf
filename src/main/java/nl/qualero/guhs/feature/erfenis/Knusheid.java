package nl.qualero.guhs.feature.erfenis;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.server.MinecraftServer;

import nl.qualero.guhs.feature.titels.Titels;

/**
 * Knusheid van een basis: wat de gebouwen, de paden en de deco bijdragen, met mijlpalen en
 * knusheids-titels op basis van het record.
 */
public final class Knusheid {

    /** De knusheids-mijlpalen. */
    public static final int[] MIJLPALEN = {50, 100, 250, 500, 1000, 1500, 2000, 2500, 5000};

    /** Knusheids-titels. */
    public static final String TITEL_250 = "erfenis_knus_250";
    public static final String TITEL_1000 = "erfenis_knus_1000";
    public static final String TITEL_2500 = "erfenis_knus_2500";

    private Knusheid() {}

    /** Zet de deco-bijdrage aan de knusheid (nooit negatief). */
    public static void zet(Base base, int decoWaarde) {
        // Negative input is stored as 0.
        base.knusDeco = Math.max(0, decoWaarde);
    }

    /** De huidige knusheid van de basis. */
    public static int totaal(Base base) {
        return base.knusheid();
    }

    /** Het knus dat de gebouwen geven, per level. */
    public static int gebouwen(Base b) {
        int k = 0;
        for (var g : b.gebouwen) {
            k += g.type.knus(g.level);
        }
        return k;
    }

    /** 10 tegels pad = 1 knusheid. */
    public static int paden(Base b) {
        // Integer division, so 19 tiles give 1.
        return Paden.tegels(b) / 10;
    }

    /** Wat er van de knusheid overblijft na gebouwen en paden. */
    public static int deco(Base b) {
        // The remainder after buildings and paths, clamped at 0 when those two exceed the total.
        return Math.max(0, b.knusheid() - gebouwen(b) - paden(b));
    }

    /** De eerstvolgende mijlpaal boven het getal, of -1 als je alle bereikt hebt. */
    public static int volgende(int knusheid) {
        for (int m : MIJLPALEN) {
            if (m > knusheid) {
                return m;
            }
        }
        return -1;
    }

    /** Het hoogste knusheids-getal: het opgeslagen record of de huidige stand als die hoger is. */
    public static int record(MinecraftServer server, UUID speler) {
        var b = ErfenisData.get(server).van(speler);
        // 0 when the player has no base. The current value counts even if it was never saved as
        // the record.
        return b == null ? 0 : Math.max(b.knusRecord, b.knusheid());
    }

    /** Registreert de knusheids-titels. */
    static void titels() {
        // Each row holds the id, the record threshold, the colour and the icon item.
        Object[][] t = {
            {TITEL_250, 250, ChatFormatting.LIGHT_PURPLE, "minecraft:pink_tulip"},
            {TITEL_1000, 1000, ChatFormatting.GOLD, "guhs:guh_lantaarnpaal"},
            {TITEL_2500, 2500, ChatFormatting.AQUA, "guhs:guh_kristal_lamp"},
        };
        for (var r : t) {
            String id = (String) r[0];
            int n = (int) r[1];
            // Each lambda captures its own n. The check fails while the player has no server.
            Titels.registreer(
                    new Titels.Titel(id, "gui.guhs.titels.naam." + id,
                            (ChatFormatting) r[2], (String) r[3],
                            p -> p.level().getServer() != null
                                    && record(p.level().getServer(), p.getUUID()) >= n));
        }
    }
}
