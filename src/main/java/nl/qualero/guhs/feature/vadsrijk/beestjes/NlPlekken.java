package nl.qualero.guhs.feature.vadsrijk.beestjes;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;

/// De vaste plekken van de beestjes in het niemandsland, elk bij een wereldplek.
public final class NlPlekken {

    /// Één groepje beestjes. `sleutel` maakt een plek uniek; meerdere plekken kunnen
    /// dezelfde `id` delen.
    public record Plek(String sleutel, String id, NlBeestjes.Soort soort, BlockPos pos) {}

    /**
     * Filled once during class init in call order; the list itself stays mutable.
     */
    public static final List<Plek> ALLE = new ArrayList<>();

    static {
        p("vissersplek_eendjes", "nl_vissersplek", NlBeestjes.Soort.EENDJES, 4015, -1420);
        p("vissersplek_otter", "nl_vissersplek", NlBeestjes.Soort.OTTER, 4008, -1428);
        p("vissersplek_visjes", "nl_vissersplek", NlBeestjes.Soort.VISJES, 4022, -1412);
        p("bloemenweide_vlinders", "nl_bloemenweide", NlBeestjes.Soort.VLINDERS, 3765, -1508);
        p("bloemenweide_konijntjes", "nl_bloemenweide", NlBeestjes.Soort.KONIJNTJES, 3752, -1497);
        p("brugwachter_eendjes", "nl_brugwachter", NlBeestjes.Soort.EENDJES, 3890, -1385);
        p("brugwachter_kikkers", "nl_brugwachter", NlBeestjes.Soort.KIKKERS, 3886, -1372);
        p("karavaanrust_kudde", "nl_karavaanrust", NlBeestjes.Soort.GUHKUDDE, 3716, -1252);
        p("omgevallen_kar_blubs", "nl_omgevallen_kar", NlBeestjes.Soort.BLUBKUDDE, 4285, -1436);
    }

    private NlPlekken() {}

    /**
     * Example: vissersplek_eendjes gives 4015 - 4008 = 7 and -1420 - (-1434) = 14, so it lands at
     * the real spot offset by (7, 0, 14). Without a real spot it stays at (4015, 64, -1420).
     */
    private static void p(String sleutel, String id, NlBeestjes.Soort soort, int x, int z) {
        // De ontworpen positie schuift mee met de echte plek; zonder echte plek blijven de
        // ontworpen coördinaten op hoogte 64 staan.
        BlockPos echt = echt(id);
        int dx = x - doelX(id);
        int dz = z - doelZ(id);
        ALLE.add(new Plek(sleutel, id, soort, echt != null ? echt.offset(dx, 0, dz) : new BlockPos(x, 64, z)));
    }

    private static int doelX(String id) {
        return switch (id) {
            case "nl_vissersplek" -> 4008;
            case "nl_bloemenweide" -> 3760;
            case "nl_brugwachter" -> 3890;
            case "nl_karavaanrust" -> 3698;
            // The default serves nl_omgevallen_kar and any id without its own case, so a new id
            // needs a case here and in doelZ.
            default -> 4294;
        };
    }

    private static int doelZ(String id) {
        return switch (id) {
            case "nl_vissersplek" -> -1434;
            case "nl_bloemenweide" -> -1505;
            case "nl_brugwachter" -> -1361;
            case "nl_karavaanrust" -> -1236;
            default -> -1428;
        };
    }

    /// De echte plek uit de niemandsland-feature, via reflectie; `null` als die klasse of
    /// plek er niet is.
    static BlockPos echt(String id) {
        try {
            // Reflection avoids a compile dependency; the lookup runs once per plek during class
            // init.
            Object o = Class.forName("nl.qualero.guhs.feature.vadsrijk.niemandsland.NlWereldPlekken")
                    .getMethod("plek", String.class).invoke(null, id);
            // Any result that isn't a BlockPos counts as absent.
            return o instanceof BlockPos b ? b : null;
        } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
            return null;
        }
    }
}
