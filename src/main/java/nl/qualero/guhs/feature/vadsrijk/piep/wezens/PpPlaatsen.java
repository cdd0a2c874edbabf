package nl.qualero.guhs.feature.vadsrijk.piep.wezens;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;

import nl.qualero.guhs.feature.vadsrijk.indeling.VastelandVorm;

/** Spawnplekken van de pp-wezens. Zoekt een poi eerst op in PpPlekken en valt anders terug
 *  op een vaste positie. */
final class PpPlaatsen {

    /** Eén spawnplek: een soort met een aantal en een schaal, verschoven vanaf een poi. */
    record Thuis(String sleutel, String poi, int dx, int dz, int straal, PpSoort soort, int aantal, float schaal) {
        /**
         * Looked up anew on each call via plek, so it follows the cache. The height comes from the
         * base position only.
         */
        BlockPos plek() {
            return PpPlaatsen.plek(poi).offset(dx, 0, dz);
        }
    }

    /** Vaste terugvalpositie per poi. */
    private static final Map<String, BlockPos> RENDER = new HashMap<>();
    /** Via reflectie gevonden positie per poi, of leeg als er niets gevonden is. */
    private static final Map<String, Optional<BlockPos>> GEVONDEN = new ConcurrentHashMap<>();
    /** Alle spawnplekken. */
    static final List<Thuis> ALLE = new ArrayList<>();

    private PpPlaatsen() {
    }

