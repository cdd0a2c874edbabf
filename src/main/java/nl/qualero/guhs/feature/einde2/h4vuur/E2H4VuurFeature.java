/*
 * Registers the fire chapter's content with the game: a statue block with its item and block
 * entity, an airship and a fireball entity type, and the chapter's title, clothing sources,
 * network payloads and creative-tab entry. The registers are static fields filled with lazy
 * suppliers at class load; register must run with the mod event bus so they are attached before
 * registration happens, which is also why the item and block-entity suppliers may call
 * BEELD.get(). The title check is E2Verhaal.finaleKlaar.
 */
package nl.qualero.guhs.feature.einde2.h4vuur;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.ResolvableProfile;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.entity.GuhClothes;
import nl.qualero.guhs.feature.bestaand.Schijn;
import nl.qualero.guhs.feature.einde2.verhaal.E2Verhaal;
import nl.qualero.guhs.feature.kleding.KledingBronnen;
import nl.qualero.guhs.feature.titels.Titels;

/**
 * einde2 — Vuurnatie. Registreert het Beeld van de Guhvatar, het luchtschip en de vuurbal,
 * en de titel en kleding van het hoofdstuk.
 */
public final class E2H4VuurFeature {

    /**
     * All four registers use the guhs namespace, so every id below becomes guhs:<name>.
     */
    public static final DeferredRegister.Blocks BLOCKS =
        DeferredRegister.createBlocks("guhs");
    public static final DeferredRegister.Items ITEMS =
        DeferredRegister.createItems("guhs");
    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES =
        DeferredRegister.create(Registries.ENTITY_TYPE, "guhs");
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
        DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "guhs");

    /** Id van de titel van dit hoofdstuk. */
    public static final String TITEL = "guhvatar";

    /**
     * Hardness 1.5 and blast resistance 6.0 with stone sounds; noOcclusion keeps the statue from
     * hiding the faces of neighbouring blocks.
     */
    public static final DeferredBlock<GuhvatarBeeldBlock> BEELD = BLOCKS.registerBlock(
        "guhvatar_beeld",
        GuhvatarBeeldBlock::new,
        () -> BlockBehaviour.Properties.of()
            .mapColor(MapColor.QUARTZ)
            .strength(1.5F, 6.0F)
            .sound(SoundType.STONE)
            .noOcclusion());

    /**
     * Shares the block's id; the lambda resolves BEELD only when the item is built, after the
     * block exists. It stacks to 1, has epic rarity and takes its name from the block's
     * description key.
     */
    public static final DeferredItem<BeeldItem> BEELD_ITEM = ITEMS.registerItem(
        "guhvatar_beeld",
        properties -> new BeeldItem(BEELD.get(), properties),
        () -> new Item.Properties().stacksTo(1).rarity(Rarity.EPIC).useBlockDescriptionPrefix());

    /**
     * The block entity type is valid only on the statue block.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<GuhvatarBeeldBlockEntity>> BEELD_BE =
        BLOCK_ENTITIES.register("guhvatar_beeld",
            () -> new BlockEntityType<>(GuhvatarBeeldBlockEntity::new, BEELD.get()));

    /** Het luchtschip: brandwerend, niet opgeslagen en niet op te roepen. */
    public static final DeferredHolder<EntityType<?>, EntityType<LuchtschipEntity>> LUCHTSCHIP =
        ENTITY_TYPES.register("einde2_h4_vuur_luchtschip",
            () -> EntityType.Builder.of(LuchtschipEntity::new, MobCategory.MISC)
                .sized(4.0F, 3.0F)
                .fireImmune()
                .noSave()
                .noSummon()
                .clientTrackingRange(16)
                .updateInterval(2)
                .build(ResourceKey.create(Registries.ENTITY_TYPE, Guhs.id("einde2_h4_vuur_luchtschip"))));

    /** De vuurbal: brandwerend, niet opgeslagen en niet op te roepen. */
    public static final DeferredHolder<EntityType<?>, EntityType<VuurbalEntity>> VUURBAL =
        ENTITY_TYPES.register("einde2_h4_vuur_vuurbal",
            () -> EntityType.Builder.<VuurbalEntity>of(VuurbalEntity::new, MobCategory.MISC)
                .sized(0.8F, 0.8F)
                .fireImmune()
                .noSave()
                .noSummon()
                .clientTrackingRange(8)
                .updateInterval(1)
                .build(ResourceKey.create(Registries.ENTITY_TYPE, Guhs.id("einde2_h4_vuur_vuurbal"))));

    /**
     * The deferred registers are attached to the bus first, then the chapter's own hooks run, with
     * Beeld::vul handed to Schijn as a callback.
     */
    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        ENTITY_TYPES.register(modBus);
        BLOCK_ENTITIES.register(modBus);
        E2H4Vuur.register();
        Schijn.registreer(Beeld::vul);

        // De speler draagt de titel zodra de finale klaar is.
        Titels.registreer(new Titels.Titel(TITEL, "gui.guhs.titel.guhvatar",
            ChatFormatting.GOLD, "guhs:guhvatar_beeld",
            E2Verhaal::finaleKlaar));

        // Both outfits are tied to the source id einde2_h4_vuur.
        KledingBronnen.bron(GuhClothes.VUURNATIE_VERMOMMING, "einde2_h4_vuur");
        KledingBronnen.bron(GuhClothes.ZUKA_LITTEKEN, "einde2_h4_vuur");
    }

    public static void payloads(PayloadRegistrar registrar) {
        // Look's messages are the only payloads this feature registers.
        Look.register(registrar);
    }

    public static void creative(Consumer<ItemStack> output) {
        // The creative stack carries no profile, so its tooltip shows only the lore line.
        output.accept(new ItemStack(BEELD_ITEM.get()));
    }

    /** Blokitem van het beeld; de tooltip noemt de naam uit het profiel, als die er is. */
    public static class BeeldItem extends BlockItem {

        public BeeldItem(GuhvatarBeeldBlock block, Properties properties) {
            super(block, properties);
        }

        @Override
        public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
                                    Consumer<Component> tooltip, TooltipFlag flag) {
            // A stack without a PROFILE component, or with a profile that has no name, shows only
            // the gray lore line; with a name, a gold line naming it comes first.
            ResolvableProfile profiel = stack.get(DataComponents.PROFILE);
            String naam = profiel == null ? null : profiel.name().orElse(null);
            if (naam != null) {
                tooltip.accept(Component.translatable("item.guhs.guhvatar_beeld.van", naam)
                    .withStyle(ChatFormatting.GOLD));
            }
            tooltip.accept(Component.translatable("item.guhs.guhvatar_beeld.lore")
                .withStyle(ChatFormatting.GRAY));
        }
    }

    private E2H4VuurFeature() {}
}
