/*
 * Registers a set of machines with NeoForge deferred registers: their blocks, block items, two
 * extra items, one entity type and one block entity type per machine block. Each static field is
 * created when the class loads, but every supplier runs only when its registry fires, so blocks
 * resolve before the items and block entity types that call get() on them. register(modBus) must
 * run before those registry events: it attaches the four registers, adds capability and attribute
 * listeners, and sets hooks in other features. It also adds game-bus listeners that clear
 * per-player workshop state on logout and respawn, and a server tick callback that runs every ten
 * ticks.
 */
package nl.qualero.guhs.feature.einde2.trap5;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.feature.kaasmijn.LoreItem;
import nl.qualero.guhs.feature.techquest.TechquestBlocks;
import nl.qualero.guhs.feature.vadskracht.VadskrachtFeature;

/**
 * Registratie van de trap-5-machines: blokken, items, de bestelguh, de
 * blokentiteiten en de bijbehorende haken en events.
 */
public final class E2Trap5Feature {

  /** Gedeelde blokeigenschappen van alle machines. */
  private static BlockBehaviour.Properties machine(MapColor kleur) {
    // Hardness 2.5 and blast resistance 6.0 apply to every machine. requiresCorrectToolForDrops
    // means breaking one without the right tool drops nothing. PushReaction.BLOCK stops pistons
    // from moving them. noOcclusion keeps them from hiding neighbouring faces.
    return BlockBehaviour.Properties.of().mapColor(kleur)
        .strength(2.5F, 6.0F).sound(SoundType.METAL).requiresCorrectToolForDrops()
        .pushReaction(PushReaction.BLOCK).noOcclusion();
  }

  /**
   * The same path is also written out as a literal at the BOUWPLAN registration, so both must
   * change together.
   */
  public static final String BOUWPLAN_ID = "einde2_trap5_machines_bouwplan";