    static {
        // RENDER and ALLE are already set here only because their declarations come before this
        // block. Moving the block above them leaves them null.
        putRenderPos("pp_muisjesplein", 4800, 66, -1432);
        putRenderPos("pp_raadhuisje", 4800, 66, -1457);
        putRenderPos("pp_molen", 4808, 66, -1405);
        putRenderPos("pp_kaasmarkt", 4800, 66, -1432);
        putRenderPos("pp_theewijkje", 4782, 68, -1530);
        putRenderPos("pp_theetuin", 4714, 69, -1500);
        putRenderPos("pp_wortelholletjes", 4800, 68, -1260);
        putRenderPos("pp_kraamkamer", 4912, 65, -1252);
        putRenderPos("pp_wensboom", 4950, 66, -1380);
        putRenderPos("pp_blub_oever", 5046, 65, -1394);
        putRenderPos("pp_zangkom", 5088, 66, -1400);
        putRenderPos("pp_badhuis", 5038, 65, -1316);
        putRenderPos("pp_vakantiehoekje", 5080, 66, -1258);
        putRenderPos("pp_boomgaard", 5060, 67, -1530);
        putRenderPos("pp_paddenstoelen", 4906, 68, -1566);
        putRenderPos("pp_bloemenvelden", 4890, 68, -1190);
        putRenderPos("pp_wolkenweide", 5160, 69, -1270);
        putRenderPos("pp_plonsjesrots", 4920, 65, -1346);
        putRenderPos("pp_bellendraaknest", 4920, 68, -1594);
        putRenderPos("pp_meer", 4950, 64, -1380);
        putRenderPos("pp_waterlelie_2", 5000, 63, -1399);
        putRenderPos("pp_anker_plonsje", 4904, 62, -1350);
        putRenderPos("pp_wezen_eenhoorn", 4850, 70, -1180);

        // Muisjes rond het plein, de kaasmarkt, het raadhuisje en de molen
        addSpawns("pp_muisjesplein", -5, -2, 9, PpSoort.MUISJE, 4, 3);
        // Call order matters here. Each sleutel ends in the list size at the moment of adding, so
        // inserting, moving or removing a call renumbers every later key.
        addSpawns("pp_kaasmarkt", 8, 6, 8, PpSoort.MUISJE, 3, 1);
        addSpawns("pp_raadhuisje", 0, 8, 7, PpSoort.MUISJE, 3, 1);
        addSpawns("pp_molen", 5, 5, 8, PpSoort.MUISJE, 3, 1);
        // Theewijkje + wortelhollentjes
        addSpawns("pp_theewijkje", 0, 0, 14, PpSoort.MUISJE, 4, 2);
        addSpawns("pp_wortelholletjes", -10, 0, 14, PpSoort.MUISJE, 3, 2);
        // Wensboom-hoek
        addSpawns("pp_wensboom", 4, 6, 8, PpSoort.MUISJE, 3, 1);
        // Theetuin
        addSpawns("pp_theetuin", 0, 0, 7, PpSoort.MUISJE, 3, 1);
        // Kraamkamer + speelweide + vakantiehoekje
        klein("pp_kraamkamer_speelweide|pp_kraamkamer", 3, 2, 7, PpSoort.MUISJE, 3, 0.62F);
        addSpawns("pp_vakantiehoekje", 8, -6, 8, PpSoort.MUISJE, 2, 1);
        // Blubs aan de oever, in de zangkom en bij het badhuis
        addSpawns("pp_blub_oever", -6, 4, 14, PpSoort.BLUB, 4, 3);
        addSpawns("pp_zangkom", -8, 0, 8, PpSoort.BLUB, 4, 1);
        addSpawns("pp_badhuis", 4, -5, 8, PpSoort.BLUB, 3, 1);

        // Guhs bij het vakantiehoekje, de wolkenweide en de boomgaard
        addSpawns("pp_vakantiehoekje", 0, 0, 12, PpSoort.GUH, 3, 2);
        addSpawns("pp_wolkenweide", -20, 10, 12, PpSoort.GUH, 2, 1);
        addSpawns("pp_boomgaard", 10, 12, 12, PpSoort.GUH, 2, 1);
        // Babyguhs bij de kraamkamer
        addSpawns("pp_kraamkamer_speelweide|pp_kraamkamer", -2, 0, 7, PpSoort.BABYGUH, 3, 2);
        // Pluisdiertjes in de boomgaard en bij de paddenstoelen
        addSpawns("pp_boomgaard", 0, 0, 18, PpSoort.PLUISVINKJE, 3, 2);
        addSpawns("pp_boomgaard", -12, 8, 16, PpSoort.PLUISEEKHOORNTJE, 2, 1);
        addSpawns("pp_paddenstoelen", 8, -4, 14, PpSoort.PLUISEEKHOORNTJE, 2, 1);
        addSpawns("pp_paddenstoelen", -5, 6, 14, PpSoort.PLUISEGELTJE, 3, 2);

        // Konijntjes en hertguhtjes
        addSpawns("pp_wezen_konijn|pp_wortelholletjes", 4, 4, 16, PpSoort.GUH_KONIJNTJE, 3, 2);
        addSpawns("pp_wezen_wolkenschaap|pp_wolkenweide", 6, -14, 14, PpSoort.HERTGUHTJE, 3, 1);

        // Lieveheersbeestjes en vlindertjes
        addSpawns("pp_bloemenvelden", 10, 6, 16, PpSoort.LIEVEHEERSBEESTJE, 3, 2);
        addSpawns("pp_bloemenvelden", -14, 0, 16, PpSoort.KNABBELVLINDERTJE, 4, 2);
        addSpawns("pp_theetuin", 2, 2, 6, PpSoort.KNABBELVLINDERTJE, 3, 1);
        // Schilly's bij het badhuis
        addSpawns("pp_badhuis", -8, -14, 9, PpSoort.SCHILLY, 2, 1);
        addSpawns("pp_badhuis", -2, -24, 8, PpSoort.POEPSCHILLY, 2, 1);

        // Waterdieren aan de oever en in het meer
        addSpawns("pp_waterlelie_2|pp_blub_oever", 4, 6, 14, PpSoort.GUHXOLOTL, 3, 2);
        addSpawns("pp_blub_oever", -30, -16, 18, PpSoort.GUH_EENDJE, 4, 1);
        addSpawns("pp_meer", -44, -10, 18, PpSoort.GUH_EENDJE, 4, 1);
        addSpawns("pp_meer", 24, 34, 22, PpSoort.KOI, 4, 1);
        addSpawns("pp_meer", -26, -44, 20, PpSoort.KOI, 4, 1);
        addSpawns("pp_meer", 10, -34, 20, PpSoort.KNABBELKOI, 2, 1);
        addSpawns("pp_meer", 34, -16, 20, PpSoort.STERRENVISJE, 4, 1);
        addSpawns("pp_meer", -56, 40, 18, PpSoort.KIKKERGUH, 3, 1);
        addSpawns("pp_meer", 10, 66, 18, PpSoort.KIKKERGUH, 3, 1);
        // Wolkenschaapjes
        addSpawns("pp_wezen_wolkenschaap|pp_wolkenweide", 0, 0, 20, PpSoort.WOLKENSCHAAPJE, 3, 2);
        // Eenhoorntjes en bellendraakjes
        addSpawns("pp_wezen_eenhoorn|pp_bloemenvelden", 0, 0, 24, PpSoort.PLUISEENHOORNTJE, 3, 1);
        addSpawns("pp_bellendraaknest", 0, 0, 9, PpSoort.BELLENDRAAKJE, 3, 1);
        // Het plonsje
        addSpawns("pp_anker_plonsje|pp_plonsjesrots", 0, 0, 34, PpSoort.PLONSJE, 1, 1);
        // Glimfeetjes
        addSpawns("pp_bloemenvelden", 6, -6, 18, PpSoort.GLIMFEETJE, 3, 1);
        addSpawns("pp_wensboom", 0, 0, 16, PpSoort.GLIMFEETJE, 4, 1);
        addSpawns("pp_wolkenweide", -8, -4, 16, PpSoort.GLIMFEETJE, 3, 1);
        addSpawns("pp_paddenstoelen", 0, 0, 12, PpSoort.GLIMFEETJE, 2, 1);
    }

