/*
 * Wires up the client side of the boat and the hot-air balloon. On the mod event bus it registers
 * the two GeckoLib entity renderers and the shipyard screen, and it stores client-only functions
 * in static fields of the entity classes for movement keys, the burner key, the burner message to
 * the server and per-tick particles. Each renderer works in two stages. First, addRenderData
 * copies values from the entity into the render state under DataTickets, interpolated by
 * partialTick. Then applyRotations, adjustModelBonesForRender and an extra render layer read those
 * values back from the pass info and skip their work when a ticket is missing.
 */
package nl.qualero.guhs.feature.einde2.vetbootje.client;

import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.model.DefaultedEntityGeoModel;
import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.renderer.layer.GeoRenderLayer;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.client.GuhRenderTypes;
import nl.qualero.guhs.feature.einde2.vetbootje.E2VetbootjeFeature;
import nl.qualero.guhs.feature.einde2.vetbootje.HeteluchtballonEntity;
import nl.qualero.guhs.feature.einde2.vetbootje.VetbootjeEntity;
import nl.qualero.guhs.feature.einde2.vetbootje.WerfMenu;
import nl.qualero.guhs.feature.einde2.vetbootje.Zeil;

/**
 * Clientkant van het vetbootje en de heteluchtballon: renderers, het
 * werfscherm, toetsinvoer en deeltjes.
 */
public final class E2VetbootjeClient {

    /**
     * Besides adding two event listeners, this writes the five static hooks on the entity classes
     * at once, when init itself runs, not on any event.
     */
    public static void init(final IEventBus modBus) {
        modBus.addListener((final EntityRenderersEvent.RegisterRenderers event) -> {
            event.registerEntityRenderer(
                    E2VetbootjeFeature.VETBOOTJE.get(),
                    VetbootjeRenderer::new);
            event.registerEntityRenderer(
                    E2VetbootjeFeature.HETELUCHTBALLON.get(),
                    HeteluchtballonRenderer::new);
        });
        modBus.addListener((final RegisterMenuScreensEvent event) -> event.register(
                E2VetbootjeFeature.WERF_MENU.get(),
                WerfScreen::new));

        VetbootjeEntity.invoer = E2VetbootjeClient::toetsen;
        VetbootjeEntity.clientTick = E2VetbootjeClient::kielzog;
        // de brander gaat aan met de springtoets en wordt naar de server gemeld
        HeteluchtballonEntity.branderToets = E2VetbootjeClient::springt;
        HeteluchtballonEntity.meld = (ballon, aan) -> ClientPacketDistributor.sendToServer(new WerfMenu.Brander(ballon, aan));
        HeteluchtballonEntity.clientTick = E2VetbootjeClient::vonken;
    }

    /**
     * Turns the held movement keys into an Invoer of three axes, each -1, 0 or 1. Example: with
     * forward and left held, vooruit is 1.0 and links is 1.0, and the result is (1.0, -1.0, 0.0)
     * because the second axis is negated on return.
     */
    private static VetbootjeEntity.Invoer toetsen() {
        final LocalPlayer p = Minecraft.getInstance().player;
        // Geen speler of een open scherm: geen invoer. Wat open is, bedien je
        // met de muis; de boot hoort daarbij stil te staan.
        if (p == null || Minecraft.getInstance().screen != null) {
            return VetbootjeEntity.Invoer.NIKS;
        }
        final Input keys = p.input.keyPresses;
        // Eén as kan maar één kant op; twee tegengestelde toetsen tegelijk
        // heffen elkaar op.
        final double vooruit = keys.forward() == keys.backward() ? 0.0 : keys.forward() ? 1.0 : -1.0;
        final double links = keys.left() == keys.right() ? 0.0 : keys.left() ? 1.0 : -1.0;
        // On the vertical axis jump climbs and sprint descends; with both or neither held the axis
        // is 0.
        final double omhoog = keys.jump() == keys.sprint() ? 0.0 : keys.jump() ? 1.0 : -1.0;
        return new VetbootjeEntity.Invoer(vooruit, -links, omhoog);
    }

