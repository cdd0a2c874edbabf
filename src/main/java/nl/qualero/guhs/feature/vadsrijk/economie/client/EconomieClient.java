/*
 * Wires up the client side of the economy. At startup it installs two receivers on EcoPayloads,
 * registers the mount renderers and a HUD layer, and clears the cached balance on logout. The coin
 * receiver keeps the last known balance in static fields. On each change it stores the difference
 * and a deadline three seconds ahead, which tekenMunten reads every frame to draw a fading coin
 * pill. The screen receiver opens, refreshes or closes the economy screens by name.
 * RijdierRenderer passes colour, look, silhouette and a spawn growth scale to its model, layers
 * and scaling through data tickets filled in addRenderData.
 */
package nl.qualero.guhs.feature.vadsrijk.economie.client;

import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.model.DefaultedEntityGeoModel;
import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.renderer.layer.builtin.AutoGlowingGeoLayer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.common.NeoForge;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.client.GuhRenderTypes;
import nl.qualero.guhs.feature.vadsrijk.economie.EcoPayloads;
import nl.qualero.guhs.feature.vadsrijk.economie.EcoSpul;
import nl.qualero.guhs.feature.vadsrijk.economie.RijdierEntity;
import nl.qualero.guhs.feature.vadsrijk.economie.RijdierSoort;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.rijdier.Uiterlijk;
import nl.qualero.guhs.feature.vadsrijk.rijdier.client.UiterlijkLaag;
import nl.qualero.guhs.feature.vadsrijk.tapijt.client.TapijtRenderer;
import nl.qualero.guhs.feature.vadsrijk.zone9.rijdieren.client.KoetsRenderer;

/**
 * Client-kant van de economie: de schermen, het uitvagende muntengetalletje
 * bij elke saldoverandering in Vadsrijk, en de rijdier-renderers.
 */
public final class EconomieClient {

    private EconomieClient() {}

    /**
     * -1 means no balance is known yet. While it is negative, tekenMunten draws nothing and the
     * next update only sets the baseline.
     */
    private static long munten = -1;
    private static long verschil;
    /**
     * Wall-clock time in milliseconds until which the pop stays visible; 0 or any past time hides
     * it.
     */
    private static long popTot;

