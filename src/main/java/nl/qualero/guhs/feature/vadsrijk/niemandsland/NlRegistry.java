/*
 * Registers the Niemandsland content at mod start. Three plain items go on the "guhs" item
 * register, and register() then attaches that register to the mod bus, sets up NPCs and hooks,
 * fills the Niemandsland book and posts a per-tick call to NlHaken. The book entries read their
 * positions from NlPlekken through lambdas passed to NiemandslandBoek.
 */
package nl.qualero.guhs.feature.vadsrijk.niemandsland;

import java.util.List;

import net.minecraft.world.item.Item;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.feature.vadsrijk.voltooiing.NiemandslandBoek;
import nl.qualero.guhs.feature.vadsrijk.voltooiing.ZoneBoeken;
import nl.qualero.guhs.feature.vadsrijk.wereld.WereldPlekken;
import nl.qualero.guhs.world.TikWacht;

/**
 * Registratie van het Niemandsland: items, NPC's, haken, de tik en de boek-pagina's.
 */
public final class NlRegistry {

    private NlRegistry() {}

    /**
     * Equal to the 20_000L literals that boek() passes for pages 6, 7 and 8.
     */
    static final long BELONING = 20_000L;

    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("guhs");

    static {
        // The static block runs when the class is first used, so these items are on ITEMS before
        // register() hands it to the mod bus.
        for (String id : List.of("vr_nl_dobber", "vr_nl_veertje", "vr_nl_bloemetjes")) {
            ITEMS.registerSimpleItem(id, () -> new Item.Properties());
        }
    }

    public static void register(IEventBus modBus) {
        ITEMS.register(modBus);
        NlNpcs.init();
        NlHaken.registreer();
        boek();
        // The hook is posted under the name "NlRegistry:tick" and passes the event's server to
        // NlHaken.tick.
        TikWacht.post("NlRegistry:tick", e -> NlHaken.tick(e.getServer()));
    }

    /**
     * Vult het Niemandslandboek: pagina's, quests, uitkijkpunten, kampvuren, knuffels,
     * grenspalen en plekjes.
     */
    private static void boek() {
        // pagina 6/7/8, elk met dezelfde beloning
        NiemandslandBoek.pagina(6, 20_000L);
        NiemandslandBoek.pagina(7, 20_000L);
        NiemandslandBoek.pagina(8, 20_000L);
        // de quests van het Niemandsland, met de plek van hun gever
        NiemandslandBoek.quests(
            id -> id.startsWith("z7_nl_"), q -> NlPlekken.NPC.get(q.gever()));
        // Each lookout id is paired with its POI position, and poi() returns null for an id that
        // has no "poi:" entry in ALLE.
        NiemandslandBoek.bron("uitkijk",
            "vadsrijk.voltooiing.cat.uitkijk", "minecraft:spyglass", () ->
                ZoneBoeken.uitkijken(
                    NlPlekken.UITKIJK_IDS.stream().map(id ->
                        new WereldPlekken.Uitkijk(id, NlPlekken.poi(id))).toList(), List.of()));
        // Gives one entry per campfire in KAMPVUREN order, each with its own key, for example
        // "vadsrijk.voltooiing.nl.vuur.nl_kampvuur_oostweg".
        NiemandslandBoek.bron("kampvuur",
            "vadsrijk.voltooiing.cat.kampvuur", "minecraft:campfire", () ->
                NlPlekken.KAMPVUREN.entrySet().stream().map(e ->
                    ZoneBoeken.kampvuur(e.getValue(),
                        "vadsrijk.voltooiing.nl.vuur." + e.getKey())).toList());
        // KNUFFEL only holds what the "knuffel:" keys in ALLE put there, which at present is
        // knuffel_kar.
        NiemandslandBoek.bron("knuffel",
            "vadsrijk.voltooiing.cat.knuffel", "minecraft:pink_wool", () ->
                ZoneBoeken.geheimen("nl_knuffels", NlPlekken.KNUFFEL,
                    "vadsrijk.nlleven.knuffel.", List.of()));
        // Border posts and named spots share the prefix "vadsrijk.voltooiing.nl." and differ only
        // in category, icon and map.
        NiemandslandBoek.plekjes(
            "grenspaal", "vadsrijk.voltooiing.cat.grenspaal",
            "minecraft:chiseled_polished_blackstone", "vadsrijk.voltooiing.nl.",
            NlPlekken.GRENSPALEN);
        NiemandslandBoek.plekjes(
            "plekje", "vadsrijk.voltooiing.cat.plekje", "minecraft:oak_sign",
            "vadsrijk.voltooiing.nl.", NlPlekken.PLEKJES);
    }
}
