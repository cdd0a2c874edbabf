/*
 * Shows the safari shop by handing the shared WinkelScherm base its translation key, the groups
 * from SafariWinkel.GROEPEN, a fixed colour set and the tag the server sent. This subclass adds
 * only three hooks: how a purchase leaves the client, whether an offer may be bought, and the text
 * shown when there is nothing on offer.
 */
package nl.qualero.guhs.feature.safari.lobby.client;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import nl.qualero.guhs.client.screen.WinkelScherm;
import nl.qualero.guhs.feature.safari.lobby.LobbyPayloads;
import nl.qualero.guhs.feature.safari.lobby.SafariWinkel;

/**
 * Het scherm van de safariwinkel: het saldo, een tab per groep, en per aanbod het icoon, de naam,
 * de prijs, hoe vaak je het al kocht, en een koopknop. Wat er staat komt helemaal van de server
 * (zie {@link SafariWinkel#stand}); een koop gaat terug als {@link LobbyPayloads.Koop}.
 */
public class SafariWinkelScherm extends WinkelScherm {

    private static final Kleuren KLEUREN =
            new Kleuren(0xFFF7B6CB, 0xF0FFF8FB, 0xFFFFE3EC, 0xFF7A2848, 0xFF5A2A3E, 0xFFB0708A);

    public SafariWinkelScherm(CompoundTag data) {
        super("gui.guhs.safari.winkel", SafariWinkel.GROEPEN, KLEUREN, data);
    }

    @Override
    protected void koop(String id) {
        // Only the offer id goes out, wrapped in a Koop payload.
        ClientPacketDistributor.sendToServer(new LobbyPayloads.Koop(id));
    }

    @Override
    protected boolean kan(CompoundTag aanbod) {
        // An offer counts as buyable only when "Kan" equals OK's ordinal. A missing "Kan" falls
        // back to MISLUKT's ordinal, so such an offer shows as not buyable.
        return aanbod.getIntOr("Kan", SafariWinkel.Uitkomst.MISLUKT.ordinal()) == SafariWinkel.Uitkomst.OK.ordinal();
    }

    @Override
    protected Component leeg() {
        return Component.translatable("gui.guhs.safari.winkel.leeg");
    }
}
