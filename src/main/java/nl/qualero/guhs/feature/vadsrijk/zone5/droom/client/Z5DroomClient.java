/*
 * Registers GeckoLib renderers for three zone-5 entity types, all sharing one Renderer that is
 * configured by a model/texture name and a scale. While the render state is being built,
 * addRenderData stores an integer under the STAND ticket. The model's texture lookup reads that
 * value back, textuur turns the name and stand into a texture name, and tex turns that into a
 * resource path. A Gloed layer then draws the fixed "<name>_gloed" texture over the model. Call
 * init with the mod event bus so its listener receives the RegisterRenderers event.
 */
package nl.qualero.guhs.feature.vadsrijk.zone5.droom.client;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.model.DefaultedEntityGeoModel;
import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.GeoRenderer;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.renderer.layer.GeoRenderLayer;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.client.GuhRenderTypes;
import nl.qualero.guhs.feature.vadsrijk.zone3.bazen.Z3Doel;
import nl.qualero.guhs.feature.vadsrijk.zone5.droom.GrauweDroom;
import nl.qualero.guhs.feature.vadsrijk.zone5.droom.Z5DroomRegistry;

public final class Z5DroomClient {
  /**
   * Carries one integer per frame from the entity to its render state. addRenderData writes it,
   * and the texture lookup reads it back with a default of 0.
   */
  static final DataTicket<Integer> STAND =
      DataTicket.create("guhs_vr_z5droom_stand", Integer.class);

  private Z5DroomClient() {}

  public static void init(IEventBus modBus) {
    modBus.addListener(
        (EntityRenderersEvent.RegisterRenderers e) -> {
          // A scale of 1.0 leaves the model at the size GeckoLib computes, because
          // scaleModelForRender multiplies by it.
          reg(e, Z5DroomRegistry.GRAUWE_DROOM.get(), "grauwe_droom", 1.0f);
          reg(e, Z5DroomRegistry.WIEGNOOT.get(), "wiegnoot", 1.0f);
          reg(e, Z5DroomRegistry.GRAUWE_RANK.get(), "grauwe_rank", 1.0f);
        });
  }

  /**
   * For example, tex("wiegnoot_2") resolves to textures/vadsrijk/zone5/droom/wiegnoot_2.png in the
   * Guhs.id namespace.
   */
  static Identifier tex(String naam) {
    return Guhs.id("textures/vadsrijk/zone5/droom/" + naam + ".png");
  }

  private static void reg(
      EntityRenderersEvent.RegisterRenderers e, EntityType<?> type, String naam, float schaal) {
    // The raw GeoEntityRenderer cast makes the generic Renderer acceptable for an EntityType<?>
    // whose entity type is unknown here.
    e.registerEntityRenderer(type, c -> (GeoEntityRenderer) new Renderer<>(c, naam, schaal));
  }

  /**
   * For grauwe_droom, stand 1 gives the lila texture, 2 gives roze, and any other value gives the
   * base texture. For wiegnoot the stand is clamped to 0..3, so 5 gives wiegnoot_3 and -1 gives
   * wiegnoot_0. Every other name ignores the stand.
   */
  static String textuur(String naam, int stand) {
    return switch (naam) {
      case "grauwe_droom" ->
          switch (stand) {
            case 1 -> "grauwe_droom_lila";
            case 2 -> "grauwe_droom_roze";
            default -> "grauwe_droom";
          };
      case "wiegnoot" -> "wiegnoot_" + Math.max(0, Math.min(3, stand));
      default -> naam;
    };
  }

  public static class Renderer<T extends LivingEntity & GeoEntity>
      extends GeoEntityRenderer<T, LivingEntityRenderState> {

    private final float schaal;

    public Renderer(EntityRendererProvider.Context context, String naam, float schaal) {
      super(
          context,
          new DefaultedEntityGeoModel<T>(Guhs.id("vadsrijk/zone5/droom/" + naam)) {
            @Override
            public Identifier getTextureResource(GeoRenderState state) {
              // If no STAND was stored, the value is 0, which gives the base grauwe_droom texture
              // or wiegnoot_0.
              return tex(
                  textuur(naam, state.getOrDefaultGeckolibData(STAND, Integer.valueOf(0))));
            }
          });
      this.schaal = schaal;
      // Only grauwe_droom is drawn without a shadow; every other name gets radius 0.4.
      shadowRadius = "grauwe_droom".equals(naam) ? 0f : 0.4f;
      // The glow texture depends only on the name, so it does not follow stand changes.
      withRenderLayer(new Gloed<T>(this, tex(naam + "_gloed")));
    }

    @Override
    public void addRenderData(
        T animatable, @Nullable Void relatedObject, LivingEntityRenderState renderState, float partialTick) {
      // A GrauweDroom supplies its kleur and a Z3Doel supplies its stand; any other entity stores
      // 0. The GrauweDroom check runs first.
      renderState.addGeckolibData(STAND, animatable instanceof GrauweDroom d ? d.kleur() : animatable instanceof Z3Doel d1 ? d1.stand() : 0);
    }

    @Override
    public void scaleModelForRender(
        RenderPassInfo<LivingEntityRenderState> info, float widthScale, float heightScale) {
      // Both axes are multiplied by schaal before GeckoLib applies its own scaling.
      super.scaleModelForRender(info, widthScale * schaal, heightScale * schaal);
    }
  }

  /** Eigen textuur in een gloed-laag (alleen de helderheid van de textuur komt uit). */
  static class Gloed<T extends LivingEntity & GeoEntity>
      extends GeoRenderLayer<T, Void, LivingEntityRenderState> {

    private final Identifier tex;

    Gloed(
        GeoRenderer<T, Void, LivingEntityRenderState> r, Identifier tex) {
      super(r);
      this.tex = tex;
    }

    @Override
    public void submitRenderTask(
        RenderPassInfo<LivingEntityRenderState> info, SubmitNodeCollector collector) {
      if (info.willRender()) {
        // The layer submits only when the base pass will render. It reuses the renderer's geometry
        // at collector order 1 with the eyes render type built from this layer's own texture.
        getRenderer().submitRenderTasks(info, collector.order(1), GuhRenderTypes.eyes(tex));
      }
    }
  }
}
