package nl.qualero.guhs.feature.guhwinter.lootjes.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.vehicle.VehicleEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import nl.qualero.guhs.client.GuhKeys;
import nl.qualero.guhs.feature.guhwinter.GuhwinterZone;
import nl.qualero.guhs.feature.guhwinter.lootjes.Inhoud;
import nl.qualero.guhs.feature.guhwinter.lootjes.LootjesFeature;
import nl.qualero.guhs.feature.guhwinter.lootjes.LootjesPayloads;
import nl.qualero.guhs.feature.guhwinter.lootjes.SurpriseBlok;
import nl.qualero.guhs.feature.guhwinter.lootjes.SurpriseData;

import org.lwjgl.glfw.GLFW;

/**
 * Surprise-voorbeeld: met de surprise in de hand zie je de hele 7×7×7-vorm doorschijnend op de
 * plek waar hij zou landen. Rood als de plek niet vrij is.
 *
 * <p>De vorm draait mee met je kijkrichting; met [R] (of scroll met shift) draai je hem extra.
 */
public final class SurpriseVoorbeeld {
  public static final KeyMapping DRAAI = new KeyMapping(
      "key.guhs.guhwinter_surprise_draai", InputConstants.Type.KEYSYM,
      GLFW.GLFW_KEY_R, GuhKeys.CATEGORY);

  /** Reikwijdte waarop je een plek aanwijst. */
  private static final double BEREIK = 10;

  /** Extra draaiingen (×90°) bovenop je eigen kijkrichting. */
  private static int extra = 0;

  /** Waar de surprise nú zou landen — null als niets te plaatsen is. */
  private record Doel(BlockPos oorsprong, Rotation draai, boolean past, InteractionHand hand,
      SurpriseData data) {}

  @Nullable
  private static Doel doel;

  @Nullable
  private static SurpriseMesh mesh;
  @Nullable
  private static SurpriseData meshData;
  private static BlockPos meshPlek = BlockPos.ZERO;
  /**
   * -1 matches no Rotation ordinal, so the first call always rebuilds.
   */
  private static int meshDraai = -1;

  /** Game-tijd van de laatste hint. */
  private static long hintTijd;

  private SurpriseVoorbeeld() {}

  @Nullable
  private static InteractionHand hand(LocalPlayer p) {
    if (p.getMainHandItem().is(LootjesFeature.SURPRISE_ITEM.get())) return InteractionHand.MAIN_HAND;
    if (p.getOffhandItem().is(LootjesFeature.SURPRISE_ITEM.get())) return InteractionHand.OFF_HAND;
    return null;
  }

  private static boolean kijktNaarCadeau(Minecraft mc) {
    return mc.hitResult instanceof BlockHitResult bh && bh.getType() == HitResult.Type.BLOCK
        && mc.level != null && mc.level.getBlockState(bh.getBlockPos()).getBlock() instanceof SurpriseBlok;
  }

  static void tick() {
    Minecraft mc = Minecraft.getInstance();
    LocalPlayer p = mc.player;
    // Cleared every tick so klik and teken never act on a target from an earlier tick.
    doel = null;
    if (p == null || mc.level == null) return;
    InteractionHand hand = hand(p);
    // Clicks are drained even without the item, so presses don't pile up and rotate later.
    while (DRAAI.consumeClick()) {
      if (hand != null && mc.screen == null) draai(1);
    }
    if (hand == null || p.isSpectator()) return;
    ItemStack stack = p.getItemInHand(hand);
    SurpriseData d = stack.get(LootjesFeature.SURPRISE_DATA.get());
    if (d == null || d.leeg()) return;
    // Shift terwijl je naar een cadeau kijkt: geen voorbeeld.
    if (p.isShiftKeyDown() && kijktNaarCadeau(mc)) return;

    HitResult hit = p.pick(BEREIK, 1f, false);
    if (!(hit instanceof BlockHitResult bh) || hit.getType() != HitResult.Type.BLOCK) {
      hint(p, "guhwinter.lootjes.surprise.hint_kijk");
      return;
    }
    Direction kant = bh.getDirection();
    // Tests mc.hitResult, the crosshair target, rather than the pick below, so it matches the same
    // check in klik.
    BlockPos basis = bh.getBlockPos().relative(kant);
    // Tegen een zijkant: 3 blokken verder die kant op; tegen een onderkant: 6 blokken omlaag,
    // zodat de vorm er niet in steekt.
    if (kant.getAxis().isHorizontal()) basis = basis.relative(kant, 3);
    else if (kant == Direction.DOWN) basis = basis.below(6);
    // The 7×7×7 shape is centred on basis horizontally and rests on it. From a side face, moving
    // basis 3 further puts the nearest shape edge right next to the hit block. From an underside
    // at y=64, basis goes from 63 to 57, so the shape spans y 57 to 63.
    BlockPos oorsprong = basis.offset(-3, 0, -3);
    // The index is safe because draai keeps extra in 0..3, one per Rotation value.
    Rotation draai = naarSpeler(p.getDirection()).getRotated(Rotation.values()[extra]);
    Inhoud in = inhoud(mc.level, oorsprong, draai, d);
    doel = new Doel(oorsprong, draai, past(mc.level, oorsprong, in), hand, d);
    hint(p, "guhwinter.lootjes.surprise.hint");
  }

