/*
 * Registers one block and block item per Kraam, a single block entity type shared by all stall
 * blocks, and the five stall foods. The static block fills the deferred registers and the KRAMEN
 * and KRAAM_ITEMS maps. register must then attach those registers to the mod bus. It also hooks
 * KermisKraam.onPraat on the game bus and installs the KERMIS_GUH role, whose shop comes from
 * KermisKraam.offers. creative lists the stalls in Kraam order, then the foods.
 */
package nl.qualero.guhs.feature.kermiskraam;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.feature.NpcRole;
import nl.qualero.guhs.feature.verhaal.NpcRollen;

public final class KermisKraamFeature {

  public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("guhs");
  public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("guhs");
  public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITY_TYPES =
      DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "guhs");

  /**
   * EnumMap keeps its keys in Kraam declaration order, and the block entity's valid-block array
   * and the creative tab both inherit that order.
   */
  public static final Map<Kraam, DeferredBlock<KermisKraamBlock>> KRAMEN =
      new EnumMap<>(Kraam.class);
  public static final Map<Kraam, DeferredItem<BlockItem>> KRAAM_ITEMS =
      new EnumMap<>(Kraam.class);

  public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<KermisKraamBlockEntity>> KRAAM_BE;

  // Het eten van de kramen.
  public static final DeferredItem<KraamEten> CHURROS;
  public static final DeferredItem<KraamEten> CHURROS_GUHTELLA;
  public static final DeferredItem<KraamEten> SUIKERSPIN;
  public static final DeferredItem<KraamEten> POFFERTJES;
  public static final DeferredItem<KraamEten> OLIEBOLLEN;

  static {
    for (Kraam kraam : Kraam.values()) {
      // Registered as kermiskraam_<id>, for example kermiskraam_churros; each block instance keeps
      // its own Kraam.
      DeferredBlock<KermisKraamBlock> blok = BLOCKS.registerBlock(kraam.blok(),
          p -> new KermisKraamBlock(kraam, p),
          () -> BlockBehaviour.Properties.ofFullCopy(Blocks.OAK_PLANKS)
              .mapColor(MapColor.COLOR_PINK)   // kermiskleuren, geen eikenhout
              .strength(2.0f).sound(SoundType.WOOD).noOcclusion());
      KRAMEN.put(kraam, blok);
      // The item takes its name from the block's translation key, and its tooltip adds one gray
      // line from block.guhs.kermiskraam_<id>.lore.
      KRAAM_ITEMS.put(kraam, ITEMS.registerItem(kraam.blok(),
          p -> new BlockItem(blok.get(), p) {
            // Een regel uitleg onder de naam van de kraam.
            @Override
            public void appendHoverText(ItemStack stack, Item.TooltipContext context,
                TooltipDisplay display, Consumer<Component> tooltip,
                TooltipFlag flag) {
              tooltip.accept(Component.translatable("block.guhs." + kraam.blok() + ".lore")
                  .withStyle(ChatFormatting.GRAY));
            }
          }, () -> new Item.Properties().useBlockDescriptionPrefix()));
    }

    // KRAMEN is only read inside the supplier, so b.get() runs when the registry fires, after the
    // stall blocks registered above exist. This one type is valid for every stall block.
    KRAAM_BE = BLOCK_ENTITY_TYPES.register("kermiskraam",
        () -> new BlockEntityType<>(KermisKraamBlockEntity::new,
            KRAMEN.values().stream().map(b -> (Block) b.get()).toArray(Block[]::new)));

    // Nutrition and saturation modifier per food. Only suikerspin is always edible, so it can be
    // eaten on a full hunger bar.
    CHURROS = eten("churros", 5, 0.6f, false);
    CHURROS_GUHTELLA = eten("churros_guhtella", 6, 0.7f, false);
    SUIKERSPIN = eten("suikerspin", 3, 0.3f, true);
    POFFERTJES = eten("poffertjes", 5, 0.6f, false);
    OLIEBOLLEN = eten("oliebollen", 6, 0.7f, false);
  }

  private KermisKraamFeature() {
  }

  /**
   * Registers a KraamEten item whose properties supplier builds the FoodProperties and adds
   * alwaysEdible only when altijd is true.
   */
  private static DeferredItem<KraamEten> eten(String id, int voeding, float verzadiging,
      boolean altijd) {
    return ITEMS.registerItem(id, KraamEten::new, () -> {
      FoodProperties.Builder food = new FoodProperties.Builder()
          .nutrition(voeding).saturationModifier(verzadiging);
      return new Item.Properties().food((altijd ? food.alwaysEdible() : food).build());
    });
  }

  public static void register(IEventBus modBus) {
    BLOCKS.register(modBus);
    ITEMS.register(modBus);
    BLOCK_ENTITY_TYPES.register(modBus);
    // This goes on the NeoForge game bus, not modBus, because player interactions are game events.
    NeoForge.EVENT_BUS.addListener(KermisKraam::onPraat);
    // The stall guh's role: its shop holds the stall's waren. A click on it is handled by onPraat.
    NpcRollen.zet(GuhNpcEntity.Kind.KERMIS_GUH, new NpcRole() {
      @Override
      public void talk(GuhNpcEntity npc, ServerPlayer speler) {
      }

      @Override
      public MerchantOffers offers(GuhNpcEntity npc) {
        // Gives null when the guh's role data names no known Kraam. Game stalls get an empty offer
        // list, since their waren are empty.
        return KermisKraam.offers(npc);
      }
    });
  }

  public static void payloads(PayloadRegistrar registrar) {
    KraamPayloads.register(registrar);
  }

  /** De kramen en het kraameten in de creatieve tab. */
  public static void creative(Consumer<ItemStack> output) {
    KRAAM_ITEMS.values().forEach(kraamItem -> output.accept(new ItemStack(kraamItem.get())));
    for (DeferredItem<KraamEten> i : List.of(CHURROS, CHURROS_GUHTELLA, SUIKERSPIN,
        POFFERTJES, OLIEBOLLEN)) {
      output.accept(new ItemStack(i.get()));
    }
  }
}
