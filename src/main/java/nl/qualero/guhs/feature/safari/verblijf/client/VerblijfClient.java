/*
 * Wires up the client side of the enclosure: `init` registers the renderers for the sign block
 * entity and the home animal, installs `open` as the payload opener and starts the border ticker.
 * Incoming screen data flows through `open`, which first refreshes the border and then either
 * updates the open screen for the same sign or opens a new one. Each renderer copies one value
 * from its object into the GeckoLib render state through a data ticket. The model or bone code
 * later reads that value back, because it only sees the state.
 */
package nl.qualero.guhs.feature.safari.verblijf.client;

import com.geckolib.cache.model.GeoBone;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.model.GeoModel;
import com.geckolib.renderer.GeoBlockRenderer;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.RenderPassInfo;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.safari.SafariDier;
import nl.qualero.guhs.feature.safari.client.SafariClient;
import nl.qualero.guhs.feature.safari.verblijf.ThuisDier;
import nl.qualero.guhs.feature.safari.verblijf.VerblijfFeature;
import nl.qualero.guhs.feature.safari.verblijf.VerblijfPayloads;
import nl.qualero.guhs.feature.safari.verblijf.VerblijfsbordBlockEntity;
import nl.qualero.guhs.feature.safari.verblijf.VerblijfsbordItem;

/**
 * De client-verkabeling van het verblijf: het bordblok met zijn soort-
 * getextuurde model, de thuisdieren, en het scherm.
 */
public final class VerblijfClient {

    /** De soort van het bord, voor de keuze van de texture. */
    private static final DataTicket<String> SOORT =
            DataTicket.create(VerblijfsbordItem.SOORT, String.class);

    /** Heeft dit thuisdier een bundeltje? */
    private static final DataTicket<Boolean> BUNDEL =
            DataTicket.create("guhs_verblijf_bundel", Boolean.class);

    public static void init(IEventBus modBus) {
        modBus.addListener((EntityRenderersEvent.RegisterRenderers event) -> {
            event.registerBlockEntityRenderer(VerblijfFeature.BORD_BE.get(), BordRenderer::new);
            event.registerEntityRenderer(VerblijfFeature.THUISDIER.get(), ThuisRenderer::new);
        });
        // Assigns `open` as the handler held in `VerblijfPayloads.opener`, so screen data received
        // after `init` reaches this class.
        VerblijfPayloads.opener = VerblijfClient::open;
        VerblijfRand.register(); // de rand om het verblijf
    }

    /**
     * Het scherm openen — of, als het al open staat en over hetzelfde bord
     * gaat, meteen bijwerken.
     */
    private static void open(CompoundTag data) {
        Minecraft mc = Minecraft.getInstance();
        // The border and the screen are changed inside `execute`, which runs the work on the
        // client's main thread.
        mc.execute(() -> {
            // This runs before the screen check, so even a refresh-only packet updates the
            // border's sizes.
            VerblijfRand.vernieuw(data); // de rand bijwerken als die aanstaat
            Screen huidig = mc.screen;
            if (huidig instanceof VerblijfScreen scherm
                    && scherm.pos().asLong() == data.getLongOr("Pos", 0L)) {
                scherm.update(data);
                return;
            }
            // Een ververs-pakket opent geen nieuw scherm.
            if (data.getBooleanOr("AlleenVerversen", false)) return;
            mc.setScreen(new VerblijfScreen(data));
        });
    }

    /** Het bordblok, in het model en de texture van zijn dier. */
    public static class BordRenderer extends GeoBlockRenderer<VerblijfsbordBlockEntity, BlockEntityRenderState> {

        public BordRenderer(BlockEntityRendererProvider.Context ctx) {
            super(ctx, new GeoModel<>() {
                @Override
                public Identifier getModelResource(
                        GeoRenderState state) {
                    // `MODEL` serves both as the geometry resource and as the animation resource.
                    return MODEL;
                }

                @Override
                public Identifier getTextureResource(
                        GeoRenderState state) {
                    // The species arrives only through the render state, filled in by
                    // `addRenderData`. An empty species falls back to the leeuw texture, and
                    // species "x" gives textures/block/safari/verblijfsbord_x.png.
                    String soort = state.getOrDefaultGeckolibData(SOORT, "");
                    return Guhs.id("textures/block/safari/verblijfsbord_"
                            + (soort.isEmpty() ? "leeuw" : soort) + ".png");
                }

                @Override
                public Identifier getAnimationResource(
                        VerblijfsbordBlockEntity animatable) {
                    return MODEL;
                }
            });
        }

        @Override
        public void addRenderData(VerblijfsbordBlockEntity be, @Nullable Void data,
                                  BlockEntityRenderState state, float partialTick) {
            // Runs for every render pass, so a sign whose species changes on the client shows the
            // new texture on the next frame.
            state.addGeckolibData(SOORT, be.soortClient());
        }

        /** De renderbox is een blok ruimer dan het blok zelf. */
        @Override
        public AABB getRenderBoundingBox(VerblijfsbordBlockEntity be) {
            // Inflating by 1.0 on every side turns the 1×1×1 block box into a 3×3×3 box centred on
            // the block.
            return new AABB(be.getBlockPos()).inflate(1.0, 1.0, 1.0);
        }
    }

    /** Een thuisdier: zijn kleur uit de variatie, en zijn bundeltje als hij er een heeft. */
    public static class ThuisRenderer extends SafariClient.DierRenderer {

        public ThuisRenderer(EntityRendererProvider.Context ctx) {
            super(ctx);
        }

        @Override
        public void addRenderData(SafariDier dier, @Nullable Void data,
                                  LivingEntityRenderState state,
                                  float tick) {
            super.addRenderData(dier, data, state, tick);
            // Any `SafariDier` that is not a `ThuisDier` stores false here, so its bundle bone
            // stays hidden.
            state.addGeckolibData(BUNDEL,
                    dier instanceof ThuisDier t && t.bundel());
        }

        @Override
        public int getRenderColor(SafariDier dier, @Nullable Void data, float tick) {
            // Home animals take their colour from `ThuisDier.tint` of their variation, while other
            // animals keep the parent's colour.
            return dier instanceof ThuisDier t ? ThuisDier.tint(t.variatie())
                    : super.getRenderColor(dier, data, tick);
        }

        /** Het bot "bundeltje" wordt alleen getekend als het dier een bundeltje heeft. */
        @Override
        public void adjustModelBonesForRender(
                RenderPassInfo<LivingEntityRenderState> info,
                BoneSnapshots bones) {
            super.adjustModelBonesForRender(info, bones);
            // Defaults to false, so a state without the ticket hides the bundle.
            boolean bundel = info.getOrDefaultGeckolibData(BUNDEL, false);
            // Every bone named "bundeltje" is toggled, together with all of its child bones.
            for (GeoBone b : info.model().boneLookup().get().values())
                if (b.name().equals("bundeltje"))
                    bones.get(b).skipRender(!bundel).skipChildrenRender(!bundel);
        }
    }

    private static final Identifier MODEL =
            Guhs.id("block/safari/verblijfsbord");

    private VerblijfClient() {}
}
