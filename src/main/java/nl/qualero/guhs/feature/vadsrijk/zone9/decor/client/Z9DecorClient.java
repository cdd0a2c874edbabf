package nl.qualero.guhs.feature.vadsrijk.zone9.decor.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.common.NeoForge;

import nl.qualero.guhs.feature.vadsrijk.zone9.Z9Stand;
import nl.qualero.guhs.feature.vadsrijk.zone9.Z9StandPayload;
import nl.qualero.guhs.feature.vadsrijk.zone9.decor.Z9DecorPayload;
import nl.qualero.guhs.feature.vadsrijk.zone9.decor.Z9DecorRegistry;
import nl.qualero.guhs.feature.vadsrijk.zone9.decor.Z9DecorStand;
import nl.qualero.guhs.feature.vadsrijk.zone9.wereld.Z9WereldPlekken;

/**
 * De klantkant van het zone-9-decor: houdt een kopie van [Z9DecorStand] bij
 * en laat geluiden horen bij dichtbijgelegen werken die herleven, bij de
 * waaier en bij het ezelsoor. De server bepaalt; de klant leest alleen mee.
 */
public final class Z9DecorClient {

    // de klanttak van [Z9DecorStand].
    static final Z9DecorStand STAND = new Z9DecorStand();

    // boven deze afstand is een werk te ver om nog te horen.
    private static final double DICHTBIJ = 110.0;

    private Z9DecorClient() {
    }

    public static void init(IEventBus modBus) {
        modBus.addListener((EntityRenderersEvent.RegisterRenderers e) ->
                e.registerBlockEntityRenderer((BlockEntityType) Z9DecorRegistry.ANKER.get(),
                        Z9DecorRenderer::new));
        // de stand volgt wat de server doorgeeft.
        Z9Stand.Client.BIJ.add(s -> STAND.zet(s[1].slots()));
        // Revival events from the server are handed straight to the client copy of the stand.
        Z9DecorPayload.ontvanger = STAND::speel;
        // A fresh login starts from an empty stand, so nothing carries over from an earlier world.
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingIn e) -> STAND.begin());
        // bij het verlaten van een wereld wordt alles van die wereld vergeten.
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut e) -> {
            // The shared stand is cleared before the decor stand, and the ezelsoor drawing forgets
            // its place.
            Z9Stand.Client.zet(new Z9StandPayload(0, 0));
            STAND.begin();
            Z9EzelsoorTekening.vergeet();
        });
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post e) -> tik());
    }

    /**
     * Tien blokken boven het sprookje met nummer [i].
     */
    private static Vec3 midden(int i) {
        Z9WereldPlekken.Sprookje s = Z9WereldPlekken.SPROOKJES.get(i);
        return new Vec3(s.x(), s.y() + 10, s.z());
    }

    private static void tik() {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        // With no world, no player or a paused game, nothing plays and the stand does not advance.
        if (level == null || mc.player == null || mc.isPaused()) {
            return;
        }
        Vec3 oog = mc.player.getEyePosition();
        // The predicate tells the stand which works are near enough to hear; k is 0-based into
        // SPROOKJES.
        STAND.tik(k -> midden(k).closerThan(oog, DICHTBIJ));
        // Works 0 to 12; SPROOKJES must hold at least 13 entries.
        for (int k = 0; k < 13; k++) {
            // A negative value means no revival; after 200 ticks the work is silent.
            float s = STAND.sinds(k, 0.0f);
            if (s < 0.0f || s > 200.0f) continue;
            Vec3 p = midden(k);
            if (!p.closerThan(oog, DICHTBIJ)) continue;
            int t = (int) s;
            // The schedule plays page turns at t = 1, 10, 19, 28 and 37 with pitch 0.56 to 0.92,
            // the book put at 40, then chimes every 5 ticks from 50 to 115. For those t, (t * 7) %
            // 10 is 0 or 5, so chime pitch alternates between 1.1 and 1.3.
            if (t < 40 && t % 9 == 1) {
                // zacht tikken van de bladen, de toonhoogte stijgt mee.
                klink(level, p, oog, SoundEvents.BOOK_PAGE_TURN, 1.6f, 0.55f + t * 0.01f);
            } else if (t == 40) {
                klink(level, p, oog, SoundEvents.BOOK_PUT, 1.6f, 0.6f);
            } else if (t >= 46 && t < 116 && t % 5 == 0) {
                klink(level, p, oog, SoundEvents.AMETHYST_BLOCK_CHIME, 0.5f, 1.1f + ((t * 7) % 10) * 0.04f);
            }
        }
        // de waaier klinkt bij het oog zelf en is dus altijd hoorbaar.
        float w = STAND.waaier(0.0f, 0.0f);
        // Only while the waaier is between closed and open: a page turn every 6 ticks, pitch 0.5
        // to 1.0.
        if (w > 0.0f && w < 1.0f && mc.player.tickCount % 6 == 0) {
            klink(level, oog, oog, SoundEvents.BOOK_PAGE_TURN, 0.8f, 0.5f + w * 0.5f);
        }
        // het ezelsoor klinkt binnen 160 blokken.
        Vec3 ez = Z9EzelsoorTekening.plek();
        float o = STAND.ezelsoor(0.0f);
        // 160 matches the renderer's ZICHT, so the ezelsoor is heard as far as it is seen.
        if (ez != null && ez.closerThan(oog, 160.0)) {
            // Every 8 ticks while opening, pitch 0.4 to 0.6.
            if (o > 0.0f && o < 1.0f && mc.player.tickCount % 8 == 0) {
                klink(level, ez, oog, SoundEvents.BOOK_PAGE_TURN, 2.0f, 0.4f + o * 0.2f);
            }
            float wo = STAND.woord(0.0f);
            // Every 4 ticks while the word runs, pitch 0.8 to 1.6.
            if (wo > 0.0f && wo < 1.0f && mc.player.tickCount % 4 == 0) {
                klink(level, ez, oog, SoundEvents.AMETHYST_BLOCK_CHIME, 1.2f, 0.8f + wo * 0.8f);
            }
        }
    }

    /**
     * Speelt een geluid af; ligt de bron verder dan 14 blokken van het oog,
     * dan klinkt het op 14 blokken afstand in dezelfde richting.
     */
    private static void klink(ClientLevel level, Vec3 p, Vec3 oog, SoundEvent s, float volume, float toon) {
        Vec3 d = p.subtract(oog);
        double l = d.length();
        // This keeps sources out to DICHTBIJ or 160 blocks audible. A source 28 blocks away is
        // scaled by 14/28 = 0.5 and placed 14 blocks along the same direction. At zero length the
        // source itself is used, so there is no division by zero.
        Vec3 q = l > 14.0 ? oog.add(d.scale(14.0 / l)) : p;
        level.playLocalSound(q.x, q.y, q.z, s, SoundSource.AMBIENT, volume, toon, false);
    }
}
