/*
 * Registers the zone-2 quest and find items under the guhs namespace. Through register it also
 * hooks the zone-2 NPC, story, hook, role and command code into mod and game events. Item
 * suppliers run later, at registry time, and the area table from Z2NpcPlekken is copied into
 * Gebieden once the server has started.
 */
package nl.qualero.guhs.feature.vadsrijk.zone2.npc;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.component.Consumables;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.feature.vadsrijk.kern.Gebieden;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcRegistry;
import nl.qualero.guhs.feature.vadsrijk.questlopen.QlHaken;
import nl.qualero.guhs.world.TikWacht;

/** Zone-2-quest-items en de koppeling van de zone-2-NPC-systemen. */
public final class Z2NpcRegistry {

    public static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("guhs");
    /**
     * Keyed by short id: wantje, for example, is registered as vr_z2_npc_wantje. The six find
     * items below are registered but not kept in this map.
     */
    public static final Map<String, DeferredItem<Item>> QUEST_ITEMS = new LinkedHashMap<>();
    static {
        for (String id : new String[]{
                "galmscherf", "wantje", "kandijkristal", "sneeuwbal",
                "gloeikristal", "tandwiel", "boorbeitel", "ijsbloem",
                "ijsvis", "wolpluk", "hartsplinter", "drakensplinter"}) {
            QUEST_ITEMS.put(id, ITEMS.registerSimpleItem("vr_z2_npc_" + id,
                    () -> NpcRegistry.metLore(new Item.Properties().stacksTo(64),
                            id, "vr_z2_npc_", "drakensplinter")));
        }
        // Chocomelk is drinkbaar en altijd te consumeren.
        QUEST_ITEMS.put("chocomelk", ITEMS.registerSimpleItem("vr_z2_npc_chocomelk",
                () -> new Item.Properties().stacksTo(16)
                        .food(new FoodProperties.Builder()
                                        .nutrition(4).saturationModifier(0.6f).alwaysEdible().build(),
                                Consumables.defaultDrink().build())));
        // Vondst-items zonder extra eigenschappen.
        for (String id : new String[]{"olievlek", "bouwtekening", "boorgat", "prullenbak", "spleet", "wolfje"}) {
            // The returned handle is dropped, so these items can be reached only by registry name,
            // for example vr_vondst_spleet.
            ITEMS.registerSimpleItem("vr_vondst_" + id);
        }
    }

    private Z2NpcRegistry() {}

    public static void register(IEventBus modBus) {
        // Binds the deferred items to the mod bus. This has to happen during mod construction,
        // before the item registry event fires, or none of the items above are registered.
        ITEMS.register(modBus);
        Z2Npcs.init();
        Z2Verhaal.init();
        Z2Haken.registreer();
        QlHaken.SCENE.add((Predicate<ServerPlayer>) Z2Verhaal::bezig);
        // On each of these ticks the hooks run before the story.
        TikWacht.post("Z2NpcRegistry:50", e -> { Z2Haken.tick(e.getServer()); Z2Verhaal.tick(e.getServer()); });
        // LOW priority makes this listener run after normal-priority ServerStartedEvent listeners.
        // Roles are linked first, then the areas are added.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOW, (ServerStartedEvent e) -> {
                    Z2Rollen.koppel();
                    gebieden();
                });
        NeoForge.EVENT_BUS.addListener((RegisterCommandsEvent e) -> Z2Commando.register(e));
    }

    /** Voegt elk zone-2-gebied dat nog niet bekend is vooraan toe aan {@link Gebieden}. */
    static void gebieden() {
        for (Z2NpcPlekken.Gebied g : Z2NpcPlekken.GEBIEDEN) {
            // Ids that Gebieden.van already finds are skipped, so an existing definition is kept
            // rather than replaced. The record fields go through in constructor order, so for
            // example z2_kandijkom arrives with x 554 to 854, z -1206 to -906 and levels 20 to 35.
            if (Gebieden.van(g.id()) == null) {
                Gebieden.voegVooraan(new Gebieden.Gebied(g.id(), g.minX(), g.minZ(), g.maxX(), g.maxZ(),
                        g.minLv(), g.maxLv(), g.stad()));
            }
        }
    }
}
