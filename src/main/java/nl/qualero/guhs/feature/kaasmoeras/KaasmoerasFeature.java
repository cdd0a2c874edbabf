/*
 * Registers the kaasmoeras content: the kikkerguh and kaasmot entity types, built on the shared
 * Landdiertje and Vogeltje classes, plus the kaasmodder block and its item. register attaches the
 * three deferred registers to the mod bus. It also adds a listener that supplies each entity
 * type's attribute set, which the game requires for these mob types. creative adds only the
 * kaasmodder item; neither entity type gets an item here.
 */
package nl.qualero.guhs.feature.kaasmoeras;

import java.util.function.Consumer;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.landdiertjes.Landdiertje;
import nl.qualero.guhs.feature.vogels.Vogeltje;

/**
 * Ingangspunt van het kaasmoeras: de kaasmodder, de kikkerguh en de kaasmot.
 */
public final class KaasmoerasFeature {

    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES = DeferredRegister.create(Registries.ENTITY_TYPE, "guhs");
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("guhs");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("guhs");

    /**
     * Kikkerguh is a CREATURE-category Landdiertje, 0.5 wide and 0.4 high, tracked by clients
     * within 8 chunks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<Landdiertje>> KIKKERGUH =
            ENTITY_TYPES.register("kikkerguh", () -> EntityType.Builder.<Landdiertje>of(Landdiertje::new, MobCategory.CREATURE)
                    .sized(0.5F, 0.4F).clientTrackingRange(8)
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, Guhs.id("kikkerguh"))));

    /**
     * Kaasmot is an AMBIENT-category Vogeltje with a 0.3 by 0.3 hitbox and the same tracking
     * range.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<Vogeltje>> KAASMOT =
            ENTITY_TYPES.register("kaasmot", () -> EntityType.Builder.<Vogeltje>of(Vogeltje::new, MobCategory.AMBIENT)
                    .sized(0.3F, 0.3F).clientTrackingRange(8)
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, Guhs.id("kaasmot"))));

    public static final DeferredBlock<Block> KAASMODDER = BLOCKS.registerBlock("kaasmodder", Block::new,
            () -> BlockBehaviour.Properties.of().strength(0.5F).sound(SoundType.MUD).speedFactor(0.6F));

    public static final DeferredItem<BlockItem> KAASMODDER_ITEM = ITEMS.registerSimpleBlockItem(KAASMODDER);

    private KaasmoerasFeature() {}

    public static void register(IEventBus modBus) {
        ENTITY_TYPES.register(modBus);
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        // The attribute event fires after registration, so calling get() on the holders is valid
        // inside this listener.
        modBus.addListener((EntityAttributeCreationEvent e) -> {
            e.put(KIKKERGUH.get(), Landdiertje.createAttributes().build());
            // Vogeltje's attribute builder takes a double, here 2.0 for the kaasmot, while
            // Landdiertje's takes none.
            e.put(KAASMOT.get(), Vogeltje.createAttributes(2.0).build());
        });
    }

    /** No payload types of its own. */
    public static void payloads(PayloadRegistrar registrar) {
    }

    public static void creative(Consumer<ItemStack> output) {
        output.accept(new ItemStack(KAASMODDER_ITEM.get()));
    }
}
