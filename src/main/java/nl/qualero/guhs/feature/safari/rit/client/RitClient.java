package nl.qualero.guhs.feature.safari.rit.client;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.constant.DataTickets;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.model.DefaultedBlockGeoModel;
import com.geckolib.model.DefaultedEntityGeoModel;
import com.geckolib.renderer.GeoBlockRenderer;
import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.base.RenderPassInfo;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.common.NeoForge;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.entity.GuhClothes;
import nl.qualero.guhs.entity.GuhEntity;
import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.entity.GuhVariant;
import nl.qualero.guhs.feature.safari.rit.BootEntity;
import nl.qualero.guhs.feature.safari.rit.SafariPoortBlockEntity;
import nl.qualero.guhs.feature.safari.rit.SafariRitten;
import nl.qualero.guhs.feature.safari.rit.TruckEntity;
import nl.qualero.guhs.registry.ModEntities;

/**
 * De renderers van de safari-ritten, plus de safariradio in de truck.
 */
public final class RitClient {

    /**
     * Entity and block-entity renderers go on the mod bus through RegisterRenderers. The radio
     * tick goes on the NeoForge game bus, because client tick events are posted there.
     */
    public static void init(final IEventBus modBus) {
        modBus.addListener((final EntityRenderersEvent.RegisterRenderers event) -> {
            event.registerEntityRenderer(SafariRitten.TRUCK.get(), TruckRenderer::new);
            event.registerEntityRenderer(SafariRitten.KANO.get(),
                    c -> new SimpelRenderer<>(c, "safari_rit/kano", 0.6f));
            event.registerEntityRenderer(SafariRitten.GONDEL.get(),
                    c -> new SimpelRenderer<>(c, "safari_rit/gondel", 0f));
            event.registerEntityRenderer(SafariRitten.STRUISVOGEL.get(),
                    c -> new SimpelRenderer<>(c, "safari/struisvogel", 0.5f));
            event.registerEntityRenderer(SafariRitten.BOOT.get(), BootRenderer::new);
            event.registerBlockEntityRenderer(SafariRitten.POORT_BE.get(), PoortRenderer::new);
        });
        NeoForge.EVENT_BUS.addListener(SafariFm::tick);
    }

    /** Simpele GeckoLib-render die alleen de lichaamsrichting doorgeeft. */
    public static class SimpelRenderer<T extends Entity & GeoAnimatable>
            extends GeoEntityRenderer<T, EntityRenderState> {

        /**
         * The model id is resolved through Guhs.id from the given path. The shadow radius comes
         * from the caller, and the gondola passes 0 so it casts no shadow.
         */
        public SimpelRenderer(final EntityRendererProvider.Context context, final String model,
                              final float schaduw) {
            super(context, new DefaultedEntityGeoModel<>(Guhs.id(model)));
            this.shadowRadius = schaduw;
        }

        @Override
        public void addRenderData(final T rit, @Nullable final Void related, final EntityRenderState state,
                                  final float partialTick) {
            // rotLerp blends last tick's yaw with this tick's along the shorter way round. For
            // example, 350° to 10° at partialTick 0.5 gives 0°, not 180°.
            state.addGeckolibData(DataTickets.ENTITY_BODY_YAW, Mth.rotLerp(partialTick, rit.yRotO, rit.getYRot()));
        }
    }

    /** Truck met de gids en de gasten in z'n stoelen. */
    public static class TruckRenderer extends GeoEntityRenderer<TruckEntity, EntityRenderState> {

        /** Eén gast: gerenderde state + plek ten opzichte van de truck. */
        private record Gast(EntityRenderState state, Vec3 at) {}
        /**
         * Per-frame list of riders carried on the truck's render state. Slot 0 is the guide and
         * slot 1 + j is the visitor on the j-th occupied seat.
         */
        private static final DataTicket<Gast[]> GASTEN = DataTicket.create("guhs_safari_truck_gasten", Gast[].class);
        private final EntityRenderDispatcher dispatcher;
        /**
         * A single guide is shared by every truck this renderer draws. It is recreated when it is
         * missing or when it belongs to a different level than the current truck.
         */
        @Nullable
        private GuhNpcEntity gids;
        /** Vaste bezoekers; elke stoel pakt er cyclisch een. */
        private final List<GuhEntity> bezoekers = new ArrayList<>();

        public TruckRenderer(final EntityRendererProvider.Context context) {
            super(context, new DefaultedEntityGeoModel<>(Guhs.id("safari_rit/safaritruck")));
            this.shadowRadius = 1.6f;
            this.dispatcher = context.getEntityRenderDispatcher();
        }

