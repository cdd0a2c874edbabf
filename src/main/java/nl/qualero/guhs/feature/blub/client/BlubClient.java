package nl.qualero.guhs.feature.blub.client;

import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.model.DefaultedEntityGeoModel;
import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.GeoRenderer;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.renderer.layer.GeoRenderLayer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.common.NeoForge;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.client.GuhRenderTypes;
import nl.qualero.guhs.client.GuhRenderer;
import nl.qualero.guhs.feature.blub.BlubFeature;
import nl.qualero.guhs.feature.blub.BlubGuhEntity;
import nl.qualero.guhs.feature.blub.BlubKleding;
import nl.qualero.guhs.feature.blub.BlubMenu;
import nl.qualero.guhs.feature.blub.BlubSnoes;
import nl.qualero.guhs.feature.blub.BlubTrekking;

/**
 * Clientzijde van de Blubguh: de renderers, de render-lagen en het openen van het menu.
 */
public final class BlubClient {

    /** Wat de renderer klaarzet: de textuur, de verborgen bones, emotie, strik, gloed en kleding. */
    record Look(Identifier textuur, String[] verborgen, int emotie, int strik, boolean gloeit,
                Set<String> kleding, boolean helm) {
    }

    /** Render-data met de look van één Blubguh. */
    static final DataTicket<Look> LOOK = DataTicket.create("guhs_blub_look", Look.class);

    private static final Identifier GLOED =
            Guhs.id("textures/entity/blubguh/blauw_gloed.png");

    /** De bones die per soort en stap aan- of uitgezet worden. */
    static final String[] SCHAKEL = {
            "lijf", "lijf_zacht", "oor_l", "oor_r", "guhoortje_l", "guhoortje_r", "guhoor_l", "guhoor_r",
            "weide_sprieten", "weide_hengel",
            "schild_vleugel_l", "schild_vleugel_r", "schild_sprieten",
            "ravijn_spriet_l", "ravijn_spriet_r", "ravijn_vin_l", "ravijn_vin_r",
            "zwam_gewei", "strik",
            "kl_slaapmutsje", "kl_sjaaltje", "kl_sterrenkroontje", "kl_bubbelhelm", "kl_pyjamaatje",
            "kl_slaapmaskertje", "kl_bloemenkransje", "kl_brilletje"};

    /** De oren die bij de blij/verdrietig-staat meebewegen. */
    private static final String[] OREN = {
            "oor_l", "oor_r", "guhoortje_l", "guhoortje_r", "guhoor_l", "guhoor_r",
            "ravijn_spriet_l", "ravijn_spriet_r"};

    /** Cache van de verborgen bones per soort/stap-combinatie. */
    private static final String[][] VERBORGEN = new String[BlubTrekking.Soort.values().length * 7][];

    /** Welke skin bij welke soort/variant/stap hoort — bij de eerste keer ingevuld, daarna uit de cache. */
    private static final Identifier[][][] TEXTUREN =
            new Identifier[BlubTrekking.Soort.values().length][3][19];

    /** De renderschaal van de Blubguh. */
    public static final float MODEL_SCHAAL = 0.8F;

    private BlubClient() {
    }

    /**
     * Registers the renderers on the mod bus and points BlubMenu's menu opener at openMenu on the
     * client.
     */
    public static void init(IEventBus modBus) {
        modBus.addListener(BlubClient::renderers);
        BlubMenu.menuOpener = BlubClient::openMenu;

        // Bij het uitloggen gaat de geholpen-vlag weer uit en laten de knuffels hun blubguhs los.
        NeoForge.EVENT_BUS.addListener(
                (ClientPlayerNetworkEvent.LoggingOut e) -> {
                    BlubSnoes.Client.geholpen = false;
                    BlubKnuffelRenderer.wis();
                });
    }

