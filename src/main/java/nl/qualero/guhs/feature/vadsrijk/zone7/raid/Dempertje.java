package nl.qualero.guhs.feature.vadsrijk.zone7.raid;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

/**
 * Z7 raid minion on floor 2 (NOT a real boss): "DEMPERTJE". Vanishes in smoke after 1800 ticks
 * and is removed as soon as it goes down.
 */
public class Dempertje extends Z7RaidBaas {
    int vloer = 2;
    @Override protected boolean isMika() { return true; }
    @Override protected double basisHp() { return 3000; }
    @Override protected double basisKlap() { return 90; }
    /**
     * Grows by 0.10 per step of n: n=1 gives 0.8 and n=3 gives 1.0.
     */
    @Override protected double hpFactor(int n) { return 0.7 + 0.10 * n; }
    @Override protected double[] fases() { return new double[0]; }
    @Override protected String[] actieAnimaties() { return new String[]{"mep"}; }
    /**
     * Picks no attack and only sets rustT to 60.
     */
    @Override protected void kiesAanval(ServerLevel sl, List<ServerPlayer> s) { rustT = 60; }
    @Override protected void bijt(ServerLevel sl, ServerPlayer d) { anim("mep"); zRaak(d, 1.0, "demper_mep"); Z7Raid.demp(d, 40); }
    /**
     * After 1800 ticks (90 seconds at 20 ticks per second) it leaves a smoke cloud at its own
     * width and is removed, even mid-fight.
     */
    @Override protected void vecht(ServerLevel sl, List<ServerPlayer> s) { if (tickCount > 1800) { rook(sl, position(), getBbWidth()); discard(); } }

    /** Removed the first time it is defeated, so it does not come back. */
    @Override
    public void verslagen(@Nullable LivingEntity laatste) {
        // Read the state before the super call so only the defeat that first sets it removes the
        // entity, and a later call does nothing extra.
        boolean was = geplofd();
        super.verslagen(laatste);
        if (!was && geplofd()) { discard(); }
    }

    public Dempertje(EntityType<? extends Monster> type, Level level) { super(type, level); }


    @Override public String baasId() { return "dempertje"; }
    @Override public int verdieping() { return vloer; }
    @Override public boolean echteBaas() { return false; }

    /** Dempertje has no boss music. */
    @Override
    @Nullable
    public Identifier muziek() {
        return null;
    }

    /** Never written to the world save. */
    @Override
    public boolean shouldBeSaved() {
        return false;
    }
}
