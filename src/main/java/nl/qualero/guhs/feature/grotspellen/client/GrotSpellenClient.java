/*
 * Sets up the client rendering for the cave games: the catch glowworm, the jar on players' backs,
 * and glowing clothing. Jar messages arrive through the payload receiver and are kept in `POTJES`
 * by player entity id, together with the game time they were received. `stand` reads that entry
 * back and forgets it once it is too old. `GlimpotLaag.extract` calls `stand` for each player
 * render state, through the modifier that `renderStates` registers and the layer that `layers`
 * adds.
 */
package nl.qualero.guhs.feature.grotspellen.client;

import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.model.DefaultedEntityGeoModel;
import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.layer.builtin.AutoGlowingGeoLayer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.ClientAvatarEntity;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.player.PlayerModelType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.renderstate.AvatarRenderStateModifier;
import net.neoforged.neoforge.client.renderstate.RegisterRenderStateModifiersEvent;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.client.GuhRenderer;
import nl.qualero.guhs.entity.GuhClothes;
import nl.qualero.guhs.feature.grotspellen.GrotSpellenFeature;
import nl.qualero.guhs.feature.grotspellen.GrotSpellenPayloads;
import nl.qualero.guhs.feature.grotspellen.VangGlimwormEntity;

/** Cliëntkant van de grotspellen: de vangglimworm, het glimpotje op de rug en gloeiende kleding. */
public final class GrotSpellenClient {

    /**
     * Index 0 holds the stand and index 1 holds the level's game time when the message arrived.
     */
    private static final Map<Integer, long[]> POTJES = new ConcurrentHashMap<>();  // speler → {stand, ontvangen op}

    /** Na zoveel ticks zonder nieuw bericht geldt een potje als verdwenen. */
    private static final long VERGEET = 160;

    /**
     * Carries `worm.isGoud()` from `addAdditionalStateData` into `getTextureResource`, because the
     * texture choice only sees the render state.
     */
    static final DataTicket<Boolean> GOUD = DataTicket.create("guhs_grotspel_goud", Boolean.class);
    private static final Identifier GOUD_TEXTUUR = Guhs.id("textures/entity/grotspellen/glimworm_goud.png");

    /** Kledingstukken die een extra doorschijnende pass krijgen. */
    private static final GuhClothes[] GLOEIEND = {GuhClothes.GLIM_ANTENNETJES, GuhClothes.LICHTJES_PADDENSTOELHOEDJE};

    /**
     * The renderers, layers and render-state modifier are added as event listeners, but the
     * payload receiver and the clothing hook are installed at once when this runs.
     */
    public static void init(final IEventBus modBus) {
        // De vangglimworm: geen schaduw, en een eigen textuur voor de gouden variant.
        modBus.addListener((final EntityRenderersEvent.RegisterRenderers e) -> e.registerEntityRenderer(
            GrotSpellenFeature.VANGGLIMWORM.get(),
            context -> {
                final GeoEntityRenderer<VangGlimwormEntity, LivingEntityRenderState> r =
                    new GeoEntityRenderer<>(context, new DefaultedEntityGeoModel<>(Guhs.id("safari/glimworm_baby")) {
                        // Deelt de animaties met de gewone glimworm.
                        @Override
                        public Identifier getAnimationResource(final VangGlimwormEntity worm) {
                            // The model and texture come from `glimworm_baby`, while the
                            // animations come from `glimworm`.
                            return buildFormattedAnimationPath(Guhs.id("safari/glimworm"));
                        }

                        @Override
                        public void addAdditionalStateData(final VangGlimwormEntity worm, final @Nullable Object related, final GeoRenderState state) {
                            state.addGeckolibData(GOUD, worm.isGoud());
                        }

                        @Override
                        public Identifier getTextureResource(final GeoRenderState state) {
                            // `Boolean.TRUE.equals` treats an absent ticket (null) the same as
                            // false, so that worm gets the default texture.
                            return Boolean.TRUE.equals(state.getGeckolibData(GOUD))
                                ? GOUD_TEXTUUR
                                : super.getTextureResource(state);
                        }
                    }) {{ shadowRadius = 0; }};

                // Adds GeckoLib's auto-glowing layer on top of the base model pass.
                r.withRenderLayer(new AutoGlowingGeoLayer<>(r));
                return r;
            }
        ));

        // Het glimpotje op de rug van spelers.
        modBus.addListener(GrotSpellenClient::renderStates);
        // `layers` puts a `GlimpotLaag` on every player skin renderer, and `renderStates` fills
        // the data that layer reads.
        modBus.addListener(GrotSpellenClient::layers);

        GrotSpellenPayloads.potjeOntvanger = p -> {
            final Minecraft mc = Minecraft.getInstance();
            // A negative stand removes the entry. A non-negative one is stored only while a level
            // exists and is dropped otherwise. For example, stand 2 received at game time 1000 is
            // stored as {2, 1000}.
            if (p.stand() < 0) POTJES.remove(p.speler());
            else if (mc.level != null) POTJES.put(p.speler(), new long[]{p.stand(), mc.level.getGameTime()});
        };

        // Runs on each frame: for each of the two glowing clothing items, if it is the item in its
        // own slot, an extra translucent pass with its texture is added.
        GuhRenderer.hook((guh, partialTick, frame) -> {
            for (final GuhClothes c : GLOEIEND) {
                if (frame.clothes.get(c.slot) == c) frame.pass(
                    RenderTypes.entityTranslucent(c.texture()), -1, true, c::shows
                );
            }
        });
    }

    /** De stand van het potje van deze speler, of -1; vervalt na VERGEET ticks zonder bericht. */
    static int stand(final Player speler) {
        final long[] p = POTJES.get(speler.getId());
        final Minecraft mc = Minecraft.getInstance();
        if (p == null || mc.level == null) return -1;
        // With `VERGEET` at 160, an entry received at 1000 still counts at 1160 (difference 160,
        // not above it) but is dropped at 1161. `Math.abs` also expires an entry when the current
        // time lies more than 160 ticks before the stored one.
        if (Math.abs(mc.level.getGameTime() - p[1]) > VERGEET) {
            // Stale entries are cleared lazily, only when that player's stand is asked for.
            POTJES.remove(speler.getId());
            return -1;
        }
        return (int) p[0];
    }

    private static void layers(final EntityRenderersEvent.AddLayers e) {
        for (final PlayerModelType skin : e.getSkins()) {
            final AvatarRenderer<AbstractClientPlayer> renderer = e.getPlayerRenderer(skin);
            // Skins with no player renderer are skipped.
            if (renderer != null) renderer.addLayer(new GlimpotLaag(renderer));
        }
    }

    private static void renderStates(final RegisterRenderStateModifiersEvent e) {
        e.registerAvatarEntityModifier(new AvatarRenderStateModifier() {
            @Override public <T extends Avatar & ClientAvatarEntity> void accept(final T avatar, final AvatarRenderState state) {
                // Only `Player` avatars can get a jar; any other avatar's state is left untouched.
                if (avatar instanceof Player speler) GlimpotLaag.extract(speler, state);
            }
        });
    }

    private GrotSpellenClient() {}
}