        @Override
        public void addRenderData(final TruckEntity truck, @Nullable final Void related, final EntityRenderState state,
                                  final float partialTick) {
            // The yaw is computed once and reused for the body and for every seat offset, so the
            // riders turn with the truck.
            final float yaw = Mth.rotLerp(partialTick, truck.yRotO, truck.getYRot());
            state.addGeckolibData(DataTickets.ENTITY_BODY_YAW, yaw);
            state.addGeckolibData(GASTEN, this.gasten(truck, state, yaw, partialTick));
        }

        @Override
        public void submit(final EntityRenderState state, final PoseStack poseStack,
                           final SubmitNodeCollector collector, final CameraRenderState camera) {
            // The truck is drawn first. The riders then go through the same pose stack, so their
            // offsets are relative to the truck's render origin.
            super.submit(state, poseStack, collector, camera);
            final Gast[] gasten = state.getGeckolibData(GASTEN);
            if (gasten != null) {
                for (final Gast g : gasten) {
                    if (g != null) {
                        // Null slots are skipped. They occur when an entity could not be created
                        // or when there are more seats than visitors.
                        this.dispatcher.submit(g.state(), camera, g.at().x, g.at().y, g.at().z, poseStack, collector);
                    }
                }
            }
        }

        /**
         * Stoelpunt (modelpixels) naar positie ten opzichte van de truck, meegedraaid met de
         * rijrichting.
         */
        private static Vec3 stoel(final double[] z, final float yaw) {
            // Model pixels are divided by 16 to get blocks, and X and Z are negated before
            // rotating by the yaw. For example, {8, 16, -8} at yaw 0 gives (-0.5, 0.55, 0.5).
            return new Vec3(-z[0] / 16, z[1] / 16 - 0.45, -z[2] / 16).yRot(-yaw * Mth.DEG_TO_RAD);
        }

        /**
         * De gids op de eerste stoel en de bezoekers op hun stoelen, elk met een eigen
         * kijkrichting.
         */
        private Gast[] gasten(final TruckEntity truck, final EntityRenderState truckState, final float yaw,
                              final float partialTick) {
            final List<Integer> stoelen = truck.bezoekerStoelen();
            // There is one slot for the guide plus one per occupied seat. Any slot that is not
            // filled stays null.
            final Gast[] uit = new Gast[1 + stoelen.size()];
            if (this.gids == null || this.gids.level() != truck.level()) {
                this.gids = ModEntities.GUH_NPC.get().create(truck.level(), EntitySpawnReason.TRIGGERED);
                if (this.gids != null) {
                    this.gids.setKind(GuhNpcEntity.Kind.BOSWACHTERGUH);
                    this.gids.setCustomNameVisible(false);
                }
            }
            if (this.gids != null) {
                uit[0] = this.gast(this.gids, truck, truckState, stoel(TruckEntity.ZIT[0], yaw), yaw, partialTick);
            }
            // The pool is filled once, up to six visitors, and then reused for every truck. If
            // create returns null the loop stops, so the pool may stay smaller.
            while (this.bezoekers.size() < 6) {
                final GuhEntity g = ModEntities.GUH.get().create(truck.level(), EntitySpawnReason.TRIGGERED);
                if (g == null) {
                    break;
                }
                final int i = this.bezoekers.size();
                final GuhVariant[] varianten = {
                        GuhVariant.NORMAL, GuhVariant.MINT, GuhVariant.CHOCO, GuhVariant.SNOW, GuhVariant.NORMAL
                };
                // Variants repeat with period 5, so visitor indices 0 to 5 get NORMAL, MINT,
                // CHOCO, SNOW, NORMAL, NORMAL.
                g.setVariant(varianten[i % varianten.length]);
                draag(g, i);
                this.bezoekers.add(g);
            }
            // Stops at whichever runs out first, the occupied seats or the pooled visitors.
            for (int j = 0; j < stoelen.size() && j < this.bezoekers.size(); j++) {
                final int s = stoelen.get(j);
                // floorMod keeps the index inside the pool even if the sum is negative. For
                // example, seat 2 with k() = 5 and a pool of 6 picks visitor 1.
                final GuhEntity g = this.bezoekers.get(Math.floorMod(s + truck.k(), this.bezoekers.size()));
                final double[] z = TruckEntity.ZIT[s];
                // Visitors on a seat with negative X face yaw + 70°, and the others face yaw −
                // 70°. A sine adds up to ±25°, with its phase set by the seat index.
                final float kijk = yaw + (z[0] < 0 ? 70f : -70f)
                        + Mth.sin((truck.tickCount + s * 40) * 0.03f) * 25f;
                // Pitch swings between -11° and -3°. It is written to both the old and the current
                // value so that interpolation cannot blend it.
                final float op = -7f + Mth.sin((truck.tickCount + s * 23) * 0.05f) * 4f;
                g.setXRot(op);
                g.xRotO = op;
                uit[1 + j] = this.gast(g, truck, truckState, stoel(z, yaw), kijk, partialTick);
            }
            return uit;
        }

