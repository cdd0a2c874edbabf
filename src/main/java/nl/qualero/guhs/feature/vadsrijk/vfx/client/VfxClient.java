/*
 * Client side of the effects: it registers the client config, hands incoming effect messages to
 * the client thread, and hooks tick, render and logout events. A private counter, klok, advances
 * once per unpaused tick while a world is loaded. It is the shared clock passed to Decals,
 * Effecten, VfxPose and CastBalk, which store start ticks from it. Messages are dispatched by kind
 * to those classes, and each frame after translucent blocks it draws decals first and then
 * particles and meshes. A change of world or logging out clears all effect state.
 */
package nl.qualero.guhs.feature.vadsrijk.vfx.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.common.NeoForge;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.vadsrijk.vfx.VfxPayloads;

/**
 * Cliëntzijde van de VFX: ontvangt berichten van de server en tickt en tekent decals, deeltjes,
 * meshes, poses en de castbalk.
 */
public final class VfxClient {
    private VfxClient() {
    }

    /**
     * Counts only while a world is loaded and not paused, so effect lifetimes freeze during pause.
     */
    private static long klok;
    /** Vorige wereld; zodra die wisselt, wordt alles gewist. */
    private static ClientLevel vorig;

    public static long klok() {
        return klok;
    }

    public static void init(IEventBus modBus) {
        ModList.get().getModContainerById("guhs").ifPresent(c ->
                c.registerConfig(ModConfig.Type.CLIENT, VfxConfig.SPEC, "guhs-vadsrijk-vfx.toml"));

        // Each message goes through Minecraft.execute, so ontvang runs on the client thread that
        // also runs tick and teken on the same lists.
        VfxPayloads.ontvanger = m -> Minecraft.getInstance().execute(() -> ontvang(m));

        modBus.addListener((RegisterGuiLayersEvent e) ->
                e.registerAbove(VanillaGuiLayers.HOTBAR, Guhs.id("vr_vfx_cast"), CastBalk::teken));

        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post e) -> tick());
        NeoForge.EVENT_BUS.addListener(VfxClient::teken);
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut e) -> wis());
    }

    private static void wis() {
        Decals.ALLE.clear();
        Effecten.wis();
        VfxPose.wis();
        CastBalk.wis();
    }

    private static void ontvang(VfxPayloads.Fx m) {
        Minecraft mc = Minecraft.getInstance();
        // Messages that arrive without a world are dropped.
        if (mc.level == null) {
            return;
        }
        // The camera position at arrival is used for distance culling of bursts and meshes.
        Vec3 cam = mc.gameRenderer.getMainCamera().position();
        CompoundTag d = m.d();
        switch (m.soort()) {
            case "decal" -> Decals.nieuw(d, klok);
            case "weg" -> Decals.weg(d.getIntOr("groep", -1));
            case "deeltjes" -> Effecten.burst(d, cam);
            case "golf", "straal", "flits", "spoor", "zuil" ->
                    Effecten.mesh(m.soort(), d, klok, cam);
            case "pose" -> VfxPose.zet(d.getIntOr("id", -1), d.getStringOr("pose", ""),
                    d.getIntOr("ticks", 10), klok);
            case "cast" -> CastBalk.nieuw(d, klok);
            case "cast_breuk" -> CastBalk.breuk(d);
            case "cast_stop" -> CastBalk.stop(d, klok);
            case "niveau" -> {
                // Onbekende niveaunaam: dan blijft het huidige niveau staan.
                try {
                    VfxConfig.zet(VfxConfig.Niveau.valueOf(d.getStringOr("niveau", "VOL")));
                } catch (IllegalArgumentException ignored) {
                }
                // Switching to UIT removes existing particles and meshes at once; decals, poses
                // and the cast bar stay.
                if (VfxConfig.niveau() == VfxConfig.Niveau.UIT) Effecten.wis();
            }
            default -> {
            }
        }
    }

    private static void tick() {
        Minecraft mc = Minecraft.getInstance();
        // The reference comparison catches joining, leaving and switching worlds, including to
        // null, and clears everything once per change.
        if (mc.level != vorig) {
            vorig = mc.level;
            wis();
        }
        if (mc.level == null || mc.isPaused()) {
            return;
        }
        klok++;
        Decals.tick(klok);
        Effecten.tick(klok, mc.level);
        VfxPose.tick(klok);
        CastBalk.tick(klok);
    }

    private static void teken(RenderLevelStageEvent.AfterTranslucentBlocks event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return;
        }
        if (Decals.ALLE.isEmpty() && Effecten.DEELTJES_LIJST.isEmpty()
                && Effecten.MESHES.isEmpty()) {
            return;   // niets te tekenen
        }
        Vec3 cam = event.getLevelRenderState().cameraRenderState.pos;
        // The same partial tick feeds both renderers; decals receive it folded into a fractional
        // clock value.
        float pt = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        PoseStack pose = event.getPoseStack();
        // Decals draw first, then particles and meshes, using the render-state camera position and
        // the main camera's rotation.
        Decals.teken(pose, buffers, cam, klok + pt, mc.level);
        Effecten.teken(pose, buffers, cam, mc.gameRenderer.getMainCamera().rotation(), pt, klok);
    }
}
