/*
 * Draws the zone 6 creatures, bosses and targets on the client, and adds zone 6 lines to equipment
 * tooltips. `init` wires listeners to the mod bus and the NeoForge bus, and registers the bultguh
 * anchors in the shared `UiterlijkLaag.ANKERS` map. Each renderer copies entity state into
 * GeckoLib data tickets in `addRenderData`. The model, layer, bone and scale hooks later read
 * those tickets back from the same render state, so any ticket a hook reads must be filled there
 * or the hook falls back to its default. The tooltip listener inserts spec or set lines just above
 * the last tooltip line.
 */
package nl.qualero.guhs.feature.vadsrijk.zone6.wezens.client;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.model.DefaultedEntityGeoModel;
import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.GeoRenderer;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.renderer.layer.GeoRenderLayer;
import com.geckolib.renderer.layer.builtin.AutoGlowingGeoLayer;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.TriState;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RenderNameTagEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.client.GuhRenderTypes;
import nl.qualero.guhs.feature.vadsrijk.economie.RijdierSoort;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Rollen;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Uitrusting;
import nl.qualero.guhs.feature.vadsrijk.rijdier.client.UiterlijkLaag;
import nl.qualero.guhs.feature.vadsrijk.zone3.bazen.Z3Doel;
import nl.qualero.guhs.feature.vadsrijk.zone6.wezens.Z6WezensRegistry;
import nl.qualero.guhs.feature.vadsrijk.zone6.wezens.baas.Astrolabiumwachter;
import nl.qualero.guhs.feature.vadsrijk.zone6.wezens.baas.Wormelien;
import nl.qualero.guhs.feature.vadsrijk.zone6.wezens.loot.Z6Loot;
import nl.qualero.guhs.feature.vadsrijk.zone6.wezens.loot.Z6Sets;
import nl.qualero.guhs.feature.vadsrijk.zone6.wezens.mob.Duin;
import nl.qualero.guhs.feature.vadsrijk.zone6.wezens.mob.Ruine;
import nl.qualero.guhs.feature.vadsrijk.zone6.wezens.mob.Z6Wezen;
import nl.qualero.guhs.feature.vadsrijk.zone6.wezens.mob.Zout;

/** Client-kant van de zone 6-wezens: renderers voor wezens, bazen en doelen, tooltips en de ankers van de bultguh. */
public final class Z6WezensClient {
    /** Of dit exemplaar zichtbaar elite is. */
    static final DataTicket<Boolean> ELITE = DataTicket.create("guhs_vr_z6_elite", Boolean.class);
    /** Of het wezen verkleind wordt getekend. */
    static final DataTicket<Boolean> KLEIN = DataTicket.create("guhs_vr_z6_klein", Boolean.class);
    /** Of dit wezen geplofd is. */
    static final DataTicket<Boolean> GEPLOFD = DataTicket.create("guhs_vr_z6_geplofd", Boolean.class);
    /** Of een wezen zijn blije huid draagt: geplofd met als afloop opvrolijken. */
    static final DataTicket<Boolean> BLIJ_TEX = DataTicket.create("guhs_vr_z6_blijtex", Boolean.class);
    /** Of het model helemaal weg moet, bijvoorbeeld omdat het wezen ondergedoken is. */
    static final DataTicket<Boolean> WEG = DataTicket.create("guhs_vr_z6_weg", Boolean.class);
    /** Of een baas zijn blije huid draagt. */
    static final DataTicket<Boolean> VLAG = DataTicket.create("guhs_vr_z6_vlag", Boolean.class);
    /** Een getal voor de renderer: de ringen van de astrolabiumwachter of de stand van een doel. */
    static final DataTicket<Integer> GETAL = DataTicket.create("guhs_vr_z6_getal", Integer.class);

    private Z6WezensClient() {}

