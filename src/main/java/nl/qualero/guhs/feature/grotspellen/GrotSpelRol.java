/*
 * Gives the NPCs of the cave games their role. Talking, ticking and answers are handed to
 * GrotSpel's static methods. The shop is rebuilt on each request for the role's game kind and is
 * paid in that kind's coin. Clothing and decorations cost a fixed price, and blocks cost one coin
 * for a small stack. The anonymous SNUFFIE role is a helper that says random lines and removes
 * itself once its UUID leaves Schatgraven.HULPJES.
 */
package nl.qualero.guhs.feature.grotspellen;

import javax.annotation.Nullable;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.entity.GuhClothes;
import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.feature.NpcRole;
import nl.qualero.guhs.quest.GuhQuests;
import nl.qualero.guhs.registry.ModItems;

public final class GrotSpelRol implements NpcRole {
  /**
   * Prices are counted in the coin item that the game kind's munt() returns, not in emeralds.
   */
  public static final int PRIJS_PIRATENHOEDJE = 60;
  public static final int PRIJS_OOGKLEPJE = 40;
  public static final int PRIJS_ANTENNETJES = 60;
  public static final int PRIJS_VLINDERNETJE = 50;
  public static final int PRIJS_PADDENSTOELHOEDJE = 70;
  public static final int PRIJS_SCHATKISTJE = 40;
  public static final int PRIJS_GOUDEN_KAASJE = 24;
  public static final int PRIJS_GLIMPOTJE = 24;
  public static final int PRIJS_GLIMPLANT = 20;
  public static final int PRIJS_PADDENSTOELLAMPJE = 28;
  public static final int PRIJS_PADDENSTOELKRUKJE = 32;
  public static final int PRIJS_LAMPJESTEGEL = 40;
  /**
   * Block trades always cost one coin, so this is the stack size the player gets per coin.
   */
  public static final int BLOKKEN_PER_MUNT = 4;
  /**
   * Snuffie lines are keyed with a suffix from 0 up to this count minus one.
   */
  public static final int SNUFFIE_ZINNEN = 4;

  /**
   * Chooses which shop offers() returns.
   */
  private final GrotSpel.Soort soort;

  GrotSpelRol(GrotSpel.Soort soort) {
    this.soort = soort;
  }

  @Override public void talk(GuhNpcEntity npc, ServerPlayer player) { GrotSpel.talk(npc, player); }
  /**
   * Ticks only when GrotSpel.van finds a game for this NPC, so a null result makes the tick do
   * nothing.
   */
  @Override public void tick(GuhNpcEntity npc) { GrotSpel spel = GrotSpel.van(npc); if (spel != null) spel.tick(npc); }
  @Override public void antwoord(GuhNpcEntity npc, ServerPlayer player, int optie) { GrotSpel.antwoord(npc, player, optie); }
  /**
   * Builds a new list from soort on each call and ignores the npc.
   */
  @Override @Nullable public MerchantOffers offers(GuhNpcEntity npc) { return winkel(soort); }

