package nl.qualero.guhs.feature.vadsrijk.tmodels.client;

import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.model.DefaultedEntityGeoModel;
import com.geckolib.renderer.GeoReplacedEntityRenderer;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.GeoRenderer;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.renderer.layer.GeoRenderLayer;

import java.util.Map;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.client.GuhRenderTypes;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.klodderreus.Klodderreus;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.ProefKlodder;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.VadsrijkMob;
import nl.qualero.guhs.feature.vadsrijk.tmodels.KlodderGeo;

/**
 * Rendert [KlodderGeo] voor de klodder en de kolossale klodderreus. Beide gebruiken hetzelfde soort model;
 * de reus krijgt een eigen grauwe textuur, een grotere schaal en een laag met gloeiende ogen.
 */
public class KlodderGeoRenderer extends GeoReplacedEntityRenderer<KlodderGeo, VadsrijkMob, LivingEntityRenderState> {

    /** De grootte van de klodder, opgeslagen door [addRenderData] zodat de textuurkeuze en de schaal hem kennen. */
    static final DataTicket<Float> GROOTTE = DataTicket.create("guhs_tm_grootte", Float.class);

    // Kolossale klodder: grauw met gloeiende ogen.
    private static final Identifier REUS_GRIJS = Guhs.id("textures/vadsrijk/tmodels/grauwe_klodderreus.png");
    private static final Identifier REUS_BLIJ  = Guhs.id("textures/vadsrijk/tmodels/grauwe_klodderreus_blij.png");
    private static final Identifier REUS_GLOED = Guhs.id("textures/vadsrijk/tmodels/grauwe_klodderreus_gloed.png");

    /** Schaal waarop het model van de kolossale klodder getekend wordt. */
    private static final float REUS_SCHAAL = 3F;

    /**
     * Per wezen: of het bij de vorige render op de grond stond (1 of 0), en de tick waarop het voor het
     * laatst landde.
     */
    private final Map<VadsrijkMob, int[]> landing = new WeakHashMap<>();

    public static KlodderGeoRenderer reus(EntityRendererProvider.Context c) {
        return new KlodderGeoRenderer(c, KlodderGeo.REUS, "vadsrijk/tmodels/grauwe_klodderreus", REUS_GRIJS, REUS_BLIJ);
    }

    public static KlodderGeoRenderer klein(EntityRendererProvider.Context c) {
        return new KlodderGeoRenderer(c, KlodderGeo.KLEIN, "vadsrijk/wezens/klodder", null, null);
    }

    /**
     * @param grijs textuur voor de kolossale klodder; {@code null} voor de klodder, die per grootte kiest
     *              tussen klodder en kloddertje, elk gewoon of blij (geplofd)
     * @param blij  textuur als de kolossale klodder geplofd is
     */
    private KlodderGeoRenderer(EntityRendererProvider.Context context, KlodderGeo geo, String model,
                               @Nullable Identifier grijs, @Nullable Identifier blij) {
        super(context, new DefaultedEntityGeoModel<KlodderGeo>(Guhs.id(model)) {
            @Override
            public Identifier getTextureResource(GeoRenderState state) {
                boolean plof = Boolean.TRUE.equals(state.getGeckolibData(KlodderGeo.GEPLOFD));
                // The giant picks only between its two textures and never reads GROOTTE.
                if (grijs != null) return plof ? blij : grijs;
                // De klodder kiest op grootte: vanaf 1.5 is het een klodder, daaronder een kloddertje.
                float g = state.getOrDefaultGeckolibData(GROOTTE, 2F);
                // A missing size counts as 2, so a klodder without data gets the large texture.
                String naam = g < 1.5F ? "kloddertje" : "klodder";
                return Guhs.id("textures/vadsrijk/wezens/" + naam + (plof ? "_blij" : "") + ".png");
            }
        }, geo);
        // Schaduw passend bij de maat: klein voor de klodder, groot voor de reus.
        this.shadowRadius = geo.reus() ? 1.4F : 0.5F;
        // Only the giant gets the glow layer.
        if (geo.reus()) withRenderLayer(new GloedLaag(this));
    }

