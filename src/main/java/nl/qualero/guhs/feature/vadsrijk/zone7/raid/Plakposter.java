/*
 * A minor enemy tied by UUID to a Posterwand. Each tick it walks back to that wall and, once
 * within 3.2 blocks, calls plakTerug on it. It discards itself when the wall no longer resolves or
 * is geplofd, and on its own first defeat it reports posterWeg to the wall. It never attacks and
 * is not saved with the world.
 */
package nl.qualero.guhs.feature.vadsrijk.zone7.raid;

import javax.annotation.Nullable;

/**
 * Add van de Posterwand: een losgekomen poster loopt terug naar zijn wand en plakt zich daar weer
 * vast. Verdwijnt zodra de wand weg is.
 */
public class Plakposter extends Z7RaidBaas {

    /** De Posterwand waar hij bij hoort. */
    @Nullable
    java.util.UUID meester;

    public Plakposter(net.minecraft.world.entity.EntityType<? extends net.minecraft.world.entity.monster.Monster> type,
                      net.minecraft.world.level.Level level) {
        super(type, level);
    }

    @Override public String baasId() { return "plakposter"; }
    @Override public int verdieping() { return 1; }
    @Override public boolean echteBaas() { return false; }
    @Override protected double basisHp() { return 2400; }
    @Override protected double basisKlap() { return 60; }
    /** Levenspunten groeien met n. */
    @Override protected double hpFactor(int n) { return 0.7 + 0.1 * n; }
    @Override protected double[] fases() { return new double[0]; }
    @Override protected String[] actieAnimaties() { return new String[]{"klap"}; }

    @Override @Nullable
    public net.minecraft.resources.Identifier muziek() { return null; }

    /** Meteen bezig en vecht ook zonder strijders in de buurt. */
    @Override protected boolean bezig() { return true; }
    @Override protected boolean vechtZonderStrijders() { return true; }

    @Override
    protected void kiesAanval(net.minecraft.server.level.ServerLevel sl,
                              java.util.List<net.minecraft.server.level.ServerPlayer> l) {
        // Picks no attack; it only waits 40 ticks before being asked again.
        rustT = 40;
    }

    /**
     * Resolves the owning wall, or returns null when no id is set, the id does not resolve to a
     * Posterwand, or that wall is geplofd; vecht and verslagen both rely on that null.
     */
    @Nullable
    Posterwand meester(net.minecraft.server.level.ServerLevel sl) {
        return meester != null && sl.getEntity(meester) instanceof Posterwand p && !p.geplofd() ? p : null;
    }

    @Override
    protected void vecht(net.minecraft.server.level.ServerLevel sl,
                         java.util.List<net.minecraft.server.level.ServerPlayer> l) {
        Posterwand m = meester(sl);
        if (m == null) { // zijn wand is verslagen of weg: de poster verdwijnt
            sl.sendParticles(net.minecraft.core.particles.ParticleTypes.WHITE_ASH,
                    getX(), getY() + 1, getZ(), 12, 0.3, 0.5, 0.3, 0.05);
            discard();
            return;
        }
        // Distance is compared squared; while the poster is farther away, its path is recomputed
        // only every 10 ticks.
        if (distanceToSqr(m) < 3.2 * 3.2) m.plakTerug(sl, this);
        else if (tickCount % 10 == 0) getNavigation().moveTo(m, 0.75);
    }

    @Override
    public void verslagen(@Nullable net.minecraft.world.entity.LivingEntity laatste) {
        // geplofd is read before super.verslagen so the follow-up runs only on the defeat that
        // actually changed it.
        boolean was = geplofd();
        super.verslagen(laatste);
        if (!was && geplofd() && level() instanceof net.minecraft.server.level.ServerLevel sl) {
            Posterwand m = meester(sl);
            if (m != null) m.posterWeg(getUUID());
            sl.sendParticles(net.minecraft.core.particles.ParticleTypes.WHITE_ASH,
                    getX(), getY() + 1, getZ(), 30, 0.4, 0.6, 0.4, 0.1);
            discard();
        }
    }

    /**
     * Returning false keeps it out of saved chunk data, so it does not come back after a reload.
     */
    @Override
    public boolean shouldBeSaved() { return false; }
}