        /** Safarikleding: een hoedje en een verrekijker, met terugvallers als die niet bestaan. */
        static void draag(final GuhEntity g, final int i) {
            // Even indices fall back to STRAW_HAT and odd ones to RAIN_HAT when neither safari hat
            // name exists in the enum.
            g.wear(kleding("SAFARIHOEDJE", "SAFARI_HOEDJE", (i % 2 == 0) ? "STRAW_HAT" : "RAIN_HAT"));
            g.wear(kleding("SAFARI_VERREKIJKER", "VERREKIJKER", "DETECTIVE_VERGROOTGLAS"));
        }

        /** Eerste kledingstuk dat in de enum bestaat, anders een strohoed. */
        private static GuhClothes kleding(final String... namen) {
            // Names are tried in the given order, and the first one valueOf accepts is returned.
            for (final String n : namen) {
                try {
                    return GuhClothes.valueOf(n);
                } catch (final IllegalArgumentException ignored) {
                    // nog niet in de enum
                }
            }
            // Reached only when none of the names match.
            return GuhClothes.STRAW_HAT;
        }

        private Gast gast(final Entity e, final TruckEntity truck, final EntityRenderState truckState,
                          final Vec3 plek, final float kijk, final float partialTick) {
            // Writing the same yaw to both the previous and the current fields makes extractEntity
            // give exactly kijk at any partialTick.
            e.setYRot(kijk);
            e.yRotO = kijk;
            if (e instanceof LivingEntity l) {
                l.yBodyRotO = kijk;
                l.yBodyRot = kijk;
                l.yHeadRotO = kijk;
                l.yHeadRot = kijk;
            }
            e.tickCount = truck.tickCount; // animaties lopen mee met de klok van de truck
            // The state is extracted after all rotations and the tick count are set, so it
            // captures the posed entity.
            final EntityRenderState s = this.dispatcher.extractEntity(e, partialTick);
            s.lightCoords = truckState.lightCoords; // zelfde licht als de truck
            s.shadowPieces.clear(); // truck tekent z'n eigen schaduw
            return new Gast(s, plek);
        }
    }

    /** Glasboot met een boswachter en een gids aan boord. */
    public static class BootRenderer extends GeoEntityRenderer<BootEntity, EntityRenderState> {

        /**
         * The ranger's and the guide's states at index 0 and index 1. PLEKKEN holds their offsets
         * at the same indices.
         */
        private static final DataTicket<EntityRenderState[]> GIDSEN =
                DataTicket.create("guhs_safari_boot_gidsen", EntityRenderState[].class);
        private static final DataTicket<Vec3[]> PLEKKEN = DataTicket.create("guhs_safari_boot_plekken", Vec3[].class);

        private static final double[][] STA = {{0, -2, -36}, {0, -2, 36}}; // staplekken, in modelpixels

        private final EntityRenderDispatcher dispatcher;
        /**
         * These two riders are shared by every boat this renderer draws, and each is recreated
         * when its level differs from the boat's.
         */
        @Nullable private GuhNpcEntity ranger;
        @Nullable private GuhEntity gids;

        public BootRenderer(final EntityRendererProvider.Context context) {
            super(context, new DefaultedEntityGeoModel<>(Guhs.id("safari_rit/glasboot")));
            this.shadowRadius = 0f;
            this.dispatcher = context.getEntityRenderDispatcher();
        }