    private static void putRenderPos(String id, int x, int y, int z) {
        RENDER.put(id, new BlockPos(x, y, z));
    }

    /** [groepen] groepjes van [n] dieren van één soort, in een kring rond het middelpunt verdeeld. */
    private static void addSpawns(String poi, int dx, int dz, int straal, PpSoort s, int n, int groepen) {
        // Each group becomes one Thuis holding all n animals. With several groups, the group
        // centres sit evenly on a circle of 0.6 × straal around (dx, dz). Example for
        // pp_muisjesplein (straal 9, 3 groups): radius 5.4 at 0°, 120° and 240° gives offsets (5,
        // 0), (-3, 5) and (-3, -5), so centres (0, -2), (-8, 3) and (-8, -7).
        for (int i = 0; i < groepen; i++) {
            // Math.max only guards the division. With groepen 0 or less, the loop adds nothing.
            double a = i * Math.PI * 2.0 / Math.max(1, groepen);
            int ox = groepen == 1 ? 0 : (int) Math.round(Math.cos(a) * straal * 0.6);
            int oz = groepen == 1 ? 0 : (int) Math.round(Math.sin(a) * straal * 0.6);
            ALLE.add(new Thuis(poi + ":" + s.id() + ":" + ALLE.size(), poi, dx + ox, dz + oz, straal, s, n, 1f));
        }
    }

    /** Eén groepje met een eigen schaal. */
    private static void klein(String poi, int dx, int dz, int straal, PpSoort s, int n, float schaal) {
        ALLE.add(new Thuis(poi + ":" + s.id() + ":" + ALLE.size(), poi, dx, dz, straal, s, n, schaal));
    }

    static boolean inBekken(double x, double z) {
        // Cheap box test first: more than 520 blocks from (4950, -1380) on either axis means no
        // ring shape is computed.
        if (Math.abs(x - 4950) > 520 || Math.abs(z - -1380) > 520) {
            return false;
        }
        double[] r = VastelandVorm.ring(x, z);
        return r[0] <= r[1];
    }

    /** Het beste bekende punt voor een of meer poi's (gescheiden door |), anders een vaste positie. */
    static BlockPos plek(String id) {
        // All parts are searched before any fixed position is used, so a found later part beats
        // the fixed position of an earlier one.
        for (String deel : id.split("\\|")) {
            // computeIfAbsent runs zoek at most once per part, and an empty result is cached too,
            // so a part not found once is never looked up again. Optional is needed because
            // ConcurrentHashMap refuses null values.
            Optional<BlockPos> p = GEVONDEN.computeIfAbsent(deel, PpPlaatsen::zoek);
            if (p.isPresent()) {
                return p.get();
            }
        }
        // Niets gevonden: val terug op de vaste positie.
        for (String deel : id.split("\\|")) {
            // Otherwise the first part that has a fixed position wins. For example,
            // "pp_wezen_konijn|pp_wortelholletjes" gets the wortelholletjes position.
            if (RENDER.containsKey(deel)) {
                return RENDER.get(deel);
            }
        }
        // This entry is put in the static block, so plek never returns null while it stays there.
        return RENDER.get("pp_wensboom");
    }

    private static Optional<BlockPos> zoek(String id) {
        try {
            // Looked up by name, so this class still loads and uses the fixed positions when
            // PpPlekken cannot be found.
            Class<?> c = Class.forName("nl.qualero.guhs.feature.vadsrijk.piep.wereld.PpPlekken");
            try {
                Method m = c.getMethod("plek", String.class);
                // plek is called without an instance. A result that is not a BlockPos falls
                // through to the field scan.
                if (m.invoke(null, id) instanceof BlockPos p) {
                    return Optional.of(p);
                }
            } catch (NoSuchMethodException ignored) {
                // geen plek-methode; zoek in de statische maps
            }
            // Only public static fields are seen, and the first Map holding a BlockPos for the id
            // wins.
            for (Field f : c.getFields()) {
                if (Modifier.isStatic(f.getModifiers()) && f.get(null) instanceof Map<?, ?> m
                        && m.get(id) instanceof BlockPos p) {
                    return Optional.of(p);
                }
            }
        } catch (ReflectiveOperationException | LinkageError ignored) {
            // overslaan — val terug op de hardcoded standaard
        }
        // Every reflection error also ends here, and plek caches this empty result for the id.
        return Optional.empty();
    }
}