    @Override
    public void addRenderData(KlodderGeo geo, @Nullable VadsrijkMob e, LivingEntityRenderState state, float partialTick) {
        // Without an entity no data is added, so texture and scale fall back to size 2 and the
        // unpopped look.
        if (e == null) return;
        // Het landen zelf bijhouden: onthoud de tick waarop hij van de lucht op de grond komt.
        boolean grond = e.onGround();
        // Each mob starts as grounded with a landing at tick -100, so its first render never
        // counts as a landing and LAND stays false until a real one. The map is weak, so entries
        // go away with their mobs.
        int[] l = landing.computeIfAbsent(e, k -> new int[]{1, -100});
        // A landing is only seen when one render finds the mob airborne and a later render finds
        // it grounded. The state is sampled per render, not per tick.
        if (grond && l[0] == 0) l[1] = e.tickCount;
        l[0] = grond ? 1 : 0;
        // Alleen rollen als hij zich sinds de vorige tick ook echt verplaatst heeft.
        double dx = e.getX() - e.xo, dz = e.getZ() - e.zo;
        state.addGeckolibData(KlodderGeo.GEPLOFD, e.geplofd());
        state.addGeckolibData(KlodderGeo.LUCHT, !grond && !e.isPassenger());
        // LAND holds for the 12 ticks after the landing tick. For example, a landing at tick 200
        // gives true through tick 211.
        state.addGeckolibData(KlodderGeo.LAND, grond && e.tickCount - l[1] < 12);
        // 0.09 is 0.3 squared, so rolling needs more than 0.3 blocks of horizontal movement per
        // tick. Comparing squares avoids a square root.
        state.addGeckolibData(KlodderGeo.ROLT, grond && dx * dx + dz * dz > 0.09);
        // Only a ProefKlodder brings its own size. The giant renderer reads GROOTTE for neither
        // texture nor scale.
        state.addGeckolibData(GROOTTE, e instanceof ProefKlodder p ? (float) p.grootte() : e instanceof Klodderreus ? 6F : 2F);
    }

    @Override
    public void scaleModelForRender(RenderPassInfo<LivingEntityRenderState> info, float widthScale, float heightScale) {
        // De eigen maat komt bovenop de gegeven schaal, voor breedte en hoogte.
        float f = getAnimatable().reus() ? REUS_SCHAAL : info.getOrDefaultGeckolibData(GROOTTE, 2F) * 0.68F;
        // For example, size 2 gives 1.36 and size 1 gives 0.68. The giant always gets 3, whatever
        // GROOTTE holds.
        super.scaleModelForRender(info, widthScale * f, heightScale * f);
    }

    @Override
    public int getRenderColor(KlodderGeo geo, VadsrijkMob e, float partialTick) {
        // When popped, the RGB is kept and the alpha becomes 0x8C (140 of 255, about 55% opaque).
        // This only shows with the translucent type from getRenderType.
        int k = super.getRenderColor(geo, e, partialTick);
        // Geplofd: een beetje doorzichtig.
        return e != null && e.geplofd() ? (k & 0x00FFFFFF) | 0x8C000000 : k;
    }

    @Override
    public RenderType getRenderType(LivingEntityRenderState state, Identifier texture) {
        // Zonder doorzichtig rendertype heeft de alfa uit getRenderColor geen effect.
        if (Boolean.TRUE.equals(state.getGeckolibData(KlodderGeo.GEPLOFD)) && !state.isInvisible) {
            return RenderTypes.entityTranslucent(texture);
        }
        return super.getRenderType(state, texture);
    }

    /** De gloeiende ogen van de kolossale klodder. */
    static class GloedLaag extends GeoRenderLayer<KlodderGeo, VadsrijkMob, LivingEntityRenderState> {
        GloedLaag(GeoRenderer<KlodderGeo, VadsrijkMob, LivingEntityRenderState> r) { super(r); }
        @Override
        public void submitRenderTask(RenderPassInfo<LivingEntityRenderState> info, SubmitNodeCollector collector) {
            // Geen gloed als hij geplofd is.
            if (!info.willRender() || info.getOrDefaultGeckolibData(KlodderGeo.GEPLOFD, false)) return;
            // The glow goes in as a separate pass in order 1, with the eyes render type on the
            // glow texture.
            getRenderer().submitRenderTasks(info, collector.order(1), GuhRenderTypes.eyes(REUS_GLOED));
        }
    }
}
