package nl.qualero.guhs.feature.guhwinter.kern;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.tags.TagKey;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.Consumables;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.block.Block;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.Guhs;

/**
 * Items en tags van de Guhwinter-kern: de pepernoot en de smelt- en pleintags.
 */
public final class KernRegistry {

  /**
   * Items land in the guhs namespace, which the lore key item.guhs.guhwinter_pepernoot.lore
   * assumes.
   */
  public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("guhs");

  /** Items die smelten. */
  public static final TagKey<Item> SMELT =
      TagKey.create(Registries.ITEM, Guhs.id("guhwinter_smelt"));
  /** Blokken die smelten. */
  public static final TagKey<Block> SMELT_BLOK =
      TagKey.create(Registries.BLOCK, Guhs.id("guhwinter_smelt_blok"));
  /** Items die op het Plein mogen. */
  public static final TagKey<Item> PLEIN_MAG =
      TagKey.create(Registries.ITEM, Guhs.id("guhwinter_plein_mag"));

  /** De pepernoot: weinig voedzaam, altijd eetbaar en snel op. */
  public static final DeferredItem<Item> PEPERNOOT = ITEMS.registerItem(
      "guhwinter_pepernoot",
      Pepernoot::new,
      () -> new Item.Properties()
          .food(new FoodProperties.Builder()
              .nutrition(1)
              .saturationModifier(0.2f)
              .alwaysEdible()
              .build(),
              Consumables.defaultFood()
                  .consumeSeconds(0.6f)
                  .build()));

  private KernRegistry() {}

  /** Registreert de items op de modbus. */
  public static void register(IEventBus modBus) {
    // Without this call on the mod bus PEPERNOOT.get() has no registered item to return.
    ITEMS.register(modBus);
  }

  /** Voegt de items toe aan het creatieve tabblad. */
  public static void creative(Consumer<ItemStack> output) {
    output.accept(new ItemStack(PEPERNOOT.get()));
  }

  /** Pepernoot met een regel tekst in de tooltip. */
  public static final class Pepernoot extends Item {

    public Pepernoot(Properties properties) {
      super(properties);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
        Consumer<Component> tooltip, TooltipFlag flag) {
      // The lore line is added every time, whatever the tooltip flag.
      tooltip.accept(
          Component.translatable("item.guhs.guhwinter_pepernoot.lore").withStyle(ChatFormatting.GOLD));
    }
  }
}
