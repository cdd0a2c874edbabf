/*
 * Client-side wiring for the zone 7 raid: registers GeckoLib renderers for the raid entities,
 * starts the raid HUD and filters sounds on the game event bus. Each renderer writes a small
 * integer into the render state under GETAL, and the shared model factory turns that integer into
 * a texture, clamped to the textures it was given. Sound filtering reads its stilte and dempen
 * flags from Z7RaidHud, so it only acts while the HUD holds a recent raid state.
 */
package nl.qualero.guhs.feature.vadsrijk.zone7.raid.client;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.model.DefaultedEntityGeoModel;
import com.geckolib.model.GeoModel;
import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.layer.builtin.AutoGlowingGeoLayer;

import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.sound.PlaySoundEvent;
import net.neoforged.neoforge.common.NeoForge;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.vadsrijk.zone3.bazen.Z3Doel;
import nl.qualero.guhs.feature.vadsrijk.zone7.raid.Omroep;
import nl.qualero.guhs.feature.vadsrijk.zone7.raid.Posterwand;
import nl.qualero.guhs.feature.vadsrijk.zone7.raid.Wijsneus;
import nl.qualero.guhs.feature.vadsrijk.zone7.raid.Z7RaidRegistry;

/**
 * Client: renderers, de HUD en het dempen van geluid tijdens de raid.
 */
public final class Z7RaidClient {

    /**
     * Per-frame texture index passed from an entity's addRenderData to the model's
     * getTextureResource; it reads as 0 when a renderer never sets it.
     */
    private static final DataTicket<Integer> GETAL =
            DataTicket.create("guhs_vr_z7_getal", Integer.class);

    /**
     * Sources cut during stilte; anything not listed, such as MUSIC or RECORDS, keeps playing.
     */
    static final Set<SoundSource> STIL = Set.of(
            SoundSource.WEATHER, SoundSource.BLOCKS, SoundSource.HOSTILE,
            SoundSource.NEUTRAL, SoundSource.PLAYERS, SoundSource.AMBIENT, SoundSource.VOICE
    );

    private Z7RaidClient() {}

    /**
     * Renderer registration goes on the mod bus, while PlaySoundEvent is fired on the NeoForge
     * game bus.
     */
    public static void init(IEventBus modBus) {
        modBus.addListener(Z7RaidClient::renderers);
        Z7RaidHud.init();
        NeoForge.EVENT_BUS.addListener(Z7RaidClient::geluid);
    }

    /**
     * Of een geluid weg moet. UI blijft altijd; bij dempen gaat al het andere weg;
     * bij stilte alleen de soorten uit {@link #STIL}, behalve het eigen raidgeluid.
     */
    public static boolean weg(SoundSource bron, @Nullable Identifier id,
                              boolean stil, boolean gedempt) {
        // The checks run in order, so UI wins over dempen and dempen wins over the raid-sound
        // exception; a guhs vr.z7raid. sound is still dropped while gedempt.
        if (bron == SoundSource.UI) {
            return false;
        }
        if (gedempt) {
            return true;
        }
        if (!stil) {
            return false;
        }
        // Raid sounds in the guhs namespace stay audible during stilte even when their source is
        // in STIL; a null id skips this exception.
        if (id != null && "guhs".equals(id.getNamespace()) && id.getPath().startsWith("vr.z7raid.")) {
            return false;
        }
        return STIL.contains(bron);
    }

    private static void geluid(PlaySoundEvent event) {
        SoundInstance instantie = event.getSound();
        // Without an active raid (no HUD state, or none newer than 2500 ms), every sound passes
        // untouched.
        if (instantie == null || !Z7RaidHud.actief()) {
            return;
        }
        if (weg(instantie.getSource(), instantie.getIdentifier(),
                Z7RaidHud.stil(), Z7RaidHud.gedempt())) {
            // Clearing the sound on the event stops it from playing.
            event.setSound(null);
        }
    }

    /**
     * Maps a short name to textures/vadsrijk/z7raid/<naam>.png through Guhs.id.
     */
    static Identifier tex(String naam) {
        return Guhs.id("textures/vadsrijk/z7raid/" + naam + ".png");
    }

    /** Renderer met vaste schaal en optionele gloeilaag. */
    static class Gewoon<T extends LivingEntity & GeoEntity>
            extends GeoEntityRenderer<T, LivingEntityRenderState> {
        Gewoon(EntityRendererProvider.Context ctx, GeoModel<T> geoModel, float schaal,
               boolean gloed) {
            super(ctx, geoModel);
            // Scale is fixed per renderer at construction; the glow layer is added only when gloed
            // is true.
            withScale(schaal);
            if (gloed) {
                withRenderLayer(new AutoGlowingGeoLayer<>(this));
            }
        }
    }

