package nl.qualero.guhs.feature.vadsrijk.klassen.client;

import com.mojang.blaze3d.platform.InputConstants;

import org.lwjgl.glfw.GLFW;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.common.NeoForge;

import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.client.KernClient;
import nl.qualero.guhs.feature.vadsrijk.klassen.Basisaanval;
import nl.qualero.guhs.feature.vadsrijk.klassen.KlassenPayloads;
import nl.qualero.guhs.feature.vadsrijk.klassen.spec.client.SpecScherm;

/**
 * Client-kant van de klassen: de boom-toets, het openen van de klassen-schermen op een staat van de server en het
 * automatisch schieten met afstandswapens.
 */
public final class KlassenClient {

    /**
     * The default key is K. It is registered on the mod bus in init.
     */
    public static final KeyMapping BOOM = new KeyMapping(
            "key.guhs.vr_kl_boom", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_K, KernClient.CATEGORIE);

    /** Ticks tot het volgende automatische schot. */
    private static int vuurTik;

    private KlassenClient() {
    }

    public static void init(IEventBus modBus) {
        modBus.addListener((RegisterKeyMappingsEvent e) -> e.register(BOOM));
        // Every state packet from the server goes through open, which picks the screen from the
        // tag.
        KlassenPayloads.staatOntvanger = s -> open(s.tag());

        SkillInfo.init();

        NabijClient.init();

        // Met een afstandswapen in Vadsrijk doet de aanvalsknop zelf niets; het schieten gebeurt in de tick.
        NeoForge.EVENT_BUS.addListener((InputEvent.InteractionKeyMappingTriggered e) -> {
            Minecraft mc = Minecraft.getInstance();
            if (e.isAttack() && mc.player != null && Vadsrijk.in(mc.player)
                    && Basisaanval.isAfstandswapen(mc.player.getMainHandItem())) {
                // Cancelling without a swing stops the vanilla attack or block hit. With a ranged
                // weapon, firing comes only from the tick handler.
                e.setSwingHand(false);
                e.setCanceled(true);
            }
        });

        // De boom-toets vraagt de staat op; de aanvalsknop ingedrukt houden met een afstandswapen schiet
        // om de paar ticks.
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post e) -> {
            Minecraft mc = Minecraft.getInstance();
            boolean binnen = mc.player != null && Vadsrijk.in(mc.player);
            // Clicks are drained every tick, even outside Vadsrijk or with a screen open, so they
            // cannot pile up and fire later.
            while (BOOM.consumeClick()) {
                if (binnen && mc.screen == null) {
                    ClientPacketDistributor.sendToServer(new KlassenPayloads.Vraag());
                }
            }
            if (binnen && mc.screen == null && mc.options.keyAttack.isDown()
                    && Basisaanval.isAfstandswapen(mc.player.getMainHandItem())) {
                // Post-decrement: from 0 it fires on the first held tick. After the reset to 2 it
                // counts 2, 1, 0, so it fires every third tick.
                if (vuurTik-- <= 0) {
                    ClientPacketDistributor.sendToServer(new KlassenPayloads.Schiet());
                    vuurTik = 2; // zachte auto-herhaling
                }
                // Zet de aanvalsbalk terug zodra hij vol is.
                if (mc.player.getAttackStrengthScale(0f) >= 1f) {
                    mc.player.resetAttackStrengthTicker();
                }
            } else {
                // Reset on release so the next press fires at once.
                vuurTik = 0;
            }
        });
    }

    private static void open(CompoundTag t) {
        Minecraft mc = Minecraft.getInstance();
        // A missing "modus" and any unknown value both open the tree screen.
        String modus = t.getStringOr("modus", "boom");
        if (modus.equals("spec")) {
            // If the same screen is already open it is updated in place rather than replaced.
            if (mc.screen instanceof SpecScherm s) s.zet(t); else mc.setScreen(new SpecScherm(t));
        } else if (modus.equals("kies")) {
            if (mc.screen instanceof KeuzeScherm k) k.zet(t); else mc.setScreen(new KeuzeScherm(t));
        } else if (mc.screen instanceof BoomScherm b) {
            b.zet(t);
        } else {
            mc.setScreen(new BoomScherm(t));
        }
    }
}
