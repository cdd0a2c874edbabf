/*
 * Defines the economy items: coins that are cashed in as balance, drinks whose effect depends on
 * their kind, a whistle, saddles and plume eggs. Each item does its real work only on the server,
 * where use or finishUsingItem branches on ServerPlayer. The game logic itself is handed to
 * Spelers, Rijdieren, Schade, Statussen and Drinken. Feedback goes through the shared zeg helper
 * as a purple action-bar message, and every class adds its own tooltip lines from translation
 * keys.
 */
package nl.qualero.guhs.feature.vadsrijk.economie;

import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;

import nl.qualero.guhs.feature.vadsrijk.kern.Schade;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Status;
import nl.qualero.guhs.feature.vadsrijk.kern.Statussen;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;

/**
 * De eco-items: munten, drankjes, het rijfluitje, zadels en pluim-eieren.
 */
public final class EcoItems {

  private EcoItems() {}

  /**
   * Een korte paars-gekleurde melding op de actiebalk van een serverspeler.
   */
  private static void zeg(Player speler, String key, Object... args) {
    // Only a ServerPlayer receives the message and any other player gets nothing, so callers can
    // use zeg without their own side check.
    if (speler instanceof ServerPlayer sp) {
      sp.sendOverlayMessage(Component.translatable(key, args).withStyle(ChatFormatting.LIGHT_PURPLE));
    }
  }

  /**
   * Een simpel item met een eigen "uitleg"-regel in de tooltip, plus de verkoopwaarde als die er is.
   */
  public static class Uitleg extends Item {

    public Uitleg(Properties eigenschappen) {
      super(eigenschappen);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
        Consumer<Component> tooltip, TooltipFlag flag) {
      // The explanation key is the item's description id plus .uitleg, so each item registered
      // with this class needs its own translation entry.
      tooltip.accept(Component.translatable(getDescriptionId() + ".uitleg").withStyle(ChatFormatting.GRAY));
      // The sell value comes from Waarde.verkoop. A value of zero or below adds no gold line, so
      // items without a price show only the explanation.
      long w = nl.qualero.guhs.feature.vadsrijk.economie.Waarde.verkoop(stack);
      if (w > 0L) {
        tooltip.accept(Component.translatable("vadsrijk.economie.tooltip.waarde", Spelers.munten(w))
            .withStyle(ChatFormatting.GOLD));
      }
    }
  }

  /**
   * Een munt: rechtsklik wisselt de stapel in de hand in voor saldo, <b>sluipend rechtsklikken wisselt alle munten in
   * de inventaris in</b>. Werkt alleen in het Vadsrijk.
   */
  public static class Munt extends Item {

    /**
     * Value of a single coin. A stack is worth this value times its count.
     */
    public final long waarde; // in brons

    public Munt(Properties eigenschappen, long waarde) {
      super(eigenschappen);
      this.waarde = waarde;
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
      // All exchanging happens on the server. The client side falls through to SUCCESS without
      // changing anything.
      if (player instanceof ServerPlayer sp) {
        // Outside the realm nothing is exchanged, and FAIL is returned after the message.
        if (!Vadsrijk.in(sp)) {
          zeg(sp, "vadsrijk.economie.munt.buiten");
          return InteractionResult.FAIL;
        }
        long n = 0L;
        // Sneaking cashes in every inventory stack whose item is any Munt, each at its own coin
        // value, so mixed coins add up. For example, 3 coins worth 10 and 2 coins worth 100 give
        // 30 + 200 = 230.
        if (sp.isShiftKeyDown()) {
          for (int i = 0; i < sp.getInventory().getContainerSize(); i++) {
            ItemStack s = sp.getInventory().getItem(i);
            if (s.getItem() instanceof Munt m) {
              n += m.waarde * s.getCount();
              // The slot is emptied in the same pass, so each stack is counted exactly once.
              sp.getInventory().setItem(i, ItemStack.EMPTY);
            }
          }
        } else {
          // Without sneaking, only the stack in the used hand counts, at this coin's value. For
          // example, 16 coins worth 5 give 80.
          ItemStack s = sp.getItemInHand(hand);
          n = this.waarde * s.getCount();
          sp.setItemInHand(hand, ItemStack.EMPTY);
        }
        // When nothing was collected, there is no balance change, sound or message.
        if (n > 0L) {
          Spelers.geefMunten(sp, n);
          level.playSound(null, sp.blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 0.8f,
              1.6f);
          zeg(sp, "vadsrijk.economie.munt.erin", Spelers.munten(n));
        }
      }
      // SUCCESS is returned even when n stayed zero.
      return InteractionResult.SUCCESS;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
        Consumer<Component> tooltip, TooltipFlag flag) {
      // The tooltip shows the value of one coin, not of the whole stack.
      tooltip.accept(Component.translatable("vadsrijk.economie.munt.uitleg", Spelers.munten(this.waarde))
          .withStyle(ChatFormatting.GOLD));
    }
  }

