package nl.qualero.guhs.feature.vadsrijk.zone8.spelen.kern;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/** Een deelnemer van een potje. */
public final class Deelnemer {

    public final UUID id;
    public final String naam;

    /** De baan van deze deelnemer. */
    public int baan;

    /** De score van deze deelnemer in het potje. */
    public int score;
    /** Of de deelnemer zijn item gebruikt heeft. */
    public boolean invoer;
    /** Klaar met het potje: verdere invoer telt niet meer. */
    public boolean klaar;
    /** Van de server gegaan. */
    public boolean weg;
    /** Wat per spel voor deze deelnemer bijgehouden wordt. */
    @Nullable
    public Object staat;

    /** Zijn plek de vorige tik. */
    @Nullable
    Vec3 vorige;
    /** Of hij sinds de vorige tik verplaatst is. */
    boolean verplaatst;

    /** Waar het geleende item gelegd is, om het na afloop terug te zetten. */
    LeenItem.Uitgeleend leen = new LeenItem.Uitgeleend();

    /**
     * The name is copied from the profile when the participant is created, so it stays fixed for
     * the whole game.
     */
    Deelnemer(ServerPlayer p, int baan) {
        this.id = p.getUUID();
        this.naam = p.getGameProfile().name();
        this.baan = baan;
    }

    /** De speler zelf, of null als hij niet online is. */
    @Nullable
    public ServerPlayer speler(MinecraftServer server) {
        // The player is looked up by id on each call, so one who reconnects is found again; this
        // returns null while he is offline.
        return server.getPlayerList().getPlayer(id);
    }
}