    public static void init(IEventBus modBus) {
        EcoPayloads.schermOntvanger = EconomieClient::opScherm;
        EcoPayloads.muntenOntvanger = m -> {
            // Only a change to an already known balance starts a pop. For example, going from 500
            // to 620 gives verschil 120 shown for 3000 ms, while the first message after login
            // sets the baseline silently.
            if (munten >= 0 && m.brons() != munten) {
                verschil = m.brons() - munten;
                popTot = System.currentTimeMillis() + 3000;
            }
            munten = m.brons();
        };
        // per landrijdier de passende renderer
        modBus.addListener((EntityRenderersEvent.RegisterRenderers e) -> {
            // Water kinds are skipped. glijdt is tested before POMPOENKOETS, so a gliding kind
            // always gets TapijtRenderer.
            for (RijdierSoort s : RijdierSoort.values()) {
                if (s.water()) {
                    continue; // water-rijdieren krijgen hier geen renderer
                }
                if (s.glijdt()) {
                    e.registerEntityRenderer(EcoSpul.type(s), c -> new TapijtRenderer(c, s));
                } else if (s == RijdierSoort.POMPOENKOETS) {
                    e.registerEntityRenderer(EcoSpul.type(s), KoetsRenderer::new);
                } else {
                    e.registerEntityRenderer(EcoSpul.type(s), c -> new RijdierRenderer(c, s));
                }
            }
        });
        // Registered above the hotbar layer so the pill is drawn over it.
        modBus.addListener((RegisterGuiLayersEvent e) ->
                e.registerAbove(VanillaGuiLayers.HOTBAR,
                        Guhs.id("vr_economie_munten"), EconomieClient::tekenMunten));
        RijdierClient.init(modBus);
        OpruimClient.init();
        // bij uitloggen het saldo vergeten
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut e) -> {
            munten = -1;
            popTot = 0;
        });
    }

    private static void opScherm(EcoPayloads.Scherm s) {
        Minecraft mc = Minecraft.getInstance();
        Screen nu = mc.screen;
        // "dicht" closes the screen only when an economy screen is open, and leaves any other
        // screen alone.
        if (s.scherm().equals("dicht")) {
            if (nu instanceof EcoScherm) {
                mc.setScreen(null);
            }
            return;
        }
        // A screen with the same name is updated in place instead of rebuilt. For "winkel" the
        // "winkel" data key must also match, with a missing key read as "", so switching to
        // another shop opens a fresh screen.
        if (nu instanceof EcoScherm e && e.scherm.equals(s.scherm())
                && (!s.scherm().equals("winkel")
                    || e.data.getStringOr("winkel", "").equals(s.data().getStringOr("winkel", "")))) {
            e.update(s.data(), s.items());
            return;
        }
        mc.setScreen(maak(s.scherm(), s.data(), s.items()));
    }

    private static Screen maak(String scherm, CompoundTag d, List<ItemStack> items) {
        // Any name not listed here, including "winkel", falls back to WinkelScherm.
        return switch (scherm) {
            case "markt" -> new MarktScherm(d, items);
            case "handel" -> new HandelScherm(d, items);
            case "stal" -> new RijdierScherm(d, items);
            case "smid" -> new SmidScherm(d, items);
            case "starter" -> new StarterScherm(d, items);
            case "opruim" -> new OpruimScherm(d, items);
            default -> new WinkelScherm(d, items);
        };
    }

    private static void tekenMunten(GuiGraphicsExtractor g, DeltaTracker dt) {
        Minecraft mc = Minecraft.getInstance();
        // Nothing is drawn without a player, outside Vadsrijk, with the GUI hidden, or while the
        // balance is still unknown.
        if (mc.player == null || !Vadsrijk.in(mc.player) || mc.options.hideGui || munten < 0) {
            return;
        }
        // het getalletje deint en vervaagt
        long over = popTot - System.currentTimeMillis();
        if (over <= 0) {
            return;
        }
        Font f = mc.font;
        // Fully opaque until the last 500 ms, then a linear fade. For example, 250 ms left gives a
        // = 0.5 and alpha 127.
        float a = Math.min(1f, over / 500f);
        int alpha = (int) (a * 255) << 24;
        // Placed 98 px right of the screen centre, just past the hotbar, and 40 px above the
        // bottom.
        int x = g.guiWidth() / 2 + 98;
        int y = g.guiHeight() - 40;
        // een klein pillertje dat uitvaagt
        String d = (verschil >= 0 ? "+" : "-") + Spelers.munten(Math.abs(verschil));
        // 22 px leaves room for the coin icon and padding before the text.
        int bw = 22 + f.width(d);
        // The background fades with the text but peaks at alpha 160 of 255.
        g.fill(x - 2, y - 3, x + bw, y + 13, (int) (a * 160) << 24 | 0x3a1030);
        // The icon depends on the size of the change: 10000 or more shows gold, 100 or more
        // silver, and less bronze. A change of 250 shows silver.
        ItemStack munt = new ItemStack(Math.abs(verschil) >= 10000 ? EcoSpul.MUNT_GOUD.get()
                : Math.abs(verschil) >= 100 ? EcoSpul.MUNT_ZILVER.get() : EcoSpul.MUNT_BRONS.get());
        // A sine with a 120 ms divisor moves the coin up and down by at most 1.5 px.
        float bob = (float) Math.sin(System.currentTimeMillis() / 120.0) * 1.5f;
        // Push and pop keep the translation to the coin item, so the text that follows is not
        // shifted.
        g.pose().pushMatrix();
        g.pose().translate(x, y - 2 + bob);
        g.item(munt, 0, 0);
        g.pose().popMatrix();
        // The alpha is ORed into a gold colour for gains and a pink one for losses.
        g.text(f, d, x + 19, y + 2, alpha | (verschil >= 0 ? 0xFFE070 : 0xFF8FB0), true);
    }

    /**
     * Renderer voor landrijdieren: een eigen model per vacht waar dat bestaat,
     * een kleur- of uiterlijk-textuur, een gloedlaag en groei bij het verschijnen.
     */
    public static class RijdierRenderer extends GeoEntityRenderer<RijdierEntity, LivingEntityRenderState> {
        private final RijdierSoort soort;

        public RijdierRenderer(EntityRendererProvider.Context context, RijdierSoort soort) {
            // The default model path comes from "vr_eco_" plus the kind id.
            super(context, new DefaultedEntityGeoModel<RijdierEntity>(
                    Guhs.id("vr_eco_" + soort.id())) {
                // Caches one model identifier per vacht, so each path is built only once.
                private final Map<String, Identifier> eigen = new HashMap<>();

                @Override
                public Identifier getModelResource(GeoRenderState state) {
                    // The vacht is the first part that Uiterlijk.delen returns from the look key;
                    // with no look the key is "".
                    String vacht = Uiterlijk.delen(
                            state.getOrDefaultGeckolibData(LOOK, ""))[0];
                    if (Uiterlijk.heeftEigenModel(soort, vacht)) {
                        // deze vacht heeft een eigen model
                        return eigen.computeIfAbsent(vacht, v ->
                                buildFormattedModelPath(Guhs.id("vr_eco_" + soort.id() + "_" + v)));
                    }
                    return super.getModelResource(state);
                }

                @Override
                public Identifier getTextureResource(GeoRenderState state) {
                    // Kinds without colours take their texture from the look. The others pick it
                    // from the colour index below.
                    if (!soort.kleuren()) {
                        // textuur volgens het uiterlijk
                        return UiterlijkLaag.textuur(soort,
                                state.getOrDefaultGeckolibData(LOOK, ""));
                    }
                    var k = RijdierSoort.PluimKleur.values();
                    int i = state.getOrDefaultGeckolibData(KLEUR, 0);
                    // floorMod keeps any index within the PluimKleur range. With five colours, 7
                    // maps to 2 and -1 maps to 4.
                    String sleutel = soort.id() + "_" + k[Math.floorMod(i, k.length)].id();
                    // Cached in the shared UiterlijkLaag.TEX map; the "kleur|" prefix keeps these
                    // keys apart from the other entries.
                    return UiterlijkLaag.TEX.computeIfAbsent("kleur|" + sleutel,
                            kk -> Guhs.id("textures/entity/vr_eco_" + sleutel + ".png"));
                }
            });
            this.soort = soort;
            // PLUIMGUH gets a wider shadow than the other kinds.
            this.shadowRadius = soort == RijdierSoort.PLUIMGUH ? 0.9f : 0.6f;
            // het uiterlijk over de basis-huid
            withRenderLayer(new UiterlijkLaag(this, soort));
            // gloedlaag als de soort er een heeft, niet bij een silhouet
            withRenderLayer(new AutoGlowingGeoLayer<RijdierEntity, Void, LivingEntityRenderState>(this) {
                @Nullable
                @Override
                protected RenderType getRenderType(LivingEntityRenderState state) {
                    // Returning null makes the glow layer draw nothing. That happens when GLOED
                    // has no texture for this kind or when the animal is a silhouette.
                    var gloed = GLOED.get(soort);
                    return gloed == null || state.getOrDefaultGeckolibData(DONKER, false)
                            ? null : GuhRenderTypes.eyes(gloed);
                }
            });
        }

        @Override
        public void addRenderData(RijdierEntity animatable, @Nullable Void relatedObject,
                                  LivingEntityRenderState state, float partialTick) {
            // These tickets are the only path by which entity data reaches the model, the texture
            // choice, the glow layer and the scaling.
            state.addGeckolibData(KLEUR, animatable.kleur().ordinal());
            state.addGeckolibData(LOOK, animatable.uiterlijk());
            state.addGeckolibData(DONKER, animatable.silhouet);
            // groei-animatie bij het verschijnen
            float t = animatable.voorbeeld ? 99 : animatable.tickCount + partialTick;
            // The scale rises from 0.2 to 1.12 over the first 6 ticks and settles back to 1 by
            // tick 9. For example, t = 3 gives 0.66 and t = 7.5 gives 1.06.
            float g = t >= 9 ? 1f : t < 6 ? 0.2f + 0.92f * (t / 6f)
                    : 1.12f - 0.12f * ((t - 6f) / 3f);
            state.addGeckolibData(GROEI, g);
        }

        @Override
        public void scaleModelForRender(RenderPassInfo<LivingEntityRenderState> renderPassInfo,
                                        float widthScale, float heightScale) {
            float g = renderPassInfo.getOrDefaultGeckolibData(GROEI, 1f);
            // Width and height are scaled by the same factor; without a GROEI entry the factor is
            // 1.
            super.scaleModelForRender(renderPassInfo, widthScale * g, heightScale * g);
        }

        @Override
        public int getRenderColor(RijdierEntity animatable, @Nullable Void relatedObject, float partialTick) {
            // een silhouet wordt donker getint
            return animatable.silhouet ? 0xFF3A2C48 : super.getRenderColor(animatable, relatedObject, partialTick);
        }
    }

    /** De kleur-index van het dier (voor de textuur-keuze) */
    private static final DataTicket<Integer> KLEUR = DataTicket.create(
            "guhs_vr_rijdier_kleur", Integer.class);

    /** De groei-schaal (0.2→1.12→1) bij het verschijnen */
    private static final DataTicket<Float> GROEI = DataTicket.create(
            "guhs_vr_rijdier_groei", Float.class);

    /** Of dit dier als donkere silhouet getekend moet worden */
    private static final DataTicket<Boolean> DONKER = DataTicket.create(
            "guhs_vr_rijdier_donker", Boolean.class);

    /** Per soort de gloed-textuur */
    public static final Map<RijdierSoort, Identifier> GLOED = new ConcurrentHashMap<>();

    /** Het uiterlijk (look-sleutel) voor de render */
    private static final DataTicket<String> LOOK = DataTicket.create(
            "guhs_vr_rijdier_look", String.class);

}
