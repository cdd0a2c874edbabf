/*
 * Client side of zone 7: it registers GeckoLib renderers for the ordinary creatures, the two
 * bosses, the two targets and the pet. It also hides the name tag of a Boor automaton while it is
 * underground, adds tooltip lines for specialties and armour sets, and silences world sounds near
 * dampening creatures. Renderers pass entity state through the DataTickets below: addRenderData
 * writes them each frame, and texture choice, render type, scaling, layers and bone rotation read
 * them back. The damper list is shared state: the client-tick listener refills it, and the sound
 * listener and inStilte read it. init must be given the mod event bus so that renderer
 * registration is hooked there; the other listeners go on the game bus.
 */
package nl.qualero.guhs.feature.vadsrijk.zone7.wezens.client;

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

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.TriState;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RenderNameTagEvent;
import net.neoforged.neoforge.client.event.sound.PlaySoundEvent;
import net.neoforged.neoforge.common.NeoForge;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.client.GuhRenderTypes;
import nl.qualero.guhs.feature.vadsrijk.zone3.bazen.Z3Doel;
import nl.qualero.guhs.feature.vadsrijk.zone7.wezens.Z7WezensRegistry;
import nl.qualero.guhs.feature.vadsrijk.zone7.wezens.baas.Stoomwals;
import nl.qualero.guhs.feature.vadsrijk.zone7.wezens.baas.Vonkenkoningin;
import nl.qualero.guhs.feature.vadsrijk.zone7.wezens.loot.Z7Loot;
import nl.qualero.guhs.feature.vadsrijk.zone7.wezens.loot.Z7Sets;
import nl.qualero.guhs.feature.vadsrijk.zone7.wezens.mob.Automaten;
import nl.qualero.guhs.feature.vadsrijk.zone7.wezens.mob.Z7Wezen;
import nl.qualero.guhs.feature.vadsrijk.zone7.wezens.thuis.Tandwielslakje;

/**
 * Client-zijde van Vadsrijk-zone-7: renderers voor de wezens, de bazen, de
 * doelen en het huisdier; geen naamplaatje voor Automaten onder de grond; en
 * het dempen van geluid rond dempende wezens.
 */
public final class Z7WezensClient {

    private Z7WezensClient() {}

    /**
     * Keys that carry per-frame entity values from addRenderData into the model, layers and
     * renderer hooks; VLAG is used only by Baas and GETAL only by Doel.
     */
    static final DataTicket<Boolean> ELITE = DataTicket.create("guhs_vr_z7_elite", Boolean.class);
    static final DataTicket<Boolean> KLEIN = DataTicket.create("guhs_vr_z7_klein", Boolean.class);
    static final DataTicket<Boolean> GEPLOFD = DataTicket.create("guhs_vr_z7_geplofd", Boolean.class);
    static final DataTicket<Boolean> BLIJ_TEX = DataTicket.create("guhs_vr_z7_blijtex", Boolean.class);
    static final DataTicket<Boolean> VLAG = DataTicket.create("guhs_vr_z7_vlag", Boolean.class);
    static final DataTicket<Integer> GETAL = DataTicket.create("guhs_vr_z7_getal", Integer.class);

