/*
 * Renders guhs through a model wrapper that can switch to a rider model frame by frame.
 * addRenderData decides each frame whether the guh counts as a Wolkwacht and stores the resulting
 * coat under RIDDER in the render state. The wrapper's model and texture lookups read that value
 * back, and every other lookup goes straight to the parent renderer's model. The wrapper therefore
 * relies on addRenderData having written RIDDER for the same state before the model is resolved.
 */
package nl.qualero.guhs.feature.vadsrijk.zone5.wolkwal.client;

import com.geckolib.cache.animation.Animation;
import com.geckolib.cache.model.BakedGeoModel;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.model.GeoModel;
import com.geckolib.renderer.base.GeoRenderState;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.resources.Identifier;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.client.GuhRenderFrame;
import nl.qualero.guhs.client.GuhRenderer;
import nl.qualero.guhs.entity.GuhClothes;
import nl.qualero.guhs.entity.GuhEntity;
import nl.qualero.guhs.feature.vadsrijk.npc.RijkGuh;
import nl.qualero.guhs.feature.vadsrijk.zone5.wolkwal.Wolkwacht;

/** Renders a Wolkwacht guh as the rider model: when the frame's worn head and neck items mark a
 *  Wolkwacht, the model and texture are swapped and the clothes are cleared for that frame. */
public class WolkwachtGuhRenderer extends GuhRenderer {
    /** The coat of the rider, or "" for a normal frame. */
    static final DataTicket<String> RIDDER = DataTicket.create("guhs_vr_z5_wolkwacht", String.class);

    private static final Identifier MODEL = Guhs.id("entity/vadsrijk/zone5/wolkwal/wolkwacht_ridder");

    @Nullable
    private final GeoModel<GuhEntity> omhulsel;

    public WolkwachtGuhRenderer(EntityRendererProvider.Context context) {
        super(context);
        // The parent's model is captured before the wrapper exists, so the wrapper can delegate to
        // it without calling back into itself.
        GeoModel<GuhEntity> org = super.getGeoModel();
        omhulsel = new GeoModel<>() {
            @Override public Identifier getModelResource(GeoRenderState state) {
                // A state without RIDDER data reads as "", which keeps the parent's model.
                String r = state.getOrDefaultGeckolibData(RIDDER, "");
                return r.isEmpty() ? org.getModelResource(state) : MODEL;
            }

            @Override public Identifier getTextureResource(GeoRenderState state) {
                String r = state.getOrDefaultGeckolibData(RIDDER, "");
                // The texture path comes from Wolkwacht.textuur applied to the stored coat, so
                // each coat picks its own texture on the one rider model.
                return r.isEmpty() ? org.getTextureResource(state)
                    : Guhs.id(Wolkwacht.textuur(r));
            }

            @Override public Identifier getAnimationResource(GuhEntity guh) { return org.getAnimationResource(guh); }

            @Override public Identifier[] getAnimationResourceFallbacks(GuhEntity guh) {
                return org.getAnimationResourceFallbacks(guh);
            }

            @Override public void addAdditionalStateData(GuhEntity guh, Object related, GeoRenderState state) {
                org.addAdditionalStateData(guh, related, state);
            }

            @Override public BakedGeoModel getBakedModel(Identifier id) { return org.getBakedModel(id); }

            @Override public Animation getBakedAnimation(GuhEntity guh, String name) {
                return org.getBakedAnimation(guh, name);
            }
        };
    }

    /** The wrapping model, or the parent's while the wrapper is not yet set during construction. */
    @Override
    public GeoModel<GuhEntity> getGeoModel() {
        return omhulsel == null ? super.getGeoModel() : omhulsel;
    }

    @Override
    public void addRenderData(GuhEntity guh, @Nullable Void related, LivingEntityRenderState state, float partialTick) {
        // The parent call runs first, so this method's clothes clearing and RIDDER value come
        // after anything the parent adds.
        super.addRenderData(guh, related, state, partialTick);
        GuhRenderFrame frame = GuhRenderer.frame(state);
        String r = "";
        // Only a RijkGuh with a frame qualifies, and the Wolkwacht test sees both the head and
        // neck items.
        if (guh instanceof RijkGuh && frame != null
                && Wolkwacht.isWolkwacht(
                    frame.worn(GuhClothes.Slot.HEAD), frame.worn(GuhClothes.Slot.NECK))) {
            r = Wolkwacht.vacht(frame.variant);
            frame.clothes.clear(); // the rider model shows no clothes
        }
        // "" is stored for every other guh as well, so the state always carries this frame's
        // decision.
        state.addGeckolibData(RIDDER, r);
    }
}