  /**
   * Offers appear in the order they are added. A kind with no case, reaching default, gets an
   * empty shop.
   */
  public static MerchantOffers winkel(GrotSpel.Soort soort) {
    MerchantOffers o = new MerchantOffers();
    Item munt = soort.munt();
    switch (soort) {
      case SCHATGRAVEN -> {
        o.add(kleding(munt, PRIJS_OOGKLEPJE, GuhClothes.SCHAT_OOGKLEPJE));
        o.add(kleding(munt, PRIJS_PIRATENHOEDJE, GuhClothes.SCHAT_PIRATENHOEDJE));
        o.add(blokken(munt, GrotSpellenFeature.SCHATZANDSTEEN_ITEM.get()));
        o.add(blokken(munt, GrotSpellenFeature.SCHATKISTPLANKEN_ITEM.get()));
        // These two ids are looked up at runtime, so each trade is added only if that item is
        // registered.
        bestaand(o, munt, "pluiswolblok");
        bestaand(o, munt, "viltkiezel");
        o.add(deco(munt, PRIJS_GOUDEN_KAASJE, GrotSpellenFeature.GOUDEN_KAASJE_ITEM.get()));
        o.add(deco(munt, PRIJS_SCHATKISTJE, GrotSpellenFeature.SCHATKISTJE_ITEM.get()));
      }
      case GLIMWORMVANGEN -> {
        o.add(kleding(munt, PRIJS_VLINDERNETJE, GuhClothes.GLIM_VLINDERNETJE));
        o.add(kleding(munt, PRIJS_ANTENNETJES, GuhClothes.GLIM_ANTENNETJES));
        o.add(blokken(munt, GrotSpellenFeature.NACHTVILT_ITEM.get()));
        o.add(blokken(munt, GrotSpellenFeature.GLIMMOS_ITEM.get()));
        o.add(deco(munt, PRIJS_GLIMPLANT, GrotSpellenFeature.GLIMPLANT_ITEM.get()));
        o.add(deco(munt, PRIJS_GLIMPOTJE, GrotSpellenFeature.GLIMPOTJE_ITEM.get()));
      }
      case LICHTJESPUZZEL -> {
        o.add(kleding(munt, PRIJS_PADDENSTOELHOEDJE, GuhClothes.LICHTJES_PADDENSTOELHOEDJE));
        o.add(blokken(munt, GrotSpellenFeature.PADDENSTOELSTEEN_ITEM.get()));
        o.add(blokken(munt, GrotSpellenFeature.STEELTJESSTEEN_ITEM.get()));
        o.add(deco(munt, PRIJS_PADDENSTOELLAMPJE, GrotSpellenFeature.PADDENSTOELLAMPJE_ITEM.get()));
        o.add(deco(munt, PRIJS_PADDENSTOELKRUKJE, GrotSpellenFeature.PADDENSTOELKRUKJE_ITEM.get()));
        o.add(deco(munt, PRIJS_LAMPJESTEGEL, GrotSpellenFeature.LAMPJESTEGEL_ITEM.get()));
      }
      default -> {
      }
    }
    return o;
  }

  /**
   * Integer.MAX_VALUE uses means the trade never runs out in practice. With zero xp and a price
   * multiplier of 0, demand doesn't change the price.
   */
  private static MerchantOffer kleding(Item munt, int prijs, GuhClothes c) {
    return new MerchantOffer(new ItemCost(munt, prijs),
      new ItemStack(ModItems.clothingItem(c)), Integer.MAX_VALUE, 0, 0f);
  }

  /**
   * For example, one coin buys a stack of BLOKKEN_PER_MUNT = 4 blocks.
   */
  private static MerchantOffer blokken(Item munt, Item blok) {
    return new MerchantOffer(new ItemCost(munt, 1),
      new ItemStack(blok, BLOKKEN_PER_MUNT), Integer.MAX_VALUE, 0, 0f);
  }

  private static MerchantOffer deco(Item munt, int prijs, Item ding) {
    return new MerchantOffer(new ItemCost(munt, prijs),
      new ItemStack(ding), Integer.MAX_VALUE, 0, 0f);
  }

  private static void bestaand(MerchantOffers o, Item munt, String id) {
    // The item registry falls back to air for an unknown id, which is why the next line checks for
    // air rather than null.
    Item item = BuiltInRegistries.ITEM.getValue(Guhs.id(id));
    if (item != Items.AIR) o.add(blokken(munt, item));
  }

  /** Snuffie, hulpje bij het schatgraven: verdwijnt zodra het niet meer in HULPJES staat. */
  public static final NpcRole SNUFFIE = new NpcRole() {
    @Override public void talk(GuhNpcEntity npc, ServerPlayer player) {
      // nextInt(SNUFFIE_ZINNEN) gives 0 to 3, so the key ends in one of four suffixes.
      GuhQuests.say(player, npc, "quest.guhs.schatgraven.snuffie." +
        npc.getRandom().nextInt(SNUFFIE_ZINNEN));
    }

    @Override public void tick(GuhNpcEntity npc) {
      // After the first 40 ticks this checks once every 20 ticks. Snuffie is discarded as soon as
      // its UUID is no longer in HULPJES.
      if (npc.tickCount > 40 && npc.tickCount % 20 == 0
          && !Schatgraven.HULPJES.contains(npc.getUUID())) npc.discard();
    }
  };
}