    public static void init(IEventBus modBus) {
        modBus.addListener(Z7WezensClient::renderers);
        // Automaten onder de grond: geen naamplaatje.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, (RenderNameTagEvent.CanRender e) -> {
            // At LOWEST priority this listener runs after the others, so its FALSE is the value
            // left when the event finishes.
            if (e.getEntity() instanceof Automaten.Boor b && b.onder()) e.setCanRender(TriState.FALSE);
        });
        // Tooltipregels voor specialiteit en sets.
        NeoForge.EVENT_BUS.addListener((net.neoforged.neoforge.event.entity.player.ItemTooltipEvent e) -> tooltip(e));
        // De stil: dempers zoeken we rond de speler (zo nu en dan), alle
        // geluid binnen de straal onderdrukken we op de geluidsdispatch.
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post e) -> dempersZoeken());
        // LOW priority leaves room for listeners at higher priority to replace or cancel the sound
        // before it is muted here.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOW, Z7WezensClient::demp);
    }

    // ------------------------------------------------------------- de stil

    private static final List<Vec3> DEMPERS = new ArrayList<>();
    /**
     * Counts every sound suppressed by demp; nothing here resets it.
     */
    public static int gedempt;

    static Identifier tex(String naam) {
        return Guhs.id("textures/vadsrijk/zone7/wezens/" + naam + ".png");
    }

    static Identifier btex(String naam) {
        return Guhs.id("textures/vadsrijk/zone7/bazen/" + naam + ".png");
    }

    /**
     * Rebuilds the damper list only on ticks where the player's tickCount is a multiple of ten, so
     * the list can be up to nine ticks stale. It searches a box inflated 24 blocks around the
     * player's block and keeps only creatures that are dampers and have not popped. The list is
     * emptied when there is no level, so positions from a previous world cannot mute sounds. When
     * the level exists but the player is missing, the old list is kept.
     */
    private static void dempersZoeken() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null || mc.player.tickCount % 10 != 0) {
            if (mc.level == null) DEMPERS.clear();
            return;
        }
        DEMPERS.clear();
        for (Z7Wezen w : mc.level.getEntitiesOfClass(Z7Wezen.class,
                new AABB(mc.player.blockPosition()).inflate(24),
                wezen -> wezen.demper() && !wezen.geplofd())) {
            DEMPERS.add(w.position());
        }
    }

    /** Ligt (x,y,z) binnen zeven blokken van een demper die nog niet geplofd is? */
    public static boolean inStilte(double x, double y, double z) {
        // Squared distances avoid a square root: 7 squared is 49. From a damper at the origin, a
        // sound at (4,4,4) gives 48 and is muted, while (5,0,5) gives 50 and plays. Only dampers
        // within the 24-block scan around the player are considered.
        final double SIG = 7.0 * 7.0;
        for (Vec3 d : DEMPERS) {
            if (d.distanceToSqr(x, y, z) <= SIG) return true;
        }
        return false;
    }

    /**
     * The instanceof test also rejects a null sound. Sounds positioned relative to the listener
     * are skipped because their coordinates are not world positions, and music, master, record and
     * UI sounds are never muted. Setting the sound to null stops it from playing.
     */
    private static void demp(PlaySoundEvent e) {
        if (!(e.getSound() instanceof net.minecraft.client.resources.sounds.SoundInstance s)) return;
        if (DEMPERS.isEmpty() || s.isRelative()) return;
        var src = s.getSource();
        if (src == SoundSource.MUSIC || src == SoundSource.MASTER
                || src == SoundSource.RECORDS || src == SoundSource.UI) return;
        if (inStilte(s.getX(), s.getY(), s.getZ())) {
            gedempt++;
            e.setSound(null);
        }
    }

    /**
     * Each entry in SOORTEN gets a WezenRenderer whose name, the map key, selects the model and
     * textures; the raw EntityType cast lets the one generic renderer accept every registered
     * type.
     */
    private static void renderers(EntityRenderersEvent.RegisterRenderers e) {
        for (var s : Z7WezensRegistry.SOORTEN.entrySet()) {
            e.registerEntityRenderer((EntityType) s.getValue().get(),
                    c -> new WezenRenderer<>(c, s.getKey()));
        }
        e.registerEntityRenderer(Z7WezensRegistry.STOOMWALS.get(),
                ctx -> new Baas<>(ctx, "stoomwals", 1.0F, Stoomwals::blij));
        e.registerEntityRenderer(Z7WezensRegistry.VONKENKONINGIN.get(),
                ctx -> new Baas<>(ctx, "vonkenkoningin", 1.0F, Vonkenkoningin::blij));
        e.registerEntityRenderer(Z7WezensRegistry.STELKLEP.get(), ctx -> new Doel(ctx, "stelklep"));
        e.registerEntityRenderer(Z7WezensRegistry.TESLASPOEL.get(), ctx -> new Doel(ctx, "teslaspoel"));
        e.registerEntityRenderer(Z7WezensRegistry.SLAKJE_THUIS.get(), Slakje::new);
    }

    /** Renderer voor de gewone zone-7-wezens. */
    public static class WezenRenderer<T extends Z7Wezen>
            extends GeoEntityRenderer<T, LivingEntityRenderState> {
        /**
         * Four textures derive from the name: the base texture, the "_blij" variant, the "_elite"
         * layer drawn only on elites, and the "_gloed" layer drawn on every creature that has not
         * popped.
         */
        public WezenRenderer(EntityRendererProvider.Context context, String naam) {
            super(context, new DefaultedEntityGeoModel<T>(
                    Guhs.id("vadsrijk/zone7/wezens/" + naam)) {
                @Override
                public Identifier getTextureResource(GeoRenderState state) {
                    // Boolean.TRUE.equals also treats missing data as false.
                    return Boolean.TRUE.equals(state.getGeckolibData(BLIJ_TEX))
                            ? tex(naam + "_blij") : tex(naam);
                }
            });
            this.shadowRadius = 0.45f;
            withRenderLayer(new Laag<>(this, tex(naam + "_elite"), true));
            withRenderLayer(new Laag<>(this, tex(naam + "_gloed"), false));
        }

        @Override
        public void addRenderData(T w, @Nullable Void related, LivingEntityRenderState state, float partialTick) {
            state.addGeckolibData(ELITE, w.eliteZichtbaar());
            state.addGeckolibData(KLEIN, w.klein());
            state.addGeckolibData(GEPLOFD, w.geplofd());
            // The happy texture is used only when the creature has popped and its outcome is
            // AFSTELLEN.
            state.addGeckolibData(BLIJ_TEX, w.geplofd()
                    && w.afloop() == Z7Wezen.Afloop.AFSTELLEN);
        }

        @Override
        public int getRenderColor(T w, @Nullable Void related, float partialTick) {
            int k = super.getRenderColor(w, related, partialTick);
            // A popped creature keeps its RGB but gets alpha 140, so full white 0xFFFFFFFF becomes
            // 0x8CFFFFFF.
            return w.geplofd() ? (k & 0x00FFFFFF) | (140 << 24) : k;
        }

        @Override @Nullable
        public RenderType getRenderType(LivingEntityRenderState state, Identifier texture) {
            // The alpha from getRenderColor shows only with a translucent render type. Invisible
            // states fall through to the default.
            if (Boolean.TRUE.equals(state.getGeckolibData(GEPLOFD)) && !state.isInvisible) {
                return RenderTypes.entityTranslucent(texture);
            }
            return super.getRenderType(state, texture);
        }

        @Override
        public void scaleModelForRender(RenderPassInfo<LivingEntityRenderState> info,
                                        float widthScale, float heightScale) {
            // The factors multiply: elite gives 1.25, small gives 0.6, and a small elite gives
            // 0.75 of the normal size.
            float f = (info.getOrDefaultGeckolibData(ELITE, false) ? 1.25f : 1.0f)
                    * (info.getOrDefaultGeckolibData(KLEIN, false) ? 0.6f : 1.0f);
            super.scaleModelForRender(info, widthScale * f, heightScale * f);
        }
    }

    /** Eigen gloeilaag: waar nodig alleen op elites, en nooit op een geplofd wezen. */
    static class Laag<T extends Z7Wezen> extends GeoRenderLayer<T, Void, LivingEntityRenderState> {
        private final Identifier tex;
        private final boolean alleenElite;

        Laag(GeoRenderer<T, Void, LivingEntityRenderState> r, Identifier tex, boolean alleenElite) {
            super(r);
            this.tex = tex;
            this.alleenElite = alleenElite;
        }

        /**
         * Popped creatures get no layer at all. Otherwise the layer is drawn with
         * GuhRenderTypes.eyes on its texture, on collector order 1, so it is submitted after the
         * base model at order 0. Layers marked elite-only also require the ELITE flag.
         */
        public void submitRenderTask(RenderPassInfo<LivingEntityRenderState> info, SubmitNodeCollector collector) {
            if (info.getOrDefaultGeckolibData(GEPLOFD, false)) return;
            if (info.willRender()
                    && (!alleenElite || info.getOrDefaultGeckolibData(ELITE, false))) {
                getRenderer().submitRenderTasks(info, collector.order(1), GuhRenderTypes.eyes(tex));
            }
        }
    }

    /** Een baas, met blije textuur zodra de vlag staat. */
    static class Baas<T extends LivingEntity & GeoEntity> extends GeoEntityRenderer<T, LivingEntityRenderState> {
        /**
         * Applied to the boss on every render frame; its result becomes the VLAG ticket that
         * selects the "_blij" texture.
         */
        private final Function<T, Boolean> blij;

        Baas(EntityRendererProvider.Context ctx, String naam, float schaal,
             Function<T, Boolean> blij) {
            // The model id is "vr_z7_baas_" plus the name, and textures come from the bosses
            // folder through btex.
            super(ctx, new DefaultedEntityGeoModel<T>(Guhs.id("vr_z7_baas_" + naam)) {
                @Override
                public Identifier getTextureResource(GeoRenderState state) {
                    return Boolean.TRUE.equals(state.getGeckolibData(VLAG))
                            ? btex(naam + "_blij") : btex(naam);
                }
            });
            this.blij = blij;
            withScale(schaal);
            withRenderLayer(new AutoGlowingGeoLayer<>(this));
            this.shadowRadius = 1.2f;
        }

        @Override
        public void addRenderData(T b, @Nullable Void related, LivingEntityRenderState state, float partialTick) {
            state.addGeckolibData(VLAG, blij.apply(b));
        }
    }

    /** Een doel: het wiel draait per stand een kwartslag. */
    static class Doel extends GeoEntityRenderer<Z3Doel, LivingEntityRenderState> {
        Doel(EntityRendererProvider.Context ctx, String naam) {
            super(ctx, new DefaultedEntityGeoModel<Z3Doel>(Guhs.id("vr_z7_baas_" + naam)) {
                @Override
                public Identifier getTextureResource(GeoRenderState state) {
                    // Any position above zero selects the "_uit" texture, and a missing value
                    // counts as 0.
                    return (int) state.getOrDefaultGeckolibData(GETAL, 0) > 0
                            ? btex(naam + "_uit") : btex(naam);
                }
            });
            withRenderLayer(new AutoGlowingGeoLayer<>(this));
        }

        @Override
        public void addRenderData(Z3Doel d, @Nullable Void related, LivingEntityRenderState state, float partialTick) {
            state.addGeckolibData(GETAL, d.stand());
        }

        @Override
        public void adjustModelBonesForRender(RenderPassInfo<LivingEntityRenderState> info, BoneSnapshots bones) {
            // The wheel turns a quarter turn per position around Z, so position 3 gives 3π/2,
            // which is 270 degrees. If the model has no "wiel" bone, nothing is rotated.
            int stand = info.getOrDefaultGeckolibData(GETAL, 0);
            bones.ifPresent("wiel",
                    s -> s.setRotZ((float) (stand * (Math.PI / 2.0))));
        }
    }

    /** Tandwielslakje, het huisdier. */
    static class Slakje extends GeoEntityRenderer<Tandwielslakje, LivingEntityRenderState> {
        /**
         * The texture is fixed, and the animation file is taken from the shared "huisdier" path
         * instead of the model's defaulted one. The pet is drawn at 0.6 scale with a small shadow.
         */
        Slakje(EntityRendererProvider.Context ctx) {
            super(ctx, new DefaultedEntityGeoModel<Tandwielslakje>(
                    Guhs.id("vadsrijk/zone7/wezens/huisdier_tandwielslakje")) {
                @Override public Identifier getTextureResource(GeoRenderState state) {
                    return tex("huisdier_tandwielslakje");
                }
                @Override
                public Identifier getAnimationResource(Tandwielslakje e) {
                    return Guhs.id("entity/vadsrijk/zone7/wezens/huisdier");
                }
            });
            withScale(0.6f);
            this.shadowRadius = 0.25f;
            withRenderLayer(new AutoGlowingGeoLayer<>(this));
        }
    }

    /**
     * Stacks for which Rollen.van yields null get no extra lines. New lines go before the last
     * existing line but never above the first one: a tooltip of 3 lines inserts at index 2, and a
     * tooltip of 1 line inserts at index 1.
     */
    private static void tooltip(net.neoforged.neoforge.event.entity.player.ItemTooltipEvent e) {
        var u = nl.qualero.guhs.feature.vadsrijk.kern.loot.Rollen.van(e.getItemStack());
        if (u == null) return;
        var t = e.getToolTip();
        int waar = Math.max(1, t.size() - 1);

        // Uitrusting met een specialiteit krijgt daar één regel over.
        String spec = Z7Loot.SPEC.get(u.type());
        // A specialty takes precedence: its single line is added and set lines are never shown for
        // the same item.
        if (spec != null) {
            t.add(waar, net.minecraft.network.chat.Component.translatable("vadsrijk.z6wezens.spec",
                    net.minecraft.network.chat.Component.translatable("vadsrijk.z6wezens.spec." + spec))
                    .withStyle(net.minecraft.ChatFormatting.AQUA));
            return;
        }

        String set = Z7Sets.setVan(u.type());
        if (set == null) return;
        // The event may carry no player, so the client player is used instead; if that is also
        // missing, zero pieces are counted.
        var p = e.getEntity() != null ? e.getEntity() : Minecraft.getInstance().player;
        int n = p == null ? 0 : Z7Sets.stukken(p, set);
        int max = Z7Sets.stukkenVan(set).size();
        // The post-increment keeps the heading and the bonus lines in order at successive indices.
        t.add(waar++, net.minecraft.network.chat.Component.translatable("vadsrijk.z7wezens.set.stukken",
                net.minecraft.network.chat.Component.translatable("vadsrijk.z7wezens.set." + set),
                n, max).withStyle(net.minecraft.ChatFormatting.GOLD));
        // Bonusregels bij 2 en 4 stukken, en bij 6 als de set zo groot is.
        for (int k : max >= 6 ? new int[]{2, 4, 6} : new int[]{2, 4}) {
            // Each bonus line is green once the worn count reaches its threshold and dark gray
            // before that. In a six-piece set with 3 pieces worn, the 2-piece line is green and
            // the 4 and 6 lines are gray; a five-piece set shows only the 2 and 4 lines.
            t.add(waar++, net.minecraft.network.chat.Component
                    .translatable("vadsrijk.z7wezens.set." + set + "." + k)
                    .withStyle(n >= k ? net.minecraft.ChatFormatting.GREEN
                            : net.minecraft.ChatFormatting.DARK_GRAY));
        }
    }
}
