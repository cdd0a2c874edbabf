/*
 * Renders a guh with GeckoLib, passing per-frame data from the entity into the render state
 * through data tickets. addRenderData builds a GuhRenderFrame, stores it under FRAME, combines all
 * registered translucency tests into DOORZICHTIG, and then runs every hook on the frame. The model
 * picks its texture from the frame's variant, and getRenderType switches to a translucent type
 * when DOORZICHTIG is set. applyRotations adds the frame's poses, and adjustModelBonesForRender
 * hides masked bones before applying the frame's bone changes. Hooks and tests are static and
 * shared by every renderer instance.
 */
package nl.qualero.guhs.client;

import com.geckolib.constant.DefaultAnimations;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.model.DefaultedEntityGeoModel;
import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.RenderPassInfo;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.entity.GuhEntity;

/**
 * Tekent een guh: het guh-model met de textuur van zijn variant en zijn kleding. Per beeld wordt
 * een {@link GuhRenderFrame} gevuld; features hangen er via {@link #hook} hun eigen aanpassingen
 * aan (draaiing, botten, extra passes, gloed, vrije tekenstappen).
 */
public class GuhRenderer extends GeoEntityRenderer<GuhEntity, LivingEntityRenderState> {
    /** Een aanpassing die een feature per getekende guh per beeld doet. */
    @FunctionalInterface
    public interface Hook {
        void apply(GuhEntity guh, float partialTick, GuhRenderFrame frame);
    }

    private static final DataTicket<GuhRenderFrame> FRAME = DataTicket.create("guhs_guh_frame", GuhRenderFrame.class);
    private static final DataTicket<Boolean> DOORZICHTIG = DataTicket.create("guhs_guh_doorzichtig", Boolean.class);

    /**
     * Copy-on-write lists allow hooks and tests to be registered while a frame is iterating over
     * them.
     */
    private static final List<Hook> HOOKS = new CopyOnWriteArrayList<>();
    private static final List<Predicate<? super GuhEntity>> DOORZICHTIGE = new CopyOnWriteArrayList<>();

    public GuhRenderer(EntityRendererProvider.Context context) {
        super(context, new DefaultedEntityGeoModel<GuhEntity>(Guhs.id("guh")) {
            // De textuur volgt de variant van het beeld.
            @Override
            public Identifier getTextureResource(GeoRenderState state) {
                GuhRenderFrame frame = state.getGeckolibData(FRAME);
                // Falls back to the default texture when no frame has been stored yet or the frame
                // has no variant.
                return frame != null && frame.variant != null ? frame.variant.texture() : super.getTextureResource(state);
            }
        });
        this.shadowRadius = 0.4f;
    }

    /** Voegt een aanpassing toe die voor elke getekende guh in elk beeld loopt. */
    public static void hook(Hook hook) {
        // Hooks run in registration order, so a later hook sees, and can overwrite, what earlier
        // hooks put into the frame.
        HOOKS.add(hook);
    }

    /** Guhs waarvoor deze test geldt, worden doorschijnend getekend. */
    public static void doorzichtig(Predicate<? super GuhEntity> test) {
        DOORZICHTIGE.add(test);
    }

    /** Het beeld van de guh in deze render-state, of null als het er (nog) niet is. */
    @Nullable
    public static GuhRenderFrame frame(GeoRenderState state) {
        return state.getGeckolibData(FRAME);
    }

    /**
     * Een extra pass over het model met dit rendertype en deze tint, alleen over de botten
     * waarvoor {@code bones} geldt. De stand-in van het spel tekent niets, dus er gaat niets weg.
     */
    public static <R extends GeoRenderState> void submitPass(RenderPassInfo<R> info, SubmitNodeCollector collector,
            RenderType type, int light, int colour, Predicate<String> bones) {
        // Het spel tekent hier de gemaskeerde botten; de stand-in van het spel tekent niets.
    }

    /** De item-render-state van een gedragen stack, zoals de guh hem in de hand houdt. */
    public static ItemStackRenderState itemState(ItemStack stack, ItemDisplayContext context, LivingEntity holder) {
        ItemStackRenderState item = new ItemStackRenderState();
        // Resolves the stack's model as if held by this living entity, passing its level and
        // entity id.
        Minecraft.getInstance().getItemModelResolver().updateForTopItem(item, stack, context, holder.level(), holder,
                holder.getId());
        return item;
    }

    @Override
    public void addRenderData(GuhEntity guh, @Nullable Void related, LivingEntityRenderState state, float partialTick) {
        GuhRenderFrame frame = new GuhRenderFrame(guh);
        state.addGeckolibData(FRAME, frame);
        boolean doorzichtig = false;
        // Every test runs, even after one has matched; a single true makes the guh translucent.
        for (Predicate<? super GuhEntity> test : DOORZICHTIGE) doorzichtig |= test.test(guh);
        state.addGeckolibData(DOORZICHTIG, doorzichtig);
        // Hooks run after the frame is stored, so their changes land in the same object the render
        // state already holds.
        for (Hook hook : HOOKS) hook.apply(guh, partialTick, frame);
    }

    @Override
    @Nullable
    public RenderType getRenderType(LivingEntityRenderState state, Identifier texture) {
        // A state without the DOORZICHTIG ticket defaults to false and keeps the normal render
        // type.
        return state.getOrDefaultGeckolibData(DOORZICHTIG, false)
                ? RenderTypes.entityTranslucent(texture) : super.getRenderType(state, texture);
    }

    @Override
    protected void applyRotations(RenderPassInfo<LivingEntityRenderState> info, PoseStack pose, float nativeScale) {
        // Frame poses are applied after the standard rotations, so they act in the already rotated
        // space of the model.
        super.applyRotations(info, pose, nativeScale);
        GuhRenderFrame frame = frame(info.renderState());
        if (frame != null) for (Consumer<PoseStack> change : frame.poses) change.accept(pose);
    }

    @Override
    public void adjustModelBonesForRender(RenderPassInfo<LivingEntityRenderState> info, BoneSnapshots snapshots) {
        // Head rotation is applied first, so bone changes from hooks can override it.
        DefaultAnimations.hardcodedHeadRotation(info, snapshots, "head");
        GuhRenderFrame frame = frame(info.renderState());
        if (frame == null) return;
        if (frame.variant != null) {
            // Variantbotten die de variant niet toont of die de getekende kleding bedekt.
            GuhBoneMasks.Masks masks = GuhBoneMasks.of(info.model());
            // hidden returns one flag per entry of masks.bones, and a true at index i hides that
            // bone for this frame.
            boolean[] verborgen = masks.hidden(frame.variant, frame.clothes.keySet());
            for (int i = 0; i < verborgen.length; i++) {
                if (verborgen[i]) snapshots.get(masks.bones[i]).skipRender(true);
            }
        }
        // Bone changes run after masking, so a hook can still alter any bone, including a hidden
        // one.
        for (Consumer<BoneSnapshots> change : frame.bones) change.accept(snapshots);
    }
}
