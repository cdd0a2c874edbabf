package nl.qualero.guhs.feature.bouwhulp.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.common.NeoForge;

import nl.qualero.guhs.feature.bouwhulp.BouwhulpFeature;
import nl.qualero.guhs.feature.bouwhulp.keet.BouwkeetPayloads;
import nl.qualero.guhs.feature.bouwhulp.kern.SpookPayloads;

/**
 * De client-helft van de bouwhulp: renderers, payload-haken, spoken en schermen.
 */
public final class BouwhulpClient {

    /**
     * Called once with the mod bus. Game events go on NeoForge.EVENT_BUS.
     */
    public static void init(IEventBus modBus) {
        // De renderer van de keet.
        modBus.addListener((EntityRenderersEvent.RegisterRenderers e) ->
                e.registerBlockEntityRenderer((BlockEntityType) BouwhulpFeature.BOUWKEET_BE.get(), KeetRenderer::new));
        KeetPaginas.register();

        // Payloads van de server worden op de client-thread aan de spoken doorgegeven.
        SpookPayloads.ontvang = t -> Minecraft.getInstance().execute(() -> ClientSpoken.ontvang(t));
        SpookPayloads.wegHaak = id -> Minecraft.getInstance().execute(() -> ClientSpoken.weg(id));
        SpookPayloads.allesWegHaak = () -> Minecraft.getInstance().execute(ClientSpoken::wegAlles);
        SpookPayloads.voortgangHaak = t -> Minecraft.getInstance().execute(() -> ClientSpoken.voortgang(t));
        // These two hooks are not wrapped, because the handlers schedule on the client thread
        // themselves.
        SpookPayloads.bedieningHaak = BouwhulpClient::bediening;
        BouwkeetPayloads.opener = BouwhulpClient::keet;
        NeoForge.EVENT_BUS.addListener(SpookTekenaar::teken);
        // Elke tiende tick herberekenen; de rand elke tick.
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post e) -> {
            Minecraft mc = Minecraft.getInstance();
            // Without a level there is no game time, so nothing is recomputed. At 20 ticks a
            // second this runs twice a second. bereikRand runs every tick, even without a level.
            if (mc.level != null && mc.level.getGameTime() % 10 == 0) ClientSpoken.herbereken();
            ClientSpoken.bereikRand();
        });
        // Uitloggen wist de spoken en wat de tekenaar onthoudt.
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut e) -> {
            ClientSpoken.wegAlles();
            SpookTekenaar.vergeet();
        });
    }

    /** Werkt het open scherm bij als het voor hetzelfde spook is, anders opent een nieuw. */
    private static void bediening(CompoundTag data) {
        Minecraft mc = Minecraft.getInstance();
        mc.execute(() -> {
            // The screen is read inside execute, so the screen open when the task runs decides.
            Screen scherm = mc.screen;
            // Without "Id" the compare is against null and a new screen opens.
            if (scherm instanceof SpookScherm s && s.id().equals(data.read("Id", UUIDUtil.CODEC).orElse(null))) {
                // update keeps the open screen instead of rebuilding it.
                s.update(data);
            } else {
                mc.setScreen(new SpookScherm(data));
            }
        });
    }

    /** Werkt het open keetscherm bij als het voor dezelfde positie is, anders opent een nieuw. */
    private static void keet(CompoundTag data) {
        Minecraft mc = Minecraft.getInstance();
        mc.execute(() -> {
            Screen scherm = mc.screen;
            // A missing "Pos" reads as 0 and only matches a screen whose position packs to 0.
            if (scherm instanceof BouwkeetScreen s && s.pos().asLong() == data.getLongOr("Pos", 0L)) {
                s.update(data);
            } else {
                mc.setScreen(new BouwkeetScreen(data));
            }
        });
    }

    private BouwhulpClient() {}
}
