/*
 * Registers the client side of the Mika feature on the mod event bus: GeckoLib renderers for three
 * entities, a particle provider and a container screen. Entity values reach rendering in two
 * steps. addRenderData copies per-entity data (the held item, the attach face) into the render
 * state under the BUIT and STEUN tickets. The later per-bone and submit calls then read those
 * values back from the state instead of from the entity.
 */
package nl.qualero.guhs.feature.einde2.mikas.client;

import com.geckolib.cache.model.GeoBone;
import com.geckolib.constant.DefaultAnimations;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.model.DefaultedEntityGeoModel;
import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.PerBoneRender;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.renderer.layer.GeoRenderLayer;
import com.geckolib.renderer.layer.builtin.AutoGlowingGeoLayer;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.function.BiConsumer;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.einde2.mikas.E2MikasFeature;
import nl.qualero.guhs.feature.einde2.mikas.EnderMikaEntity;
import nl.qualero.guhs.feature.einde2.mikas.KaasmijtEntity;
import nl.qualero.guhs.feature.einde2.mikas.SchuildoosMenu;
import nl.qualero.guhs.feature.einde2.mikas.SchuilguhEntity;

/** Renderers voor de Mika's, het flitsdeeltje en het schuildoos-scherm. */
public final class E2MikasClient {

    /**
     * Carries the resolved main-hand item from addRenderData to addPerBoneRender; it is only set
     * when the hand is non-empty.
     */
    private static final DataTicket<ItemStackRenderState> BUIT = DataTicket.create(
            "guhs_einde2_mikas_buit", ItemStackRenderState.class);
    /**
     * Carries the face the schuilguh is attached to; readers fall back to DOWN when it is absent,
     * which renders the model upright.
     */
    private static final DataTicket<Direction> STEUN = DataTicket.create(
            "guhs_einde2_mikas_steun", Direction.class);

    /**
     * Only adds listeners; renderers, particles and the screen are created when the bus later
     * fires the matching registration events.
     */
    public static void init(IEventBus modBus) {
        modBus.addListener(E2MikasClient::renderers);
        modBus.addListener(E2MikasClient::particles);
        modBus.addListener((RegisterMenuScreensEvent event) ->
                event.register(E2MikasFeature.SCHUILDOOS_MENU.get(), SchuildoosScreen::new));
    }

