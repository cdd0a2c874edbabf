/*
 * Draws the client-side effects of the geestspel while the loaded level is the Geestenwereld
 * dimension. init hooks a render-state modifier and a GUI layer on the mod bus, and tick, fog and
 * input listeners on the game bus. Each client tick eases the shared tij and maan values toward
 * the payload flags, spawns glow particles, and places or removes a single local Echo near the
 * "lijf" point, held in the static echo field. The fog listener tints by tij and maan, the mirror
 * layer draws for six seconds after CLIENT_SPIEGEL_SINDS, and clicks become Pareer packets while
 * CLIENT_RITME is set.
 */
package nl.qualero.guhs.feature.einde2.geestspel.client;

import com.mojang.authlib.GameProfile;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.ClientAvatarEntity;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.PlayerModelPart;
import net.minecraft.world.entity.player.PlayerSkin;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.client.renderstate.AvatarRenderStateModifier;
import net.neoforged.neoforge.client.renderstate.RegisterRenderStateModifiersEvent;
import net.neoforged.neoforge.common.NeoForge;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.einde2.geestenwereld.Geestenwereld;
import nl.qualero.guhs.feature.einde2.geestspel.GeestSpelPayloads;

/**
 * Client-kant van het geestspel in de Geestenwereld: spelers als gloed, de echo
 * van je lijf, de mistkleur, pareren met klikken en het spiegelbeeld op het scherm.
 */
public final class E2GeestSpelClient {

    /**
     * Only static members are used, so no instance is ever made.
     */
    private E2GeestSpelClient() {}

    /** Een nep-speler die het uiterlijk van de echte speler overneemt. */
    private static final class Echo extends RemotePlayer {

        /**
         * Skin and model parts are read from this player on every call, so changes on the real
         * player show on the echo at once.
         */
        private final LocalPlayer echt;

        Echo(ClientLevel level, LocalPlayer echt) {
            // A fresh random UUID gives the echo a profile of its own, while the name is copied
            // from the real player's profile.
            super(level, new GameProfile(UUID.randomUUID(), echt.getGameProfile().name()));
            this.echt = echt;
        }

        /** Hetzelfde pak als de echte speler. */
        @Override
        public PlayerSkin getSkin() {
            return echt.getSkin();
        }

        /** Geen naam erboven. */
        @Override
        public boolean shouldShowName() {
            return false;
        }

        /** Altijd met gloed-omlijning. */
        @Override
        public boolean isCurrentlyGlowing() {
            return true;
        }

        /** Hemelsblauwe gloed. */
        @Override
        public int getTeamColor() {
            return 0x7FD4FF;
        }

        /** Dezelfde zichtbare laagjes als de echte speler. */
        @Override
        public boolean isModelPartShown(PlayerModelPart part) {
            return echt.isModelPartShown(part);
        }

        /** De echo beweegt niet uit zichzelf. */
        @Override
        public void tick() {}
    }

    /** De actieve echo, of null. */
    @Nullable
    private static Echo echo;

    /** GUI-laag voor het spiegelbeeld. */
    public static final Identifier LAAG_SPIEGEL =
            Guhs.id("einde2_geest_spel_spiegel");

    /**
     * How long the mirror stays up in milliseconds; spiegel fades it in over the first 600 ms and
     * out over the last 900 ms.
     */
    private static final long SPIEGEL_MS = 6_000;

    /** Dezelfde aangroei als de rest van de Geestenwereld: meeademen duurt even. */
    private static float tij;

    /**
     * Eased the same way as tij, but toward CLIENT_MAAN; starting from 0, both values stay between
     * 0 and 1.
     */
    private static float maan;

