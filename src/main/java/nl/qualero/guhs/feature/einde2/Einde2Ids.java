/*
 * Gathers every Einde 2 identifier in one place: biome keys, biome, block and structure tag keys,
 * and the plain string ids of the structures, all built through Guhs.id. Biome keys use the bare
 * name, while every tag sits under the "einde2/" path prefix. Structures are kept as strings and
 * turned into registry keys only on demand through structuur(). The string lists group those ids
 * into story, side and sponge sets, and ELEMENT_VAN links four side structures to an element.
 */
package nl.qualero.guhs.feature.einde2;

import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.levelgen.structure.Structure;

import nl.qualero.guhs.Guhs;

/** Alle registry-/tag-/structuur-namen van Einde 2 op één plek. */
public final class Einde2Ids {

    public static final ResourceKey<Biome> GUHEINDE = biome("guheinde");

    public static final ResourceKey<Biome> GATENKAASHEUVELS = biome("gatenkaasheuvels");
    public static final ResourceKey<Biome> KORSTWOESTIJN = biome("korstwoestijn");
    public static final ResourceKey<Biome> KRUIMELWOLKEN = biome("kruimelwolken");
    public static final ResourceKey<Biome> SCHIMMELKAASVLAKTE = biome("schimmelkaasvlakte");
    public static final ResourceKey<Biome> KRISTALKAASKLIPPEN = biome("kristalkaasklippen");
    /**
     * Of these six outer biomes, four carry an Element below; GATENKAASHEUVELS and KORSTWOESTIJN
     * have none.
     */
    public static final ResourceKey<Biome> KNABBELKOORBOS = biome("knabbelkoorbos");

    /** Alle natuur-biomen buiten het middelste guheinde. */
    public static final List<ResourceKey<Biome>> BUITEN = List.of(
            GATENKAASHEUVELS, KORSTWOESTIJN, KRUIMELWOLKEN, SCHIMMELKAASVLAKTE, KRISTALKAASKLIPPEN, KNABBELKOORBOS);

    /** De vier elementen van Einde 2, elk met een eigen biome. */
    public enum Element {
        /**
         * Each constant holds one of the outer biome keys, so biome() gives the matching biome
         * without a separate lookup table.
         */
        LUCHT(KRUIMELWOLKEN),
        WATER(SCHIMMELKAASVLAKTE),
        AARDE(KRISTALKAASKLIPPEN),
        VUUR(KNABBELKOORBOS);

        private final ResourceKey<Biome> biome;

        Element(ResourceKey<Biome> biome) {
            this.biome = biome;
        }

        public ResourceKey<Biome> biome() {
            return biome;
        }
    }

    /**
     * Via biomes(), these tags get the "einde2/" prefix: "lucht" becomes the path "einde2/lucht".
     * The biome keys above have no such prefix.
     */
    public static final TagKey<Biome> BUITENEILANDEN = biomes("buiteneilanden");
    public static final TagKey<Biome> GEWOON = biomes("gewoon");
    public static final TagKey<Biome> ZELDZAAM = biomes("zeldzaam");

    public static final TagKey<Biome> LUCHT = biomes("lucht");
    public static final TagKey<Biome> WATER = biomes("water");
    public static final TagKey<Biome> AARDE = biomes("aarde");
    public static final TagKey<Biome> VUUR = biomes("vuur");

    /**
     * Block and structure tags are built inline with the same "einde2/" prefix as the biome tags.
     */
    public static final TagKey<Block> EILANDGROND = TagKey.create(Registries.BLOCK, Guhs.id("einde2/eilandgrond"));
    public static final TagKey<Block> WOLK = TagKey.create(Registries.BLOCK, Guhs.id("einde2/wolk"));

    public static final TagKey<Structure> VERHAAL = TagKey.create(Registries.STRUCTURE, Guhs.id("einde2/verhaal"));
    public static final TagKey<Structure> ZIJ = TagKey.create(Registries.STRUCTURE, Guhs.id("einde2/zij"));
    public static final TagKey<Structure> SPONSGUH = TagKey.create(Registries.STRUCTURE, Guhs.id("einde2/sponsguh"));

