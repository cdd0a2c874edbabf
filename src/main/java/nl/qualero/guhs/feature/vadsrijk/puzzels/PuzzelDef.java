package nl.qualero.guhs.feature.vadsrijk.puzzels;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;

import nl.qualero.guhs.feature.vadsrijk.grotten.Grotten;
import nl.qualero.guhs.feature.vadsrijk.wereld.WereldPlekken;
import nl.qualero.guhs.feature.vadsrijk.zone2.wereld.Z2WereldPlekken;
import nl.qualero.guhs.feature.vadsrijk.zone3.wereld.Z3WereldPlekken;

/**
 * De definitie van een puzzel, gelezen uit JSON.
 */
public record PuzzelDef(
        /** De id van de puzzel. */
        String id,
        /** Bij welke zone de puzzel hoort. */
        int zone,
        String soort,
        Anker anker,
        /** Maat in x en z, en de hoogte. */
        int breed, int diep, int hoogte,
        /** Het vloerblok en het vulblok. */
        String vloer, String vul,
        /** Losse blokken in het volume. */
        List<Blok> blokken,
        /** Vloercellen die van de gewone vloer afwijken. */
        List<VloerCel> vloerAnders,
        /** De elementen van de puzzel, in definitie-volgorde. */
        List<Element> elementen,
        /** De blokken van de deur. */
        List<BlockPos> deur,
        /** De oplossing als losse getallen. */
        List<Integer> oplossing,
        /** De delen van de oplossing die als drietal zijn opgegeven. */
        List<int[]> zetten,
        /** De regels van de kaart. */
        List<String> kaart,
        boolean demo,
        int tijd,
        /** De woorden, op volgorde. */
        List<String> woorden,
        /** Na zoveel gameticks valt de puzzel terug. */
        int reset,
        /** Na zoveel foute pogingen een hint; minstens 1. */
        int hintNa,
        /** Deze puzzel werkt alleen 's nachts. */
        boolean nacht,
        boolean stil,
        /** Wat hij geeft. */
        Beloning beloning
) {
    /**
     * Waar de puzzel ligt: een plek uit een bron, verschoven met dx en dz.
     */
    public record Anker(String bron, String plek, int dx, int dz) {
        /** De plek in de wereld, of null als die onbekend is. */
        @Nullable
        public BlockPos punt() {
            // Any bron other than z2, z3 or grot is looked up in WereldPlekken.
            BlockPos bron = switch (this.bron) {
                case "z2" -> Z2WereldPlekken.plek(plek);
                case "z3" -> Z3WereldPlekken.plek(plek);
                case "grot" -> Grotten.plek(plek);
                default -> WereldPlekken.plek(plek);
            };
            // Only x and z are shifted; y comes from the source place. Example: place (10, 64, -5)
            // with dx 3 and dz -2 gives (13, 64, -7).
            return bron == null ? null : bron.offset(dx, 0, dz);
        }
    }

    public record Blok(int x, int y, int z, String blok) { }

    /** Een vloercel met een ander blok. */
    public record VloerCel(int x, int z, String blok) { }

    /**
     * Een element op een lokale plek binnen de puzzel.
     */
    public record Element(int x, int y, int z, String blok, int stand) {
        public BlockPos lokaal() {
            return new BlockPos(x, y, z);
        }
    }

    public record Beloning(
            long munten,
            /** Het blad, of 0. */
            int bladzijde,
            /** Wat opgelost ontgrendeld wordt, of null. */
            @Nullable String ontgrendel,
            List<ItemBeloning> items
    ) { }

    public record ItemBeloning(String item, int aantal) { }

    /** De taalsleutel van de naam. */
    public String naamKey() {
        // Example: id "brug" gives "vadsrijk.puzzels.p.brug.naam".
        return "vadsrijk.puzzels.p." + id + ".naam";
    }

    /**
     * Example: key("aanwijzing") for id "brug" gives "vadsrijk.puzzels.p.brug.aanwijzing".
     */
    public String key(String deel) {
        return "vadsrijk.puzzels.p." + id + "." + deel;
    }

    /** Of dit een geheime puzzel is. */
    public boolean geheim() {
        return soort.equals("geheim");
    }

    /** De elementen van het opgegeven blok, in definitie-volgorde. */
    public List<Integer> van(String blok) {
        // Returns indices into elementen, not the elements themselves. Example: blocks [knop,
        // drukplaat, knop] with van("knop") give [0, 2].
        List<Integer> lijst = new ArrayList<>();
        for (int i = 0; i < elementen.size(); i++) {
            if (elementen.get(i).blok().equals(blok)) {
                lijst.add(i);
            }
        }
        return lijst;
    }

    // hulpjes voor het inlezen

    private static int ni(JsonObject o, String sleutel, int standaard) {
        // An absent key gives the default; a present key that is not a number makes Gson throw.
        return o.has(sleutel) ? o.get(sleutel).getAsInt() : standaard;
    }

    private static boolean nb(JsonObject o, String sleutel) {
        // An absent key reads as false.
        return o.has(sleutel) && o.get(sleutel).getAsBoolean();
    }

    /**
     * A missing or non-array value becomes an empty array, so every optional list reads as empty
     * instead of failing.
     */
    private static JsonArray na(JsonObject o, String sleutel) {
        return o.has(sleutel) && o.get(sleutel).isJsonArray()
                ? o.getAsJsonArray(sleutel) : new JsonArray();
    }

    /**
     * id, soort, maat and anker with bron and plek are required. If any is missing, reading throws
     * instead of returning a partial definition.
     */
    public static PuzzelDef lees(JsonObject o) {
        JsonObject an = o.getAsJsonObject("anker");
        Anker anker = new Anker(
                an.get("bron").getAsString(), an.get("plek").getAsString(),
                ni(an, "dx", 0), ni(an, "dz", 0));

        // maat holds [breed, diep]; hoogte is read from its own key and defaults to 4.
        JsonArray maat = o.getAsJsonArray("maat");
        List<Blok> blokken = new ArrayList<>();
        for (JsonElement el : na(o, "blokken")) {
            JsonArray a = el.getAsJsonArray();
            // Each blok entry is [x, y, z, block id].
            blokken.add(new Blok(a.get(0).getAsInt(), a.get(1).getAsInt(),
                    a.get(2).getAsInt(), a.get(3).getAsString()));
        }
        List<VloerCel> vloer = new ArrayList<>();
        for (JsonElement el : na(o, "vloerAnders")) {
            JsonArray a = el.getAsJsonArray();
            vloer.add(new VloerCel(a.get(0).getAsInt(), a.get(1).getAsInt(),
                    a.get(2).getAsString()));
        }
        List<Element> element = new ArrayList<>();
        for (JsonElement el : na(o, "elementen")) {
            JsonObject e = el.getAsJsonObject();
            element.add(new Element(ni(e, "x", 0), ni(e, "y", 0), ni(e, "z", 0),
                    e.get("blok").getAsString(), ni(e, "stand", 0)));
        }
        List<BlockPos> deur = new ArrayList<>();
        for (JsonElement el : na(o, "deur")) {
            JsonArray a = el.getAsJsonArray();
            deur.add(new BlockPos(a.get(0).getAsInt(), a.get(1).getAsInt(), a.get(2).getAsInt()));
        }

        // drietallen gaan naar de zetten, losse getallen naar de oplossing
        String soort = o.get("soort").getAsString();
        List<Integer> opl = new ArrayList<>();
        List<int[]> zetten = new ArrayList<>();
        // Arrays go to zetten and plain numbers to oplossing. Example: [2, [1, 0, 3], 0] gives
        // oplossing [2, 0] and zetten [[1, 0, 3]].
        for (JsonElement el : na(o, "oplossing")) {
            if (el.isJsonArray()) {
                JsonArray a = el.getAsJsonArray();
                zetten.add(new int[] { a.get(0).getAsInt(), a.get(1).getAsInt(), a.get(2).getAsInt() });
            } else {
                opl.add(el.getAsInt());
            }
        }

        List<String> kaart = new ArrayList<>();
        na(o, "kaart").forEach(e -> kaart.add(e.getAsString()));
        List<String> woorden = new ArrayList<>();
        na(o, "woorden").forEach(e -> woorden.add(e.getAsString()));

        JsonObject bo = o.has("beloning") ? o.getAsJsonObject("beloning") : new JsonObject();
        List<ItemBeloning> items = new ArrayList<>();
        for (JsonElement el : na(bo, "items")) {
            JsonArray a = el.getAsJsonArray();
            // An item entry without a count gives 1.
            items.add(new ItemBeloning(a.get(0).getAsString(), a.size() > 1 ? a.get(1).getAsInt() : 1));
        }
        // Without a beloning object, the reward is 0 munten, bladzijde 0, no ontgrendel and no
        // items.
        Beloning beloning = new Beloning(
                bo.has("munten") ? bo.get("munten").getAsLong() : 0L,
                ni(bo, "bladzijde", 0),
                bo.has("ontgrendel") ? bo.get("ontgrendel").getAsString() : null,
                List.copyOf(items));

        // Defaults are zone 1, moss floor, dirt fill, tijd 0 and reset 400. hintNa defaults to 3
        // and is raised to at least 1. The lists are copied into immutable lists.
        return new PuzzelDef(o.get("id").getAsString(), ni(o, "zone", 1), soort, anker,
                maat.get(0).getAsInt(), maat.get(1).getAsInt(), ni(o, "hoogte", 4),
                o.has("vloer") ? o.get("vloer").getAsString() : "minecraft:moss_block",
                o.has("vul") ? o.get("vul").getAsString() : "minecraft:dirt",
                List.copyOf(blokken), List.copyOf(vloer), List.copyOf(element),
                List.copyOf(deur), List.copyOf(opl), List.copyOf(zetten), List.copyOf(kaart),
                nb(o, "demo"),
                ni(o, "tijd", 0), List.copyOf(woorden),
                ni(o, "reset", 400), Math.max(1, ni(o, "hintNa", 3)),
                nb(o, "nacht"), nb(o, "stil"), beloning);
    }
}
