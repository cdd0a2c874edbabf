/*
 * Draws the Vadsrijk look of players in two phases. extract runs per player per frame from the
 * render state modifier. It can swap the cape texture in the skin, and it resolves one item render
 * state per part into a Teken stored under TEKEN. submit reads that Teken and draws each non-empty
 * part on the arms, body or head, with pushPose in arm, submit and teken each time and popPose
 * always in teken. Parts are PAPER stacks with an item model and an optional dye, cached in
 * STAPELS.
 */
package nl.qualero.guhs.feature.vadsrijk.zichtbaar.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.ClientAsset;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.player.PlayerSkin;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Slot;
import nl.qualero.guhs.feature.vadsrijk.kleding.client.KledingCache;
import nl.qualero.guhs.feature.vadsrijk.zichtbaar.Looks;
import nl.qualero.guhs.feature.vadsrijk.zone8.wapen.client.WapenCache;

/**
 * <p>Renderlaag voor de Vadsrijk-look van spelers: wisselt de cape-textuur en tekent handschoenen,
 * armband, ringen, ketting en oorbel aan armen, borst en hoofd.</p>
 */
public class ZichtbaarLaag extends RenderLayer<AvatarRenderState, PlayerModel> {

  /** De te tekenen delen van een speler, gevuld in de extractiefase. */
  static final ContextKey<Teken> TEKEN = new ContextKey<>(Guhs.id("vr_u_zichtbaar_teken"));

  /**
   * Holds one item render state per drawable part. A state left empty means that part is skipped
   * in submit. ring1 is drawn on the right arm and ring2 on the left.
   */
  record Teken(
      net.minecraft.client.renderer.item.ItemStackRenderState handschoen,
      net.minecraft.client.renderer.item.ItemStackRenderState armband,
      net.minecraft.client.renderer.item.ItemStackRenderState ring1,
      net.minecraft.client.renderer.item.ItemStackRenderState ring2,
      net.minecraft.client.renderer.item.ItemStackRenderState ketting,
      net.minecraft.client.renderer.item.ItemStackRenderState oorbel) {}

  /** Eén gebakken stapel per (model, kleurtje) — alles deelt ze, ook over spelers heen. */
  private static final Map<String, ItemStack> STAPELS = new ConcurrentHashMap<>();

  private final boolean slim;

  public ZichtbaarLaag(
      RenderLayerParent<AvatarRenderState, PlayerModel> parent, boolean slim) {
    super(parent);
    this.slim = slim;
  }

  /**
   * Returns the same stack for each "model#verf" key, for example "x#-1" for an undyed model x, so
   * callers must not modify it. The cache keeps one entry for each distinct combination it has
   * been asked for.
   */
  static ItemStack stapel(String model, int verf) {
    return STAPELS.computeIfAbsent(
        model + "#" + verf,
        k -> {
          var s = new ItemStack(net.minecraft.world.item.Items.PAPER);
          s.set(net.minecraft.core.component.DataComponents.ITEM_MODEL, Guhs.id(model));
          // A negative verf, such as the -1 that deel passes, leaves the stack undyed.
          if (verf >= 0) {
            s.set(
                net.minecraft.core.component.DataComponents.DYED_COLOR,
                new net.minecraft.world.item.component.DyedItemColor(verf));
          }
          return s;
        });
  }

