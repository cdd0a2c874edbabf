/*
 * Registers the zone 8 games' entity types, blocks and lendable items under the "guhs" namespace,
 * then hooks everything to the mod event bus. The registry fields are filled while the class
 * loads, from top to bottom, and a static block then adds a block item for the board and for each
 * decoration block. register(modBus) attaches the three deferred registers and supplies attributes
 * for the taartridder. It then runs the init of each game module in a fixed order. payloads hands
 * the network registrar on to SpelPayloads.
 */
package nl.qualero.guhs.feature.vadsrijk.zone8.spelen;

import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemUseAnimation;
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
import nl.qualero.guhs.feature.vadsrijk.economie.DecoBlock;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.beker.BekerNpcs;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.beker.Kraam;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.beker.SpelBord;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.beker.Vierkamp;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.kern.LeenItem;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.kern.SpelPayloads;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.kern.SpelProp;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.kern.Z8SpelKern;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.pension.Pension;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.schieten.Schieten;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.taart.Taart;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.taart.Taartridder;

/**
 * Registreert de entiteiten, blokken en leen-voorwerpen van de spelen in zone 8.
 */
public final class Z8SpelenRegistry {
  /**
   * The three registers must stay declared above every field that calls leen or deco, because
   * static fields initialise in declaration order and those helpers use ITEMS and BLOCKS.
   */
  public static final DeferredRegister<EntityType<?>> ENTITIES = DeferredRegister.create(Registries.ENTITY_TYPE, "guhs");
  public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("guhs");
  public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("guhs");

  /** De spelprop. */
  public static final DeferredHolder<EntityType<?>, EntityType<SpelProp>> PROP = ENTITIES.register("vr_z8_spelprop", () ->
      EntityType.Builder.of(SpelProp::new, MobCategory.MISC)
          .sized(0.8F, 0.8F).noSave().noSummon().fireImmune().clientTrackingRange(8).updateInterval(1)
          .build(ResourceKey.create(Registries.ENTITY_TYPE, Guhs.id("vr_z8_spelprop"))));

  /** De taartridder. */
  public static final DeferredHolder<EntityType<?>, EntityType<Taartridder>> TAARTRIDDER = ENTITIES.register("vr_z8_taartridder", () ->
      EntityType.Builder.of(Taartridder::new, MobCategory.MISC)
          .sized(0.9F, 0.9F).eyeHeight(0.6F).noSave().noSummon().fireImmune().clientTrackingRange(6).updateInterval(2)
          .build(ResourceKey.create(Registries.ENTITY_TYPE, Guhs.id("vr_z8_taartridder"))));

  /** De leen-voorwerpen, elk voor de genoemde spellen. */
  public static final DeferredItem<LeenItem> BOOG =
      leen("vr_z8_leenboog", true, ItemUseAnimation.BOW, "boog");
  /**
   * TAART and BRUIDSTAART pass the same game name "taart" and differ only in their registry id.
   */
  public static final DeferredItem<LeenItem> TAART =
      leen("vr_z8_taart", true, ItemUseAnimation.SPEAR, "taart");
  public static final DeferredItem<LeenItem> BRUIDSTAART =
      leen("vr_z8_bruidstaart", true, ItemUseAnimation.SPEAR, "taart");
  /**
   * The glove is the only lendable item created with houden set to false, and it has no use
   * animation.
   */
  public static final DeferredItem<LeenItem> HANDSCHOEN =
      leen("vr_z8_valkhandschoen", false, ItemUseAnimation.NONE, "valk");
  public static final DeferredItem<LeenItem> STOK =
      leen("vr_z8_marshmallowstok", true, ItemUseAnimation.SPYGLASS, "pension");

  /** Het spelbord. */
  public static final DeferredBlock<SpelBord> BORD = BLOCKS.registerBlock("vr_z8_spelbord", SpelBord::new,
      () -> BlockBehaviour.Properties.of().mapColor(MapColor.WOOD).strength(2.0F).sound(SoundType.WOOD).noOcclusion());

  /** De decoratieblokken, elk met een eigen hoogte van de hitbox. */
  public static final List<DeferredBlock<DecoBlock>> DECO = List.of(
      deco("beker", SoundType.METAL, 10),
      deco("schijf", SoundType.WOOD, 16),
      deco("taart", SoundType.WOOL, 12),
      deco("valk", SoundType.WOOD, 16));

  /** De prijs per [DECO]-blok, in dezelfde volgorde. */
  public static final int[] DECO_PRIJS = { 50, 25, 25, 35 };

  static {
    // blokitems voor het bord en de decoraties
    ITEMS.registerSimpleBlockItem(BORD);
    // The loop sits below DECO, so the list already exists when it runs; each decoration block
    // gets a plain block item with the same id as its block.
    for (DeferredBlock<DecoBlock> blok : DECO) ITEMS.registerSimpleBlockItem(blok);
  }

  /** Een leen-voorwerp dat niet stapelt. */
  private static DeferredItem<LeenItem> leen(String id, boolean houden, ItemUseAnimation houding, String... spelen) {
    // Every lendable item is capped at a stack size of 1; the game names are passed through
    // unchanged to the LeenItem constructor.
    return ITEMS.registerItem(id, p -> new LeenItem(p, houden, houding, spelen), () -> new Item.Properties().stacksTo(1));
  }

  /**
   * The hitbox is a 10 by 10 pixel column centred in the block, from 3 to 13 on x and z, and hoog
   * pixels tall; hoog 10 gives the cup a box 10/16 of a block high, and 16 gives a full-height
   * box.
   */
  private static DeferredBlock<DecoBlock> deco(String id, SoundType geluid, int hoog) {
    return BLOCKS.registerBlock("vr_z8_deco_" + id, p -> new DecoBlock(p, Block.box(3, 0, 3, 13, hoog, 13)),
        () -> BlockBehaviour.Properties.of().mapColor(MapColor.GOLD).strength(0.6F).sound(geluid).noOcclusion());
  }

  /**
   * Only static members are used, so instances are blocked.
   */
  private Z8SpelenRegistry() {}

  /**
   * Must be called once on the mod bus so the registers are attached before the registry events
   * fire.
   */
  public static void register(IEventBus modBus) {
    ENTITIES.register(modBus);
    BLOCKS.register(modBus);
    ITEMS.register(modBus);
    // Only TAARTRIDDER gets an attribute set, the one built by GuhEntity.createAttributes; PROP is
    // given none here.
    modBus.addListener((EntityAttributeCreationEvent e) ->
        e.put(TAARTRIDDER.get(), GuhEntity.createAttributes().build()));
    // The game modules are initialised one after another in this order, after the registrations
    // above.
    Z8SpelKern.init();
    Taart.init();
    Schieten.init();
    Pension.init();
    Vierkamp.init();
    BekerNpcs.init();
    Kraam.init();
    Z8SpelCommando.init();
  }

  /** Meldt de spel-payloads aan. */
  public static void payloads(PayloadRegistrar registrar) {
    // Only delegates to SpelPayloads; the caller supplies the registrar.
    SpelPayloads.register(registrar);
  }
}