    /**
     * Structure ids are bare strings with no prefix, and they match the path of the structure's
     * registry key. Einde2Ontdekt.bouwBij returns exactly that path, so these constants can be
     * compared with what it finds.
     */
    public static final String ZUIDELIJKE_LUCHTTEMPEL = "zuidelijke_luchttempel";
    public static final String NOORDELIJKE_WATERSTAM = "noordelijke_waterstam";
    public static final String BA_SING_GUH = "ba_sing_guh";
    public static final String VUURNATIE_HOOFDSTAD = "vuurnatie_hoofdstad";

    public static final String OMASHGUH = "omashguh";
    public static final String WESTELIJKE_LUCHTTEMPEL = "westelijke_luchttempel";
    public static final String VUURTEMPEL_ROKU = "vuurtempel_roku";
    public static final String KYOSHI_DORP = "kyoshi_dorp";
    public static final String BIBLIOTHEEK_WAN_SHI_GUH = "bibliotheek_wan_shi_guh";
    public static final String LEEUWSCHILDPAD_EILAND = "leeuwschildpad_eiland";
    public static final String LEEGTEHAVEN = "leegtehaven";
    public static final String GUHVLEUGEL_RINGENRACE = "guhvleugel_ringenrace";

    public static final String MIKA_VESTING = "mika_vesting";
    public static final String BIKINIBODEM = "bikinibodem";
    public static final String SCHELPENSTAD = "schelpenstad";

    public static final List<String> VERHAAL_STRUCTUREN =
            List.of(ZUIDELIJKE_LUCHTTEMPEL, NOORDELIJKE_WATERSTAM, BA_SING_GUH, VUURNATIE_HOOFDSTAD);
    public static final List<String> ZIJ_STRUCTUREN = List.of(
            OMASHGUH, WESTELIJKE_LUCHTTEMPEL, VUURTEMPEL_ROKU, KYOSHI_DORP,
            BIBLIOTHEEK_WAN_SHI_GUH, LEEUWSCHILDPAD_EILAND, LEEGTEHAVEN, GUHVLEUGEL_RINGENRACE);
    /**
     * The two entries here are the only structures Einde2Ontdekt.bouwBij accepts below Y 132.
     */
    public static final List<String> SPONS_STRUCTUREN = List.of(BIKINIBODEM, SCHELPENSTAD);
    /** Verhaal-, zij- en sponsstructuren samen, in die volgorde. */
    public static final List<String> LEEGTE_STRUCTUREN =
            Stream.of(VERHAAL_STRUCTUREN, ZIJ_STRUCTUREN, SPONS_STRUCTUREN).flatMap(List::stream).toList();

    /** Het element van elk van de vier elementstructuren. */
    public static final Map<String, Element> ELEMENT_VAN = Map.of(
            OMASHGUH, Element.AARDE,
            WESTELIJKE_LUCHTTEMPEL, Element.LUCHT,
            VUURTEMPEL_ROKU, Element.VUUR,
            KYOSHI_DORP, Element.WATER);

    /**
     * The high band 134..253 and the low band 4..117 do not overlap, which leaves 118..133 between
     * them.
     */
    public static final int HOOG_MIN = 134;
    public static final int HOOG_MAX = 253;
    public static final int LAAG_MIN = 4;
    public static final int LAAG_MAX = 117;

    public static final int NATUUR_MAX = 119;
    public static final int EILANDBOUW_MAX = 127;

    public static final int STRAAL_MIDDEN = 960;

    /**
     * Unlike the tag helpers, this adds no "einde2/" prefix, so structuur(BA_SING_GUH) passes just
     * "ba_sing_guh" to Guhs.id.
     */
    public static ResourceKey<Structure> structuur(String id) {
        return ResourceKey.create(Registries.STRUCTURE, Guhs.id(id));
    }

    private static ResourceKey<Biome> biome(String id) {
        return ResourceKey.create(Registries.BIOME, Guhs.id(id));
    }

    /**
     * Only biome tags go through here, and each one gets the "einde2/" prefix.
     */
    private static TagKey<Biome> biomes(String id) {
        return TagKey.create(Registries.BIOME, Guhs.id("einde2/" + id));
    }

    /**
     * Has no instances; everything is accessed statically.
     */
    private Einde2Ids() {
    }
}