  /**
   * Kijkrichting → rotatie van de surprise.
   */
  static Rotation naarSpeler(Direction kijk) {
    // NORTH, and UP or DOWN if ever passed, give the unrotated shape.
    return switch (kijk) {
      case SOUTH -> Rotation.CLOCKWISE_180;
      case EAST -> Rotation.CLOCKWISE_90;
      case WEST -> Rotation.COUNTERCLOCKWISE_90;
      default -> Rotation.NONE;
    };
  }

  /** Hint in de actiebalk: max. 1×/2,5s. */
  private static void hint(LocalPlayer p, String sleutel) {
    long nu = p.level().getGameTime();
    // 50 game ticks is 2.5 s at 20 ticks per second.
    if (nu - hintTijd > 50) {
      hintTijd = nu;
      p.sendOverlayMessage(Component.translatable(sleutel).withStyle(ChatFormatting.LIGHT_PURPLE));
    }
  }

  private static void draai(int stap) {
    // floorMod wraps a scroll back from 0 to 3 instead of going negative.
    extra = Math.floorMod(extra + stap, 4);
    Minecraft mc = Minecraft.getInstance();
    if (mc.player != null) {
      mc.player.playSound(SoundEvents.UI_BUTTON_CLICK.value(), 0.3f, 1.4f + extra * 0.1f);
    }
  }

  private static Inhoud inhoud(ClientLevel level, BlockPos oorsprong, Rotation draai,
      SurpriseData d) {
    // The reference test covers the common unchanged case. When meshData is null, only equals
    // runs, and it doesn't match a non-null d.
    boolean zelfde = meshData == d || d.equals(meshData);
    // Rebuilds when the data, position or rotation changes. Otherwise the cached mesh is reused
    // every tick.
    if (mesh == null || !zelfde || !meshPlek.equals(oorsprong) || meshDraai != draai.ordinal()) {
      // Alleen de plek veranderd? Dan de al gedraaide inhoud hergebruiken;
      // anders de inhoud opnieuw lezen en draaien.
      Inhoud in = mesh != null && zelfde && meshDraai == draai.ordinal()
          ? mesh.inhoud
          : d.lees().gedraaid(draai);
      mesh = SurpriseMesh.bouw(level, oorsprong, in, oorsprong, 0);
      meshData = d;
      meshPlek = oorsprong;
      meshDraai = draai.ordinal();
    }
    return mesh.inhoud;
  }

  /** Past de surprise? Elk niet-lucht blok moet op een vrije plek komen. */
  private static boolean past(ClientLevel level, BlockPos oorsprong, Inhoud in) {
    BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
    // 343 = 7 × 7 × 7 cells; air cells need no free space.
    for (int i = 0; i < 343; i++) {
      if (in.get(i).isAir()) continue;
      // Binnen de wereld, vervangbaar, zonder vloeistof, geen andere surprise en niet in de zone.
      p.set(oorsprong.getX() + Inhoud.x(i), oorsprong.getY() + Inhoud.y(i),
          oorsprong.getZ() + Inhoud.z(i));
      BlockState s = level.getBlockState(p);
      if (!level.isInWorldBounds(p)
          || !s.canBeReplaced()
          || !s.getFluidState().isEmpty()
          || s.getBlock() instanceof SurpriseBlok
          || (level.dimension() == GuhwinterZone.DIMENSIE && GuhwinterZone.binnen(p))) return false;
      // En geen levende wezens of voertuigen in de weg.
      AABB b = new AABB(p);
      // Every solid cell's block space is checked for non-spectator living entities and vehicles.
      if (!level.getEntities((Entity) null, b,
          x -> (x instanceof LivingEntity || x instanceof VehicleEntity) && !x.isSpectator()).isEmpty())
        return false;
    }
    return true;
  }