    private static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(E2MikasFeature.ENDER_MIKA.get(),
                ctx -> {
                    var r = new GeoEntityRenderer<EnderMikaEntity, LivingEntityRenderState>(
                            ctx, new DefaultedEntityGeoModel<>(Guhs.id("ender_mika"))) {
                        {
                            // Instance initializer of the anonymous subclass, the only place the
                            // inherited shadow radius can be set here.
                            this.shadowRadius = 0.35f;
                        }

                        @Override
                        public void adjustModelBonesForRender(
                                RenderPassInfo<LivingEntityRenderState> info, BoneSnapshots bones) {
                            // Turns the bone named "head" to the entity's head rotation, so the
                            // model must contain a bone with exactly that name.
                            DefaultAnimations.hardcodedHeadRotation(info, bones, "head");
                        }
                    };
                    r.withRenderLayer(new AutoGlowingGeoLayer<>(r));
                    // Het vastgehouden item wordt aan de hand_right-bone gehangen.
                    r.withRenderLayer(new GeoRenderLayer<EnderMikaEntity, Void, LivingEntityRenderState>(r) {
                        @Override
                        public void addRenderData(EnderMikaEntity mika, @Nullable Void related,
                                                  LivingEntityRenderState state, float partialTick) {
                            ItemStack held = mika.getItemBySlot(EquipmentSlot.MAINHAND);
                            if (!held.isEmpty()) {
                                var item = new ItemStackRenderState();
                                // Resolves the stack's model in FIXED display context, passing the
                                // entity id as the seed argument.
                                Minecraft.getInstance().getItemModelResolver().updateForTopItem(
                                        item, held, ItemDisplayContext.FIXED,
                                        mika.level(), mika, mika.getId());
                                // Stored only for a held item, so an empty hand leaves no data and
                                // the per-bone check below bails out.
                                state.addGeckolibData(BUIT, item);
                            }
                        }

                        @Override
                        public void addPerBoneRender(RenderPassInfo<LivingEntityRenderState> info,
                                BiConsumer<GeoBone, PerBoneRender<LivingEntityRenderState>> consumer) {
                            ItemStackRenderState item = info.getGeckolibData(BUIT);
                            // Skips when the ticket is missing, the item resolved to nothing, or
                            // this pass will not render at all.
                            if (item == null || item.isEmpty() || !info.willRender()) return;
                            // If the model has no hand_right bone, the item is simply not drawn.
                            info.model().getBone("hand_right").ifPresent(hand ->
                                consumer.accept(hand, (pass, bone, collector) -> {
                                    PoseStack pose = pass.poseStack();
                                    // Applied in the bone's space in this order: shift slightly
                                    // down and back, tilt 70 degrees about X, then shrink to 42%;
                                    // because scaling comes last, the offset stays unscaled.
                                    pose.translate(0.0, -0.06, -0.08);
                                    pose.mulPose(Axis.XP.rotationDegrees(70));
                                    pose.scale(0.42f, 0.42f, 0.42f);
                                    // Passes the state's outline color so the item shares the
                                    // entity's glowing outline.
                                    item.submit(pose, collector, pass.packedLight(),
                                            OverlayTexture.NO_OVERLAY, pass.renderState().outlineColor);
                                }));
                        }
                    });
                    return r;
                });
        event.registerEntityRenderer(E2MikasFeature.KAASMIJT.get(),
                ctx -> {
                    var r = new GeoEntityRenderer<KaasmijtEntity, LivingEntityRenderState>(
                            ctx, new DefaultedEntityGeoModel<>(Guhs.id("kaasmijt"))) {
                        {
                            this.shadowRadius = 0.15f;
                        }
                    };
                    r.withRenderLayer(new AutoGlowingGeoLayer<>(r));
                    return r;
                });
        event.registerEntityRenderer(E2MikasFeature.SCHUILGUH.get(),
                ctx -> new SchuilguhRenderer(ctx));
    }

    /** Draait de schuilguh naar de kant waar hij aan vastzit (wand of plafond). */
    static class SchuilguhRenderer
            extends GeoEntityRenderer<SchuilguhEntity, LivingEntityRenderState> {

        SchuilguhRenderer(EntityRendererProvider.Context context) {
            super(context, new DefaultedEntityGeoModel<>(Guhs.id("schuilguh")));
            this.shadowRadius = 0f;
        }

        @Override
        public void addRenderData(SchuilguhEntity guh, @Nullable Void related,
                                  LivingEntityRenderState state, float partialTick) {
            // Refreshed every frame, so a change of attach face shows up on the next render.
            state.addGeckolibData(STEUN, guh.attachFace());
        }

        @Override
        public void submit(LivingEntityRenderState state, PoseStack pose,
                           SubmitNodeCollector collector,
                           CameraRenderState camera) {
            // Worked example for a ceiling attach (UP): the opposite face is DOWN, whose rotation
            // is 180 degrees about X. Lifting by 0.5, flipping and lowering by 0.5 pivots the
            // model about the block centre, so its feet move from y=0 to y=1 against the ceiling.
            Direction steun = state.getOrDefaultGeckolibData(STEUN, Direction.DOWN);
            // Floor attach needs no transform, so no push/pop either.
            if (steun == Direction.DOWN) {
                super.submit(state, pose, collector, camera);
                return;
            }
            // Push and pop isolate the rotation, so later renderers sharing the pose stack are
            // unaffected.
            pose.pushPose();
            pose.translate(0.0, 0.5, 0.0);
            // Om het midden van het blok naar de steunkant draaien.
            pose.mulPose(steun.getOpposite().getRotation());
            pose.translate(0.0, -0.5, 0.0);
            super.submit(state, pose, collector, camera);
            pose.popPose();
        }
    }

    private static void particles(RegisterParticleProvidersEvent event) {
        // Each particle gets the type's sprite set and picks one sprite at random in its
        // constructor.
        event.registerSpriteSet(E2MikasFeature.FLITS.get(),
                sprites -> (type, level, x, y, z, dx, dy, dz, random) ->
                        new Flits(level, x, y, z, dx, dy, dz, sprites));
    }

    /** Een volle-licht sprankje dat rondschiet en wegvervaagt. */
    static class Flits extends SingleQuadParticle {

        Flits(ClientLevel level, double x, double y, double z, double dx, double dy, double dz, SpriteSet sprites) {
            super(level, x, y, z, dx, dy, dz, sprites.get(level.getRandom()));
            // Lifetime is 10 to 19 ticks; quad size ranges from 0.06 up to just under 0.12.
            this.lifetime = 10 + this.random.nextInt(10);
            this.quadSize = 0.06f + this.random.nextFloat() * 0.06f;
            // Negative gravity makes the spark drift upward as it ages.
            this.gravity = -0.02f;
            // Horizontal jitter is within plus or minus 0.06; the vertical term below spans -0.03
            // to +0.07, biased upward.
            this.xd = dx + (this.random.nextDouble() - 0.5) * 0.12;
            this.yd = dy + (this.random.nextDouble() - 0.3) * 0.1;
            this.zd = dz + (this.random.nextDouble() - 0.5) * 0.12;
            // No collision, so sparks pass through blocks.
            this.hasPhysics = false;
        }

        @Override
        public void tick() {
            super.tick();
            // Linear fade: with lifetime 10, age 5 gives alpha 0.5; the max keeps it from going
            // negative once age passes lifetime.
            this.alpha = Math.max(0f, 1f - this.age / (float) this.lifetime);
        }

        @Override
        protected int getLightCoords(float partialTick) {
            // Constant packed light, independent of the surrounding block and sky light.
            return 15728880;
        }

        @Override
        protected Layer getLayer() {
            // Translucent layer is required for the alpha fade to be visible.
            return SingleQuadParticle.Layer.TRANSLUCENT;
        }
    }

    /** Gebruikt de vanilla shulkerdoos-achtergrond, vaste grootte. */
    static class SchuildoosScreen extends AbstractContainerScreen<SchuildoosMenu> {

        private static final Identifier ACHTERGROND =
                Identifier.withDefaultNamespace("textures/gui/container/shulker_box.png");

        SchuildoosScreen(SchuildoosMenu menu, Inventory inventory, Component title) {
            // Fixed 176 by 167 image size; the background blit below copies exactly this area of
            // the texture.
            super(menu, inventory, title, 176, 167);
        }

        @Override
        public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
            super.extractBackground(graphics, mouseX, mouseY, partialTick);
            // Centers the image; for example, a 400-wide screen gives x = (400 - 176) / 2 = 112.
            int x = (this.width - this.imageWidth) / 2;
            int y = (this.height - this.imageHeight) / 2;
            // Copies the top-left imageWidth by imageHeight region of the 256 by 256 texture
            // sheet.
            graphics.blit(RenderPipelines.GUI_TEXTURED, ACHTERGROND,
                    x, y, 0f, 0f, this.imageWidth, this.imageHeight, 256, 256);
        }
    }

    /**
     * Static registration holder; it is never instantiated.
     */
    private E2MikasClient() {}
}
