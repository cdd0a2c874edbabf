/*
 * Runs a boss fight around four telescopes that the boss places at the compass points of its zone.
 * Each telescope has a stand from 0 to 3, and its correct stand comes from juist, indexed by its
 * nummer. Players turn telescopes through doelGebruikt, and when all four are aimed, hart sets the
 * synced HART flag for HART_DUUR ticks. While HART is set, schadeFactor is 2.0 instead of 0.35.
 * vecht counts that timer down; when it runs out, hartUit fires a shockwave and throws the
 * telescopes off again. kiesAanval places the telescopes on its first call and picks wanhoopsgolf
 * from phase 2 or sterrengruis; opPlof sets the BLIJ flag.
 */
package nl.qualero.guhs.feature.vadsrijk.zone6.wezens.baas;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.kern.Element;
import nl.qualero.guhs.feature.vadsrijk.zone3.bazen.Z3Doel;
import nl.qualero.guhs.feature.vadsrijk.zone6.wezens.Z6Vfx;
import nl.qualero.guhs.feature.vadsrijk.zone6.wezens.Z6WezensApi;
import nl.qualero.guhs.feature.vadsrijk.zone6.wezens.Z6WezensRegistry;

/**
 * De Sterrenguh: vier telescopen in de zaal. Staan ze alle vier goed gericht,
 * dan gaat het Hart aan en neemt hij dubbele schade; daarbuiten maar 35%.
 */
public class Sterrenguh extends Z6Baas {

