/*
 * Client screen for the dream shop. It reuses the generic WinkelScherm with the shop's groups and
 * its own colour set, filled from the state tag sent by the server. A purchase click sends a Koop
 * message to the server. An offer counts as buyable only when its Kan field equals the OK outcome.
 */
package nl.qualero.guhs.feature.droomwinkel.client;

import net.minecraft.nbt.CompoundTag;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import nl.qualero.guhs.client.screen.WinkelScherm;
import nl.qualero.guhs.feature.droomwinkel.DroomWinkel;
import nl.qualero.guhs.feature.droomwinkel.DroomWinkelPayloads;

/**
 * Het winkel-boek van de droomwinkel: het saldo in droomzand, een tab per groep, en per aanbod het
 * icoon, de naam, de uitleg en een koopknop. De stand komt van de server; een koop gaat terug als
 * {@link DroomWinkelPayloads.Koop}.
 */
public class DroomWinkelScherm extends WinkelScherm {

    private static final Kleuren KLEUREN =
            new Kleuren(0xFFB9A4F0, 0xF0F8F5FF, 0xFFE6DEFF, 0xFF3E2A7A, 0xFF3E2A7A, 0xFF8A78B8);

    public DroomWinkelScherm(CompoundTag data) {
        super("gui.guhs.droomwinkel", DroomWinkel.GROEPEN, KLEUREN, data);
    }

    @Override
    protected void koop(String id) {
        ClientPacketDistributor.sendToServer(new DroomWinkelPayloads.Koop(id));
    }

    @Override
    protected boolean kan(CompoundTag aanbod) {
        // Kan holds an Uitkomst ordinal. When it is missing, it reads as MISLUKT, so such an offer
        // shows as not buyable.
        return aanbod.getIntOr("Kan", DroomWinkel.Uitkomst.MISLUKT.ordinal()) == DroomWinkel.Uitkomst.OK.ordinal();
    }
}
