/*
 * Registers this feature's content with NeoForge deferred registers: the Ender Mika, Kaasmijt and
 * Schuilguh entity types, their spawn eggs, two lore items, the schuildoos block with its item,
 * block entity and menu, the hik effect, a particle and the sounds. Fields fill the registers when
 * the class initialises, and register then attaches every register to the mod bus. It also adds
 * listeners for entity attributes, spawn placement and the command, and GuhDex pages. The other
 * entity and item classes read the holders here, such as the sounds, HIK and FLITS.
 */
package nl.qualero.guhs.feature.einde2.mikas;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.SpawnPlacementTypes;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.NoteBlockInstrument;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.entity.GuhVariant;
import nl.qualero.guhs.feature.ring.Ring;
import nl.qualero.guhs.quest.GuhDex;
import nl.qualero.guhs.registry.ModItems;

/**
 * Registreert entiteiten, spawn-eieren, items, schuildoos, effect, geluiden en het commando van deze feature.
 */
public final class E2MikasFeature {

    /**
     * All registers use the guhs namespace. They must stay declared above the holders built on
     * them, because static fields initialise from top to bottom and a register that is still null
     * would fail when the class loads.
     */
    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES = DeferredRegister.create(Registries.ENTITY_TYPE, "guhs");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("guhs");
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("guhs");
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES = DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "guhs");
    public static final DeferredRegister<MenuType<?>> MENUS = DeferredRegister.create(Registries.MENU, "guhs");
    public static final DeferredRegister<MobEffect> EFFECTS = DeferredRegister.create(Registries.MOB_EFFECT, "guhs");
    public static final DeferredRegister<SoundEvent> SOUNDS = DeferredRegister.create(Registries.SOUND_EVENT, "guhs");
    public static final DeferredRegister<ParticleType<?>> PARTICLES = DeferredRegister.create(Registries.PARTICLE_TYPE, "guhs");

    /**
     * Hostile type with a 0.6 wide, 2.9 high hitbox and eyes at 2.6. Clients track it within 10
     * chunks. The key passed to build must name the same id as the registry entry.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<EnderMikaEntity>> ENDER_MIKA =
            ENTITY_TYPES.register("ender_mika", () -> EntityType.Builder.of(EnderMikaEntity::new, MobCategory.MONSTER)
                    .sized(0.6F, 2.9F)
                    .eyeHeight(2.6F)
                    .clientTrackingRange(10)
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, Guhs.id("ender_mika"))));

    /**
     * A small passive creature, 0.35 by 0.3. Its eyes sit at 0.18, inside that box.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<KaasmijtEntity>> KAASMIJT =
            ENTITY_TYPES.register("kaasmijt", () -> EntityType.Builder.of(KaasmijtEntity::new, MobCategory.CREATURE)
                    .sized(0.35F, 0.3F)
                    .eyeHeight(0.18F)
                    .clientTrackingRange(8)
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, Guhs.id("kaasmijt"))));

    public static final DeferredHolder<EntityType<?>, EntityType<SchuilguhEntity>> SCHUILGUH =
            ENTITY_TYPES.register("schuilguh", () -> EntityType.Builder.of(SchuilguhEntity::new, MobCategory.CREATURE)
                    .sized(1.0F, 1.0F)
                    .eyeHeight(0.5F)
                    .clientTrackingRange(10)
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, Guhs.id("schuilguh"))));

    /**
     * Both plain items use Lore, so each needs a translation key ending in ".lore" for its tooltip
     * line.
     */
    public static final DeferredItem<Item> FLITSKRUIMEL = ITEMS.registerItem("flitskruimel", Lore::new, () -> new Item.Properties());

    public static final DeferredItem<Item> DOOSSCHIL = ITEMS.registerItem("doosschil", Lore::new, () -> new Item.Properties());

    public static final DeferredItem<SpawnEggItem> ENDER_MIKA_SPAWN_EGG = ModItems.spawnEgg(ITEMS, "ender_mika_spawn_egg", ENDER_MIKA);

    public static final DeferredItem<SpawnEggItem> KAASMIJT_SPAWN_EGG = ModItems.spawnEgg(ITEMS, "kaasmijt_spawn_egg", KAASMIJT);

    public static final DeferredItem<SpawnEggItem> SCHUILGUH_SPAWN_EGG = ModItems.spawnEgg(ITEMS, "schuilguh_spawn_egg", SCHUILGUH);

    /**
     * noOcclusion keeps the block from hiding the faces of neighbouring blocks. Without it, a
     * model that is not a full cube would show gaps where those faces were culled.
     */
    public static final DeferredBlock<SchuildoosBlock> SCHUILDOOS = BLOCKS.registerBlock("schuildoos", SchuildoosBlock::new,
            () -> BlockBehaviour.Properties.of()
                    .mapColor(MapColor.SAND)
                    .instrument(NoteBlockInstrument.BASS)
                    .strength(1.5F)
                    .sound(SoundType.WOOD)
                    .noOcclusion());

    /**
     * The factory calls SCHUILDOOS.get() only when the item is built. The game fills the block
     * registry before the item registry, so the block exists by then. Stack size is 1, and
     * useBlockDescriptionPrefix makes the item use the block's translation key.
     */
    public static final DeferredItem<SchuildoosItem> SCHUILDOOS_ITEM = ITEMS.registerItem("schuildoos",
            p -> new SchuildoosItem(SCHUILDOOS.get(), p),
            p -> p.stacksTo(1).useBlockDescriptionPrefix());

    /**
     * The block entity type is valid only on the SCHUILDOOS block.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<SchuildoosBlockEntity>> SCHUILDOOS_BE =
            BLOCK_ENTITIES.register("schuildoos", () -> new BlockEntityType<>(SchuildoosBlockEntity::new, SCHUILDOOS.get()));

    /**
     * The client-side factory ignores the extra buffer. Opening this menu therefore relies on no
     * extra data sent from the server.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<SchuildoosMenu>> SCHUILDOOS_MENU =
            MENUS.register("schuildoos", () -> IMenuTypeExtension.create((id, inventory, buf) -> new SchuildoosMenu(id, inventory)));

    /**
     * KaasmijtEntity passes this holder directly to MobEffectInstance.
     */
    public static final DeferredHolder<MobEffect, HikEffect> HIK =
            EFFECTS.register("hik", HikEffect::new);

    public static final DeferredHolder<ParticleType<?>,
            SimpleParticleType> FLITS =
            PARTICLES.register("einde2_mikas_flits",
                    () -> new SimpleParticleType(false));

    /**
     * Registers a sound whose location comes from Guhs.id with the same name as the registry
     * entry. A variable-range event has a hearing range that grows with the volume it is played
     * at.
     */
    private static DeferredHolder<SoundEvent, SoundEvent> sound(String naam) {
        return SOUNDS.register(naam, () -> SoundEvent.createVariableRangeEvent(Guhs.id(naam)));
    }

    public static final DeferredHolder<SoundEvent, SoundEvent> ENDER_FLITS = sound("einde2_mikas.ender_mika.flits");
    public static final DeferredHolder<SoundEvent, SoundEvent> ENDER_JAT = sound("einde2_mikas.ender_mika.jat");
    public static final DeferredHolder<SoundEvent, SoundEvent> ENDER_BETRAPT = sound("einde2_mikas.ender_mika.betrapt");
    public static final DeferredHolder<SoundEvent, SoundEvent> ENDER_ZWIJMEL = sound("einde2_mikas.ender_mika.zwijmel");
    public static final DeferredHolder<SoundEvent, SoundEvent> MIJT_PIEP = sound("einde2_mikas.kaasmijt.piep");
    public static final DeferredHolder<SoundEvent, SoundEvent> MIJT_KIETEL = sound("einde2_mikas.kaasmijt.kietel");
    public static final DeferredHolder<SoundEvent, SoundEvent> MIJT_PLOP = sound("einde2_mikas.kaasmijt.plop");
    public static final DeferredHolder<SoundEvent, SoundEvent> HIK_GELUID = sound("einde2_mikas.hik");
    public static final DeferredHolder<SoundEvent, SoundEvent> SCHUIL_OPEN = sound("einde2_mikas.schuilguh.open");
    public static final DeferredHolder<SoundEvent, SoundEvent> SCHUIL_DICHT = sound("einde2_mikas.schuilguh.dicht");
    public static final DeferredHolder<SoundEvent, SoundEvent> SCHUIL_KUSJE = sound("einde2_mikas.schuilguh.kusje");
    public static final DeferredHolder<SoundEvent, SoundEvent> SCHUIL_SCHIL = sound("einde2_mikas.schuilguh.schil");
    public static final DeferredHolder<SoundEvent, SoundEvent> DOOS_OPEN = sound("einde2_mikas.schuildoos.open");
    public static final DeferredHolder<SoundEvent, SoundEvent> DOOS_DICHT = sound("einde2_mikas.schuildoos.dicht");

    private E2MikasFeature() {
    }

    /**
     * All eight registers must be attached before the registry events fire. A register that is
     * never attached leaves its holders unresolved, and any get() on them fails.
     */
    public static void register(IEventBus modBus) {
        ENTITY_TYPES.register(modBus);
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        BLOCK_ENTITIES.register(modBus);
        MENUS.register(modBus);
        EFFECTS.register(modBus);
        SOUNDS.register(modBus);
        PARTICLES.register(modBus);

        // Spelers voor wie de ring geldt, laat de Ender Mika met rust.
        EnderMikaEntity.LAAT_MET_RUST.add(Ring::onzichtbaarVoorMikas);

        // Every living entity type needs an attribute map, or creating an entity of that type
        // fails. The Ender Mika uses its own builder instead of createAttributes.
        modBus.addListener((EntityAttributeCreationEvent event) -> {
            event.put(ENDER_MIKA.get(), EnderMikaEntity.createEnderAttributes().build());
            event.put(KAASMIJT.get(), KaasmijtEntity.createAttributes().build());
            event.put(SCHUILGUH.get(), SchuilguhEntity.createAttributes().build());
        });
        // REPLACE overrides any placement already registered for this type. Candidate spots lie on
        // the MOTION_BLOCKING_NO_LEAVES heightmap surface, and checkEnderSpawnRules decides for
        // each spot.
        modBus.addListener((RegisterSpawnPlacementsEvent event) -> event.register(ENDER_MIKA.get(),
                SpawnPlacementTypes.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                EnderMikaEntity::checkEnderSpawnRules, RegisterSpawnPlacementsEvent.Operation.REPLACE));

        // The command listener goes on the game bus, not the mod bus, because command registration
        // events fire there.
        NeoForge.EVENT_BUS.addListener(E2MikasCommando::register);

        GuhDex.creaturePage(GuhVariant.ENDER_MIKA, ENDER_MIKA, 8.0);
        GuhDex.creaturePage(GuhVariant.KAASMIJT, KAASMIJT);
        GuhDex.creaturePage(GuhVariant.SCHUILGUH, SCHUILGUH);
    }

    public static void payloads(PayloadRegistrar registrar) {
        // Deze feature voegt geen eigen payloads toe.
    }

    /**
     * Stacks appear in the creative tab in this order.
     */
    public static void creative(Consumer<ItemStack> output) {
        output.accept(new ItemStack(FLITSKRUIMEL.get()));
        output.accept(new ItemStack(DOOSSCHIL.get()));
        output.accept(new ItemStack(SCHUILDOOS_ITEM.get()));
        output.accept(new ItemStack(ENDER_MIKA_SPAWN_EGG.get()));
        output.accept(new ItemStack(KAASMIJT_SPAWN_EGG.get()));
        output.accept(new ItemStack(SCHUILGUH_SPAWN_EGG.get()));
    }

    /**
     * Item met een lore-regel in de tooltip.
     */
    static class Lore extends Item {

        Lore(Properties properties) {
            super(properties);
        }

        @Override
        public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
                                     Consumer<Component> tooltip, TooltipFlag flag) {
            // The key is the item's description id plus ".lore". For example, flitskruimel's
            // "item.guhs.flitskruimel" becomes "item.guhs.flitskruimel.lore", shown in gray.
            tooltip.accept(Component.translatable(getDescriptionId() + ".lore").withStyle(ChatFormatting.GRAY));
        }
    }
}
