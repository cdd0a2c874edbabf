/*
 * Handles an item that lifts a construction shed to one fixed target level. gebruik runs three
 * checks in order: the player may edit the shed, the shed is not already at or past the target,
 * and keet.upgrade accepts the step. It stops with an overlay message at the first check that
 * fails. Only when all three pass does it consume the item, play effects and confirm; the tooltip
 * names the target level.
 */
package nl.qualero.guhs.feature.bouwhulp.keet;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;

/**
 * De upgrade van de bouwkeet naar een bepaald niveau.
 */
public class BouwkeetUpgradeItem extends Item {

  /**
   * The level this item raises the shed to, fixed when the item is constructed.
   */
  private final BouwNiveau naar;

  public BouwkeetUpgradeItem(Properties eigenschappen, BouwNiveau naar) {
    super(eigenschappen);
    this.naar = naar;
  }

  public BouwNiveau naar() {
    return naar;
  }

  /** Voert de upgrade in op de keet, als de speler die mag bewerken. */
  void gebruik(ItemStack stack, BouwkeetBlockEntity keet, ServerPlayer p) {
    if (!BouwkeetBlock.magBewerken(keet, p)) {
      p.sendOverlayMessage(Component.translatable("gui.guhs.bouwkeet.niet_van_jou"));
      return;
    }
    var nu = keet.niveau();
    // A result of zero or more means the shed already sits at or above the target, so the item is
    // not used up.
    if (nu.compareTo(naar) >= 0) {
      p.sendOverlayMessage(
          Component.translatable("gui.guhs.bouwkeet.upgrade.al",
              Component.translatable(naar.sleutel())));
      return;
    }
    // When upgrade refuses, the message names the level one step above the current one; for
    // example, a shed at number 1 holding an item for level 3 is asked for level 2 first.
    if (!keet.upgrade(naar)) {
      p.sendOverlayMessage(
          Component.translatable("gui.guhs.bouwkeet.upgrade.eerst",
              Component.translatable(BouwNiveau.van(nu.nummer() + 1).sleutel())));
      return;
    }

    // Consuming only after every check has passed means a refused use never costs the item.
    stack.consume(1, p);
    // Effects only run on a server level: 30 particles spread around a point 2.5 blocks above the
    // shed's centre, followed by two sounds.
    if (keet.getLevel() instanceof ServerLevel level) {
      var pos = keet.getBlockPos();
      level.sendParticles(ParticleTypes.HAPPY_VILLAGER, pos.getX() + 0.5, pos.getY() + 2.5,
          pos.getZ() + 0.5, 30, 1.2, 1.0, 1.2, 0.1);
      level.playSound(null, pos, SoundEvents.ANVIL_USE, SoundSource.BLOCKS, 0.5f, 1.5f);
      level.playSound(null, pos, SoundEvents.PLAYER_LEVELUP, SoundSource.BLOCKS, 0.7f, 1.2f);
    }
    p.sendOverlayMessage(
        Component.translatable("gui.guhs.bouwkeet.upgrade.klaar", Component.translatable(naar.sleutel())));
  }

  @Override
  public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
      Consumer<Component> tekst, TooltipFlag flag) {
    // The lore key is built from this item's own description id plus ".lore".
    tekst.accept(Component.translatable(getDescriptionId() + ".lore").withStyle(ChatFormatting.GRAY));
    tekst.accept(Component.translatable("item.guhs.bouwkeet_upgrade.naar",
        Component.translatable(naar.sleutel()), naar.vk)
        .withStyle(ChatFormatting.LIGHT_PURPLE));
  }
}
