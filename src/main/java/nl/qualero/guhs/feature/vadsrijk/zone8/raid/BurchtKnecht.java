/*
 * Spawns and runs a short-lived helper enemy at a raid stop. zet creates it, sets it up and scales
 * it for zero players, places it, sets its home and adds it to the world. It stabs, has no phases
 * and vanishes in smoke after 1800 ticks or once defeated. It is never saved with the world.
 */
package nl.qualero.guhs.feature.vadsrijk.zone8.raid;

import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Burchtknecht: een eenvoudige helper-vijand die bij een halte wordt gezet, prikt en na een tijd verdwijnt.
 */
public class BurchtKnecht extends Z8RaidBaas {

    /**
     * Overwritten by zet.
     */
    int halte = 2;

    public BurchtKnecht(EntityType<? extends Monster> type, Level level) {
        super(type, level);
    }

    @Nullable
    static BurchtKnecht zet(ServerLevel sl, Vec3 v, int halte, int testN) {
        if (Z8RaidRegistry.KNECHT.get().create(sl, EntitySpawnReason.MOB_SUMMONED) instanceof BurchtKnecht k) {
            k.halte = halte;
            k.testN = testN;
            k.stelIn(80, k.standaardElement(), false, Set.of());
            k.schaal(0);
            k.snapTo(v.x, v.y, v.z, 0, 0);
            // Home is the spawn point when testN > 0, otherwise the centre of its stop.
            k.zetThuis(testN > 0 ? v : Vec3.atBottomCenterOf(Z8RaidPlekken.midden(halte)));
            sl.addFreshEntity(k);
            return k;
        }
        return null;
    }

    @Override public String baasId() { return "knecht"; }
    @Override public int halte() { return halte; }
    @Override public boolean echteBaas() { return false; }
    @Override public int baasZone() { return 0; }

    @Override protected double basisHp() { return 4200; }
    @Override protected double basisKlap() { return 95; }
    /**
     * Example: n = 3 gives 0.7 + 0.3 = 1.0.
     */
    @Override protected double hpFactor(int n) { return 0.7 + 0.1 * n; }
    @Override protected double[] fases() { return new double[0]; } // geen fasen
    @Override protected String[] actieAnimaties() { return new String[]{"prik"}; }

    @Override
    protected void kiesAanval(ServerLevel sl, List<ServerPlayer> l) { rustT = 60; }

    @Override
    protected void bijt(ServerLevel sl, ServerPlayer d) {
        anim("prik");
        zRaak(d, 1.0, "knecht_prik");
    }

    @Override
    protected void vecht(ServerLevel sl, List<ServerPlayer> l) {
        // na 1800 ticks verdwijnt hij in rook
        if (tickCount > 1800) { rook(sl, position(), getBbWidth()); discard(); }
    }

    @Override protected boolean vechtZonderStrijders() { return true; }
    /** Geen intro. */
    @Override public void intro(ServerPlayer p, boolean eersteKeer) { }

    @Override
    public void verslagen(@Nullable LivingEntity laatste) {
        // Taken before super.verslagen, so the line and removal happen only on the call that
        // causes the defeat.
        boolean was = geplofd();
        super.verslagen(laatste);
        if (!was && geplofd()) {
            // een op drie kans op een afscheidsregel
            if (level() instanceof ServerLevel sl && getRandom().nextInt(3) == 0)
                spreek("vadsrijk.z8raid.knecht.zeg." + getRandom().nextInt(3));
            discard();
        }
    }

    /** Wordt niet met de wereld opgeslagen. */
    @Override
    public boolean shouldBeSaved() {
        return false;
    }
}
