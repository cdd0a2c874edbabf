package nl.qualero.guhs.feature.vadsrijk.zone8.wapen.client;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.cache.model.BakedGeoModel;
import com.geckolib.cache.model.GeoBone;
import com.geckolib.cache.model.GeoQuad;
import com.geckolib.cache.model.GeoVertex;
import com.geckolib.cache.model.cuboid.CuboidGeoBone;
import com.geckolib.cache.model.cuboid.GeoCube;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.GeoRenderer;
import com.geckolib.renderer.base.PerBoneRender;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.renderer.layer.GeoRenderLayer;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.BiConsumer;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

/**
 * De botten <code>wapen_*</code> in een model: zodra de drager een wapenbeeld heeft
 * worden ze zelf verborgen en worden hun quads met het wapenbeeld als textuur getekend.
 */
public final class WapenBotten {

    /**
     * Weak keys let a model that is no longer referenced elsewhere drop out of the cache along
     * with its bone list.
     */
    private static final Map<BakedGeoModel, List<GeoBone>> BOTTEN = new WeakHashMap<>();
    // kleine verschuiving langs de normaal, zodat het wapen net boven het model ligt
    private static final float UIT = 0.003f;

    // Het voorbeeld-entity en de maker wiens wapen het toont.
    static int voorbeeldEntity = Integer.MIN_VALUE;
    @Nullable
    static UUID voorbeeldVan;

    private WapenBotten() {
    }

    /** Voor het voorbeeld-entity de voorbeeld-maker, anders de eerste passagier als dat een speler is. */
    @Nullable
    public static UUID drager(Entity entity) {
        // The preview entity takes precedence over any passenger.
        if (entity.getId() == voorbeeldEntity) {
            return voorbeeldVan;
        }
        return entity.getFirstPassenger() instanceof Player speler ? speler.getUUID() : null;
    }

    /** Alle wapen-botten in het model, op elk niveau, per model bewaard. */
    private static List<GeoBone> botten(BakedGeoModel model) {
        // The search runs once per model, and the stored list cannot be modified, so passes can
        // share it.
        return BOTTEN.computeIfAbsent(model, m -> {
            List<GeoBone> gevonden = new ArrayList<>();
            for (GeoBone bot : m.topLevelBones()) {
                zoek(bot, gevonden);
            }
            return List.copyOf(gevonden);
        });
    }

    private static void zoek(GeoBone bot, List<GeoBone> gevonden) {
        // Matching is by prefix. Children of a matching bone are still searched, so nested weapon
        // bones are listed too.
        if (bot.name().startsWith("wapen_")) {
            gevonden.add(bot);
        }
        for (GeoBone kind : bot.children()) {
            zoek(kind, gevonden);
        }
    }

    /** Verbergt de wapen-botten zodra er voor de drager een wapenbeeld is. */
    public static <R extends GeoRenderState> void verberg(RenderPassInfo<R> pas, @Nullable UUID drager) {
        // Without an image the bones stay visible as modelled. The lookup itself may send a
        // request to the server.
        if (drager == null || !pas.willRender() || WapenCache.beeld(drager) == null) {
            return;
        }
        List<GeoBone> botten = botten(pas.model());
        if (botten.isEmpty()) {
            return;
        }
        // The hiding is applied per pass on the bone snapshot.
        pas.addBoneUpdater((p, snap) -> botten.forEach(bot ->
                snap.ifPresent(bot.name(), b -> b.skipRender(true))));
    }

