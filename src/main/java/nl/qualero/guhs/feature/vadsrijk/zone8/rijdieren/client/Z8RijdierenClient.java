package nl.qualero.guhs.feature.vadsrijk.zone8.rijdieren.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.DisplayRenderer;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.common.NeoForge;

import nl.qualero.guhs.client.GuhRenderer;
import nl.qualero.guhs.feature.vadsrijk.economie.RijdierEntity;
import nl.qualero.guhs.feature.vadsrijk.economie.RijdierSoort;
import nl.qualero.guhs.feature.vadsrijk.kern.client.RijkHud;
import nl.qualero.guhs.feature.vadsrijk.zone8.rijdieren.Toeter;
import nl.qualero.guhs.feature.vadsrijk.zone8.rijdieren.Z8RijdierenRegistry;
import nl.qualero.guhs.feature.vadsrijk.zone8.rijdieren.lijn.LijnEntity;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.steekspel.SteekPayloads;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.zeepkist.KistEntity;

/**
 * De client-helft van de rijdieren van Zone 8: renderers, invoer, de steekspel-HUD,
 * en de rook, geluiden en meldingen van de zeepkisten.<p>
 *
 * Klikken in een zeepkist worden als [Toeter.Druk] naar de server gestuurd.
 */
public final class Z8RijdierenClient {

    private Z8RijdierenClient() {
    }

