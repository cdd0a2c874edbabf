package nl.qualero.guhs.feature.vadsrijk.zone8.rijdieren;

import java.util.List;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import nl.qualero.guhs.entity.GuhClothes;
import nl.qualero.guhs.entity.GuhVariant;
import nl.qualero.guhs.feature.vadsrijk.npc.RijkGuh;

/**
 * Een zittende, onkwetsbare Guh-ruiter zonder AI, die alleen zichtbaar is voor
 * spelers die {@link #zichtbaar} toelaat.
 */
public class RuiterEntity extends RijkGuh {

    /** Welke spelers deze ruiter te zien krijgen (standaard iedereen). */
    public Predicate<ServerPlayer> zichtbaar = p -> true;

    public RuiterEntity(EntityType<? extends TamableAnimal> type, Level level) {
        super(type, level);
    }

    /**
     * Maakt een zittende ruiter met het gegeven uiterlijk, kleren en optionele naam;
     * null als het aanmaken mislukt.
     */
    @Nullable
    public static RuiterEntity maak(ServerLevel level, GuhVariant uiterlijk, List<GuhClothes> stadskleding,
                                    @Nullable Component naam) {
        // create can return null, for example when the entity type is disabled; callers then get
        // null instead of a half-built rider.
        RuiterEntity ruiter = Z8RijdierenRegistry.RUITER.get().create(level, EntitySpawnReason.EVENT);
        if (ruiter == null) {
            return null;
        }
        ruiter.setVariant(uiterlijk);
        for (GuhClothes kledingstuk : stadskleding) {
            ruiter.wear(kledingstuk);
        }
        if (naam != null) {
            ruiter.setCustomName(naam);
            ruiter.setCustomNameVisible(true);
        }
        // Both flags are set: the first keeps the sit order and the second gives the seated pose.
        ruiter.setOrderedToSit(true);
        ruiter.setInSittingPose(true);
        return ruiter;
    }

    /** Geen AI. */
    @Override
    protected void registerGoals() {
        // bewust leeg
    }

    /** Niet interactief. */
    @Override
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    /**
     * Returning false means no damage is ever applied, whatever the source or amount.
     */
    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        return false;
    }

    /**
     * This is kept alongside hurtServer so that checks made before damage also see the rider as
     * untouchable.
     */
    @Override
    public boolean isInvulnerableTo(ServerLevel level, DamageSource source) {
        return true;
    }

    /** Alleen zichtbaar voor spelers die {@link #zichtbaar} toelaat. */
    @Override
    public boolean broadcastToPlayer(ServerPlayer player) {
        // The normal tracking rules still apply first; the predicate can only narrow who sees the
        // rider, never widen it.
        return super.broadcastToPlayer(player) && zichtbaar.test(player);
    }

    /** Laat zich niet wegduwen. */
    @Override
    public boolean isPushable() {
        return false;
    }

    /** Verdwijnt nooit vanzelf. */
    @Override
    public void checkDespawn() {
        // bewust leeg
    }
}