  /**
   * Een drankje dat alleen in het Vadsrijk werkt: het geneest, geeft energie of een status, afhankelijk van de soort.
   */
  public static class Drankje extends Item {

    /**
     * De soorten drankjes. VADS, ENERGIE en KLEIN_VADS zijn gedeelde soorten; de andere krijgen een eigen cooldown.
     */
    public enum Soort {
      VADS, ENERGIE, VAHOEG, SNELPOOTJES, KLEIN_VADS;

      /**
       * True for the three kinds named above. finishUsingItem skips its own cooldown for these,
       * and the tooltip adds a waiting line for them.
       */
      public boolean gedeeld() {
        return this == VADS || this == ENERGIE || this == KLEIN_VADS;
      }
    }

    public final Soort soort;

    public Drankje(Properties eigenschappen, Soort soort) {
      super(eigenschappen);
      this.soort = soort;
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
      // This check runs before super.use. When Drinken.buiten returns true, the drink fails and
      // drinking never starts.
      if (Drinken.buiten(player, "vadsrijk.economie.drankje.buiten"))
        return InteractionResult.FAIL;
      return super.use(level, player, hand);
    }

    // Het effect werkt alleen in het Vadsrijk; niet-gedeelde soorten krijgen hier een eigen cooldown.
    @Override
    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity entity) {
      // The effect applies only to a server player for whom Vadsrijk.in holds. In every case the
      // stack still goes to super, which does the normal finishing.
      if (entity instanceof ServerPlayer sp && Vadsrijk.in(sp)) {
        this.werk(sp);
        if (!this.soort.gedeeld()) {
          // Sets a 40-tick cooldown on this stack, two seconds at the normal tick rate. Shared
          // kinds get no cooldown here.
          sp.getCooldowns().addCooldown(stack, 40);
        }
      }
      return super.finishUsingItem(stack, level, entity);
    }

