package nl.qualero.guhs.feature.vadsrijk.wereld.sfeer.client;

import java.util.function.DoubleSupplier;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterRenderPipelinesEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;

import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.wereld.sfeer.SfeerPayloads;

/**
 * De client-kant van de sfeer in het Vadsrijk: registreert de config, de render-pijplijnen, de
 * afhandeling van de sfeerpayloads en de events voor mist, lucht, wereld en de tick.
 * Alle effecten doen alleen iets als de speler in het Vadsrijk is en de sfeer aan staat.
 */
public final class SfeerClient {

    private SfeerClient() {
    }

    /** Haakje voor de sterkte van de regenboog; standaard 0. */
    public static volatile DoubleSupplier U_REGENBOOG = () -> 0;

    /** Zoekt het plein van een andere stad bij een positie. */
    @FunctionalInterface
    public interface StadPlein {
        /** Het plein van de stad bij deze positie, of null als er geen is. */
        @Nullable BlockPos plein(double x, double y, double z);
    }

    /**
     * The default finds no other town, so only Zwamzoet counts until a real lookup is set.
     */
    public static volatile StadPlein U_STADPLEIN = (x, y, z) -> null;

    public static void init(IEventBus modBus) {
        // The config is registered only if a mod container with id "guhs" exists; otherwise
        // SfeerConfig keeps its not-loaded defaults.
        ModList.get().getModContainerById("guhs").ifPresent(c ->
                c.registerConfig(ModConfig.Type.CLIENT, SfeerConfig.SPEC, "guhs-vadsrijk-sfeer.toml"));

        modBus.addListener((RegisterRenderPipelinesEvent e) -> Teken.pipelines(e));

        // payloads van de server, afgehandeld op de client-thread
        SfeerPayloads.vlaggen = v -> Minecraft.getInstance().execute(() -> Momenten.opperzwam = v.opperzwam());
        // The level is checked when the task runs on the client thread, since it can be gone by
        // then.
        SfeerPayloads.forceer = v -> Minecraft.getInstance().execute(() -> {
            if (Minecraft.getInstance().level != null) {
                Momenten.forceer(Minecraft.getInstance().level, v.wat());
            }
        });
        SfeerPayloads.draakPas = v -> Minecraft.getInstance().execute(() -> SfeerDeeltjes.pas(v));

        NeoForge.EVENT_BUS.addListener(ClientTickEvent.Post.class, e -> tick());
        // Each render listener checks actief() itself, because these events also fire outside the
        // Vadsrijk.
        NeoForge.EVENT_BUS.addListener(ViewportEvent.ComputeFogColor.class, e -> { if (actief()) GebiedMist.kleur(e); });
        NeoForge.EVENT_BUS.addListener(ViewportEvent.RenderFog.class,      e -> { if (actief()) { GebiedMist.afstand(e); } });
        NeoForge.EVENT_BUS.addListener(RenderLevelStageEvent.AfterSky.class,  e -> { if (actief()) SfeerLucht.teken(e); });
        NeoForge.EVENT_BUS.addListener(RenderLevelStageEvent.AfterWeather.class, e -> { if (actief()) SfeerWereld.teken(e); });
    }

    /** Wereld en speler aanwezig, in het Vadsrijk, en de sfeer niet uitgezet. */
    private static boolean actief() {
        Minecraft mc = Minecraft.getInstance();
        return mc.level != null && mc.player != null && Vadsrijk.in(mc.level) && SfeerConfig.aan();
    }

    private static ClientLevel vorig;

    private static void tick() {
        Minecraft mc = Minecraft.getInstance();
        // This runs before the actief() and pause checks, so caches are also cleared on disconnect
        // (level null) or when moving to a level outside the Vadsrijk.
        if (mc.level != vorig) { // andere wereld: alles van de vorige wissen
            vorig = mc.level;
            GebiedMist.wis();
            Lichten.wis();
            SfeerDeeltjes.wis();
            Momenten.wis();
        }
        // While paused no effect ticks, so wave phases are not tracked during a pause.
        if (!actief() || mc.isPaused()) {
            return;
        }
        GebiedMist.tick(mc);
        Lichten.tick(mc);
        SfeerWereld.tick(mc);
        SfeerDeeltjes.tick(mc);
    }
}
