/*
 * Registers the Guheinde content under the guhs namespace: the kaaskorst block and item, two more
 * items, and six entity types. Three of the entity types are living, and three use the vanilla
 * crystal, eye and snowball classes. register attaches the three deferred registers to the mod
 * bus, hooks MagereCellen.klik onto the game bus and supplies attributes for the living types. It
 * must run during mod start-up, and the holders resolve with get only after the registries are
 * built.
 */
package nl.qualero.guhs.feature.guheinde;

import java.util.function.Consumer;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.boss.enderdragon.EndCrystal;
import net.minecraft.world.entity.projectile.EyeOfEnder;
import net.minecraft.world.entity.projectile.throwableitemprojectile.Snowball;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.entity.GuhEntity;
import nl.qualero.guhs.entity.MikaEntity;

/**
 * Ingangspunt van het Guheinde: de sleutel van zijn dimensie (de dimensie zelf staat in de data),
 * de kaaskorst, de guhvleugels, het Oog van Vadsig, en zijn wezens: de Opper-Mika, de hongerige
 * enderguh, het Mika-larfje, het knabbelkristal, en de ogen en vetballen die gegooid worden.
 */
public final class GuheindeFeature {

    /** De dimensie van het Guheinde. */
    public static final ResourceKey<Level> GUHEINDE = ResourceKey.create(Registries.DIMENSION, Guhs.id("guheinde"));

    /**
     * Several features create their own guhs registers for the same registries, so entry names
     * must be unique across all of them.
     */
    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES = DeferredRegister.create(Registries.ENTITY_TYPE, "guhs");
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("guhs");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("guhs");

    /**
     * Hardness is 3 and blast resistance is 9. requiresCorrectToolForDrops means the block drops
     * nothing when mined without a suitable tool.
     */
    public static final DeferredBlock<Block> KAASKORST = BLOCKS.registerBlock("kaaskorst", Block::new,
            () -> BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_YELLOW).strength(3.0F, 9.0F)
                    .sound(SoundType.STONE).requiresCorrectToolForDrops());
    /**
     * This is declared after KAASKORST because static fields initialise in order; the item takes
     * the block's name.
     */
    public static final DeferredItem<BlockItem> KAASKORST_ITEM = ITEMS.registerSimpleBlockItem(KAASKORST);

    /**
     * Stacks to one and shows the epic rarity colour.
     */
    public static final DeferredItem<Item> GUHVLEUGELS = ITEMS.registerItem("guhvleugels", Item::new,
            () -> new Item.Properties().stacksTo(1).rarity(Rarity.EPIC));
    public static final DeferredItem<Item> OOG_VAN_VADSIG = ITEMS.registerItem("oog_van_vadsig", Item::new,
            () -> new Item.Properties().rarity(Rarity.RARE));

    /**
     * The Opper-Mika and the larfje share MikaEntity and its attributes. Only their size and their
     * tracking range (10 and 8 chunks) differ.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<MikaEntity>> OPPER_MIKA =
            ENTITY_TYPES.register("opper_mika", () -> EntityType.Builder.of(MikaEntity::new, MobCategory.MONSTER)
                    .sized(0.9F, 2.4F).clientTrackingRange(10)
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, Guhs.id("opper_mika"))));
    public static final DeferredHolder<EntityType<?>, EntityType<MikaEntity>> MIKA_LARFJE =
            ENTITY_TYPES.register("mika_larfje", () -> EntityType.Builder.of(MikaEntity::new, MobCategory.MONSTER)
                    .sized(0.4F, 0.3F).clientTrackingRange(8)
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, Guhs.id("mika_larfje"))));
    /**
     * The hungry enderguh is registered as a creature, not a monster, using GuhEntity with
     * player-sized dimensions.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<GuhEntity>> HONGERIGE_ENDERGUH =
            ENTITY_TYPES.register("hongerige_enderguh", () -> EntityType.Builder.of(GuhEntity::new, MobCategory.CREATURE)
                    .sized(0.6F, 1.8F).clientTrackingRange(10)
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, Guhs.id("hongerige_enderguh"))));
    /**
     * The explicit type argument fixes the builder to EndCrystal. This type and the two below are
     * not living entities, so they get no attributes.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<EndCrystal>> KNABBELKRISTAL_ENTITY =
            ENTITY_TYPES.register("knabbelkristal", () -> EntityType.Builder.<EndCrystal>of(EndCrystal::new, MobCategory.MISC)
                    .sized(2.0F, 2.0F).clientTrackingRange(16)
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, Guhs.id("knabbelkristal"))));
    public static final DeferredHolder<EntityType<?>, EntityType<EyeOfEnder>> OOG_ENTITY =
            ENTITY_TYPES.register("oog", () -> EntityType.Builder.<EyeOfEnder>of(EyeOfEnder::new, MobCategory.MISC)
                    .sized(0.25F, 0.25F).clientTrackingRange(4)
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, Guhs.id("oog"))));
    public static final DeferredHolder<EntityType<?>, EntityType<Snowball>> MIKA_VETBAL =
            ENTITY_TYPES.register("mika_vetbal", () -> EntityType.Builder.<Snowball>of(Snowball::new, MobCategory.MISC)
                    .sized(0.3F, 0.3F).clientTrackingRange(4)
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, Guhs.id("mika_vetbal"))));

    private GuheindeFeature() {}

    /** Is deze wereld het Guheinde? */
    public static boolean isGuheinde(Level level) {
        // Identity comparison works because ResourceKey.create returns one shared instance per
        // registry and id.
        return level.dimension() == GUHEINDE;
    }

    public static void register(IEventBus modBus) {
        ENTITY_TYPES.register(modBus);
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        // MagereCellen.klik is registered on the game event bus, not the mod bus, so it receives
        // in-game events.
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(MagereCellen::klik);
        // Without these entries the three living types could not be spawned. The same
        // createAttributes result is built separately for each Mika type.
        modBus.addListener((EntityAttributeCreationEvent e) -> {
            e.put(OPPER_MIKA.get(), MikaEntity.createAttributes().build());
            e.put(MIKA_LARFJE.get(), MikaEntity.createAttributes().build());
            e.put(HONGERIGE_ENDERGUH.get(), GuhEntity.createAttributes().build());
        });
    }

    /** No payload types of its own. */
    public static void payloads(PayloadRegistrar registrar) {
    }

    public static void creative(Consumer<ItemStack> output) {
        // Only the three items go to the creative tab; the entity types add no spawn eggs here.
        output.accept(new ItemStack(KAASKORST_ITEM.get()));
        output.accept(new ItemStack(GUHVLEUGELS.get()));
        output.accept(new ItemStack(OOG_VAN_VADSIG.get()));
    }
}