  // --- blokken -----------------------------------------------------------
  public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("guhs");
  /**
   * All four registers use the "guhs" namespace, and the BESTELGUH key built with Guhs.id must
   * produce the same id as its registration.
   */
  public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("guhs");
  public static final DeferredRegister<EntityType<?>> ENTITY_TYPES =
      DeferredRegister.create(Registries.ENTITY_TYPE, "guhs");
  public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
      DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "guhs");

  /**
   * Registers a block item under the block's own path, so each item id equals its block id; for
   * example, item(ZENDER, 4, UNCOMMON) gives the item "guhs:vadszender". b.get() sits inside the
   * factory, so it runs only when the item registry fires, after the block exists. stap goes to
   * T5Machine.Item unchanged, and useBlockDescriptionPrefix makes the item reuse the block's
   * translation key.
   */
  private static <B extends Block> DeferredItem<Item> item(DeferredBlock<B> b, int stap, Rarity zeld) {
    // getId() is known as soon as the DeferredBlock is created, so the path can be read here
    // before any registration.
    return ITEMS.registerItem(b.getId().getPath(),
        p -> new T5Machine.Item(b.get(), p, stap),
        () -> new Item.Properties().useBlockDescriptionPrefix().rarity(zeld));
  }

  /**
   * Each properties supplier calls machine() afresh, so the blocks never share a Properties
   * object.
   */
  public static final DeferredBlock<Zender.Block> ZENDER = BLOCKS.registerBlock("vadszender",
      Zender.Block::new, () -> machine(MapColor.COLOR_LIGHT_BLUE));
  public static final DeferredItem<Item> ZENDER_ITEM = item(ZENDER, 4, Rarity.UNCOMMON);

  public static final DeferredBlock<Ontvanger.Block> ONTVANGER = BLOCKS.registerBlock(
      "vadsontvanger", Ontvanger.Block::new, () -> machine(MapColor.COLOR_LIGHT_BLUE));
  public static final DeferredItem<Item> ONTVANGER_ITEM = item(ONTVANGER, 0, Rarity.UNCOMMON);

  public static final DeferredBlock<Terminal.Block> TERMINAL = BLOCKS.registerBlock("guhterminal",
      Terminal.Block::new, () -> machine(MapColor.COLOR_PINK));
  public static final DeferredItem<Item> TERMINAL_ITEM = item(TERMINAL, 6, Rarity.UNCOMMON);

  public static final DeferredBlock<Bestelbalie.Block> BESTELBALIE = BLOCKS.registerBlock(
      "bestelbalie", Bestelbalie.Block::new, () -> machine(MapColor.WOOD));
  public static final DeferredItem<Item> BESTELBALIE_ITEM = item(BESTELBALIE, 8, Rarity.UNCOMMON);

  public static final DeferredBlock<Poortbuis.Block> POORTBUIS = BLOCKS.registerBlock(
      "knabbelpoort_buis", Poortbuis.Block::new, () -> machine(MapColor.COLOR_PURPLE));
  public static final DeferredItem<Item> POORTBUIS_ITEM = item(POORTBUIS, 6, Rarity.UNCOMMON);

  public static final DeferredBlock<Thuispoort.Block> THUISPOORT = BLOCKS.registerBlock(
      "thuispoort", Thuispoort.Block::new,
      () -> machine(MapColor.COLOR_PURPLE).lightLevel(s -> 7));
  public static final DeferredItem<Item> THUISPOORT_ITEM = item(THUISPOORT, 0, Rarity.RARE);

  public static final DeferredBlock<Enderguhrad.Kern> ENDERGUHRAD = BLOCKS.registerBlock(
      "enderguhrad", Enderguhrad.Kern::new, () -> machine(MapColor.COLOR_MAGENTA));
  /**
   * This stap value is negative, like the komeetkern's -500, and T5Machine.Item receives it
   * exactly as written.
   */
  public static final DeferredItem<Item> ENDERGUHRAD_ITEM = item(ENDERGUHRAD, -50, Rarity.RARE);

  public static final DeferredBlock<Komeetkern.Block> KOMEETKERN = BLOCKS.registerBlock(
      "komeetkern", Komeetkern.Block::new,
      () -> machine(MapColor.COLOR_ORANGE).lightLevel(s -> 15));
  public static final DeferredItem<Item> KOMEETKERN_ITEM = item(KOMEETKERN, -500, Rarity.EPIC);

  public static final DeferredBlock<Elementmachines.LuchtblazerBlock> LUCHTBLAZER =
      BLOCKS.registerBlock("luchtblazer", Elementmachines.LuchtblazerBlock::new,
          () -> machine(MapColor.COLOR_LIGHT_GRAY));
  public static final DeferredItem<Item> LUCHTBLAZER_ITEM = item(LUCHTBLAZER, 8, Rarity.COMMON);
  public static final DeferredBlock<Elementmachines.WaterdragerBlock> WATERDRAGER =
      BLOCKS.registerBlock("waterdrager", Elementmachines.WaterdragerBlock::new,
          () -> machine(MapColor.COLOR_BLUE));
  public static final DeferredItem<Item> WATERDRAGER_ITEM = item(WATERDRAGER, 6, Rarity.COMMON);
  public static final DeferredBlock<Elementmachines.KorstduwerBlock> KORSTDUWER =
      BLOCKS.registerBlock("korstduwer", Elementmachines.KorstduwerBlock::new,
          () -> machine(MapColor.COLOR_BROWN));
  public static final DeferredItem<Item> KORSTDUWER_ITEM = item(KORSTDUWER, 10, Rarity.COMMON);
  public static final DeferredBlock<Elementmachines.VuurkorfBlock> VUURKORF =
      BLOCKS.registerBlock("vuurkorf", Elementmachines.VuurkorfBlock::new,
          () -> machine(MapColor.COLOR_RED).lightLevel(s -> 10));
  public static final DeferredItem<Item> VUURKORF_ITEM = item(VUURKORF, 12, Rarity.COMMON);

  // --- items -------------------------------------------------------------
  public static final DeferredItem<TechquestBlocks.Receptkaart> BOUWPLAN =
      ITEMS.registerItem("einde2_trap5_machines_bouwplan", TechquestBlocks.Receptkaart::new,
          () -> new Item.Properties().stacksTo(1).rarity(Rarity.RARE));

  /**
   * Item id for the diploma, kept as a public constant beside the item itself.
   */
  public static final String DIPLOMA_ID = "einde2_trap5_machines_diploma";
  /**
   * The diploma stacks to one and shows with EPIC rarity.
   */
  public static final DeferredItem<LoreItem> DIPLOMA = ITEMS.registerItem(
      DIPLOMA_ID, LoreItem::new,
      () -> new Item.Properties().stacksTo(1).rarity(Rarity.EPIC));

  // --- entiteit + blokentiteiten -----------------------------------------
  public static final DeferredHolder<EntityType<?>, EntityType<BestelguhEntity>> BESTELGUH =
      ENTITY_TYPES.register("bestelguh", () -> EntityType.Builder.of(BestelguhEntity::new, MobCategory.MISC)
          .sized(0.9F, 1.9F).eyeHeight(1.5F).clientTrackingRange(10)
          .build(ResourceKey.create(Registries.ENTITY_TYPE, Guhs.id("bestelguh"))));

  /**
   * Each block entity type lists exactly one valid block, so it only attaches to that machine.
   * ZENDER.get() is called inside the supplier, which runs after the block registry is filled.
   */
  public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<Zender.BlockEntityImpl>> ZENDER_BE =
      BLOCK_ENTITIES.register("vadszender", () -> new BlockEntityType<>(Zender.BlockEntityImpl::new, ZENDER.get()));
  public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<Ontvanger.BlockEntityImpl>> ONTVANGER_BE =
      BLOCK_ENTITIES.register("vadsontvanger", () -> new BlockEntityType<>(Ontvanger.BlockEntityImpl::new, ONTVANGER.get()));
  public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<Terminal.BlockEntityImpl>> TERMINAL_BE =
      BLOCK_ENTITIES.register("guhterminal", () -> new BlockEntityType<>(Terminal.BlockEntityImpl::new, TERMINAL.get()));
  public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<Bestelbalie.BlockEntityImpl>> BESTELBALIE_BE =
      BLOCK_ENTITIES.register("bestelbalie", () -> new BlockEntityType<>(Bestelbalie.BlockEntityImpl::new, BESTELBALIE.get()));
  public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<Poortbuis.BlockEntityImpl>> POORTBUIS_BE =
      BLOCK_ENTITIES.register("knabbelpoort_buis", () -> new BlockEntityType<>(Poortbuis.BlockEntityImpl::new, POORTBUIS.get()));
  public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<Thuispoort.BlockEntityImpl>> THUISPOORT_BE =
      BLOCK_ENTITIES.register("thuispoort", () -> new BlockEntityType<>(Thuispoort.BlockEntityImpl::new, THUISPOORT.get()));
  public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<Enderguhrad.BlockEntityImpl>> ENDERGUHRAD_BE =
      BLOCK_ENTITIES.register("enderguhrad", () -> new BlockEntityType<>(Enderguhrad.BlockEntityImpl::new, ENDERGUHRAD.get()));
  public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<Komeetkern.BlockEntityImpl>> KOMEETKERN_BE =
      BLOCK_ENTITIES.register("komeetkern", () -> new BlockEntityType<>(Komeetkern.BlockEntityImpl::new, KOMEETKERN.get()));
  public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<Elementmachines.Luchtblazer>> LUCHTBLAZER_BE =
      BLOCK_ENTITIES.register("luchtblazer", () -> new BlockEntityType<>(Elementmachines.Luchtblazer::new, LUCHTBLAZER.get()));
  public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<Elementmachines.Waterdrager>> WATERDRAGER_BE =
      BLOCK_ENTITIES.register("waterdrager", () -> new BlockEntityType<>(Elementmachines.Waterdrager::new, WATERDRAGER.get()));
  public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<Elementmachines.Korstduwer>> KORSTDUWER_BE =
      BLOCK_ENTITIES.register("korstduwer", () -> new BlockEntityType<>(Elementmachines.Korstduwer::new, KORSTDUWER.get()));
  public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<Elementmachines.Vuurkorf>> VUURKORF_BE =
      BLOCK_ENTITIES.register("vuurkorf", () -> new BlockEntityType<>(Elementmachines.Vuurkorf::new, VUURKORF.get()));

  // --- registratie -------------------------------------------------------
  public static void register(IEventBus modBus) {
    // A register not attached here never fires, its holders stay unbound, and any get() on them
    // throws.
    BLOCKS.register(modBus);
    ITEMS.register(modBus);
    ENTITY_TYPES.register(modBus);
    BLOCK_ENTITIES.register(modBus);
    // Capabilities are registered on the mod bus, with the block entity types already resolved.
    modBus.addListener(E2Trap5Feature::capabilities);
    // The bestelguh gets the same attribute set as GuhNpcEntity; without a put here, a living
    // entity type has no default attributes.
    modBus.addListener((EntityAttributeCreationEvent e) ->
        e.put(BESTELGUH.get(), GuhNpcEntity.createAttributes().build()));
    // These calls hand this feature's lines, scene, role and callbacks to other features' static
    // registries.
    E2Trap5.registreerLijn();
    nl.qualero.guhs.feature.guhpad.GroteVerhalen.zetLijn("werktuigguh",
        nl.qualero.guhs.feature.guhpad.GroteVerhalen.Wereld.GUHEINDE);
    Werkplaats.scene();
    nl.qualero.guhs.feature.verhaal.NpcRollen.zet(GuhNpcEntity.Kind.WERKTUIGGUH,
        "zuidelijke_luchttempel/werktuigguh", new WerktuigguhRol());
    // This assignment replaces any workshop-open hook already stored in Einde2Haken.
    nl.qualero.guhs.feature.einde2.Einde2Haken.WERKPLAATS_OPEN = E2Trap5::deurOpen;
    nl.qualero.guhs.feature.bestaand.Schijn.registreer(Komeetkern::schijn);
    // Post-tick callback, registered under a name string with TikWacht.
    nl.qualero.guhs.world.TikWacht.post("E2Trap5Feature.opTick",
        nl.qualero.guhs.feature.einde2.trap5.E2Trap5Feature::opTick);
    // Werkplaatsvoortgang vergeten bij uitloggen en respawnen.
    net.neoforged.neoforge.common.NeoForge.EVENT_BUS
        .addListener((net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerLoggedOutEvent e) -> {
          // The event's entity is only a Player, so the cast ensures server-side state is cleared
          // just for ServerPlayers.
          if (e.getEntity() instanceof net.minecraft.server.level.ServerPlayer p) {
            Werkplaats.vergeet(p);
            // KOPPELT is keyed by player UUID, so a logout drops that player's entry.
            nl.qualero.guhs.feature.einde2.trap5.Poortbuis.KOPPELT.remove(p.getUUID());
          }
        });
    net.neoforged.neoforge.common.NeoForge.EVENT_BUS
        .addListener((net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerRespawnEvent e) -> {
          // Respawning clears workshop progress but, unlike logout, leaves the player's
          // Poortbuis.KOPPELT entry in place.
          if (e.getEntity() instanceof net.minecraft.server.level.ServerPlayer p) Werkplaats.vergeet(p);
        });
    // Commands register on the game bus, not the mod bus.
    net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(E2Trap5Commando::register);
  }

  /** Elke tien ticks: werkplaats en komeetkernen per speler bijwerken. */
  private static void opTick(net.neoforged.neoforge.event.tick.ServerTickEvent.Post e) {
    // Runs only when the tick count modulo 10 equals 4, so on ticks 4, 14, 24 and so on; that is
    // once every ten ticks.
    if (e.getServer().getTickCount() % 10 != 4) return;
    for (var p : e.getServer().getPlayerList().getPlayers()) {
      // For each online player, the workshop is updated first and then the comet cores, in that
      // order.
      Werkplaats.tik(p);
      Komeetkern.kijk(p);
    }
  }

  /**
   * Nine machine types get machineCapabilities and the ontvanger, enderguhrad and komeetkern get
   * knoopCapability, which covers all twelve block entity types. A new type left out here gets no
   * capability.
   */
  private static void capabilities(RegisterCapabilitiesEvent e) {
    VadskrachtFeature.machineCapabilities(e, ZENDER_BE.get());
    VadskrachtFeature.knoopCapability(e, ONTVANGER_BE.get());
    VadskrachtFeature.machineCapabilities(e, TERMINAL_BE.get());
    VadskrachtFeature.machineCapabilities(e, BESTELBALIE_BE.get());
    VadskrachtFeature.machineCapabilities(e, POORTBUIS_BE.get());
    VadskrachtFeature.machineCapabilities(e, THUISPOORT_BE.get());
    VadskrachtFeature.knoopCapability(e, ENDERGUHRAD_BE.get());
    VadskrachtFeature.knoopCapability(e, KOMEETKERN_BE.get());
    VadskrachtFeature.machineCapabilities(e, LUCHTBLAZER_BE.get());
    VadskrachtFeature.machineCapabilities(e, WATERDRAGER_BE.get());
    VadskrachtFeature.machineCapabilities(e, KORSTDUWER_BE.get());
    VadskrachtFeature.machineCapabilities(e, VUURKORF_BE.get());
  }

  /**
   * Payload registration is passed on to T5Payloads with the registrar the caller supplies.
   */
  public static void payloads(net.neoforged.neoforge.network.registration.PayloadRegistrar r) {
    T5Payloads.register(r);
  }

  /**
   * Adds one stack of each item in this array order, which differs from registration order:
   * enderguhrad and komeetkern come after the element machines. The bestelguh has no item here.
   */
  public static void creative(java.util.function.Consumer<ItemStack> output) {
    for (var i : new net.neoforged.neoforge.registries.DeferredItem<?>[]{ZENDER_ITEM, ONTVANGER_ITEM,
        TERMINAL_ITEM, BESTELBALIE_ITEM, POORTBUIS_ITEM, THUISPOORT_ITEM, LUCHTBLAZER_ITEM,
        WATERDRAGER_ITEM, KORSTDUWER_ITEM, VUURKORF_ITEM, ENDERGUHRAD_ITEM, KOMEETKERN_ITEM,
        BOUWPLAN, DIPLOMA}) {
      output.accept(new ItemStack(i));
    }
  }

  /**
   * Only static members are used, so no instance is ever made.
   */
  private E2Trap5Feature() {}
}
