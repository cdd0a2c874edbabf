/*
 * Declares four deferred registers (items, entity types, menus, sound events) under the "guhs"
 * namespace and queues the boat and balloon entities, three single-stack items, the yard menu type
 * and six sounds on them. The entries are queued while the static fields initialise, but they only
 * exist once register(modBus) has attached each register to the mod bus. The command listener also
 * goes on there, on the game bus. Other code calls payloads to wire up the menu's network payloads
 * and creative to list the items in a tab.
 */
package nl.qualero.guhs.feature.einde2.vetbootje;

import java.util.function.Consumer;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.Guhs;

/**
 * Einde 2 — <em>Het Vetbootje</em>: de registraties, de creative-tab en de wiring voor de
 * boot, de heteluchtballon en het werf-menu.
 */
public final class E2VetbootjeFeature {

    // Registers.
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("guhs");
    /**
     * Both entity holders below are queued on this register.
     */
    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "guhs");
    /**
     * Menu types need their own register; the yard menu below is the only entry.
     */
    public static final DeferredRegister<MenuType<?>> MENUS =
            DeferredRegister.create(Registries.MENU, "guhs");
    public static final DeferredRegister<SoundEvent> SOUNDS =
            DeferredRegister.create(Registries.SOUND_EVENT, "guhs");

    // ── Entiteiten ──

    public static final DeferredHolder<EntityType<?>, EntityType<VetbootjeEntity>> VETBOOTJE =
            ENTITY_TYPES.register("vetbootje", () -> EntityType.Builder
                    .of(VetbootjeEntity::new, MobCategory.MISC)
                    .sized(1.6F, 0.9F)
                    .eyeHeight(0.5F)
                    // Verbrandt nooit.
                    .fireImmune()
                    .clientTrackingRange(10)
                    .updateInterval(3)
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, Guhs.id("vetbootje"))));

    /**
     * Compared with the boat, the balloon is narrower (1.3 vs 1.6) but taller (1.1 vs 0.9). Its
     * tracking range is 12 instead of 10, with the same 3-tick update interval.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<HeteluchtballonEntity>> HETELUCHTBALLON =
            ENTITY_TYPES.register("heteluchtballon", () -> EntityType.Builder
                    .of(HeteluchtballonEntity::new, MobCategory.MISC)
                    .sized(1.3F, 1.1F)
                    .eyeHeight(0.6F)
                    .fireImmune()
                    .clientTrackingRange(12)
                    .updateInterval(3)
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, Guhs.id("heteluchtballon"))));

    // ── Items ──

    public static final DeferredItem<VetbootjeItems.Vetfluitje> VETBOOTJE_FLUITJE =
            ITEMS.registerItem("vetbootje_fluitje", VetbootjeItems.Vetfluitje::new,
                    () -> new Item.Properties().stacksTo(1));

    public static final DeferredItem<VetbootjeItems.Werfboekje> VETBOOTJE_WERFBOEKJE =
            ITEMS.registerItem("vetbootje_werfboekje", VetbootjeItems.Werfboekje::new,
                    () -> new Item.Properties().stacksTo(1));

    /**
     * A stack limit of 1 keeps each balloon stack separate, which the owner and number that
     * Heteluchtballon.stapel writes into the stack's custom data rely on.
     */
    public static final DeferredItem<VetbootjeItems.Ballon> HETELUCHTBALLON_ITEM =
            ITEMS.registerItem("heteluchtballon", VetbootjeItems.Ballon::new,
                    () -> new Item.Properties().stacksTo(1).rarity(Rarity.RARE));

    // ── Menu ──

    public static final DeferredHolder<MenuType<?>, MenuType<WerfMenu>> WERF_MENU =
            MENUS.register("einde2_vetbootje_werf",
                    () -> IMenuTypeExtension.create(WerfMenu::client));

    // ── Geluiden ──

    public static final DeferredHolder<SoundEvent, SoundEvent> FLUITJE = sound("einde2_vetbootje.fluitje");
    /**
     * Each sound goes through the sound helper below, so the dotted name serves as both registry
     * name and sound location.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> AANKOMST = sound("einde2_vetbootje.aankomst");
    public static final DeferredHolder<SoundEvent, SoundEvent> KRAAK = sound("einde2_vetbootje.kraak");
    public static final DeferredHolder<SoundEvent, SoundEvent> VERF = sound("einde2_vetbootje.verf");
    public static final DeferredHolder<SoundEvent, SoundEvent> BRANDER = sound("einde2_vetbootje.brander");
    public static final DeferredHolder<SoundEvent, SoundEvent> VOUW = sound("einde2_vetbootje.vouw");

    /**
     * Registers a variable-range sound, whose audible distance grows with the volume it is played
     * at, using the same name for the entry and for the location from Guhs.id.
     */
    private static DeferredHolder<SoundEvent, SoundEvent> sound(String name) {
        return SOUNDS.register(name,
                () -> SoundEvent.createVariableRangeEvent(Guhs.id(name)));
    }

    /**
     * Must run during mod setup so all four registers see their registration events; until then
     * every holder is still unbound.
     */
    public static void register(IEventBus modBus) {
        ITEMS.register(modBus);
        ENTITY_TYPES.register(modBus);
        MENUS.register(modBus);
        SOUNDS.register(modBus);

        // Het vetbootje-commando.
        NeoForge.EVENT_BUS.addListener(VetbootjeCommando::register);
    }

    /** De payloads van dit einde. */
    public static void payloads(PayloadRegistrar registrar) {
        // The menu class registers its own payloads; this only forwards the registrar.
        WerfMenu.register(registrar);
    }

    /** De items van dit einde in de Guhs-creative-tab. */
    public static void creative(Consumer<ItemStack> output) {
        // Calling get() on an unbound holder fails, so this must only run after registration.
        output.accept(new ItemStack(VETBOOTJE_FLUITJE.get()));
        output.accept(new ItemStack(VETBOOTJE_WERFBOEKJE.get()));
        output.accept(new ItemStack(HETELUCHTBALLON_ITEM.get()));
    }

    /**
     * Only static members, so instances are blocked.
     */
    private E2VetbootjeFeature() {
    }
}
