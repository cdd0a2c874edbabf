package nl.qualero.guhs.feature.kermiskraam;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.feature.droomwezens.DroomNpc;
import nl.qualero.guhs.quest.GuhQuests;
import nl.qualero.guhs.registry.ModItems;

/**
 * Kraam-logica: waar de kraamguh staat, wat er te koop is, en wat een klik doet –
 * een spelletje starten of de toonbank openen.
 */
public final class KermisKraam {

  /**
   * TAG holds the kraam id in a guh's roleData, and onPraat treats any guh carrying it as a stall
   * guh. BLOK holds the stall block's packed position.
   */
  static final String TAG = "guhs_kermiskraam";
  static final String BLOK = TAG + "_blok";
  private static final String T = "gui.guhs.kermiskraam.";

  private KermisKraam() {
  }

  /**
   * A game stall starts a round even without a guh. A food stall needs its guh, and with null
   * nothing happens.
   */
  public static void klik(ServerPlayer p, Kraam kraam, @Nullable GuhNpcEntity guh, BlockPos blok) {
    if (kraam.isSpel()) {
      KraamSpel.start(p, kraam, blok);
    } else if (guh != null) {
      GuhQuests.say(p, guh, T + kraam.id + ".hallo");
      guh.openShop(p);
    }
  }

  // ── de guh die achter de kraam staat ────────────────────────────────────────

  /**
   * De guh van deze kraam, gevonden via de opgeslagen roldata, of anders een nieuwe.
   * Eén kraam, één guh.
   */
  @Nullable
  public static GuhNpcEntity zorgVoorGuh(ServerLevel level, BlockPos blok) {
    BlockState state = level.getBlockState(blok);
    if (!(state.getBlock() instanceof KermisKraamBlock kraamBlok)) {
      return null;
    }
    // The position is packed into a long so it compares directly with the value stored under BLOK.
    long pos = blok.asLong();
    // The search box is the block grown by 6 in every direction, which covers the spawn spot one
    // block behind the counter.
    List<GuhNpcEntity> al = level.getEntitiesOfClass(GuhNpcEntity.class,
        new AABB(blok).inflate(6),
        n -> n.isAlive() && n.roleData.contains(BLOK)
            && n.roleData.getLongOr(BLOK, 0L) == pos);
    // Extra guhs are discarded and the first is kept, so repeated calls return the same entity.
    if (!al.isEmpty()) {
      // Meer dan één gevonden: hou er een.
      for (int i = 1; i < al.size(); i++) {
        al.get(i).discard();
      }
      return al.get(0);
    }
    // Net áchter de toonbank; de klant staat aan de voorkant.
    Direction kijk = state.getValue(HorizontalDirectionalBlock.FACING);
    // The guh spawns on the side opposite the block's facing, with its yaw taken from that facing.
    // With the default state the guh ends up one block south.
    GuhNpcEntity guh = DroomNpc.spawn(level,
        Vec3.atBottomCenterOf(blok.relative(kijk.getOpposite())), kijk.toYRot(),
        GuhNpcEntity.Kind.KERMIS_GUH);
    guh.roleData.putString(TAG, kraamBlok.kraam.id);
    guh.roleData.putLong(BLOK, pos);
    guh.setCustomName(Component.translatable("entity.guhs.kermiskraam." + kraamBlok.kraam.id));
    return guh;
  }

  // ── de etalage ──────────────────────────────────────────────────────────────

  /** De waren van deze kraam: te koop voor Kaas Knabbels, onbeperkt op voorraad. */
  @Nullable
  public static MerchantOffers offers(GuhNpcEntity npc) {
    // A guh without TAG reads as "", which matches no Kraam, so it gets no offers.
    Kraam kraam = Kraam.van(npc.roleData.getStringOr(TAG, ""));
    if (kraam == null) {
      return null;
    }
    MerchantOffers offers = new MerchantOffers();
    for (Kraam.Waar waar : kraam.waren) {
      // Each Waar names an item in the guhs namespace; these names match the food items registered
      // in KermisKraamFeature.
      Item item = BuiltInRegistries.ITEM.getValue(Guhs.id(waar.item()));
      // Integer.MAX_VALUE uses means the offer never runs out. 0 xp and a 0f price multiplier keep
      // demand from changing the price.
      offers.add(new MerchantOffer(
          new ItemCost(ModItems.KAAS_KNABBELS.get(), waar.prijs()),
          new ItemStack(item), Integer.MAX_VALUE, 0, 0f));
    }
    return offers;
  }

  // ── de klik op de guh ───────────────────────────────────────────────────────

  static void onPraat(PlayerInteractEvent.EntityInteract event) {
    // Only the main hand is handled, so one click does not act twice.
    if (!(event.getTarget() instanceof GuhNpcEntity npc)
        || !(event.getEntity() instanceof ServerPlayer p)
        || event.getHand() != InteractionHand.MAIN_HAND
        || !npc.roleData.contains(TAG)) {
      return;
    }
    // Cancelling stops the guh's default interaction from also running; SUCCESS still reports the
    // click as handled.
    event.setCanceled(true);
    event.setCancellationResult(InteractionResult.SUCCESS);
    // Staat de kraam er niet meer, dan hoort de guh er ook niet meer.
    BlockPos blok = BlockPos.of(npc.roleData.getLongOr(BLOK, 0L));
    if (p.level().getBlockState(blok).getBlock() instanceof KermisKraamBlock b) {
      klik(p, b.kraam, npc, blok);
    } else {
      npc.discard();
    }
  }
}