    public static void init(IEventBus modBus) {
        modBus.addListener((EntityRenderersEvent.RegisterRenderers e) -> {
            e.registerEntityRenderer(Z8RijdierenRegistry.LIJNPAARD.get(),
                    ctx -> new RitRenderer(ctx, RijdierSoort.RIDDERPAARD));
            // de kist met het zeepkist-uiterlijk
            e.registerEntityRenderer(Z8RijdierenRegistry.KIST.get(),
                    ctx -> new RitRenderer(ctx, RijdierSoort.ZEEPKIST));
            // het steekpaard: hetzelfde paard, plus de lans en het schild
            e.registerEntityRenderer(Z8RijdierenRegistry.STEEKPAARD.get(), ctx -> {
                RitRenderer renderer = new RitRenderer(ctx, RijdierSoort.RIDDERPAARD);
                renderer.withRenderLayer(new SteekLaag(renderer));
                return renderer;
            });

            // de ruiter
            e.registerEntityRenderer(Z8RijdierenRegistry.RUITER.get(), GuhRenderer::new);

            // baandingen zijn blok-displays
            e.registerEntityRenderer(Z8RijdierenRegistry.BAANDING.get(),
                    ctx -> new DisplayRenderer.BlockDisplayRenderer(ctx) {});
        });

        // het mandje is ook een blok-display
        modBus.addListener((EntityRenderersEvent.RegisterRenderers e) ->
                e.registerEntityRenderer(Z8RijdierenRegistry.MANDJE.get(),
                        ctx -> new DisplayRenderer.BlockDisplayRenderer(ctx) {}));

        // de client-kant van de lijn-fysica: de lokale speler, de toetsen en de rit-effecten
        LijnEntity.lokaal = () -> Minecraft.getInstance().player;
        LijnEntity.invoer = Z8RijdierenClient::toetsen;
        LijnEntity.clientTik = Z8RijdierenClient::rit;
        RijdierEntity.CLIENT_TIK.add(Z8RijdierenClient::rijdier);

        // het steekspel: de staat van de server, de HUD, en wissen bij het uitloggen
        SteekPayloads.ontvanger = SteekHud::ontvang;
        RijkHud.voegToe("z8steek", 120, SteekHud::teken);
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut e) -> SteekHud.wis());

        // klikken in een zeepkist afvangen
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGH, Z8RijdierenClient::klik);
    }

    /** De invoer uit de toetsen van de lokale speler; niks als er een scherm open is. */
    private static LijnEntity.Invoer toetsen() {
        LocalPlayer p = Minecraft.getInstance().player;
        // With a screen open, such as chat, keys give NIKS so typing does not steer.
        if (p == null || Minecraft.getInstance().screen != null) return LijnEntity.Invoer.NIKS;
        return LijnEntity.invoer(p.input.keyPresses);
    }

    private static void klik(InputEvent.InteractionKeyMappingTriggered e) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.screen != null) return;
        // Clicks are only caught while riding a rijdier of soort ZEEPKIST.
        if (!(mc.player.getVehicle() instanceof RijdierEntity r) || r.soort() != RijdierSoort.ZEEPKIST) return;

        // de aanval altijd, de gebruikstoets alleen in een KistEntity
        boolean race = r instanceof KistEntity;
        // Attack always passes. Use only passes in a KistEntity. Other key mappings, and use
        // outside a KistEntity, go through untouched.
        if (!e.isAttack() && (!race || !e.isUseItem())) return;
        // geen zwaai en geen gewone actie
        e.setSwingHand(false);
        e.setCanceled(true);
        // alleen de hoofdhand telt
        if (e.getHand() != InteractionHand.MAIN_HAND) return;

        // de eigen kist toetert meteen lokaal
        if (r instanceof KistEntity k && e.isAttack() && k.eigen) k.toeter();

        // de druk naar de server: 0 = aanval, 1 = gebruik
        try {
            // Sending can throw without a connection. The click is then already cancelled and
            // nothing is sent.
            ClientPacketDistributor.sendToServer(new Toeter.Druk(e.isAttack() ? 0 : 1));
        } catch (RuntimeException ignored) {
            // zonder verbinding: negeren
        }
    }

    /** Speelt een geluid lokaal op de plek van het rijdier. */
    private static void geluid(RijdierEntity r, SoundEvent s, float volume, float toon) {
        r.level().playLocalSound(r.getX(), r.getY(), r.getZ(), s, SoundSource.NEUTRAL, volume, toon, false);
    }

    /** Rook, geluiden en meldingen voor een rijdende zeepkist op een lijn. */
    private static void rit(LijnEntity e) {
        // Ghost kisten make no smoke, sound or messages.
        if (!(e instanceof KistEntity k) || k.geest()) return;
        LijnEntity.Stand st = k.st;
        // witte rook achter de kist bij vaart, niet tijdens een sprong
        if (k.tickCount % 3 == 0 && st.v > 0.2 && st.hup <= 0) {
            Vec3 a = Vec3.directionFromRotation(0, k.getYRot()).scale(-0.9); // achter de kist
            k.level().addParticle(ParticleTypes.WHITE_SMOKE, k.getX() + a.x, k.getY() + 0.1,
                    k.getZ() + a.z, 0, 0.02, 0);
        }
        // de rest alleen voor de eigen kist in fase 1
        if (!k.eigen || k.fase() != 1) return;
        // rijgeluid
        if (k.tickCount % 7 == 0 && st.hup <= 0) {
            // Volume is min(0.25, v × 0.4), so v = 0.5 gives 0.2 and v ≥ 0.625 stays at 0.25.
            // Pitch rises as 0.8 + v.
            geluid(k, SoundEvents.MINECART_RIDING, (float) Math.min(0.25, st.v * 0.4), (float) (0.8 + st.v));
        }
        // de gebeurtenissen van deze tik als bitvlaggen
        int g = st.gebeurd;
        // Most ticks have no events. This skips the player lookup for them.
        if (g == 0) return;
        LocalPlayer p = Minecraft.getInstance().player;
        // Several bits can be set in one tick. All their sounds play, but only the last text wins:
        // glij over kip over modder over bonk.
        String tekst = null;
        if ((g & 1) != 0) {
            geluid(k, SoundEvents.GRASS_BREAK, 1f, 0.7f);
            tekst = "bonk";
        }
        if ((g & 2) != 0) {
            geluid(k, SoundEvents.MUD_STEP, 1.2f, 0.8f);
            tekst = "modder";
        }
        if ((g & 4) != 0) {
            geluid(k, SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, 1f, 1.3f);
            for (int i = 0; i < 8; i++) { // belletjes rond de kist
                k.level().addParticle(ParticleTypes.BUBBLE_POP,
                        k.getX() + (k.getRandom().nextDouble() - 0.5) * 1.6, k.getY() + 0.8,
                        k.getZ() + (k.getRandom().nextDouble() - 0.5) * 1.6, 0, 0.1, 0);
            }
        }
        if ((g & 8) != 0) {
            geluid(k, SoundEvents.ITEM_PICKUP, 0.8f, 0.6f);
            tekst = "kip";
        }
        if ((g & 0x10) != 0) geluid(k, SoundEvents.SLIME_JUMP_SMALL, 0.7f, 1.3f);
        if ((g & 0x20) != 0) geluid(k, SoundEvents.NOTE_BLOCK_XYLOPHONE.value(), 0.5f, 1.6f);
        if ((g & 0x40) != 0) {
            geluid(k, SoundEvents.PLAYER_SPLASH, 0.8f, 1.5f);
            tekst = "glij";
        }
        // Without a local player the sounds still play, but no message is shown.
        if (tekst != null && p != null) {
            p.sendOverlayMessage(Component.translatable("vadsrijk.z8spelen.zeepkist." + tekst));
        }
    }

    /** Belletjes, rook en rijgeluid voor zeepkisten die niet op een lijn rijden. */
    private static void rijdier(RijdierEntity r) {
        // Preview and silhouette rijdieren are skipped. LijnEntity kisten get their effects from
        // rit instead.
        if (r.voorbeeld || r.silhouet || r instanceof LijnEntity) return;
        if (r.soort() != RijdierSoort.ZEEPKIST) return;

        double dx = r.getX() - r.xo;
        double dz = r.getZ() - r.zo;
        // v is the squared horizontal distance moved this tick. So 0.06 means about 0.245 blocks
        // per tick, and 0.02 about 0.141.
        double v = dx * dx + dz * dz;
        if (v > 0.06 && r.tickCount % 3 == 0) {
            Vec3 a = Vec3.directionFromRotation(0, r.getYRot()).scale(-0.9); // achter
            // belletjes boven...
            r.level().addParticle(ParticleTypes.BUBBLE_POP,
                    r.getX() + a.x, r.getY() + 0.9, r.getZ() + a.z, 0, 0.05, 0);
            // ...en rook onder
            r.level().addParticle(ParticleTypes.WHITE_SMOKE,
                    r.getX() + a.x, r.getY() + 0.1, r.getZ() + a.z, 0, 0.02, 0);
        }
        if (v > 0.02 && r.tickCount % 8 == 0) {
            // Volume is at most 0.2 and pitch runs from 0.8 to 1.6, both growing with v.
            geluid(r, SoundEvents.MINECART_RIDING, (float) Math.min(0.2, v), (float) (0.8 + Math.min(0.8, v)));
        }
    }
}
