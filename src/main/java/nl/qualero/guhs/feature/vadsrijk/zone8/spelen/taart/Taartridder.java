package nl.qualero.guhs.feature.vadsrijk.zone8.spelen.taart;

import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import nl.qualero.guhs.feature.vadsrijk.npc.RijkGuh;

/**
 * Een ridder in het taartspel. Hij heeft geen AI, geen zwaartekracht en botst nergens
 * tegen; het spel zet hem zelf op zijn plek.
 */
public class Taartridder extends RijkGuh {
    /** Welke spelers hem zien. Null: iedereen. */
    @Nullable
    Predicate<ServerPlayer> ziet;

    public Taartridder(EntityType<? extends TamableAnimal> type, Level level) {
        super(type, level);
        setNoAi(true);
        setNoGravity(true);
        // With noPhysics he passes through blocks, so his position comes only from the game.
        noPhysics = true;
    }

    /** Geen doelen: hij loopt niet uit zichzelf. */
    @Override
    protected void registerGoals() {
    }

    /** Alleen zichtbaar voor wie {@link #ziet} toelaat. */
    @Override
    public boolean broadcastToPlayer(ServerPlayer player) {
        // Tested per player. With no predicate set, every player sees him.
        return ziet == null || ziet.test(player);
    }

    /** Geen interactie met spelers. */
    @Override
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        // PASS means clicking him handles and consumes nothing.
        return InteractionResult.PASS;
    }

    /** Verdwijnt nooit vanzelf. */
    @Override
    public void checkDespawn() {
    }
}
