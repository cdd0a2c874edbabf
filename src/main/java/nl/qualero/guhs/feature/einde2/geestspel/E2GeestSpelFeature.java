/*
 * Builds and registers the blocks and items of the spirit game, and wires the game's parts into
 * the mod and game event buses. All entries are added to the deferred registers by static
 * initializers when the class is first loaded. That load happens at the first call to
 * register(modBus), which then attaches the registers to the mod bus. Next, register(modBus) runs
 * each part's own setup and adds the tick, dimension, logout, click, load and command listeners.
 * creative() lists every registered item for a creative tab: the tiles first, then the fixed list.
 */
package nl.qualero.guhs.feature.einde2.geestspel;

import com.mojang.serialization.MapCodec;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.equipment.Equippable;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.feature.balto.BaltoBlocks;
import nl.qualero.guhs.feature.bestaand.Schijn;
import nl.qualero.guhs.feature.einde2.geestwezens.GeestWezen;

/**
 * Het geest-spel: registratie van items, het mediteerkussen en alle
 * onderdelen en event-listeners van het spel.
 */
public final class E2GeestSpelFeature {

  private E2GeestSpelFeature() {
  }

  /**
   * All three registers use the "guhs" namespace. They only take effect once register(modBus)
   * attaches them to the mod bus.
   */
  public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("guhs");
  public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("guhs");
  public static final DeferredRegister<EntityType<?>> ENTITY_TYPES =
      DeferredRegister.create(Registries.ENTITY_TYPE, "guhs");

  /** Pai Sho-tegels per meester, in de volgorde van {@code GeestLijnen.TEGELS}. */
  public static final Map<String, DeferredItem<Item>> TEGELS = new LinkedHashMap<>();

  static {
    // This block runs after ITEMS is assigned, because static initializers run in textual order.
    // Moving it above ITEMS would hit a null register. Each name m gives an item id such as
    // "pai_sho_tegel_witte_lotus". The LinkedHashMap keeps the GeestLijnen.TEGELS order for
    // creative().
    for (String m : GeestLijnen.TEGELS) {
      // De witte lotus is episch, de rest zeldzaam.
      TEGELS.put(
          m,
          ITEMS.registerItem(
              "pai_sho_tegel_" + m,
              Lore::new,
              () -> new Item.Properties()
                  .stacksTo(1)
                  .rarity(m.equals("witte_lotus") ? Rarity.EPIC : Rarity.RARE)));
    }
  }

  /**
   * Plain default properties, so unlike the other spirit items it stacks to the normal 64.
   */
  public static final DeferredItem<Item> EIKEL =
      ITEMS.registerItem("einde2_geest_spel_knabbelkoor_eikel", Lore::new, () -> new Item.Properties());

  /**
   * The EQUIPPABLE component makes the mask wearable in the head slot and plays the leather sound
   * when equipped.
   */
  public static final DeferredItem<Item> KOH_MASKER =
      ITEMS.registerItem("einde2_geest_spel_koh_masker", Lore::new, () -> new Item.Properties()
          .stacksTo(1)
          .rarity(Rarity.RARE)
          .component(
              DataComponents.EQUIPPABLE,
              Equippable.builder(EquipmentSlot.HEAD)
                  .setEquipSound(SoundEvents.ARMOR_EQUIP_LEATHER)
                  // Geen slijtage bij schade.
                  .setDamageOnHurt(false)
                  .build()));

  public static final DeferredItem<Item> VEER =
      ITEMS.registerItem("einde2_geest_spel_veer", Lore::new, () ->
          new Item.Properties().stacksTo(1).rarity(Rarity.RARE));

  public static final DeferredItem<Item> GOUDEN_ROL =
      ITEMS.registerItem("einde2_geest_spel_gouden_rol", Lore::new, () ->
          new Item.Properties().stacksTo(1).rarity(Rarity.RARE));

  public static final DeferredItem<Item> KOH_SCHUB =
      ITEMS.registerItem("einde2_geest_spel_koh_schub", Lore::new, () ->
          new Item.Properties().stacksTo(1).rarity(Rarity.RARE));

  public static final DeferredItem<Item> MAANDRUPPEL =
      ITEMS.registerItem("einde2_geest_spel_maandruppel", Lore::new, () ->
          new Item.Properties().stacksTo(1).rarity(Rarity.EPIC));

  public static final DeferredItem<Item> EERSTE_KNABBEL =
      ITEMS.registerItem("einde2_geest_spel_eerste_knabbel", Lore::new, () ->
          new Item.Properties().stacksTo(1).rarity(Rarity.EPIC));

  /** Het mediteerkussen: een zacht, paars wollen blok. */
  public static final DeferredBlock<Mediteerkussen> MEDITEERKUSSEN = BLOCKS.registerBlock(
      "einde2_geest_spel_mediteerkussen",
      Mediteerkussen::new,
      () -> BlockBehaviour.Properties.of()
          .mapColor(MapColor.COLOR_PURPLE)
          .strength(0.6f)
          .sound(SoundType.WOOL)
          .noOcclusion());

  /**
   * The item factory calls MEDITEERKUSSEN.get() when the item is built during item registration.
   * The block entry must already be registered by then.
   */
  public static final DeferredItem<BlockItem> MEDITEERKUSSEN_ITEM = ITEMS.registerItem(
      "einde2_geest_spel_mediteerkussen",
      p -> new BaltoBlocks.LoreBlock(MEDITEERKUSSEN.get(), p),
      () -> new Item.Properties().useBlockDescriptionPrefix());

