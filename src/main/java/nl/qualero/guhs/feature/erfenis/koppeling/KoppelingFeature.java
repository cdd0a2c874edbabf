/*
 * Declares the blocks, items, block entities and menu type of this feature in the "guhs" namespace
 * through four DeferredRegisters, and wires them up in register. That method attaches the
 * registers and the capability and payload listeners to the mod bus, adds command and join
 * listeners to the NeoForge game bus, and hands three tick methods to TikWacht. The capability
 * hook exposes the Leverkist block entity's container as an item handler and the Dorpszender block
 * entity as its own VadsKracht.KNOOP capability.
 */
package nl.qualero.guhs.feature.erfenis.koppeling;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.DoubleHighBlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.transfer.item.VanillaContainerWrapper;

import nl.qualero.guhs.feature.einde2.trap5.T5Machine;
import nl.qualero.guhs.feature.erfenis.ErfenisVadskracht;
import nl.qualero.guhs.feature.kaasmijn.LoreItem;
import nl.qualero.guhs.feature.vadskracht.VadsKracht;
import nl.qualero.guhs.world.TikWacht;

/**
 * Only static holders; register must be called on the mod bus during startup so the deferred
 * entries exist before anything calls get() on them.
 */
public final class KoppelingFeature {
  public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("guhs");
  public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("guhs");
  public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
      DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "guhs");
  public static final DeferredRegister<MenuType<?>> MENUS =
      DeferredRegister.create(Registries.MENU, "guhs");

  /**
   * The client side opens this menu through LeverkistMenu::client, with only the vanilla feature
   * flags enabled.
   */
  public static final DeferredHolder<MenuType<?>, MenuType<ChestMenu>> LEVERKIST_MENU =
      MENUS.register("leverkist", () -> new MenuType<>(LeverkistMenu::client, FeatureFlags.VANILLA_SET));

  /**
   * Hardness 1.5 and blast resistance 6.0; light level is read per state, so the lower half emits
   * 11 and the upper half 9. PushReaction.BLOCK stops pistons from moving it.
   */
  public static final DeferredBlock<ErfhekjeBlock> ERFHEKJE =
      BLOCKS.registerBlock(
          "erfhekje",
          ErfhekjeBlock::new,
          () ->
              BlockBehaviour.Properties.of()
                  .mapColor(MapColor.COLOR_PINK)
                  .strength(1.5F, 6.0F)
                  .sound(SoundType.CHERRY_WOOD)
                  .noOcclusion()
                  .lightLevel(s -> s.getValue(ErfhekjeBlock.HALF) == DoubleBlockHalf.LOWER ? 11 : 9)
                  .pushReaction(PushReaction.BLOCK));

  /**
   * ERFHEKJE.get() is only called inside the factory, after the block register has run;
   * DoubleHighBlockItem places the block as two halves.
   */
  public static final DeferredItem<Item> ERFHEKJE_ITEM =
      ITEMS.registerItem(
          "erfhekje",
          p -> new DoubleHighBlockItem(ERFHEKJE.get(), p),
          () -> new Item.Properties().useBlockDescriptionPrefix().rarity(Rarity.UNCOMMON));

  /**
   * A single strength value sets both hardness and blast resistance to 2.5.
   */
  public static final DeferredBlock<Leverkist.Block> LEVERKIST =
      BLOCKS.registerBlock(
          "leverkist",
          Leverkist.Block::new,
          () ->
              BlockBehaviour.Properties.of()
                  .mapColor(MapColor.COLOR_PINK)
                  .strength(2.5F)
                  .sound(SoundType.WOOD)
                  .noOcclusion());

  public static final DeferredItem<Item> LEVERKIST_ITEM =
      ITEMS.registerItem(
          "leverkist",
          p -> new LoreItem.Block(LEVERKIST.get(), p),
          () -> new Item.Properties().useBlockDescriptionPrefix());

  /**
   * requiresCorrectToolForDrops means the block drops nothing unless mined with the correct tool.
   */
  public static final DeferredBlock<Dorpszender.Block> DORPSZENDER =
      BLOCKS.registerBlock(
          "dorpszender",
          Dorpszender.Block::new,
          () ->
              BlockBehaviour.Properties.of()
                  .mapColor(MapColor.GOLD)
                  .strength(2.5F, 6.0F)
                  .sound(SoundType.METAL)
                  .requiresCorrectToolForDrops()
                  .pushReaction(PushReaction.BLOCK)
                  .noOcclusion());

  public static final DeferredItem<Item> DORPSZENDER_ITEM =
      ITEMS.registerItem(
          "dorpszender",
          p -> new T5Machine.Item(DORPSZENDER.get(), p, 0),
          () -> new Item.Properties().useBlockDescriptionPrefix().rarity(Rarity.UNCOMMON));

  /**
   * stacksTo(1) keeps each letter in its own inventory slot.
   */
  public static final DeferredItem<Makelaarsbrief.BriefItem> MAKELAARSBRIEF =
      ITEMS.registerItem(
          "makelaarsbrief",
          Makelaarsbrief.BriefItem::new,
          () -> new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON));

  public static final DeferredItem<LoreItem> GLASSCHERF =
      ITEMS.registerItem("glasscherf", LoreItem::new, Item.Properties::new);

  /**
   * The three sack items share one class and differ only in the int passed to it (100, 500 or
   * 2000) and in rarity.
   */
  public static final DeferredItem<Dorpsbeloningen.Guhldenzakje> GUHLDENZAKJE_KLEIN =
      ITEMS.registerItem("guhldenzakje_klein", p -> new Dorpsbeloningen.Guhldenzakje(p, 100),
          Item.Properties::new);

  public static final DeferredItem<Dorpsbeloningen.Guhldenzakje> GUHLDENZAKJE =
      ITEMS.registerItem("guhldenzakje", p -> new Dorpsbeloningen.Guhldenzakje(p, 500),
          Item.Properties::new);

  public static final DeferredItem<Dorpsbeloningen.Guhldenzakje> GUHLDENZAKJE_GROOT =
      ITEMS.registerItem("guhldenzakje_groot", p -> new Dorpsbeloningen.Guhldenzakje(p, 2000),
          () -> new Item.Properties().rarity(Rarity.UNCOMMON));

  public static final DeferredItem<Dorpsbeloningen.Decobon> DECOBON =
      ITEMS.registerItem(
          "decobon",
          Dorpsbeloningen.Decobon::new,
          Item.Properties::new);

  /**
   * The block entity type is valid only on the LEVERKIST block; the same holds for DORPSZENDER_BE
   * below.
   */
  public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<Leverkist.BlockEntityImpl>>
      LEVERKIST_BE =
          BLOCK_ENTITIES.register(
              "leverkist", () -> new BlockEntityType<>(Leverkist.BlockEntityImpl::new, LEVERKIST.get()));

  public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<Dorpszender.BlockEntityImpl>>
      DORPSZENDER_BE =
          BLOCK_ENTITIES.register(
              "dorpszender",
              () -> new BlockEntityType<>(Dorpszender.BlockEntityImpl::new, DORPSZENDER.get()));

  private KoppelingFeature() {}

  public static void register(IEventBus modBus) {
    // Runs at once when register is called rather than on an event, handing
    // Dorpszender::beschikbaar to ErfenisVadskracht.
    ErfenisVadskracht.zet(Dorpszender::beschikbaar);

    BLOCKS.register(modBus);
    ITEMS.register(modBus);
    BLOCK_ENTITIES.register(modBus);
    MENUS.register(modBus);

    // Capabilities and payload registration are mod-bus events; commands and player joins, below,
    // come from the NeoForge game bus.
    modBus.addListener(KoppelingFeature::capabilities);
    // Payloads are registered under the protocol version string "1".
    modBus.addListener((RegisterPayloadHandlersEvent e) -> KoppelingPayloads.register(e.registrar("1")));

    NeoForge.EVENT_BUS.addListener(KoppelingCommando::register);

    // Each tick method is posted to TikWacht under a name string.
    TikWacht.post("Makelaarsbrief.tick", Makelaarsbrief::tick);
    NeoForge.EVENT_BUS.addListener(Makelaarsbrief::opJoin);

    TikWacht.post("ErfhekjeBlock.tick", ErfhekjeBlock::tick);
    TikWacht.post("Leverkisten.tick", Leverkisten::tick);
  }

  private static void capabilities(RegisterCapabilitiesEvent e) {
    // The direction argument is ignored, so every side of a Leverkist, and a null side, gets the
    // same wrapper around its whole container.
    e.registerBlockEntity(
        Capabilities.Item.BLOCK,
        LEVERKIST_BE.get(),
        (kist, dir) -> VanillaContainerWrapper.of(kist));
    // The block entity itself is returned as the capability object, whatever context is asked for.
    e.registerBlockEntity(
        VadsKracht.KNOOP,
        DORPSZENDER_BE.get(),
        (be, ctx) -> be);
  }
}