  /** Extractiefase: cape-skin wisselen en de te tekenen delen vastleggen. */
  static void extract(Player player, AvatarRenderState state) {
    var u = player.getUUID();
    var looks = ZichtbaarClient.looks(u);
    // Each early return leaves the state without TEKEN and without a cape change, so submit draws
    // nothing for that player.
    if (looks.isEmpty() || player.isInvisible() || player.isSpectator()) return;
    // niet in het Vadsrijk = niet te zien
    if (!Vadsrijk.in(player)) return;
    var cape = nl.qualero.guhs.feature.vadsrijk.zichtbaar.Looks.van(looks, Slot.CAPE);
    // Whether the look's cape replaces the skin cape is decided by Looks.statCapeTonen from three
    // facts: the look has a cape, KledingCache.kaap or WapenCache.tekent reports something for the
    // player, and KledingCache.vleugel reports something.
    if (nl.qualero.guhs.feature.vadsrijk.zichtbaar.Looks.statCapeTonen(
        !cape.isEmpty(),
        KledingCache.kaap(u) != null || WapenCache.tekent(u),
        KledingCache.vleugel(u) != null)) {
      // cape-textuur van de look in de skin zetten
      var tex = nl.qualero.guhs.feature.vadsrijk.zichtbaar.Looks.kaapTextuur(cape);
      PlayerSkin s = state.skin;
      // A new PlayerSkin copies every field except the cape. The texture path is cut into an asset
      // id by dropping the "textures/" prefix and the last four characters: "textures/a/b.png"
      // becomes "a/b". kaapTextuur must therefore return a path of that shape.
      state.skin =
          new PlayerSkin(
              s.body(),
              new ClientAsset.ResourceTexture(
                  Guhs.id(tex.substring("textures/".length(), tex.length() - 4)), Guhs.id(tex)),
              s.elytra(),
              s.model(),
              s.secure());
      state.showCape = true;
    }
    var mc = Minecraft.getInstance();
    // de eigen speler telt niet mee voor het budget
    boolean zelf = player == mc.player;
    // The distance is kept squared so no square root is needed, and the Looks.teken range checks
    // take it in that form.
    double afstand2 = mc.gameRenderer.getMainCamera().position().distanceToSqr(player.position());
    // The glove range check gates every part. When it fails, no part is extracted, even though the
    // cape swap above has already happened.
    if (!nl.qualero.guhs.feature.vadsrijk.zichtbaar.Looks.teken(
        Looks.Deel.HANDSCHOENEN, afstand2)) {
      return;
    }
    boolean iets = false;
    // iets becomes true as soon as any slot other than the cape has an id.
    for (var s : Looks.VOLGORDE) iets |= s != Slot.CAPE && !Looks.van(looks, s).isEmpty();
    if (!iets) return; // alleen een cape: geen delen te tekenen
    // Budget is spent only after the distance and content checks, so far-away and cape-only
    // players cost nothing. The thirteenth other player in a frame keeps the cape but gets no
    // parts.
    if (!zelf) {
      // hoogstens 12 andere spelers per frame
      if (ZichtbaarClient.budgetGebruikt >= 12) return;
      ZichtbaarClient.budgetGebruikt++;
    }
    state.setRenderData(
        TEKEN,
        new Teken(
            deel(mc, player, looks, Slot.HANDSCHOENEN, Looks.Deel.HANDSCHOENEN, afstand2),
            deel(mc, player, looks, Slot.ARMBAND, Looks.Deel.ARMBAND, afstand2),
            deel(mc, player, looks, Slot.RING, Looks.Deel.RING, afstand2),
            deel(mc, player, looks, Slot.RING2, Looks.Deel.RING, afstand2),
            deel(mc, player, looks, Slot.KETTING, Looks.Deel.KETTING, afstand2),
            deel(mc, player, looks, Slot.OORBEL, Looks.Deel.OORBEL, afstand2)));
  }

  /**
   * Always returns a new state. It stays empty when the slot has no id or the part is out of
   * range, and arm and submit then skip it.
   */
  private static net.minecraft.client.renderer.item.ItemStackRenderState deel(
      Minecraft mc, Player p, List<String> looks, Slot s, Looks.Deel d, double afstand2) {
    var r = new net.minecraft.client.renderer.item.ItemStackRenderState();
    var id = Looks.van(looks, s);
    if (!id.isEmpty() && nl.qualero.guhs.feature.vadsrijk.zichtbaar.Looks.teken(d, afstand2)) {
      // ketting, oorbel, ringen en de standaard-armband krijgen de kleur van het stuk
      boolean getint = s == Slot.KETTING || s == Slot.OORBEL || s == Slot.RING
          || s == Slot.RING2 || Looks.model(s, id).endsWith("armband_standaard");
      mc.getItemModelResolver()
          .updateForLiving(
              r,
              stapel(Looks.model(s, id), getint ? Looks.kleur(id) : -1),
              ItemDisplayContext.NONE,
              p);
    }
    return r;
  }

