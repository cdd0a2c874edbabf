/*
 * Keeps the latest quest-walk state received from the server for QuestLopenScherm and sends the
 * player's actions back. init sets the receiver on QlNet, which passes each state to ontvang on
 * the client thread. ontvang closes the screen on a "sluit" flag; otherwise it stores the state
 * and refreshes or opens the screen.
 */
package nl.qualero.guhs.feature.vadsrijk.questlopen.client;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ChatScreen;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import nl.qualero.guhs.feature.vadsrijk.questlopen.QlNet;

/**
 * Client: ontvangt de stand en toont {@link QuestLopenScherm}.
 */
public final class QuestLopenClient {

    /** De laatst binnengekomen stand. */
    @Nullable
    static QlNet.Stand laatste;

    private QuestLopenClient() {
    }

    public static void init(IEventBus modBus) {
        // execute defers ontvang to the client thread, where screen changes are made.
        QlNet.ontvanger = s -> Minecraft.getInstance().execute(() -> ontvang(s));
    }

    static void ontvang(QlNet.Stand s) {
        Minecraft mc = Minecraft.getInstance();
        // A close message returns before laatste is set, so the previous state stays stored.
        if (s.meta().getBooleanOr("sluit", false)) {
            if (mc.screen instanceof QuestLopenScherm) mc.setScreen(null);
            return;
        }
        laatste = s;
        if (mc.screen instanceof QuestLopenScherm q) {
            q.nieuw();
        } else if (s.meta().getBooleanOr("open", false)
                && (mc.screen == null || mc.screen instanceof ChatScreen)) {
            // Automatisch openen alleen als er geen ander scherm dan de chat open is.
            mc.setScreen(new QuestLopenScherm());
        }
    }

    /**
     * Sends the action name and its number argument to the server as one QlNet.Actie packet.
     */
    static void doe(String wat, int arg) {
        ClientPacketDistributor.sendToServer(new QlNet.Actie(wat, arg));
    }
}