    /** Voegt per wapen-bot een render toe die de quads van dat bot met het wapenbeeld tekent. */
    public static <R extends GeoRenderState> void teken(RenderPassInfo<R> pas, @Nullable UUID drager,
                                                        BiConsumer<GeoBone, PerBoneRender<R>> voegToe) {
        if (drager == null || !pas.willRender()) {
            return;
        }
        List<GeoBone> alle = botten(pas.model());
        // The image is looked up only when the model has weapon bones, so models without them
        // never trigger a server request. The conditions match verberg, so a bone is redrawn
        // exactly when it is hidden.
        WapenCache.Beeld beeld = alle.isEmpty() ? null : WapenCache.beeld(drager);
        if (beeld == null) {
            return;
        }
        for (GeoBone bot : alle) {
            voegToe.accept(bot, (p, b, consumer) -> {
                PoseStack pose = p.poseStack();
                b.translateAwayFromPivotPoint(pose);
                int licht = p.packedLight();
                if (b instanceof CuboidGeoBone vorm) {
                    // Only cuboid bones carry cubes, so other bone types are hidden but nothing is
                    // drawn for them.
                    for (GeoCube kubus : vorm.cubes) {
                        for (GeoQuad quad : kubus.quads()) {
                            if (quad != null) {
                                // One submit per quad. The cutout render type discards the
                                // transparent pixels outside the weapon shape.
                                consumer.submitCustomGeometry(pose,
                                        RenderTypes.entityCutout(beeld.wapen()),
                                        (entry, vertices) -> vlak(entry, vertices, quad, licht));
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Tekent één quad met de hele wapentextuur uitgerekt over het UV-bereik van de quad,
     * iets naar buiten geschoven. Quads zonder UV-oppervlak worden overgeslagen.
     */
    private static void vlak(PoseStack.Pose pose, VertexConsumer consumer, GeoQuad quad, int licht) {
        // These start values lie outside the usual 0–1 UV range, so the first vertex replaces
        // them.
        float u0 = 9;
        float u1 = -9;
        float v0 = 9;
        float v1 = -9;
        for (GeoVertex hoekpunt : quad.vertices()) {
            u0 = Math.min(u0, hoekpunt.texU());
            u1 = Math.max(u1, hoekpunt.texU());
            v0 = Math.min(v0, hoekpunt.texV());
            v1 = Math.max(v1, hoekpunt.texV());
        }
        // A zero-width or zero-height UV range would divide by zero in the remap below.
        if (u1 <= u0 || v1 <= v0) {
            return;
        }
        for (GeoVertex hoekpunt : quad.vertices()) {
            // The position is pushed out along the normal, and the UV is remapped to 0–1. For
            // example, a quad spanning u 0.25–0.5 gets u 0 and 1 at its edges, so the whole weapon
            // texture covers the face. A colour of -1 is opaque white, which means no tint.
            consumer.addVertex(pose,
                            hoekpunt.posX() + quad.normalX() * UIT,
                            hoekpunt.posY() + quad.normalY() * UIT,
                            hoekpunt.posZ() + quad.normalZ() * UIT)
                    .setColor(-1)
                    .setUv((hoekpunt.texU() - u0) / (u1 - u0),
                            (hoekpunt.texV() - v0) / (v1 - v0))
                    .setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(licht)
                    .setNormal(pose, quad.normalX(), quad.normalY(), quad.normalZ());
        }
    }

    /** Renderlaag die de drager in de renderstate zet en de wapen-botten verbergt en tekent. */
    public static final class Laag<T extends Entity & GeoAnimatable, R extends EntityRenderState & GeoRenderState>
            extends GeoRenderLayer<T, Void, R> {

        private static final DataTicket<UUID> DRAGER = DataTicket.create(
                "guhs_vr_z8_wapen_drager", UUID.class);

        public Laag(GeoRenderer<T, Void, R> renderer) {
            super(renderer);
        }

        @Override
        public void addRenderData(T animatable, @Nullable Void relatedObject, R renderState, float partialTick) {
            UUID drager = WapenBotten.drager(animatable);
            // Nothing is stored without a wearer, so nothing is drawn for that pass.
            if (drager != null) {
                renderState.addGeckolibData(DRAGER, drager);
            }
        }

        /** Verder dan 64 blokken van de camera: geen drager, dus niets tekenen of opvragen. */
        @Nullable
        private UUID van(RenderPassInfo<R> pas) {
            // Compares against the squared distance: 64 * 64 = 4096.
            return pas.renderState().distanceToCameraSq > 64 * 64
                    ? null
                    : pas.getGeckolibData(DRAGER);
        }

        public void preRender(RenderPassInfo<R> pas, SubmitNodeCollector collector) {
            verberg(pas, van(pas));
        }

        public void addPerBoneRender(RenderPassInfo<R> pas,
                                     BiConsumer<GeoBone, PerBoneRender<R>> voegToe) {
            teken(pas, van(pas), voegToe);
        }
    }
}