  /**
   * Laag, gedraaid kussen; rechtsklikken geeft de speler door aan
   * {@link Snelreis#zitOpKussen}.
   */
  public static class Mediteerkussen extends HorizontalDirectionalBlock {
    /**
     * Rebuilds the block from its properties alone. FACING lives in the block state, not in the
     * codec.
     */
    public static final MapCodec<Mediteerkussen> CODEC = simpleCodec(Mediteerkussen::new);
    /**
     * A 14×14 footprint inset one pixel on each side, 5/16 of a block high. It is used as the
     * outline for every state.
     */
    private static final VoxelShape VORM = Block.box(1, 0, 1, 15, 5, 15);

    public Mediteerkussen(BlockBehaviour.Properties properties) {
      super(properties);
      // Without this default, stateDefinition.any() could hold any facing. Blocks created without
      // placement context start facing north.
      registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
      return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
      builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
      // The cushion faces back toward the placer. A player looking north places it facing south.
      return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected VoxelShape getShape(
        BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
      return VORM;
    }

    @Override
    protected InteractionResult useWithoutItem(
        BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {

      // Only the server side with a real ServerPlayer passes the player on. The client also
      // returns SUCCESS, so the hand swings without running the sit logic twice.
      if (!level.isClientSide() && player instanceof ServerPlayer p)
        Snelreis.zitOpKussen(p);
      return InteractionResult.SUCCESS;
    }
  }

  /** De Pai Sho-tegel van de gegeven meester. */
  public static Item tegel(String meester) {
    // meester must be a key from GeestLijnen.TEGELS. Any other name finds no entry, and calling
    // get() on that null throws a NullPointerException.
    return TEGELS.get(meester).get();
  }

  /** Item met een grijze lore-regel in de tooltip. */
  public static class Lore extends Item {
    public Lore(Item.Properties properties) {
      super(properties);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display, Consumer<Component> tooltip, TooltipFlag flag) {
      // The lore key is the description id plus ".lore". For the acorn this gives
      // "item.guhs.einde2_geest_spel_knabbelkoor_eikel.lore", shown in gray under the name for
      // every Lore item.
      tooltip.accept(Component.translatable(getDescriptionId() + ".lore").withStyle(ChatFormatting.GRAY));
    }
  }

  /**
   * Registreert de registers, de onderdelen van het spel en de
   * event-listeners.
   */
  public static void register(IEventBus modBus) {
    // The three registers are attached first, so the registry events fired later on the mod bus
    // find their entries.
    BLOCKS.register(modBus);
    ITEMS.register(modBus);
    ENTITY_TYPES.register(modBus);
    GeestLijnen.register();
    GeestScenes.register();
    WitteLotus.register();
    Proeven.register();
    HeiBai.register();
    KohRaadsels.register();
    Chakras.register();
    Snelreis.register();
    GeestHints.registreer();

    // Clicks on spirit creatures reach the game through GeestWezen's own list of click handlers,
    // not through a bus event.
    GeestWezen.BIJ_KLIK.add(
        GeestSpel::opWezenKlik);

    // Both callbacks go to Schijn, one for the lanterns and one to fill the layers, not to the
    // event bus.
    Schijn.registreer(GeestToegang::lantaarnsUit);
    Schijn.registreer(GeestLagen::vul);

    NeoForge.EVENT_BUS.addListener(GeestToegang::opTick);
    NeoForge.EVENT_BUS.addListener(GeestToegang::opDimensie);
    NeoForge.EVENT_BUS.addListener(GeestToegang::opWeg);
    NeoForge.EVENT_BUS.addListener(GeestSpel::opTick);
    NeoForge.EVENT_BUS.addListener(GeestSpel::opDimensie);
    NeoForge.EVENT_BUS.addListener(GeestSpel::opUitloggen);
    // HIGH priority lets the game see block clicks before listeners at normal priority.
    NeoForge.EVENT_BUS.addListener(EventPriority.HIGH, GeestSpel::opBlokKlik);
    NeoForge.EVENT_BUS.addListener(GeestSpel::opEntityKlik);
    NeoForge.EVENT_BUS.addListener(GeestLagen::opTick);
    NeoForge.EVENT_BUS.addListener(Snelreis::kussenTick);
    NeoForge.EVENT_BUS.addListener(Verschijningen::levelTick);
    NeoForge.EVENT_BUS.addListener(GeestActeurs::opLaden);

    // Commands are registered through the game bus, like the other game listeners.
    NeoForge.EVENT_BUS.addListener(GeestSpelCommando::register);
  }

  public static void payloads(PayloadRegistrar registrar) {
    // Network payload registration is kept apart from register(modBus), because a PayloadRegistrar
    // is only available from the payload registration step.
    GeestSpelPayloads.register(registrar);
  }

  /** Voegt de tegels en de overige items toe aan het creative-tabblad. */
  public static void creative(Consumer<ItemStack> output) {
    // Tiles come out in the TEGELS map order, followed by the other items in the fixed order of
    // the list below.
    for (var tegel : TEGELS.values()) {
      output.accept(new ItemStack(tegel.get()));
    }
    for (var i : List.of(
        EIKEL, KOH_MASKER, VEER, GOUDEN_ROL, KOH_SCHUB, MAANDRUPPEL, EERSTE_KNABBEL, MEDITEERKUSSEN_ITEM)) {
      output.accept(new ItemStack(i.get()));
    }
  }
}
