/*
 * Renders the two GeckoLib NPC kinds, each with its own scale and model, and shows worn clothing
 * as accessory bones on the model's own skeleton. addRenderData runs first: it maps the frame's
 * clothes to bone names through ACC, empties the frame's clothing, and stores the bone set and a
 * fur suffix as GeckoLib data on the render state. The wrapped model reads the fur suffix to
 * choose its texture, and adjustModelBonesForRender reads the bone set to hide each accessory bone
 * that is not worn.
 */
package nl.qualero.guhs.feature.vadsrijk.piep.leven.client;

import com.geckolib.cache.model.BakedGeoModel;
import com.geckolib.constant.DefaultAnimations;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.model.DefaultedEntityGeoModel;
import com.geckolib.model.GeoModel;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.RenderPassInfo;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.client.GuhRenderFrame;
import nl.qualero.guhs.client.GuhRenderer;
import nl.qualero.guhs.entity.GuhClothes;
import nl.qualero.guhs.entity.GuhEntity;
import nl.qualero.guhs.entity.GuhVariant;

/**
 * Renderer voor de GeckoLib-npc's (muis, blub): kleding wordt als accessoirebotten op het eigen
 * skelet getoond, de vacht volgt de variant.
 */
public class PpNpcRenderer extends GuhRenderer {
    /**
     * Written per render in addRenderData and read back in adjustModelBonesForRender; VACHT
     * likewise carries the texture suffix to the model.
     */
    static final DataTicket<Set<String>> ACC_AAN = DataTicket.create("guhs_pp_npc_acc", Set.class);
    static final DataTicket<String> VACHT = DataTicket.create("guhs_pp_npc_vacht", String.class);

    /**
     * Several clothes may share one bone, as the three ear bow colours all map to acc_strik;
     * clothes not listed here produce no bone.
     */
    static final Map<GuhClothes, String> ACC = Map.ofEntries(
        Map.entry(GuhClothes.THEEMUTSJE, "acc_theemuts"),
        Map.entry(GuhClothes.BIEB_LEESBRIL, "acc_bril"),
        Map.entry(GuhClothes.KNUS_SJAALTJE, "acc_sjaal"),
        Map.entry(GuhClothes.MONOCLE, "acc_monocle"),
        Map.entry(GuhClothes.BURGEMEESTERSSJERP, "acc_sjerp"),
        Map.entry(GuhClothes.STRAW_HAT, "acc_strohoed"),
        Map.entry(GuhClothes.BAKKERSMUTSJE, "acc_koksmuts"),
        Map.entry(GuhClothes.BAKKERSSCHORTJE, "acc_schort"),
        Map.entry(GuhClothes.OORSTRIKJE_ROZE, "acc_strik"),
        Map.entry(GuhClothes.OORSTRIKJE_MINT, "acc_strik"),
        Map.entry(GuhClothes.OORSTRIKJE_GEEL, "acc_strik")
    );
    /**
     * Only bones listed here are ever hidden, so a bone added to ACC but not here would stay
     * visible whether worn or not.
     */
    static final List<String> ALLE_ACC = List.of("acc_theemuts", "acc_bril", "acc_sjaal",
        "acc_monocle", "acc_sjerp", "acc_strohoed", "acc_koksmuts", "acc_schort", "acc_strik");

    private final boolean blub;
    private final GeoModel<GuhEntity> model;

    @SuppressWarnings("this-escape")
    public PpNpcRenderer(EntityRendererProvider.Context context, boolean blub) {
        super(context);
        this.blub = blub;
        this.shadowRadius = 0.3f;
        // eigen schaal per soort
        withScale(blub ? 1.05f : 1.9f);
        var naam = blub ? "pp_npc_blub" : "pp_npc_muis";
        // The wrapper below hands every lookup to this default model for the kind's id, except the
        // texture, which it builds from the fur data.
        var eigen = new DefaultedEntityGeoModel<GuhEntity>(Guhs.id(naam));
        this.model = new GeoModel<>() {
            @Override public net.minecraft.resources.Identifier getModelResource(GeoRenderState state) {
                return eigen.getModelResource(state);
            }
            @Override public net.minecraft.resources.Identifier getTextureResource(GeoRenderState state) {
                // For example, a muis with fur "snow" gives textures/entity/pp_npc_muis_snow.png;
                // with no fur data it uses the "normal" texture.
                return Guhs.id("textures/entity/" + naam + "_" + state.getOrDefaultGeckolibData(VACHT, "normal") + ".png");
            }
            @Override public net.minecraft.resources.Identifier getAnimationResource(GuhEntity node) {
                return eigen.getAnimationResource(node);
            }
            @Override public net.minecraft.resources.Identifier[] getAnimationResourceFallbacks(GuhEntity node) {
                return eigen.getAnimationResourceFallbacks(node);
            }
            @Override public void addAdditionalStateData(GuhEntity node, Object related, GeoRenderState state) {
                eigen.addAdditionalStateData(node, related, state);
            }
            @Override public BakedGeoModel getBakedModel(net.minecraft.resources.Identifier loc) {
                return eigen.getBakedModel(loc);
            }
            @Override public com.geckolib.cache.animation.Animation getBakedAnimation(GuhEntity node, String name) {
                return eigen.getBakedAnimation(node, name);
            }
        };
    }

    @Override
    public GeoModel<GuhEntity> getGeoModel() {
        // A call made while the superclass constructor is still running sees model as null,
        // because the field is only assigned afterwards, and gets the parent's model instead.
        return model == null ? super.getGeoModel() : model;
    }

    static String vacht(GuhVariant v) {
        // overige varianten vallen terug op de normale vacht
        return switch (v) {
            // For example, MINT gives "mint", while any variant not named here gets "normal".
            case SNOW, CHOCO, MINT, GOLDEN -> v.name().toLowerCase(Locale.ROOT);
            default -> "normal";
        };
    }

    @Override
    public void addRenderData(GuhEntity g, @Nullable Void data, LivingEntityRenderState state, float pt) {
        super.addRenderData(g, data, state, pt);
        GuhRenderFrame frame = frame(state);
        // Created even when there is no frame, so ACC_AAN is always set; an empty set then hides
        // every accessory bone.
        var aan = new java.util.HashSet<String>();
        if (frame != null) {
            for (GuhClothes c : frame.clothes.values()) {
                String b = ACC.get(c);
                if (b != null) aan.add(b);
            }
            // The clothes must be read into the set before clearing, or no accessory would show.
            frame.clothes.clear();                      // de npc's presenteren hun accessoires zelf
            state.addGeckolibData(VACHT, vacht(frame.variant));
        }
        state.addGeckolibData(ACC_AAN, aan);
    }

    @Override
    public void adjustModelBonesForRender(RenderPassInfo<LivingEntityRenderState> info, BoneSnapshots bones) {
        if (blub) return; // blub slaat de hoofd- en accessoireaanpassing over
        DefaultAnimations.hardcodedHeadRotation(info, bones, "head");
        Set<String> aan = info.renderState().getGeckolibData(ACC_AAN);
        for (String b : ALLE_ACC) {
            // A missing set counts as nothing worn, so the bone is hidden.
            boolean toon = aan != null && aan.contains(b);
            // ifPresent skips bones this model does not have, so one list serves models with fewer
            // accessory bones.
            bones.ifPresent(b, x -> x.skipRender(!toon).skipChildrenRender(!toon));
        }
    }
}
