/*
 * Draws a fake-player entity with the vanilla player model and a held-item layer, reusing the
 * avatar render state that real players use. The entity's skin number picks one of the built-in
 * wide skins. Rendering is skipped when the local config turns fake players off. A recently spoken
 * line replaces the name tag for a while, and the name moves into the score line below it.
 */
package nl.qualero.guhs.feature.vadsrijk.party.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.PlayerItemInHandLayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.core.ClientAsset;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.entity.player.PlayerSkin;

import nl.qualero.guhs.feature.vadsrijk.party.nep.NepSpeler;

/**
 * Rendert een nep-speler als een echte speler: het speler-model, een van de standaard-skins erop,
 * items in de handen, en een gezegde zin even boven het hoofd.
 */
public class NepSpelerRenderer
    extends LivingEntityRenderer<NepSpeler, AvatarRenderState, PlayerModel> {

  /** De standaard "wide"-speler-skins van het spel. */
  private static final String[] NAMEN =
      {"alex", "ari", "efe", "kai", "makena", "noor", "steve", "sunny", "zuri"};

  /**
   * Built once in the static block with the same order as NAMEN; each skin sets only a body
   * texture from the default namespace and the wide model type.
   */
  private static final PlayerSkin[] SKINS = new PlayerSkin[NAMEN.length];

  static {
    for (int i = 0; i < NAMEN.length; i++) {
      SKINS[i] =
          new PlayerSkin(
              new ClientAsset.ResourceTexture(
                  Identifier.withDefaultNamespace("entity/player/wide/" + NAMEN[i])),
              null,
              null,
              PlayerModelType.WIDE,
              true);
    }
  }

  public NepSpelerRenderer(EntityRendererProvider.Context context) {
    // The false argument selects the wide-arm model rather than slim, matching the WIDE skins; 0.5
    // is the shadow radius.
    super(context, new PlayerModel(context.bakeLayer(ModelLayers.PLAYER), false), 0.5f);
    // items in de handen
    this.addLayer(new PlayerItemInHandLayer<>(this));
  }

  @Override
  public AvatarRenderState createRenderState() {
    return new AvatarRenderState();
  }

  @Override
  public boolean shouldRender(NepSpeler e, Frustum culler, double camX, double camY, double camZ) {
    // uit in de config: dan worden ze hier niet gerenderd
    return NepClientConfig.aan() && super.shouldRender(e, culler, camX, camY, camZ);
  }

  @Override
  public void extractRenderState(NepSpeler entity, AvatarRenderState state, float partialTick) {
    super.extractRenderState(entity, state, partialTick);
    // Adds the humanoid fields, such as held items, on top of the base living-entity fields, so
    // PlayerItemInHandLayer has stacks to draw.
    HumanoidMobRenderer.extractHumanoidRenderState(entity, state, partialTick, this.itemModelResolver);

    // floorMod keeps any int in range: skin -1 gives index 8 ("sunny"), and 11 gives index 2
    // ("efe").
    state.skin = SKINS[Math.floorMod(entity.skin(), SKINS.length)];
    // armhouding volgt wat ze in de handen hebben
    state.rightArmPose =
        entity.getMainHandItem().isEmpty() ? HumanoidModel.ArmPose.EMPTY : HumanoidModel.ArmPose.ITEM;
    state.leftArmPose =
        entity.getOffhandItem().isEmpty() ? HumanoidModel.ArmPose.EMPTY : HumanoidModel.ArmPose.ITEM;
    state.id = entity.getId();

    // gezegde zin even als naamregel tonen, de naam schuift eronder
    String zeg = entity.zegKey();
    // The line shows for 100 ticks after zegSinds, and only when a name tag would be drawn anyway.
    if (!zeg.isEmpty()
        && entity.tickCount - entity.zegSinds < 100
        && state.nameTag != null) {
      // A '|' splits key from one argument: "abc|xyz" becomes key "abc" with argument "xyz";
      // without a bar the whole string is the key.
      int bar = zeg.indexOf('|');
      var regel =
          bar < 0
              ? Component.translatable(zeg)
              : Component.translatable(zeg.substring(0, bar), zeg.substring(bar + 1));
      // The original name goes to the score line, which is drawn under the name tag.
      state.scoreText = state.nameTag;
      state.nameTag = Component.literal("\"").append(regel).append("\"");
    }
  }

  @Override
  public Identifier getTextureLocation(AvatarRenderState state) {
    return state.skin.body().texturePath();
  }

  @Override
  protected void scale(AvatarRenderState state, PoseStack pose) {
    // zelfde schaal als een echte speler
    pose.scale(0.9375F, 0.9375F, 0.9375F);
  }
}