    /** Registreert de renderers, verbergt naamkaartjes van verstopte wezens, hangt de tooltip aan en zet de ankers van de bultguh. */
    public static void init(IEventBus modBus) {
        // Renderer registration goes on the mod bus because `EntityRenderersEvent` is a mod bus
        // event; the name tag and tooltip listeners go on the game bus.
        modBus.addListener(Z6WezensClient::renderers);
        // Verstopte, slapende of ondergedoken wezens krijgen geen naamkaartje.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, (RenderNameTagEvent e) -> {
            if ((e.getEntity() instanceof Duin.Zandvlooi z && z.verstopt())
                    || (e.getEntity() instanceof Ruine.Ruinewachter r && r.slaapt())
                    || (e.getEntity() instanceof Zout.Zoutslang s && s.onder())
                    || (e.getEntity() instanceof Wormelien w && w.onder())) {
                e.setCanRender(TriState.FALSE);
            }
        });
        NeoForge.EVENT_BUS.addListener(Z6WezensClient::tooltip);

        // Ankerpunten en schaal per plek voor het uiterlijk van de bultguh.
        Map<UiterlijkLaag.Plek, UiterlijkLaag.Anker> m = new EnumMap<>(UiterlijkLaag.Plek.class);
        m.put(UiterlijkLaag.Plek.KOP, new UiterlijkLaag.Anker("hoofd", 0f, 6.5f, -2.5f, 0.95f));
        m.put(UiterlijkLaag.Plek.NEK, new UiterlijkLaag.Anker("nek", 0f, 1.5f, -2.5f, 1.0f));
        m.put(UiterlijkLaag.Plek.RUG, new UiterlijkLaag.Anker("zadel", 0f, 1.5f, 1f, 1.45f));
        // Registers the anchors under `BULTGUH` in the shared map that `UiterlijkLaag` reads;
        // calling `init` again replaces the entry rather than adding one.
        UiterlijkLaag.ANKERS.put(RijdierSoort.BULTGUH, m);
    }

    /**
     * Resolves a creature texture in the mod namespace, e.g. `tex("x_elite")` gives
     * `textures/vadsrijk/zone6/wezens/x_elite.png`.
     */
    static Identifier tex(String naam) {
        return Guhs.id("textures/vadsrijk/zone6/wezens/" + naam + ".png");
    }

    /**
     * Like `tex`, but for textures in the bazen folder, which bosses and targets use.
     */
    static Identifier btex(String naam) {
        return Guhs.id("textures/vadsrijk/zone6/bazen/" + naam + ".png");
    }

    private static void renderers(EntityRenderersEvent.RegisterRenderers e) {
        // Each entry in `SOORTEN` gets its own `WezenRenderer`, and the map key becomes the model
        // and texture name. The cast to raw `EntityType` is needed because the value's type
        // parameter is not known here.
        for (var s : Z6WezensRegistry.SOORTEN.entrySet()) {
            e.registerEntityRenderer((EntityType) s.getValue().get(), c -> new WezenRenderer<>(c, s.getKey()));
        }
        // Each `Baas` takes a name, a scale, a flag function that selects the blij texture, and a
        // function that hides the whole model.
        e.registerEntityRenderer(Z6WezensRegistry.WORMELIEN.get(), ctx -> new Baas<>(ctx, "wormelien", 1f,
                w -> w.blij(), w -> w.onder()));
        e.registerEntityRenderer(Z6WezensRegistry.ZOUTKOLOS.get(), ctx -> new Baas<>(ctx, "zoutkolos", 1f,
                k -> k.gloeit(), k -> false));
        e.registerEntityRenderer(Z6WezensRegistry.GLIMMERTJE.get(), ctx -> new Baas<>(ctx, "glimmertje", 1.15f,
                g -> false, g -> false));
        e.registerEntityRenderer(Z6WezensRegistry.STERRENGUH.get(), ctx -> new Baas<>(ctx, "sterrenguh", 1f,
                s -> s.blij() || s.hartAan(), s -> false));
        // Ringen boven het aantal van de wachter worden niet getekend.
        e.registerEntityRenderer(Z6WezensRegistry.ASTROLABIUMWACHTER.get(), ctx -> new Baas<Astrolabiumwachter>(ctx,
                "astrolabiumwachter", 1f, Astrolabiumwachter::uitgelijnd, a -> false) {
            @Override
            public void addRenderData(Astrolabiumwachter b,
                    @Nullable Void related,
                    LivingEntityRenderState state,
                    float partialTick) {
                // Calling super first keeps the VLAG and WEG tickets filled before the ring count
                // is added.
                super.addRenderData(b, related, state, partialTick);
                state.addGeckolibData(GETAL, b.ringen());
            }

            @Override
            public void adjustModelBonesForRender(RenderPassInfo<LivingEntityRenderState> info, BoneSnapshots bones) {
                // Super is called first so the root hiding for WEG still applies before rings are
                // hidden.
                super.adjustModelBonesForRender(info, bones);
                // The count defaults to 1 when the ticket is missing. The loop hides `ring_(n+1)`
                // through `ring_4`: n=2 hides `ring_3` and `ring_4`, n=0 hides all four, and n of
                // 4 or more hides none.
                int n = info.getOrDefaultGeckolibData(GETAL, 1);
                for (int i = n; i < 4; i++) {
                    bones.ifPresent("ring_" + (i + 1), s -> s.skipRender(true).skipChildrenRender(true));
                }
            }
        });
        // The boolean decides whether the target gets GeckoLib's auto-glowing layer.
        e.registerEntityRenderer(Z6WezensRegistry.ZOUTKORST.get(), ctx -> new Doel(ctx, "zoutkorst", false));
        e.registerEntityRenderer(Z6WezensRegistry.ZINGKRISTAL.get(), ctx -> new Doel(ctx, "zingkristal", true));
        // Bij stand 0 is de vlam van de vuurschaal uit.
        e.registerEntityRenderer(Z6WezensRegistry.VUURSCHAAL.get(), ctx -> new Doel(ctx, "vuurschaal", true) {
            @Override
            public void adjustModelBonesForRender(RenderPassInfo<LivingEntityRenderState> info, BoneSnapshots bones) {
                // Defaulting to 1 keeps the flame visible when no stand was stored.
                if (info.getOrDefaultGeckolibData(GETAL, 1) == 0) {
                    bones.ifPresent("vlam", s -> s.skipRender(true).skipChildrenRender(true));
                }
            }
        });
        // De kijker draait per stand een kwartslag om zijn as.
        e.registerEntityRenderer(
                Z6WezensRegistry.TELESCOOP.get(),
                ctx -> new Doel(ctx, "telescoop", false) {
                    @Override
                    public void adjustModelBonesForRender(RenderPassInfo<LivingEntityRenderState> info,
                            BoneSnapshots bones) {
                        // A missing stand counts as 0, which leaves the kijker unrotated.
                        int stand = info.getOrDefaultGeckolibData(GETAL, 0);
                        // The rotation is set absolutely on each frame, not added: stand 1 gives
                        // -π/2 rad, stand 2 gives -π, and so on.
                        bones.ifPresent("kijker", s -> s.setRotY((float) (-Math.PI / 2 * stand)));
                    }
                });
    }

    /** Een wezen van zone 6: de juiste huid, een elite- en gloedlaag, en verkleind, doorschijnend of weg zoals de logica het aangeeft. */
    public static class WezenRenderer<T extends Z6Wezen> extends GeoEntityRenderer<T, LivingEntityRenderState> {
        public WezenRenderer(EntityRendererProvider.Context context, String naam) {
            // The model id `vadsrijk/zone6/wezens/<naam>` is what `DefaultedEntityGeoModel` builds
            // its geo and animation paths from. Only the texture is overridden here, so BLIJ_TEX
            // can swap in the `_blij` skin.
            super(context, new DefaultedEntityGeoModel<T>(Guhs.id("vadsrijk/zone6/wezens/" + naam)) {
                @Override
                public Identifier getTextureResource(GeoRenderState state) {
                    return Boolean.TRUE.equals(state.getGeckolibData(BLIJ_TEX))
                            ? tex(naam + "_blij") : tex(naam);
                }
            });
            this.shadowRadius = 0.45f;
            // The first layer shows only on elite creatures; the second, the glow, shows on every
            // creature unless it has exploded or is WEG.
            withRenderLayer(new Laag<>(this, tex(naam + "_elite"), true));
            withRenderLayer(new Laag<>(this, tex(naam + "_gloed"), false));
        }

        @Override
        public void addRenderData(T w, @Nullable Void related, LivingEntityRenderState state, float partialTick) {
            state.addGeckolibData(ELITE, w.eliteZichtbaar());
            state.addGeckolibData(KLEIN, w.klein());
            state.addGeckolibData(GEPLOFD, w.geplofd());
            // The blij skin is used only when both hold: the creature has exploded and its outcome
            // is `OPVROLIJKEN`.
            state.addGeckolibData(BLIJ_TEX, w.geplofd() && w.afloop() == Z6Wezen.Afloop.OPVROLIJKEN);
            // Only a submerged `Zoutslang` is WEG here; every other kind always stores false.
            state.addGeckolibData(WEG, w instanceof Zout.Zoutslang s && s.onder());
        }

        @Override
        public int getRenderColor(T w, @Nullable Void related, float partialTick) {
            int k = super.getRenderColor(w, related, partialTick);
            // Geplofd: half doorschijnend.
            return w.geplofd() ? (k & 0x00FFFFFF) | 0x8C000000 : k;
        }

        @Override
        @Nullable
        public RenderType getRenderType(LivingEntityRenderState state, Identifier texture) {
            // Geplofde wezens worden doorschijnend getekend, tenzij ze onzichtbaar zijn.
            if (Boolean.TRUE.equals(state.getGeckolibData(GEPLOFD)) && !state.isInvisible) {
                return RenderTypes.entityTranslucent(texture);
            }
            return super.getRenderType(state, texture);
        }

        @Override
        public void adjustModelBonesForRender(RenderPassInfo<LivingEntityRenderState> info, BoneSnapshots bones) {
            // Wie weg is, wordt helemaal niet getekend.
            if (info.getOrDefaultGeckolibData(WEG, false)) {
                // Skipping `root` together with its children hides every bone, assuming the model
                // hangs all bones under `root`.
                bones.ifPresent("root", s -> s.skipRender(true).skipChildrenRender(true));
            }
        }

        @Override
        public void scaleModelForRender(RenderPassInfo<LivingEntityRenderState> info, float widthScale, float heightScale) {
            // Elite maakt groter, klein maakt kleiner; beide tellen op elkaar door.
            float f = (info.getOrDefaultGeckolibData(ELITE, false) ? 1.25f : 1f)
                    * (info.getOrDefaultGeckolibData(KLEIN, false) ? 0.6f : 1f);
            super.scaleModelForRender(info, widthScale * f, heightScale * f);
        }
    }

    /** Een gloedlaag met ooglicht; de elitelaag alleen voor elite-exemplaren. */
    static class Laag<T extends Z6Wezen> extends GeoRenderLayer<T, Void, LivingEntityRenderState> {
        /**
         * The texture drawn with the eyes render type over the model.
         */
        private final Identifier tex;
        /**
         * True for the elite layer, which is skipped for creatures that are not elite.
         */
        private final boolean alleenElite;

        Laag(GeoRenderer<T, Void, LivingEntityRenderState> r, Identifier tex, boolean alleenElite) {
            super(r);
            this.tex = tex;
            this.alleenElite = alleenElite;
        }

        public void submitRenderTask(RenderPassInfo<LivingEntityRenderState> info, SubmitNodeCollector collector) {
            // Geen gloed na een plof of wanneer het wezen weg is.
            if (info.getOrDefaultGeckolibData(GEPLOFD, false) || info.getOrDefaultGeckolibData(WEG, false) || !info.willRender()) {
                return;
            }
            if (alleenElite && !info.getOrDefaultGeckolibData(ELITE, false)) {
                return;
            }
            // `order(1)` puts this layer after the base model in the collector, so the glow is
            // drawn over the body.
            getRenderer().submitRenderTasks(info, collector.order(1), GuhRenderTypes.eyes(tex));
        }
    }

    /** Een baas: een gloeilaag over het lijf en een blije huid zolang de vlag aan staat. */
    static class Baas<T extends LivingEntity & GeoEntity> extends GeoEntityRenderer<T, LivingEntityRenderState> {
        /**
         * Evaluated for each entity in `addRenderData`; true selects the `_blij` boss texture.
         */
        private final Function<T, Boolean> vlag;
        /**
         * Evaluated in `addRenderData` as well; true hides the whole model through the root bone.
         */
        private final Function<T, Boolean> weg;

        Baas(EntityRendererProvider.Context ctx, String naam, float schaal,
                Function<T, Boolean> vlag, Function<T, Boolean> weg) {
            // Boss models use the id `vr_z6_baas_<naam>`, and their textures come from the bazen
            // folder.
            super(ctx, new DefaultedEntityGeoModel<T>(Guhs.id("vr_z6_baas_" + naam)) {
                @Override
                public Identifier getTextureResource(GeoRenderState state) {
                    return Boolean.TRUE.equals(state.getGeckolibData(VLAG))
                            ? btex(naam + "_blij") : btex(naam);
                }
            });
            this.vlag = vlag;
            this.weg = weg;
            // `withScale` sets a fixed model scale; only the glimmertje passes a scale other than
            // 1.
            withScale(schaal);
            withRenderLayer(new AutoGlowingGeoLayer<>(this));
            // A larger shadow than the 0.45 used for ordinary creatures.
            this.shadowRadius = 1f;
        }

        @Override
        public void addRenderData(T b,
                @Nullable Void related,
                LivingEntityRenderState state,
                float partialTick) {
            state.addGeckolibData(VLAG, vlag.apply(b));
            state.addGeckolibData(WEG, weg.apply(b));
        }

        @Override
        public void adjustModelBonesForRender(RenderPassInfo<LivingEntityRenderState> info, BoneSnapshots bones) {
            if (info.getOrDefaultGeckolibData(WEG, false)) {
                bones.ifPresent("root", s -> s.skipRender(true).skipChildrenRender(true));
            }
        }
    }

    /** Een doel in de wereld, eventueel met een gloeilaag. */
    static class Doel extends GeoEntityRenderer<Z3Doel, LivingEntityRenderState> {
        Doel(EntityRendererProvider.Context ctx, String naam, boolean gloed) {
            // Targets share the `vr_z6_baas_` model prefix and the bazen texture folder, but have
            // no blij variant.
            super(ctx, new DefaultedEntityGeoModel<Z3Doel>(Guhs.id("vr_z6_baas_" + naam)) {
                @Override
                public Identifier getTextureResource(GeoRenderState state) {
                    return btex(naam);
                }
            });
            if (gloed) {
                withRenderLayer(new AutoGlowingGeoLayer<>(this));
            }
        }

        @Override
        public void addRenderData(Z3Doel d,
                @Nullable Void related,
                LivingEntityRenderState state,
                float partialTick) {
            // De stand van het doel, voor de vuurschaal en de telescoop.
            state.addGeckolibData(GETAL, d.stand());
        }
    }

    /** Zet de spec- of setregels in de tooltip van uitrusting uit zone 6. */
    private static void tooltip(ItemTooltipEvent e) {
        // Returns null for stacks that are not rolled equipment, which get no extra lines.
        Uitrusting u = Rollen.van(e.getItemStack());
        if (u == null) {
            return;
        }
        List<Component> t = e.getToolTip();
        // Inserts before the last existing line but never before index 1, so the item name stays
        // on top. Four lines give index 3; a single line gives index 1, which appends.
        int waar = Math.max(1, t.size() - 1);
        String spec = Z6Loot.SPEC.get(u.type());
        // A spec line and set lines are mutually exclusive: a type with a spec returns here and
        // never shows set lines.
        if (spec != null) {
            t.add(waar, Component.translatable("vadsrijk.z6wezens.spec",
                            Component.translatable("vadsrijk.z6wezens.spec." + spec))
                    .withStyle(ChatFormatting.AQUA));
            return;
        }
        // Setregels: het aantal gedragen stukken en per drempel of die gehaald is.
        String set = Z6Sets.setVan(u.type());
        if (set == null) {
            return;
        }
        // The event may carry no player, so this falls back to the client player. With neither, n
        // is 0 and every threshold is shown as not reached.
        Player p = e.getEntity() != null ? e.getEntity() : Minecraft.getInstance().player;
        int n = p == null ? 0 : Z6Sets.stukken(p, set);
        // Sets van zes of meer stukken hebben drie drempels, kleinere twee.
        int max = Z6Sets.stukkenVan(set).size();
        // The post-increment puts the count line first and each threshold line directly below it,
        // in order.
        t.add(waar++, Component.translatable("vadsrijk.z6wezens.set.stukken",
                Component.translatable("vadsrijk.z6wezens.set." + set), n, max)
                .withStyle(ChatFormatting.GOLD));
        // For example, with max 6 and n 4, thresholds 2 and 4 turn green and 6 dark gray; with max
        // 5 only thresholds 2 and 4 are listed.
        for (int k : max >= 6 ? new int[] {2, 4, 6} : new int[] {2, 4}) {
            t.add(waar++, Component.translatable("vadsrijk.z6wezens.set." + set + "." + k)
                    .withStyle(n >= k ? ChatFormatting.GREEN : ChatFormatting.DARK_GRAY));
        }
    }
}