    /** Geo-model waarvan de textuur gekozen wordt via het getal in de renderstaat. */
    private static <T extends LivingEntity & GeoEntity>
    DefaultedEntityGeoModel<T> model(String id, String... texturen) {
        return new DefaultedEntityGeoModel<>(Guhs.id(id)) {
            @Override
            public Identifier getTextureResource(GeoRenderState state) {
                int getal = state.getOrDefaultGeckolibData(GETAL, 0);
                // The index is clamped to the array, so with three textures a value of 5 picks
                // index 2 and -1 picks index 0; the order of names passed to model defines what
                // each value means.
                return tex(texturen[Math.max(0, Math.min(texturen.length - 1, getal))]);
            }
        };
    }

    private static void renderers(EntityRenderersEvent.RegisterRenderers e) {
        // Each boss sends 1 once geplofd() is true, switching to its _blij texture, and 0
        // otherwise.
        e.registerEntityRenderer(Z7RaidRegistry.POSTERWAND.get(),
                ctx -> new Gewoon<Posterwand>(ctx,
                        model("vr_z7_baas_posterwand", "posterwand", "posterwand_blij"), 1.0F, true) {
                    @Override
                    public void addRenderData(Posterwand baas, @Nullable Void related,
                                              LivingEntityRenderState state, float partialTick) {
                        state.addGeckolibData(GETAL, baas.geplofd() ? 1 : 0);
                    }
                });
        e.registerEntityRenderer(Z7RaidRegistry.OMROEP.get(),
                ctx -> new Gewoon<Omroep>(ctx,
                        model("vr_z7_baas_omroep", "omroep", "omroep_blij"), 1.0F, true) {
                    @Override
                    public void addRenderData(Omroep baas, @Nullable Void related,
                                              LivingEntityRenderState state, float partialTick) {
                        state.addGeckolibData(GETAL, baas.geplofd() ? 1 : 0);
                    }
                });
        e.registerEntityRenderer(Z7RaidRegistry.WIJSNEUS.get(),
                ctx -> new Gewoon<Wijsneus>(ctx,
                        model("vr_z7_baas_wijsneus", "wijsneus", "wijsneus_blij"), 1.1F, true) {
                    @Override
                    public void addRenderData(Wijsneus baas, @Nullable Void related,
                                              LivingEntityRenderState state, float partialTick) {
                        state.addGeckolibData(GETAL, baas.geplofd() ? 1 : 0);
                    }
                });
        // Single-texture models need no addRenderData override; with GETAL unset the index stays
        // 0.
        e.registerEntityRenderer(Z7RaidRegistry.PLAKPOSTER.get(),
                ctx -> new Gewoon<>(ctx, model("vr_z7raid_poster", "poster"), 1.0F, false));
        e.registerEntityRenderer(Z7RaidRegistry.DEMPERTJE.get(),
                ctx -> new Gewoon<>(ctx, model("vr_z7raid_demper", "demper"), 1.0F, false));
        e.registerEntityRenderer(Z7RaidRegistry.PLAKPAK.get(),
                ctx -> new Gewoon<>(ctx, model("vr_z7raid_plakpak", "plakpak"), 1.0F, false));

        // Doelen: textuur volgt de stand.
        e.registerEntityRenderer(Z7RaidRegistry.TOETER.get(),
                ctx -> new Gewoon<Z3Doel>(ctx,
                        model("vr_z7raid_toeter", "toeter", "toeter_aan", "toeter_lawaai"),
                        1.0F, true) {
                    @Override
                    public void addRenderData(Z3Doel doel, @Nullable Void related,
                                              LivingEntityRenderState state, float partialTick) {
                        // stand() is passed straight through: 0 shows toeter, 1 toeter_aan, 2
                        // toeter_lawaai, and higher values clamp to the last.
                        state.addGeckolibData(GETAL, doel.stand());
                    }
                });
        e.registerEntityRenderer(Z7RaidRegistry.KLEP.get(),
                ctx -> new Gewoon<Z3Doel>(ctx,
                        model("vr_z7raid_klep", "klep", "klep_dicht"), 1.0F, true) {
                    @Override
                    public void addRenderData(Z3Doel doel, @Nullable Void related,
                                              LivingEntityRenderState state, float partialTick) {
                        // Klep has two textures, so any stand of 1 or more shows klep_dicht.
                        state.addGeckolibData(GETAL, doel.stand());
                    }
                });
    }
}