    private static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(BlubFeature.BLUBGUH.get(), BlubRenderer::new);
        event.registerBlockEntityRenderer(BlubFeature.KNUFFEL_BE.get(), BlubKnuffelRenderer::new);
    }

    private static void openMenu(BlubMenu.MenuOpen p) {
        Minecraft mc = Minecraft.getInstance();
        // The Blubguh may not be loaded on this client. In that case no screen opens and the
        // request is dropped.
        if (mc.level != null && mc.level.getEntity(p.blub()) instanceof BlubGuhEntity blub) {
            mc.setScreen(new BlubMenuScreen(blub, p.record()));
        }
    }

    /** Is deze bone zichtbaar bij deze soort en deze meterstand? */
    public static boolean zichtbaar(String bone, BlubTrekking.Soort soort, int meter) {
        // Every rule below uses meter only through stap. That is why verborgen can cache per stap
        // instead of per meter.
        int stap = BlubTrekking.stap(meter);
        boolean blauw = soort == BlubTrekking.Soort.BLAUW;
        boolean weide = soort == BlubTrekking.Soort.WEIDE;
        boolean schild = soort == BlubTrekking.Soort.SCHILD;
        boolean ravijn = soort == BlubTrekking.Soort.RAVIJN;
        boolean zwam = soort == BlubTrekking.Soort.ZWAM;
        return switch (bone) {
            // vanaf stap 4 het zachte lijf in plaats van het gewone
            case "lijf" -> stap < 4;
            case "lijf_zacht" -> stap >= 4;
            // alleen de blauwe heeft deze oren, en dan tot stap 6
            case "oor_l", "oor_r" -> blauw && stap < 6;
            // The small ears show only at stap 5, and only on weide, schild and zwam. At stap 6
            // every soort gets guhoor instead.
            case "guhoortje_l", "guhoortje_r" -> stap == 5 && (weide || schild || zwam);
            case "guhoor_l", "guhoor_r" -> stap == 6;
            case "weide_sprieten", "weide_hengel" -> weide;
            case "schild_vleugel_l", "schild_vleugel_r", "schild_sprieten" -> schild;
            // ravijn-sprietjes tot stap 6
            case "ravijn_spriet_l", "ravijn_spriet_r" -> ravijn && stap < 6;
            case "ravijn_vin_l", "ravijn_vin_r" -> ravijn;
            case "zwam_gewei" -> zwam;
            // de strik tekent StrikLaag apart
            case "strik" -> false;
            // kl_-bones tekent KledingLaag; de rest is altijd zichtbaar
            default -> !bone.startsWith("kl_");
        };
    }

    /** De verborgen bones voor deze soort en meterstand — één keer per stap uitgerekend. */
    static String[] verborgen(BlubTrekking.Soort soort, int meter) {
        // Each soort gets 7 slots, one per stap, so soort ordinal 2 at stap 3 gives key 17. This
        // holds only while stap stays within 0..6. A larger stap would land in the next soort's
        // slots or past the end of the array.
        int key = soort.ordinal() * 7 + BlubTrekking.stap(meter);
        String[] v = VERBORGEN[key];
        if (v == null) {
            List<String> l = new ArrayList<>();
            for (String b : SCHAKEL) {
                if (!zichtbaar(b, soort, meter)) l.add(b);
            }
            // The list is built only from SCHAKEL, so a bone missing from SCHAKEL is never hidden,
            // whatever zichtbaar says about it.
            VERBORGEN[key] = v = l.toArray(String[]::new);
        }
        return v;
    }

    /**
     * De plek in de textuur-cache: 0 = meter 0 of lager, 1 = onder de 20, daarna per vijf van 20 tot
     * en met 100.
     */
    static int stapIndex(int meter) {
        // All values of 0 and below share one slot, and 1 to 19 share another. Their file names
        // use "p" and "b" (see textuur).
        if (meter <= 0) return 0;
        if (meter < 20) return 1;
        // From 20 up there is one slot per five points, rounded down and capped at 100. Meter 20
        // gives 2, meter 37 gives 5, and 100 or more gives 18, which is why each tint has 19
        // slots.
        return 2 + (Math.min(100, meter) / 5 - 4);
    }

    /** De skin voor deze soort, tint en meterstand. */
    static Identifier textuur(BlubTrekking.Soort soort, int tint, int meter) {
        // floorMod keeps negative tints inside the three cached variants: -1 becomes 2 and 4
        // becomes 1.
        int t = Math.floorMod(tint, 3);
        int i = stapIndex(meter);
        Identifier id = TEXTUREN[soort.ordinal()][t][i];
        if (id == null) {
            // Turns the slot back into the lower bound of its five-point band. Slot 5 gives "35",
            // so meter 37 loads the _35 skin.
            String stap = i == 0 ? "p" : i == 1 ? "b" : Integer.toString((i - 2) * 5 + 20);
            TEXTUREN[soort.ordinal()][t][i] = id = Guhs.id(
                    "textures/entity/blubguh/" + soort.id() + "_" + t + "_" + stap + ".png");
        }
        return id;
    }

    public static class BlubRenderer extends GeoEntityRenderer<BlubGuhEntity, LivingEntityRenderState> {

        public BlubRenderer(EntityRendererProvider.Context context) {
            super(context, new DefaultedEntityGeoModel<>(Guhs.id("blubguh")) {
                @Override
                public Identifier getTextureResource(GeoRenderState state) {
                    // de textuur komt uit de LOOK-data
                    Look look = state.getGeckolibData(LOOK);
                    // Falls back to the model's default texture when this render state carries no
                    // LOOK.
                    return look == null ? super.getTextureResource(state) : look.textuur();
                }
            });
            this.shadowRadius = 0.32F;
            // zichtbaar hides the strik and kl_ bones from the main pass, so these layers are the
            // only place they get drawn.
            this.withRenderLayer(new StrikLaag(this));
            this.withRenderLayer(new KledingLaag(this));
            this.withRenderLayer(new GloedLaag(this));
        }

        @Override
        public void addRenderData(BlubGuhEntity blub, @Nullable Void relatedObject,
                                  LivingEntityRenderState state, float partialTick) {
            BlubTrekking.Soort soort = blub.blubSoort();
            int meter = blub.meter();
            // Holds bone names, not piece ids, because the clothing layer filters bones by name.
            Set<String> kleding = new HashSet<>(4);
            boolean helm = false;
            for (BlubKleding.Plek plek : BlubKleding.Plek.values()) {
                // The strik slot is left out here because the ribbon's colour comes from
                // blub.strik() and StrikLaag draws it.
                BlubKleding.Stuk stuk = plek == BlubKleding.Plek.STRIK ? null : blub.draagt(plek);
                if (stuk == null || stuk.getint()) continue; // lege plekken en getinte stukken overslaan
                // A see-through piece only switches on the helm pass, which draws the
                // kl_bubbelhelm bone. Its own bone is not added to the cutout set.
                if (BlubKleding.DOORZICHTIG.contains(stuk.id())) helm = true;
                else kleding.add(stuk.bone());
            }
            // alleen de blauwe Blubguh gloeit
            state.addGeckolibData(LOOK,
                    new Look(textuur(soort, blub.tint(), meter), verborgen(soort, meter),
                            blub.emotie(), blub.strik(), soort == BlubTrekking.Soort.BLAUW, kleding, helm));
        }

        @Override
        public void scaleModelForRender(RenderPassInfo<LivingEntityRenderState> info,
                                        float widthScale, float heightScale) {
            // Age scale and model scale multiply, so ageScale 0.5 renders at 0.4.
            float s = info.renderState().ageScale * MODEL_SCHAAL;
            super.scaleModelForRender(info, widthScale * s, heightScale * s);
        }

        // een ongetemde Blubguh is alleen te zien in de droom of als de speler geholpen is
        @Override
        public boolean shouldRender(BlubGuhEntity blub, Frustum frustum, double x, double y, double z) {
            // Returning false here also skips the frustum check in super.
            if (!blub.isTame() && !BlubSnoes.inDroom(blub.level()) && !BlubSnoes.Client.geholpen) return false;
            return super.shouldRender(blub, frustum, x, y, z);
        }

        // verbergt de bones die bij deze soort/stap niet horen en draait de oren mee met de emotie
        @Override
        public void adjustModelBonesForRender(RenderPassInfo<LivingEntityRenderState> info, BoneSnapshots bones) {
            Look look = info.getGeckolibData(LOOK);
            if (look == null) return;
            for (String b : look.verborgen()) {
                // Children are skipped as well, so anything attached under a hidden bone
                // disappears with it.
                bones.ifPresent(b, s -> s.skipRender(true).skipChildrenRender(true));
            }
            // These rotations are added to the animated pose rather than replacing it, so the ears
            // keep following the animation. Any emotie other than 1 or 2 leaves them alone. Values
            // are radians, so 1.0 is about 57 degrees.
            if (look.emotie() == 1) {
                // blij: de oren naar achteren
                for (String b : OREN) bones.ifPresent(b, s -> s.setRotX(s.getRotX() + 1.0F));
            } else if (look.emotie() == 2) {
                // verdrietig: de oren hangen naar buiten en iets naar voren
                for (String b : OREN) {
                    // Left bones tilt the negative way and right ones the positive way, so both
                    // ears swing outward by 0.4.
                    float kant = b.endsWith("_l") ? -1.0F : 1.0F;
                    bones.ifPresent(b, s -> s.setRotZ(s.getRotZ() + 0.4F * kant).setRotX(s.getRotX() - 0.25F));
                }
            }
        }
    }

    /** Tekent de strik in de gekozen kleur. */
    static class StrikLaag extends GeoRenderLayer<BlubGuhEntity, Void, LivingEntityRenderState> {
        StrikLaag(GeoRenderer<BlubGuhEntity, Void, LivingEntityRenderState> renderer) {
            super(renderer);
        }

        @Override
        public void submitRenderTask(RenderPassInfo<LivingEntityRenderState> info,
                                     SubmitNodeCollector collector) {
            Look look = info.getGeckolibData(LOOK);
            // A negative strik means no ribbon. The layer also stays off whenever the model itself
            // won't render.
            if (look == null || look.strik() < 0 || !info.willRender()) return;
            // strik holds only RGB, so full alpha is forced in: 0x3366CC becomes 0xFF3366CC.
            int kleur = 0xff000000 | look.strik();
            // Uses the same skin texture, restricted to the strik bone and tinted with that
            // colour.
            GuhRenderer.submitPass(info, collector.order(1), RenderTypes.entityCutout(look.textuur()),
                    info.packedLight(), kleur, name -> name.equals("strik"));

        }
    }

    /** Tekent de gedragen kledingstukken en daarover de doorzichtige bubbelhelm. */
    static class KledingLaag extends GeoRenderLayer<BlubGuhEntity, Void, LivingEntityRenderState> {
        KledingLaag(GeoRenderer<BlubGuhEntity, Void, LivingEntityRenderState> renderer) {
            super(renderer);
        }

        @Override
        public void submitRenderTask(RenderPassInfo<LivingEntityRenderState> info,
                                     SubmitNodeCollector collector) {
            Look look = info.getGeckolibData(LOOK);
            if (look == null || !info.willRender()) return;
            if (!look.kleding().isEmpty()) {
                // Draws only the bones in the clothing set; -1 is untinted opaque white.
                GuhRenderer.submitPass(info, collector.order(1), RenderTypes.entityCutout(look.textuur()),
                        info.packedLight(), -1, look.kleding()::contains);
            }
            if (look.helm()) {
                // de bubbelhelm doorschijnend erover
                GuhRenderer.submitPass(info, collector.order(2), RenderTypes.entityTranslucent(look.textuur()),
                        info.packedLight(), -1, name -> name.equals("kl_bubbelhelm"));
            }
        }
    }

    /** De oogglans op de blauwe Blubguh. */
    static class GloedLaag extends GeoRenderLayer<BlubGuhEntity, Void, LivingEntityRenderState> {
        GloedLaag(GeoRenderer<BlubGuhEntity, Void, LivingEntityRenderState> renderer) {
            super(renderer);
        }

        @Override
        public void submitRenderTask(RenderPassInfo<LivingEntityRenderState> info,
                                     SubmitNodeCollector collector) {
            // Only blauw sets gloeit, so only that soort gets this pass.
            if (info.getGeckolibData(LOOK) == null || !info.getGeckolibData(LOOK).gloeit() || !info.willRender()) return;
            // Submits the whole model again with the eyes render type and the GLOED texture.
            getRenderer().submitRenderTasks(info, collector.order(1), GuhRenderTypes.eyes(GLOED));
        }
    }
}