  @Override
  public void submit(
      PoseStack ps,
      SubmitNodeCollector collector,
      int light,
      AvatarRenderState state,
      float yRot,
      float xRot) {
    // A null Teken means extract stopped early for this state, and no pose is pushed.
    var t = state.getRenderData(TEKEN);
    if (t == null) return;
    var model = this.getParentModel();
    var borst = !state.chestEquipment.isEmpty();
    var hoofd = !state.headEquipment.isEmpty();
    // midden van de arm in pixels; smalle armen zijn ook minder breed
    float buitenR = slim ? -0.5f : -1.0f;
    float buitenL = -buitenR;
    float breed = slim ? 0.75f : 1.0f;
    // Gloves go on both arms, the armband only on the left.
    arm(ps, collector, light, state, model, model.rightArm, buitenR, breed, borst, t.handschoen());
    arm(ps, collector, light, state, model, model.leftArm, buitenL, breed, borst, t.handschoen());
    arm(ps, collector, light, state, model, model.leftArm, buitenL, breed, borst, t.armband());
    // ring1 rechts, ring2 links
    arm(ps, collector, light, state, model, model.rightArm, buitenR, breed, borst, t.ring1());
    arm(ps, collector, light, state, model, model.leftArm, buitenL, breed, borst, t.ring2());
    if (!t.ketting().isEmpty()) {
      // The pose pushed here is popped inside teken. The same holds for the earring branch below.
      ps.pushPose();
      model.root().translateAndRotate(ps);
      model.body.translateAndRotate(ps);
      // over borstuitrusting: iets verschoven en breder
      if (borst) ps.translate(0, 0, -0.05);
      if (borst) ps.scale(1.2f, 1.0f, 1.0f);
      teken(ps, collector, light, state, t.ketting());
    }
    if (!t.oorbel().isEmpty()) {
      ps.pushPose();
      model.root().translateAndRotate(ps);
      model.head.translateAndRotate(ps);
      // breder over een helm
      if (hoofd) ps.scale(1.2f, 1.0f, 1.0f);
      teken(ps, collector, light, state, t.oorbel());
    }
  }

  /** Tekent één deel aan een arm: naar het armmidden verschoven en breder over borstuitrusting. */
  private static void arm(
      PoseStack ps,
      SubmitNodeCollector collector,
      int light,
      AvatarRenderState state,
      PlayerModel model,
      net.minecraft.client.model.geom.ModelPart arm,
      float buiten,
      float breed,
      boolean borst,
      net.minecraft.client.renderer.item.ItemStackRenderState r) {
    // The check returns before pushPose, so skipping an empty part or an invisible arm never
    // leaves the pose stack unbalanced.
    if (r.isEmpty() || !arm.visible) return;
    ps.pushPose();
    model.root().translateAndRotate(ps);
    arm.translateAndRotate(ps);
    // Over chest equipment the width grows by 1.3. A slim arm gets 1.3 * 0.75 = 0.975 across, with
    // 1.08 height and 1.3 depth.
    var mouw = borst ? 1.3f * breed : breed;
    ps.translate(buiten / 16.0, 0.0, 0.0);
    if (borst) ps.scale(mouw, 1.08f, 1.3f);
    else if (breed != 1f) ps.scale(breed, 1f, 1f);
    teken(ps, collector, light, state, r);
  }

  /** Tekent de stapel op zijn kop langs het deel en sluit de pose af die de aanroeper opende. */
  private static void teken(
      PoseStack ps,
      SubmitNodeCollector collector,
      int light,
      AvatarRenderState state,
      net.minecraft.client.renderer.item.ItemStackRenderState r) {
    // A 180 degree turn about Z puts the item on its head. The 0.5 shift is applied after the
    // turn, along the turned Y axis.
    ps.mulPose(Axis.ZP.rotationDegrees(180.0f));
    ps.translate(0, 0.5, 0);
    r.submit(ps, collector, light, OverlayTexture.NO_OVERLAY, state.outlineColor);
    // This pops the pose that the caller pushed, so every caller must push exactly once before
    // calling teken.
    ps.popPose();
  }
}