    /**
     * Is de brandertoets (springen) ingedrukt? Alleen als er geen scherm
     * openstaat.
     */
    private static boolean springt() {
        final LocalPlayer p = Minecraft.getInstance().player;
        return p != null && Minecraft.getInstance().screen == null && p.input.keyPresses.jump();
    }

    /**
     * Honingdruppels als kielzog, alleen zolang de boot vaart.
     */
    private static void kielzog(final VetbootjeEntity boot) {
        // Below a horizontal step of 0.05 blocks since the previous tick the boat counts as
        // standing still. Example: moving 0.03 on x and 0.04 on z gives hypot exactly 0.05, which
        // still spawns nothing.
        if (Math.hypot(boot.getX() - boot.xo, boot.getZ() - boot.zo) <= 0.05) return;
        // de druppels vallen achter de boot
        if (boot.getRandom().nextInt(6) != 0) return;
        // With pitch 0 the direction is a horizontal unit vector along the yaw, so scaling by -1.2
        // gives a point 1.2 blocks behind the boat. Each drop is then jittered by up to 0.4 blocks
        // on x and on z, just above the boat's y.
        final Vec3 achter = Vec3.directionFromRotation(0.0F, boot.getYRot()).scale(-1.2);
        boot.level().addParticle(
                ParticleTypes.FALLING_HONEY,
                boot.getX() + achter.x + (boot.getRandom().nextDouble() - 0.5) * 0.8,
                boot.getY() + 0.05,
                boot.getZ() + achter.z + (boot.getRandom().nextDouble() - 0.5) * 0.8,
                0.0, 0.0, 0.0);
    }

    /**
     * Vlammetjes boven de brander, alleen wanneer die aan staat.
     */
    private static void vonken(final HeteluchtballonEntity ballon) {
        // While the burner is on, about half the ticks spawn one flame 1.6 above the balloon,
        // within 0.125 blocks on x and z, with an upward speed of 0.04.
        if (!ballon.brander() || ballon.getRandom().nextInt(2) != 0) return;
        ballon.level().addParticle(
                ParticleTypes.SMALL_FLAME,
                ballon.getX() + (ballon.getRandom().nextDouble() - 0.5) * 0.25,
                ballon.getY() + 1.6,
                ballon.getZ() + (ballon.getRandom().nextDouble() - 0.5) * 0.25,
                0.0, 0.04, 0.0);
    }

    /**
     * De boot: een kleurlaag in de gekozen kleur, het gekozen zeil en een
     * gloedlaag.
     */
    public static class VetbootjeRenderer extends GeoEntityRenderer<VetbootjeEntity, EntityRenderState> {

        /**
         * Keys under which addRenderData stores the dye id, the sail ordinal and the interpolated
         * yaw, heel and wheel angles for the later render stages.
         */
        private static final DataTicket<Integer> KLEUR = DataTicket.create("guhs_einde2_vetbootje_kleur", Integer.class);
        private static final DataTicket<Integer> ZEIL = DataTicket.create("guhs_einde2_vetbootje_zeil", Integer.class);
        private static final DataTicket<float[]> DRAAI = DataTicket.create("guhs_einde2_vetbootje_draai", float[].class);

        private static final Identifier GLOED = Guhs.id("textures/entity/vetbootje_gloed.png");

        /**
         * One texture per dye, indexed by DyeColor.getId(), and one per sail, indexed by ordinal;
         * both arrays are filled once in the static block below.
         */
        private static final Identifier[] KLEUREN = new Identifier[DyeColor.values().length];
        private static final Identifier[] ZEILEN = new Identifier[Zeil.values().length];

        static {
            for (final DyeColor c : DyeColor.values()) {
                KLEUREN[c.getId()] = Guhs.id("textures/entity/vetbootje_kleur_" + c.getName() + ".png");
            }
            for (final Zeil z : Zeil.values()) {
                ZEILEN[z.ordinal()] = Guhs.id("textures/entity/vetbootje_zeil_" + z.id() + ".png");
            }
        }