    /**
     * Synced entity flags, so hartAan and blij give the same answer on the client as on the
     * server.
     */
    private static final EntityDataAccessor<Boolean> HART = SynchedEntityData.defineId(
            Sterrenguh.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> BLIJ = SynchedEntityData.defineId(
            Sterrenguh.class, EntityDataSerializers.BOOLEAN);

    /** Hoe lang het Hart aan blijft. */
    public static final int HART_DUUR = 200;

    private int gruisCd = 60;
    private int golfCd = 160;
    /**
     * Ticks left of the Hart; 0 means it is not running.
     */
    private int hartT;
    private final List<UUID> telescopen = new ArrayList<>();
    /**
     * Correct stand for each telescope number. Together with the angle formula in vecht, each
     * correct stand points its telescope toward the middle of the zone.
     */
    private final int[] juist = {2, 3, 0, 1};
    public int harten;

    public Sterrenguh(EntityType<? extends Monster> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder b) {
        super.defineSynchedData(b);
        b.define(HART, false);
        b.define(BLIJ, false);
    }

    public boolean hartAan() { return entityData.get(HART); }
    /**
     * Also true once the boss has been defeated, even if BLIJ was never set.
     */
    public boolean blij() { return entityData.get(BLIJ) || geplofd(); }

    @Override public String baasId() { return "sterrenguh"; }

    @Override
    protected String[] actieAnimaties() {
        return new String[]{"aanval", "strooi", "golf", "hart", "blij"};
    }

    /**
     * At level 10 this gives 13000 + 4200 = 17200 health and 22 + 25 = 47 per hit.
     */
    @Override protected double hp(int level) { return 13000 + 420 * level; }
    @Override protected double klap(int level) { return 22 + 2.5 * level; }
    @Override public Element standaardElement() { return Element.ROZE; }
    /**
     * Two thresholds; opFase uses red only when fase is 3, and purple for any other phase.
     */
    @Override protected double[] fases() { return new double[]{0.6, 0.3}; }

    @Override protected double jaagSnelheid() { return 0.5; }

    /** Tijdens het Hart dubbele schade, daarbuiten 35%. */
    @Override
    protected double schadeFactor(@Nullable LivingEntity bron) {
        // As a multiplier, a hit of 100 becomes 200 while the Hart is on and 35 otherwise.
        return hartAan() ? 2.0 : 0.35;
    }

    @Override protected int plofDuur() { return 240; }

    // --- Zaal ---------------------------------------------------------------------------

    public List<Z3Doel> telescopen() {
        List<Z3Doel> l = new ArrayList<>();
        if (level() instanceof ServerLevel sl)
            for (UUID u : telescopen)
                if (sl.getEntity(u) instanceof Z3Doel d) l.add(d);
        return l;
    }

    /** Telescopen die al op de juiste hemelrichting staan. */
    public int gericht() {
        int n = 0;
        // Counts only telescopes still present in the level, so a missing telescope keeps the
        // count below four and the Hart from starting.
        for (Z3Doel d : telescopen()) if (d.stand() == juist[d.nummer]) n++;
        return n;
    }

    private void zetTelescopen(ServerLevel sl) {
        if (!telescopen.isEmpty()) return;
        // Distance from the middle is the zone radius minus 3, never below 4; a radius of 10 gives
        // 7.
        double r = Math.max(4, zStraal() - 3);
        double[][] o = {{0, -r}, {r, 0}, {0, r}, {-r, 0}};
        for (int i = 0; i < 4; i++) {
            Vec3 v = voetVan(zMidden().add(o[i][0], 0, o[i][1]));
            if (Z6WezensRegistry.TELESCOOP.get().create(sl, EntitySpawnReason.MOB_SUMMONED)
                    instanceof Z3Doel d) {
                d.koppel(this, i, 1000.0, v);
                d.zetRaakbaar(false);
                // Nooit al gericht bij het begin.
                d.zetStand((juist[i] + 1 + getRandom().nextInt(3)) % 4);
                sl.addFreshEntity(d);
                telescopen.add(d.getUUID());
            }
        }
    }

    /** Zet alle kijkers weer op een verkeerde richting. */
    private void scheef() {
        // Uses the same formula as placement, so every telescope ends up on a wrong stand.
        for (Z3Doel d : telescopen())
            d.zetStand((juist[d.nummer] + 1 + getRandom().nextInt(3)) % 4);
    }

    @Override
    public void doelGebruikt(Z3Doel d, ServerPlayer p) {
        if (!(level() instanceof ServerLevel sl) || !telescopen.contains(d.getUUID())) return;
        if (hartAan()) return;                            // tijdens het Hart niet draaien
        // One step per use, wrapping from 3 back to 0, so any telescope needs at most three uses
        // to line up.
        d.zetStand((d.stand() + 1) % 4);
        sl.playSound(null, d.blockPosition(), SoundEvents.SPYGLASS_USE,
                SoundSource.PLAYERS, 1f, 0.8f);
        boolean goed = d.stand() == juist[d.nummer];
        p.sendOverlayMessage(Component.translatable(
                        goed ? "vadsrijk.z6wezens.sg.telescoop_goed" : "vadsrijk.z6wezens.sg.telescoop",
                        gericht())
                .withStyle(goed ? ChatFormatting.GREEN : ChatFormatting.GRAY));
        // Checked after every turn, so the fourth aligned telescope starts the Hart right away.
        if (gericht() >= 4) hart(sl);
    }

    // --- Hart ---------------------------------------------------------------------------

    public void hart(ServerLevel sl) {
        // Calling this again while the Hart is on resets the timer to its full length.
        harten++;
        entityData.set(HART, true);
        hartT = HART_DUUR;
        speel("hart");
        // Stralen van elke telescoop naar de baas.
        for (Z3Doel d : telescopen())
            Z6Vfx.straal(sl, d.position().add(0, 1.6, 0), position().add(0, getBbHeight() * 0.6, 0),
                    0.6, 0xFFF4C0, 200);
        Z6Vfx.zuil(sl, position(), getBbHeight() + 8, 0xFFF4C0, 40);
        kaart("vadsrijk.z6wezens.sg.hart", 0xFFD62A);
        sl.playSound(null, blockPosition(), SoundEvents.BEACON_ACTIVATE, SoundSource.HOSTILE, 2f, 1.2f);
    }

    private void hartUit(ServerLevel sl) {
        // HART is cleared at once, so the damage factor drops back and turning is allowed again
        // during the 24-tick warning; scheef then overwrites any stands set in that window.
        entityData.set(HART, false);
        Vec3 c = voetVan(position());
        // Schokgolf buiten de binnenring van 2.5 blokken.
        Z6Vfx.donut(sl, c, 2.5, zStraal(), tg(24), 0xFF2A2A);
        zeg("vadsrijk.z6wezens.sg.schok", ChatFormatting.RED);
        later(tg(24), () -> {
            Z6Vfx.golf(sl, c, zStraal(), 0xFFF4C0);
            for (ServerPlayer p : strijders()) {
                // Horizontal distance only; a player within 2.5 blocks of the centre, at any
                // height, is not hit.
                double d = Math.sqrt(p.distanceToSqr(c.x, p.getY(), c.z));
                if (d > 2.5) mech(p, 0.15, "sterrenschok");
            }
            scheef();
        });
    }

    // --- Aanval -------------------------------------------------------------------------

    @Override
    protected void opFase(int fase) {
        kaart("vadsrijk.z6wezens.sg.fase" + fase, fase == 3 ? 0xFF2A2A : 0xA040FF);
        praat("sg.wanhoop" + fase);
    }

    @Override
    protected void kiesAanval(ServerLevel sl, List<ServerPlayer> l) {
        zetTelescopen(sl);
        if (l.isEmpty()) return;

        // This wave only happens from phase 2 on; players more than 3 blocks out horizontally are
        // hit.
        if (fase() >= 2 && golfCd <= 0) {
            Vec3 c = voetVan(position());
            Z6Vfx.donut(sl, c, 3, zStraal() + 1, tg(28), 0xFF2A2A);
            Z6Vfx.windup(this, tg(28));
            Z6Vfx.cast(this, "wanhoopsgolf", tg(28));
            later(tg(28), () -> {
                speel("golf");
                Z6Vfx.treffer(this, c, zStraal(), 0xFF2A2A);
                for (ServerPlayer p : strijders())
                    if (Math.sqrt(p.distanceToSqr(c.x, p.getY(), c.z)) > 3)
                        mech(p, 0.25, "wanhoopsgolf");
            });
            golfCd = 320;
            // The rest lasts 20 ticks longer than the windup, so no new attack starts before the
            // wave lands.
            rustT = tg(28) + 20;
            laatsteAanval = "wanhoopsgolf";
            return;
        }
        if (gruisCd <= 0) {
            // Base 3, plus 2 per phase above the first, plus one per fighter. Phase 1 with two
            // players gives 5 strikes; phase 3 with four players gives 3 + 4 + 4 = 11.
            int n = 3 + 2 * (fase() - 1) + l.size();
            speel("strooi");
            for (int i = 0; i < n; i++) {
                // The first strikes land under each fighter, and the rest land at a random angle
                // and distance up to one block inside the zone edge.
                Vec3 v = i < l.size() ? voetVan(l.get(i))
                        : voetVan(ring(zMidden(), getRandom().nextDouble() * (zStraal() - 1),
                                getRandom().nextDouble() * Math.PI * 2));
                inslag(v, 2.2, tg(24), 0.15, "sterrengruis", null,
                        ParticleTypes.END_ROD);
            }
            // Cooldown shrinks with phase: 130 in phase 1 and 90 in phase 3.
            gruisCd = 150 - 20 * fase();
            rustT = 30;
            laatsteAanval = "sterrengruis";
            return;
        }
        rustT = 10;
    }

    @Override
    protected void vecht(ServerLevel sl, List<ServerPlayer> l) {
        gruisCd--;
        golfCd--;
        // Counts down only while the Hart runs, so hartUit fires exactly once when the count
        // reaches 0.
        if (hartT > 0 && --hartT == 0) hartUit(sl);

        // Elke telescoop toont zijn richting; een gerichte straalt naar de baas.
        if (tickCount % 10 == 0)
            for (Z3Doel d : telescopen()) {
                // Stand 0 gives angle −π/2, pointing toward −z, and stand 1 gives 0, pointing
                // toward +x. Telescope 0 sits at −z and its correct stand 2 gives π/2, which
                // points back toward +z and the middle.
                double a = (Math.PI / 2) * d.stand() - Math.PI / 2;
                Vec3 van = d.position().add(0, 1.6, 0);
                boolean goed = d.stand() == juist[d.nummer];
                Vec3 naar = goed ? position().add(0, getBbHeight() * 0.6, 0)
                        : van.add(Math.cos(a) * 5, 0.3, Math.sin(a) * 5);
                // Each beam lasts 10 ticks, matching the redraw interval above.
                Z6Vfx.straal(sl, van, naar, 0.15, goed ? 0xFFC040 : 0x8A8AA0, 10);
            }
    }

    @Override
    public void remove(Entity.RemovalReason reason) {
        if (level() instanceof ServerLevel sl)
            for (UUID u : telescopen)
                if (sl.getEntity(u) instanceof Z3Doel d) d.discard();
        super.remove(reason);
    }

    // --- Verslagen ----------------------------------------------------------------------

    @Override
    protected void naVerslagen(ServerPlayer p) {
        Z6WezensApi.kompas(p);
        var k = new ItemStack(Z6WezensRegistry.STERRENKOMPAS.get());
        // A compass is handed out only if the inventory does not already contain one, and it is
        // dropped at the player if the inventory is full.
        if (!p.getInventory().contains(k)) {
            if (!p.getInventory().add(k)) p.drop(k, false);
            p.sendSystemMessage(Component.translatable("vadsrijk.z6wezens.sg.kompas")
                    .withStyle(ChatFormatting.GOLD));
        }
    }

    // --- Blij ---------------------------------------------------------------------------

    @Override
    protected void opPlof() {
        // Both flags are set before super.opPlof runs, so the Hart effect ends and blij holds from
        // the start of the defeat.
        entityData.set(HART, false);
        entityData.set(BLIJ, true);
        super.opPlof();
        speel("blij");
        zegAlle("vadsrijk.z6wezens.sg.blij", ChatFormatting.LIGHT_PURPLE);
        if (level() instanceof ServerLevel sl) Z6Vfx.zuil(sl, position(), 20, 0xFFF4C0, 120);
    }
}