    /**
     * Applies the effect for this kind, then particles and a message. finishUsingItem calls it
     * only after the realm check.
     */
    public void werk(ServerPlayer sp) {
      switch (this.soort) {
        // VADS heals 300 and KLEIN_VADS heals 120. ENERGIE gives 50 energy. The two statuses last
        // 1200 ticks, one minute, with strength 1.0.
        case VADS -> Schade.heal(sp, sp, 300.0);
        case ENERGIE -> Drinken.energie(sp, 50.0);
        case VAHOEG -> Statussen.geef(sp, Status.VAHOEG, 1200, 1.0, sp);
        case SNELPOOTJES -> Statussen.geef(sp, Status.SNELPOOTJES, 1200, 1.0, sp);
        case KLEIN_VADS -> Schade.heal(sp, sp, 120.0);
      }
      if (sp.level() instanceof ServerLevel sl) {
        // ENERGIE shows GLOW particles and every other kind shows HEART particles. Six particles
        // appear around a point 1.4 blocks above the player's position.
        sl.sendParticles(this.soort == Soort.ENERGIE ? net.minecraft.core.particles.ParticleTypes.GLOW
            : net.minecraft.core.particles.ParticleTypes.HEART, sp.getX(), sp.getY() + 1.4, sp.getZ(), 6, 0.4, 0.3,
            0.4, 0.02);
      }
      // KLEIN_VADS gebruikt dezelfde melding als VADS
      String s = this.soort == Soort.KLEIN_VADS ? "vads" : this.soort.name().toLowerCase(java.util.Locale.ROOT);
      // The key uses the enum name lowercased with Locale.ROOT, so the result does not depend on
      // the server's locale. For example, SNELPOOTJES gives
      // vadsrijk.economie.drankje.snelpootjes.op.
      zeg(sp, "vadsrijk.economie.drankje." + s + ".op");
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
        Consumer<Component> tooltip, TooltipFlag flag) {
      tooltip.accept(Component.translatable(this.getDescriptionId() + ".uitleg").withStyle(ChatFormatting.GRAY));
      // Only shared kinds get the extra waiting line.
      if (this.soort.gedeeld()) {
        tooltip.accept(Component.translatable("vadsrijk.economie.drankje.wacht").withStyle(ChatFormatting.DARK_GRAY));
      }
      tooltip.accept(Component.translatable("vadsrijk.economie.alleen_rijk").withStyle(ChatFormatting.DARK_PURPLE));
    }
  }

  /**
   * Het rijfluitje: fluit het rijdier van de speler, met een korte cooldown.
   */
  public static class Fluitje extends Item {

    public Fluitje(Properties eigenschappen) {
      super(eigenschappen);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
      if (player instanceof ServerPlayer sp) {
        Rijdieren.fluit(sp);
        // The 30-tick cooldown is set after every whistle, whatever Rijdieren.fluit did.
        sp.getCooldowns().addCooldown(sp.getItemInHand(hand), 30);
      }
      return InteractionResult.SUCCESS;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
        Consumer<Component> tooltip, TooltipFlag flag) {
      tooltip.accept(Component.translatable("item.guhs.vr_item_rijfluitje.uitleg").withStyle(ChatFormatting.GRAY));
      tooltip.accept(Component.translatable("vadsrijk.economie.rijfluitje.toets").withStyle(ChatFormatting.GRAY));
      tooltip.accept(Component.translatable("vadsrijk.economie.alleen_rijk").withStyle(ChatFormatting.DARK_PURPLE));
    }
  }

  /**
   * Een zadel voor een rijdier-soort: geeft de speler die soort; het zadel gaat op (behalve in creative).
   */
  public static class Zadel extends Item {

    public final RijdierSoort soort;

    public Zadel(Properties eigenschappen, RijdierSoort soort) {
      super(eigenschappen);
      this.soort = soort;
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
      if (player instanceof ServerPlayer sp) {
        // Rijdieren.geef reports whether the kind was given. Only then is one saddle taken, and
        // never from a creative player. On false the saddle stays and the player sees the
        // rijdier.al message.
        if (Rijdieren.geef(sp, this.soort)) {
          if (!sp.isCreative())
            sp.getItemInHand(hand).shrink(1);
        } else {
          zeg(sp, "vadsrijk.economie.rijdier.al");
        }
      }
      return InteractionResult.SUCCESS;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
        Consumer<Component> tooltip, TooltipFlag flag) {
      tooltip.accept(Component.translatable("vadsrijk.economie.zadel.uitleg", Component.translatable(this.soort.naamKey())).withStyle(ChatFormatting.GRAY));
    }
  }

  /** Een pluim-ei: geeft de speler de bijbehorende pluimkleur; het ei gaat op (behalve in creative). */
  public static class PluimEi extends Item {

    public final RijdierSoort.PluimKleur kleur;

    public PluimEi(Properties eigenschappen, RijdierSoort.PluimKleur kleur) {
      super(eigenschappen);
      this.kleur = kleur;
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
      if (player instanceof ServerPlayer sp) {
        // Same flow as the saddle, with Rijdieren.geefKleur deciding. The 30 cherry-leaf particles
        // appear only when the colour was given.
        if (Rijdieren.geefKleur(sp, this.kleur)) {
          if (!sp.isCreative())
            sp.getItemInHand(hand).shrink(1);
          sp.level().sendParticles(net.minecraft.core.particles.ParticleTypes.CHERRY_LEAVES, sp.getX(), sp.getY() + 1.0, sp.getZ(), 30, 0.5, 0.5, 0.5, 0.05);
        } else {
          zeg(sp, "vadsrijk.economie.rijdier.al");
        }
      }
      return InteractionResult.SUCCESS;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
        Consumer<Component> tooltip, TooltipFlag flag) {
      tooltip.accept(Component.translatable("vadsrijk.economie.pluimei.uitleg", Component.translatable(this.kleur.naamKey())).withStyle(ChatFormatting.GRAY));
    }
  }
}