  /**
   * Gebruik-klik onderschept: stuurt de plaatsing naar de server.
   */
  static void klik(InputEvent.InteractionKeyMappingTriggered event) {
    if (!event.isUseItem()) return;
    Minecraft mc = Minecraft.getInstance();
    LocalPlayer p = mc.player;
    // hand() prefers the main hand. With the item in both hands, only the main-hand use is
    // intercepted.
    if (p == null || hand(p) != event.getHand() || mc.screen != null) return;
    if (p.isShiftKeyDown() && kijktNaarCadeau(mc)) return; // open het cadeau, niet plaatsen
    Doel d = doel;
    if (d == null) return; // geen plek aangewezen: gewoon normaal rechterklikken
    // Cancelling keeps the normal item use from running as well. The server gets the hand as a
    // boolean and the rotation as its ordinal.
    event.setCanceled(true);
    event.setSwingHand(true);
    ClientPacketDistributor.sendToServer(
        new LootjesPayloads.Plaats(d.hand() == InteractionHand.MAIN_HAND, d.oorsprong(), d.draai().ordinal()));
  }

  /** Shift + scroll = draaien. */
  static void scroll(InputEvent.MouseScrollingEvent event) {
    Minecraft mc = Minecraft.getInstance();
    LocalPlayer p = mc.player;
    if (p == null || mc.screen != null || hand(p) == null || !p.isShiftKeyDown()) return;
    if (event.getScrollDeltaY() == 0) return;
    draai(event.getScrollDeltaY() > 0 ? 1 : -1);
    event.setCanceled(true);
  }

  /** Het doosje dat je aanwijst, precies op z'n plek. */
  static void teken(RenderLevelStageEvent.AfterTranslucentBlocks event) {
    Doel d = doel;
    SurpriseMesh m = mesh;
    Minecraft mc = Minecraft.getInstance();
    if (d == null || m == null || mc.level == null) return;
    Vec3 cam = event.getLevelRenderState().cameraRenderState.pos;
    PoseStack pose = event.getPoseStack();
    MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
    RenderType type = RenderTypes.translucentMovingBlock();
    VertexConsumer vc = buffers.getBuffer(type);

      float t = mc.level.getGameTime() + mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
      // Alpha pulses between 0.32 and 0.52 of 255, about 81 to 132.
      int alfa = (int) (255 * (0.42f + 0.10f * (float) Math.sin(t * 0.15f)));
      // Lichtroze: het past. Rood: het past (nog) niet vrij.
      int tint = (alfa << 24) | (d.past() ? 0xFFE8F4 : 0xFF6060);

      pose.pushPose();
      pose.translate(d.oorsprong().getX() - cam.x, d.oorsprong().getY() - cam.y,
          d.oorsprong().getZ() - cam.z);
      // Grows the shape by 0.2% around the centre of its 7×7 footprint, keeping the bottom at its
      // y, so its faces sit just off faces of world blocks in the same spot.
      pose.translate(3.5, 0, 3.5);
      pose.scale(1.002f, 1.002f, 1.002f);
      pose.translate(-3.5, 0, -3.5);
      // 0x00F000F0 is packed full block and sky light, so the preview ignores real lighting.
      for (int laag = 0; laag < 3; laag++) m.teken(pose.last(), vc, laag, tint, 0x00F000F0);
      pose.popPose();
      // Flushed at once so the preview is drawn in this render stage.
      buffers.endBatch(type);
  }

  /** Alles weg. */
  static void vergeet() {
    doel = null;
    mesh = null;
    meshData = null;
    meshDraai = -1;
    extra = 0;
  }
}