    /**
     * Expects the mod event bus: the render-state modifier and GUI layer go there, while tick, fog
     * and input listeners go on NeoForge.EVENT_BUS.
     */
    public static void init(IEventBus modBus) {
        modBus.addListener((RegisterRenderStateModifiersEvent event) ->
                event.registerAvatarEntityModifier(new AvatarRenderStateModifier() {
                    @Override
                    public <T extends Avatar & ClientAvatarEntity> void accept(
                            T avatar, AvatarRenderState state) {
                        // Marks every non-spectator avatar in the dimension as invisible but not
                        // invisible to the viewer, the combination vanilla renders as a
                        // see-through body rather than skipping it.
                        if (avatar.level().dimension() == Geestenwereld.DIM
                                && !avatar.isSpectator()) {
                            state.isInvisible = true;
                            state.isInvisibleToPlayer = false;
                        }
                    }
                }));

        modBus.addListener((RegisterGuiLayersEvent event) ->
                event.registerAboveAll(LAAG_SPIEGEL, E2GeestSpelClient::spiegel));

        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post event) -> tick());
        NeoForge.EVENT_BUS.addListener(E2GeestSpelClient::mist);
        NeoForge.EVENT_BUS.addListener(E2GeestSpelClient::klik);
    }

    /**
     * Also serves as the null guard for mc.level, since it is false while no level is loaded.
     */
    private static boolean hier(Minecraft mc) {
        return mc.level != null && mc.level.dimension() == Geestenwereld.DIM;
    }

    private static void tick() {
        Minecraft mc = Minecraft.getInstance();
        boolean hier = hier(mc);

        // Each tick covers 3% of the remaining gap to the target, e.g. 0 → 0.03 → 0.0591; falling
        // from 1, it takes about 152 ticks to drop below the 0.01 threshold that mist checks.
        tij += ((hier && GeestSpelPayloads.CLIENT_TIJ ? 1f : 0f) - tij) * 0.03f;
        maan += ((hier && GeestSpelPayloads.CLIENT_MAAN ? 1f : 0f) - maan) * 0.03f;

        // Pausing or losing the player removes the echo but keeps CLIENT_RITME; only leaving the
        // dimension clears it.
        if (!hier || mc.player == null || mc.isPaused()) {
            weg();
            if (!hier) {
                GeestSpelPayloads.CLIENT_RITME = false;
            }
            return;
        }
        ClientLevel level = mc.level;

        // Gloeideeltjes rond spelers in de buurt.
        if (level.getGameTime() % 6L == 0) {
            for (AbstractClientPlayer andere : level.players()) {
                if (andere.isSpectator() || andere.distanceToSqr(mc.player) >= 48 * 48) {
                    continue;
                }
                level.addParticle(ParticleTypes.GLOW,
                        andere.getX() + (level.getRandom().nextDouble() - 0.5) * 0.8,
                        andere.getY() + level.getRandom().nextDouble() * 1.8,
                        andere.getZ() + (level.getRandom().nextDouble() - 0.5) * 0.8,
                        0, 0.02, 0);
            }
        }

        echo(mc, level);
    }

    /**
     * Zet de echo neer op de plek "lijf" zolang de speler binnen 40 blokken is;
     * daarbuiten verdwijnt hij.
     */
    private static void echo(Minecraft mc, ClientLevel level) {
        BlockPos lijf = Geestenwereld.wereld("lijf");
        LocalPlayer speler = mc.player;
        // Both a missing "lijf" point (null) and a distance of 40 or more blocks remove the echo.
        boolean wil = lijf != null && speler.blockPosition().closerThan(lijf, 40);
        if (!wil) {
            weg();
            return;
        }

        // Rebuilt when there is none, when it was removed, or when the client level object
        // changed, since the old entity belongs to the previous level.
        if (echo == null || echo.isRemoved() || echo.level() != level) {
            echo = new Echo(level, speler);
            // Vaste id voor de lokale echo.
            echo.setId(-4_500_000);
            Vec3 op = Vec3.atBottomCenterOf(lijf);
            echo.snapTo(op.x, op.y, op.z, 180f, 0);
            echo.setYHeadRot(180f);
            echo.setYBodyRot(180f);
            // Copies the new position and rotation into the previous-tick values, so the first
            // rendered frame does not interpolate from where the entity was constructed.
            echo.setOldPosAndRot();
            // Hij zit gehurkt.
            echo.setPose(Pose.CROUCHING);
            echo.setShiftKeyDown(true);
            level.addEntity(echo);
        }
        // Zielvlammetjes rond de echo.
        if (level.getGameTime() % 10L == 0) {
            level.addParticle(ParticleTypes.SOUL_FIRE_FLAME,
                    echo.getX() + (level.getRandom().nextDouble() - 0.5) * 0.6,
                    echo.getY() + 0.4 + level.getRandom().nextDouble(),
                    echo.getZ() + (level.getRandom().nextDouble() - 0.5) * 0.6,
                    0, 0.01, 0);
        }
    }

    /** Haalt de echo weg, als die er is. */
    private static void weg() {
        // The field is cleared even when the entity was already removed or no level exists, so the
        // next echo call builds a fresh one.
        if (echo != null) {
            ClientLevel level = Minecraft.getInstance().level;
            if (level != null && !echo.isRemoved()) {
                level.removeEntity(echo.getId(), Entity.RemovalReason.DISCARDED);
            }
            echo = null;
        }
    }

    private static void mist(ViewportEvent.ComputeFogColor event) {
        // Leaves the vanilla fog color untouched when both eased values are below 0.01 or outside
        // the dimension.
        if ((tij < 0.01f && maan < 0.01f) || !hier(Minecraft.getInstance())) {
            return;
        }
        float r = event.getRed();
        float g = event.getGreen();
        float b = event.getBlue();
        // Tij: diepblauwe mist. Maan: plat zilverlicht.
        r += (0.10f - r) * tij * 0.85f;
        g += (0.16f - g) * tij * 0.85f;
        b += (0.55f - b) * tij * 0.85f;
        r += (0.86f - r) * maan * 0.7f;
        g += (0.88f - g) * maan * 0.7f;
        b += (0.95f - b) * maan * 0.7f;
        event.setRed(r);
        event.setGreen(g);
        event.setBlue(b);
    }

    /** Tijdens het ritme wordt elke aanval of klik een pareerpoging naar de server. */
    private static void klik(InputEvent.InteractionKeyMappingTriggered event) {
        // No-op unless the rhythm flag is set, the client is in the dimension, and no screen is
        // open.
        if (!GeestSpelPayloads.CLIENT_RITME || !hier(Minecraft.getInstance())
                || Minecraft.getInstance().screen != null) {
            return;
        }
        // Other interaction keys such as pick-block pass through unchanged; each attack or use
        // trigger cancels the vanilla action, keeps the hand swing, and sends one Pareer.
        if (event.isAttack() || event.isUseItem()) {
            event.setCanceled(true);
            event.setSwingHand(true);
            ClientPacketDistributor.sendToServer(new GeestSpelPayloads.Pareer());
        }
    }

    // ==============================================================
    // De spiegel
    // ==============================================================

    private static void spiegel(GuiGraphicsExtractor g, DeltaTracker delta) {
        // t is the milliseconds since the mirror started; a start in the future (negative t) or
        // older than 6000 ms draws nothing.
        long t = System.currentTimeMillis() - GeestSpelPayloads.CLIENT_SPIEGEL_SINDS;
        Minecraft mc = Minecraft.getInstance();
        if (t < 0 || t > SPIEGEL_MS || !hier(mc) || mc.options.hideGui) {
            return;
        }

        // Opacity factor a is the smaller of the fade-in and fade-out ramps, e.g. t = 300 gives
        // 0.5, t = 3000 gives 1, and t = 5550 gives 0.5.
        float in = Math.min(1f, t / 600f);
        float uit = Math.min(1f, (SPIEGEL_MS - t) / 900f);
        float a = Math.min(in, uit);
        int sw = g.guiWidth();
        int sh = g.guiHeight();
        int cx = sw / 2;
        int cy = sh / 2;

        // Rimpelende ringen die uit het centrum naar buiten lopen.
        for (int ring = 0; ring < 5; ring++) {
            // Five rings offset by a fifth of a 1400 ms cycle; radius grows from 30 by up to 45%
            // of the shorter screen side while alpha falls from a·90 to 0. At t = 700 on a
            // 480-pixel side, ring 0 has radius 138 and alpha 45.
            double fase = ((t / 1400.0) + ring / 5.0) % 1.0;
            int rad = (int) (30 + fase * Math.min(sw, sh) * 0.45);
            int alpha = (int) (a * (1 - fase) * 90);
            // Alpha goes in the top byte above the 24-bit RGB.
            cirkel(g, cx, cy, rad, (alpha << 24) | 0xBFE8FF);
        }
        // Donkerblauwe waas over het hele scherm.
        g.fill(0, 0, sw, sh, ((int) (a * 70) << 24) | 0x1A2A55);

        Font font = mc.font;
        Component kop = Component.translatable("gui.guhs.einde2_geest_spel.spiegel.kop")
                .withStyle(ChatFormatting.ITALIC);
        // Either the fixed "jij" text or a translation key built by appending CLIENT_SPIEGEL to
        // "structure.guhs.".
        Component wat = GeestSpelPayloads.CLIENT_SPIEGEL_ZELF
                ? Component.translatable("gui.guhs.einde2_geest_spel.spiegel.jij")
                : Component.translatable("structure.guhs."
                + GeestSpelPayloads.CLIENT_SPIEGEL);
        int kleur = ((int) (a * 255) << 24) | 0xDDF4FF;
        // Both lines are centred horizontally with shadow, the heading 14 pixels above the centre
        // line.
        g.text(font, kop, cx - font.width(kop) / 2, cy - 14, kleur, true);
        g.text(font, wat, cx - font.width(wat) / 2, cy, ((int) (a * 255) << 24) | 0xFFFFFF, true);
    }

    private static void cirkel(GuiGraphicsExtractor g, int cx, int cy, int r, int kleur) {
        // Draws a dotted ellipse squashed to 0.55 of its height, with one 2×1 dot per pixel of
        // radius and at least 24 dots, e.g. r = 138 gives 138 dots.
        int stappen = Math.max(24, r);
        for (int i = 0; i < stappen; i++) {
            double h = 2.0 * Math.PI * i / stappen;
            int x = cx + (int) Math.round(Math.cos(h) * r);
            int y = cy + (int) Math.round(Math.sin(h) * r * 0.55);
            g.fill(x, y, x + 2, y + 1, kleur);
        }
    }
}
