/*
 * Registers renderers for three ride entities through the mod event bus: two reuse the safari
 * ride's simple renderer, and the bumper car gets its own GeckoLib renderer. For each bumper car,
 * addRenderData writes the interpolated yaw and colour into the render state. When nobody rides
 * the car, it also poses a cached guh entity as the driver and stores that entity's extracted
 * render state. submit then draws the car, followed by the stored driver state.
 */
package nl.qualero.guhs.feature.kermisritten2.client;

import com.geckolib.constant.DataTickets;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.model.DefaultedEntityGeoModel;
import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.base.GeoRenderState;
import com.mojang.blaze3d.vertex.PoseStack;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntitySpawnReason;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.entity.GuhEntity;
import nl.qualero.guhs.entity.GuhVariant;
import nl.qualero.guhs.feature.kermisritten2.BotsguhEntity;
import nl.qualero.guhs.feature.kermisritten2.Ritten2Feature;
import nl.qualero.guhs.feature.safari.rit.client.RitClient;
import nl.qualero.guhs.registry.ModEntities;

public final class Ritten2Client {

    public static void init(IEventBus modBus) {
        // The listener runs when the RegisterRenderers event fires, so init must be called with
        // the mod bus before renderers are built.
        modBus.addListener((EntityRenderersEvent.RegisterRenderers event) -> {
            event.registerEntityRenderer(Ritten2Feature.BOTSGUH.get(), BotsguhRenderer::new);
            // Hergebruikt de eenvoudige renderer van de safari-rit
            event.registerEntityRenderer(Ritten2Feature.SPOOKKAR.get(),
                    c -> new RitClient.SimpelRenderer<>(c, "kermisritten2/spookkar", 0.5f));
            event.registerEntityRenderer(Ritten2Feature.SPOOKJE.get(),
                    c -> new RitClient.SimpelRenderer<>(c, "kermisritten2/spookje", 0.0f));
        });
    }

    private Ritten2Client() {}

    /**
     * Botsauto in de kleur van de auto; zonder berijder zit er een guh als bestuurder in.
     */
    public static class BotsguhRenderer extends GeoEntityRenderer<BotsguhEntity, EntityRenderState> {

        /**
         * These tickets carry per-frame values from addRenderData to the texture lookup and to
         * submit.
         */
        private static final DataTicket<Integer> KLEUR = DataTicket.create("guhs_botsguh_kleur", Integer.class);
        private static final DataTicket<EntityRenderState> BESTUURDER =
                DataTicket.create("guhs_botsguh_bestuurder", EntityRenderState.class);

        /**
         * The car colour picks the driver variant modulo the array length; for example colour 5
         * gives 5 % 4 = 1, which is MINT.
         */
        private static final GuhVariant[] VARIANTEN = {
                GuhVariant.NORMAL, GuhVariant.MINT, GuhVariant.CHOCO, GuhVariant.SNOW
        };

        private final EntityRenderDispatcher dispatcher;
        /**
         * One dummy driver entity is reused for every car this renderer draws and is re-posed each
         * time.
         */
        private @Nullable GuhEntity guh;

        public BotsguhRenderer(EntityRendererProvider.Context context) {
            super(context, new DefaultedEntityGeoModel<>(Guhs.id("kermisritten2/botsguh")) {
                @Override
                public Identifier getTextureResource(GeoRenderState state) {
                    // A missing colour or colour 0 gives botsguh.png; colour 3 gives
                    // botsguh_3.png.
                    Integer k = state.getGeckolibData(KLEUR);
                    return Guhs.id("textures/entity/kermisritten2/botsguh"
                            + (k == null || k == 0 ? "" : "_" + k) + ".png");
                }
            });
            this.shadowRadius = 0.8F;
            this.dispatcher = context.getEntityRenderDispatcher();
        }

        @Override
        public void addRenderData(BotsguhEntity entity, @Nullable Void relatedObject,
                                  EntityRenderState state, float partialTick) {
            float yaw = Mth.rotLerp(partialTick, entity.yRotO, entity.getYRot());
            // Lichaamsrichting van het model volgt de geïnterpoleerde yaw van de auto
            state.addGeckolibData(DataTickets.ENTITY_BODY_YAW, yaw);
            state.addGeckolibData(KLEUR, entity.kleur());

            // Returning here leaves the driver ticket unset in this call, so submit draws only the
            // car.
            if (entity.isVehicle()) return; // er zit al iemand in, geen bestuurder tekenen

            // The guh is created on first use and again whenever the car is in a different level
            // than the cached one.
            if (guh == null || guh.level() != entity.level()) {
                guh = ModEntities.GUH.get().create(entity.level(), EntitySpawnReason.TRIGGERED);
            }
            // create may yield null; the car is then drawn without a driver.
            if (guh == null) return;

            // Alle rotatievelden van de guh op de yaw van de auto zetten
            guh.setVariant(VARIANTEN[entity.kleur() % VARIANTEN.length]);
            guh.setInSittingPose(true);
            guh.setYRot(yaw);
            guh.yRotO = yaw;
            guh.yBodyRot = yaw; guh.yBodyRotO = yaw;
            guh.yHeadRot = yaw; guh.yHeadRotO = yaw;
            // Copying the car's tickCount makes anything the guh's rendering derives from it
            // advance with the car.
            guh.tickCount = entity.tickCount;

            EntityRenderState s = dispatcher.extractEntity(guh, partialTick);
            // The driver uses the car's light value, so both are lit the same.
            s.lightCoords = state.lightCoords;
            // Clearing the shadow pieces stops the driver from adding its own shadow on top of the
            // car's 0.8 shadow.
            s.shadowPieces.clear();
            state.addGeckolibData(BESTUURDER, s);
        }

        @Override
        public void submit(EntityRenderState state, PoseStack poseStack, SubmitNodeCollector collector,
                           CameraRenderState camera) {
            // The car is drawn first; the driver is then submitted with the same pose stack.
            super.submit(state, poseStack, collector, camera);
            EntityRenderState s = state.getGeckolibData(BESTUURDER);
            if (s != null) {
                // The driver is placed 0.2 blocks above the car's origin.
                dispatcher.submit(s, camera, 0.0, 0.2, 0.0, poseStack, collector);
            }
        }
    }
}