        @Override
        public void addRenderData(final BootEntity boot, @Nullable final Void related, final EntityRenderState state,
                                  final float partialTick) {
            final float yaw = Mth.rotLerp(partialTick, boot.yRotO, boot.getYRot());
            state.addGeckolibData(DataTickets.ENTITY_BODY_YAW, yaw);

            // De bemanning aanmaken als die er nog niet is of in een andere wereld zit
            if (this.ranger == null || this.ranger.level() != boot.level()) {
                // The ranger is created as an NPC of the boswachter kind, with its custom name
                // hidden.
                this.ranger = ModEntities.GUH_NPC.get().create(boot.level(), EntitySpawnReason.TRIGGERED);
                if (this.ranger != null) {
                    this.ranger.setKind(GuhNpcEntity.Kind.BOSWACHTERGUH);
                    this.ranger.setCustomNameVisible(false);
                }
            }
            if (this.gids == null || this.gids.level() != boot.level()) {
                this.gids = ModEntities.GUH.get().create(boot.level(), EntitySpawnReason.TRIGGERED);
                if (this.gids != null) {
                    this.gids.setVariant(GuhVariant.MINT);
                    // Index 0 picks the STRAW_HAT fallback for the hat.
                    TruckRenderer.draag(this.gids, 0);
                }
            }
            // Both arrays have one slot per rider. A rider that failed to create leaves its slots
            // null.
            final EntityRenderState[] wie = new EntityRenderState[2];
            final Vec3[] waar = new Vec3[2];
            final Entity[] guhs = {this.ranger, this.gids};
            for (int i = 0; i < guhs.length; i++) {
                final Entity e = guhs[i];
                if (e != null) {
                    // de boswachter kijkt vooruit, de gids achteruit; beiden zwaaien langzaam rond
                    final float kijk = yaw + (i == 0 ? 0f : 180f)
                            + Mth.sin((boot.tickCount + i * 57) * (i == 0 ? 0.02f : 0.027f)) * 80f;
                    // Index 0 faces forward with a sway of up to ±80°, and index 1 faces backward
                    // with a slightly faster sway.
                    e.setYRot(kijk);
                    e.yRotO = kijk;
                    if (e instanceof LivingEntity l) {
                        l.yBodyRotO = kijk;
                        l.yBodyRot = kijk;
                        l.yHeadRotO = kijk;
                        l.yHeadRot = kijk;
                        // Only the guide pitches, between -10° and -2°, and the ranger stays
                        // level.
                        final float op = i == 1 ? -6f + Mth.sin((boot.tickCount + 31) * 0.05f) * 4f : 0f;
                        l.setXRot(op);
                        l.xRotO = op;
                    }
                    // The rider's animations follow the boat's tick count.
                    e.tickCount = boot.tickCount;
                    final EntityRenderState s = this.dispatcher.extractEntity(e, partialTick);
                    s.lightCoords = state.lightCoords;
                    s.shadowPieces.clear();
                    wie[i] = s;
                    // For example, the standing spot {0, -2, -36} at yaw 0 becomes (0, -0.125,
                    // 2.25) blocks from the boat.
                    waar[i] = new Vec3(-STA[i][0] / 16, STA[i][1] / 16, -STA[i][2] / 16).yRot(-yaw * Mth.DEG_TO_RAD);
                }
            }
            state.addGeckolibData(GIDSEN, wie);
            state.addGeckolibData(PLEKKEN, waar);
        }

        @Override
        public void submit(final EntityRenderState state, final PoseStack poseStack,
                           final SubmitNodeCollector collector, final CameraRenderState camera) {
            super.submit(state, poseStack, collector, camera);
            final var wie = state.getGeckolibData(GIDSEN);
            final var waar = state.getGeckolibData(PLEKKEN);
            // Both arrays must be present, because they are read together by index.
            if (wie == null || waar == null) {
                return;
            }
            for (int i = 0; i < wie.length; i++) {
                if (wie[i] != null) {
                    this.dispatcher.submit(wie[i], camera, waar[i].x, waar[i].y, waar[i].z, poseStack, collector);
                }
            }
        }
    }

    /** Safaripoort, gedraaid naar de as waarlangs de poort staat. */
    public static class PoortRenderer extends GeoBlockRenderer<SafariPoortBlockEntity, BlockEntityRenderState> {
        /**
         * True when the gate stands along the Z axis. The value is set in addRenderData and read
         * back in adjustRenderPose.
         */
        private static final DataTicket<Boolean> LANGS_Z = DataTicket.create("guhs_safaripoort_langs_z", Boolean.class);

        public PoortRenderer(final BlockEntityRendererProvider.Context ctx) {
            super(ctx, new DefaultedBlockGeoModel<>(Guhs.id("safaripoort")));
        }

        @Override
        public void addRenderData(final SafariPoortBlockEntity be, @Nullable final Void related,
                                  final BlockEntityRenderState state,
                                  final float partialTick) {
            state.addGeckolibData(LANGS_Z, be.as() == Direction.Axis.Z);
        }

        @Override
        public void adjustRenderPose(final RenderPassInfo<BlockEntityRenderState> info) {
            final PoseStack pose = info.poseStack();
            // Along Z the model is shifted 1.5 blocks along Z and turned 90° about Y. Otherwise it
            // is only shifted 1.5 blocks along X.
            if (info.getOrDefaultGeckolibData(LANGS_Z, false)) {
                pose.translate(0, 0, 1.5);
                pose.mulPose(Axis.YP.rotationDegrees(90));
            } else {
                pose.translate(1.5, 0, 0);
            }
        }

        @Override
        public AABB getRenderBoundingBox(final SafariPoortBlockEntity be) {
            final BlockPos p = be.getBlockPos();
            // The box stretches 3 blocks along the gate's axis and 6 blocks up, then grows by 2.5
            // horizontally and 0.5 vertically. For axis X this gives x from −2.5 to +6.5, y from
            // −0.5 to +7.5, and z from −2.5 to +3.5, relative to the block.
            return new AABB(p).expandTowards(be.as() == Direction.Axis.X ? 3 : 0, 6,
                    be.as() == Direction.Axis.Z ? 3 : 0).inflate(2.5, 0.5, 2.5);
        }
    }

    private RitClient() {
    }
}