        public VetbootjeRenderer(final EntityRendererProvider.Context context) {
            // Model, texture and animation paths come from GeckoLib's default layout for the id
            // vetbootje.
            super(context, new DefaultedEntityGeoModel<>(Guhs.id("vetbootje")));
            shadowRadius = 0.9F;
            // The extra layer draws the model again up to three times over the base pass, at
            // orders 1, 2 and 3: dye texture, sail texture and the glow, which is always drawn.
            withRenderLayer(new GeoRenderLayer<>(this) {
                @Override
                public void submitRenderTask(final RenderPassInfo<EntityRenderState> info, final SubmitNodeCollector collector) {
                    if (!info.willRender()) return;
                    final Integer kleur = info.getGeckolibData(VetbootjeRenderer.KLEUR);
                    final Integer zeil = info.getGeckolibData(VetbootjeRenderer.ZEIL);
                    // kleur- en zeillaag over het basismodel heen
                    if (kleur != null) {
                        // floorMod keeps the stored index inside the array, so with 16 dyes a
                        // value of 17 maps to 1 and -1 maps to 15.
                        getRenderer().submitRenderTasks(info, collector.order(1),
                                RenderTypes.entityCutout(VetbootjeRenderer.KLEUREN[Math.floorMod(kleur, VetbootjeRenderer.KLEUREN.length)]));
                    }
                    if (zeil != null) {
                        getRenderer().submitRenderTasks(info, collector.order(2),
                                RenderTypes.entityCutout(VetbootjeRenderer.ZEILEN[Math.floorMod(zeil, VetbootjeRenderer.ZEILEN.length)]));
                    }
                    // de gloedlaag licht op in het donker
                    getRenderer().submitRenderTasks(info, collector.order(3), GuhRenderTypes.eyes(VetbootjeRenderer.GLOED));
                }
            });
        }

        @Override
        protected AABB getBoundingBoxForCulling(final VetbootjeEntity boot) {
            // The culling box is widened 1.2 blocks on each horizontal side and raised 2.4 blocks,
            // so the boat keeps being drawn while only that larger region is in view.
            return boot.getBoundingBox().inflate(1.2, 0.0, 1.2).expandTowards(0.0, 2.4, 0.0);
        }

        @Override
        public void addRenderData(final VetbootjeEntity boot, final @Nullable Void related, final EntityRenderState state, final float partialTick) {
            // The angles are interpolated between the previous tick and the current one. rotLerp
            // takes the short way round for yaw, while heel and wheel use a plain lerp.
            state.addGeckolibData(KLEUR, boot.kleur().getId());
            state.addGeckolibData(ZEIL, boot.zeil().ordinal());
            state.addGeckolibData(DRAAI, new float[]{
                    Mth.rotLerp(partialTick, boot.yRotO, boot.getYRot()),
                    Mth.lerp(partialTick, boot.hellingO, boot.helling),
                    Mth.lerp(partialTick, boot.wielO, boot.wiel),
            });
        }

        /**
         * Draait de boot naar zijn koers en laat hem in de bocht hellen.
         */
        @Override
        protected void applyRotations(final RenderPassInfo<EntityRenderState> info, final PoseStack poseStack, final float nativeScale) {
            final float[] d = info.getGeckolibData(DRAAI);
            if (d == null) return;
            // Yaw is applied as 180 minus the angle, so a yaw of 0 turns the pose 180 degrees.
            // Heel is then a roll about Z in the frame that has already been turned.
            poseStack.mulPose(Axis.YP.rotationDegrees(180.0F - d[0]));
            poseStack.mulPose(Axis.ZP.rotationDegrees(d[1]));
        }

        @Override
        public void adjustModelBonesForRender(final RenderPassInfo<EntityRenderState> info, final BoneSnapshots bones) {
            final float[] d = info.getGeckolibData(DRAAI);
            if (d == null) return;
            // The wheel angle is kept in degrees and converted to radians for the bone; a model
            // without a stuurwiel bone is left unchanged.
            bones.ifPresent("stuurwiel", bone -> bone.setRotZ(d[2] * Mth.DEG_TO_RAD));
        }
    }

    /**
     * De ballon: vlam en gloed als de brander aan is, en een windvaan die met
     * de wind meedraait.
     */
    public static class HeteluchtballonRenderer extends GeoEntityRenderer<HeteluchtballonEntity, EntityRenderState> {

