package nl.qualero.guhs.feature;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.trading.MerchantOffers;

import nl.qualero.guhs.entity.GuhNpcEntity;

/**
 * Elke NPC kan zijn eigen rol krijgen.
 */
public interface NpcRole {

    /**
     * Wat gebeurt er als een speler de NPC aanklikt.
     */
    void talk(GuhNpcEntity npc, ServerPlayer speler);

    /**
     * Optioneel: per tick iets uitvoeren.
     */
    default void tick(GuhNpcEntity npc) {}

    /**
     * (optioneel) Handelsaanbod van deze NPC. Retourneer een MerchantOffers-snapshot
     * als de NPC ruilbaar is, anders null. Defaultimplementatie: NPC's zijn niet-ruilbaar.
     */
    @Nullable
    default MerchantOffers offers(GuhNpcEntity npc) {
        // Null means this NPC cannot be traded with. Every role that does not override this
        // returns null, so callers must check for it before using the offers.
        return null;
    }

    /**
     * (optioneel) De speler klikte een antwoordkeuze. Defaultimplementatie doet niets.
     */
    default void antwoord(GuhNpcEntity npc, ServerPlayer player, int optie) {}
}