        /**
         * Burner state, plus the balloon's yaw in degrees and the vane angle already converted to
         * radians.
         */
        private static final DataTicket<Boolean> BRANDER = DataTicket.create("guhs_einde2_vetbootje_brander", Boolean.class);
        private static final DataTicket<float[]> DRAAI = DataTicket.create("guhs_einde2_vetbootje_ballon_draai", float[].class);

        private static final Identifier GLOED = Guhs.id("textures/entity/heteluchtballon_gloed.png");

        public HeteluchtballonRenderer(final EntityRendererProvider.Context context) {
            super(context, new DefaultedEntityGeoModel<>(Guhs.id("heteluchtballon")));
            shadowRadius = 1.2F;
            withRenderLayer(new GeoRenderLayer<>(this) {
                @Override
                public void submitRenderTask(final RenderPassInfo<EntityRenderState> info, final SubmitNodeCollector collector) {
                    // The glow is drawn only when the ticket holds TRUE; a missing ticket counts
                    // as off.
                    if (!info.willRender() || !Boolean.TRUE.equals(info.getGeckolibData(BRANDER))) return;
                    // gloed alleen zolang de brander aan is
                    getRenderer().submitRenderTasks(info, collector.order(1), GuhRenderTypes.eyes(HeteluchtballonRenderer.GLOED));
                }
            });
        }

        @Override
        protected AABB getBoundingBoxForCulling(final HeteluchtballonEntity ballon) {
            // Widened 1.4 blocks on each horizontal side and raised 5 blocks, the tallest culling
            // box of the two renderers.
            return ballon.getBoundingBox().inflate(1.4, 0.0, 1.4).expandTowards(0.0, 5.0, 0.0);
        }

        @Override
        public void addRenderData(final HeteluchtballonEntity ballon, final @Nullable Void related, final EntityRenderState state, final float partialTick) {
            final float yaw = Mth.rotLerp(partialTick, ballon.yRotO, ballon.getYRot());
            // de windvaan wijst met de wind mee op deze hoogte, gemeten ten
            // opzichte van de draaiing van de ballon
            final Vec3 wind = HeteluchtballonEntity.wind(ballon.level(), ballon.getY(), ballon.level().getGameTime());
            // atan2(-x, z) turns the wind vector into a yaw in degrees. Examples: wind (0, 0, 1)
            // gives 0, and wind (-1, 0, 0) gives 90.
            final float windYaw = (float) Math.toDegrees(Math.atan2(-wind.x, wind.z));
            state.addGeckolibData(BRANDER, ballon.brander());
            // The vane angle is the wind yaw relative to the balloon's yaw, wrapped to -180..180
            // before conversion. Example: wind 10 and balloon 350 give -340, which wraps to 20
            // degrees.
            state.addGeckolibData(DRAAI, new float[]{yaw, Mth.wrapDegrees(windYaw - yaw) * Mth.DEG_TO_RAD});
        }

        @Override
        protected void applyRotations(final RenderPassInfo<EntityRenderState> info, final PoseStack poseStack, final float nativeScale) {
            final float[] d = info.getGeckolibData(DRAAI);
            if (d == null) return;
            poseStack.mulPose(Axis.YP.rotationDegrees(180.0F - d[0]));
        }

        @Override
        public void adjustModelBonesForRender(final RenderPassInfo<EntityRenderState> info, final BoneSnapshots bones) {
            final boolean aan = Boolean.TRUE.equals(info.getGeckolibData(BRANDER));
            // The flame bone and all its children are hidden whenever the burner is off or its
            // ticket is missing, and shown when it is on.
            bones.ifPresent("vlam", bone -> bone.skipRender(!aan).skipChildrenRender(!aan));
            final float[] d = info.getGeckolibData(DRAAI);
            if (d != null) {
                // The bone turns about Y by the negated relative angle, already in radians.
                bones.ifPresent("windvaan", bone -> bone.setRotY(-d[1]));
            }
        }
    }

    /**
     * No instances; every member is static.
     */
    private E2VetbootjeClient() {}
}
