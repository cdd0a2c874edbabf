/*
 * A water boss that swims inside a zone of the sea and picks its attacks itself instead of using
 * AI goals. Each vecht call lowers the cooldowns, moves the boss with zwem, and then does one of
 * two things: it runs grotjeTick while the boss is in the grotto, or it resolves the pending
 * action once actieT runs out. kiesAanval starts at most one attack per call, in the priority
 * order aaien, golf, mokwolk, slurfspuit, and start records it in actie. opFase sends the boss
 * into the grotto at phase 2 and brings it out at phase 3. doelKapot, called from each polyp,
 * brings it out earlier once the polyp list is empty.
 */
package nl.qualero.guhs.feature.vadsrijk.zone4.bazen;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.zone3.bazen.Z3Doel;

/**
 * De Zeeslurf: zeebaas van zone 4 die zwemmend vecht.
 *
 *   1. Slurfspuit: een baan vanaf de baas richting het doel, met telegraaf en windup.
 *   2. Mokwolk: wolken op spelers die duisternis geven.
 *   3. Grotje (fase 2): de baas duikt onder en is immuun tot de drie poliepen kapot zijn;
 *      bij de poliepen krijgen spelers lucht en wat heling, een zuigstroom trekt zwemmers
 *      naar het grotje.
 *   4. Golfslag en samen aaien (fase 3).
 *
 * Na de plof is de baas blij.
 */
public class Zeeslurf extends Z4Baas {

    /**
     * Set in opPlof; blij() also reports true whenever geplofd() holds, so clients and server
     * agree on the happy state after the plof.
     */
    private static final EntityDataAccessor<Boolean> BLIJ =
            SynchedEntityData.defineId(Zeeslurf.class, EntityDataSerializers.BOOLEAN);
    /** true terwijl de boss in de poliepengrot onder water zit. */
    private static final EntityDataAccessor<Boolean> ONDER =
            SynchedEntityData.defineId(Zeeslurf.class, EntityDataSerializers.BOOLEAN);

    /**
     * GEEN means idle; bezig, immuun and kiesAanval all test against it, so an action must be
     * reset to GEEN or the boss never picks again.
     */
    private enum Actie { GEEN, SPUIT, WOLK, GROTJE, HAPT, GOLF, AAIEN }

    private Actie actie = Actie.GEEN;
    private int actieT;
    /**
     * Cooldowns are lowered once per vecht call and tested with <= 0, so they may go negative. The
     * start values delay the first spuit by 40 calls and the first wolk by 100. bubbelT starts at
     * 0, so the first grotjeTick draws the bubble circles at once.
     */
    private int spuitCd = 40, wolkCd = 100, golfCd = 60, aaiCd = 200, zuigT = 120, bubbelT;
    private int verdoofdT;
    /**
     * Raised by verdoofd and cleared when verdoofdT reaches zero; schadeFactor turns it into a
     * 1.25 damage factor.
     */
    private boolean extraSchade;
    /** Eindpunt van de slurfspuit, vastgelegd bij de telegraaf. */
    private @Nullable Vec3 spuitNaar;
    /**
     * Polyps are kept by UUID and looked up with getEntity, so entries whose entity is gone are
     * skipped.
     */
    private final java.util.List<java.util.UUID> polypen = new java.util.ArrayList<>();
    /**
     * Counts every polyp broken through doelKapot; nothing in this class resets it.
     */
    public int polypenKapot;

    public Zeeslurf(EntityType<? extends Monster> t, Level l) {
        super(t, l);
        // Together with the isNoGravity override, the boss floats and all its vertical motion
        // comes from zwem.
        setNoGravity(true);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder b) {
        super.defineSynchedData(b);
        b.define(BLIJ, false);
        b.define(ONDER, false);
    }

    public boolean blij() { return entityData.get(BLIJ) || geplofd(); }
    public boolean inGrotje() { return entityData.get(ONDER); }

    @Override public String baasId() { return "zeeslurf"; }
    @Override protected String[] actieAnimaties() {
        return new String[]{"spuit", "wolk", "duik", "golf", "giechel"};
    }
    /**
     * Example: level 10 gives 7000 + 2600 = 9600 hp and a klap of 18 + 22 = 40.
     */
    @Override protected double hp(int l) { return 7000 + 260 * l; }
    @Override protected double klap(int l) { return 18 + 2.2 * l; }
    @Override public int xp() { return nl.qualero.guhs.feature.vadsrijk.zone3.systemen.Z3Xp.baas(mobLevel()); }
    @Override public nl.qualero.guhs.feature.vadsrijk.kern.Element standaardElement() {
        return nl.qualero.guhs.feature.vadsrijk.kern.Element.WATER;
    }
    /**
     * Two thresholds; opFase receives phase numbers 2 and 3.
     */
    @Override protected double[] fases() { return new double[]{0.66, 0.33}; }
    /**
     * Left empty because zwem and kiesAanval drive all movement and attacks.
     */
    @Override protected void registerGoals() { /* de eigen tick stuurt */ }
    @Override public boolean isNoGravity() { return true; }
    @Override protected double bereik() { return 999; }

    /**
     * A stun counts as busy, so no attack is chosen while verdoofdT is above zero.
     */
    @Override
    protected boolean bezig() { return actie != Actie.GEEN || verdoofdT > 0; }

    /**
     * Immune only during GROTJE, so the boss takes no damage until every polyp is broken or phase
     * 3 forces it up.
     */
    @Override
    protected boolean immuun() { return actie == Actie.GROTJE; }
    @Override
    protected String immuunKey() { return "vadsrijk.z4bazen.zeeslurf.immuun"; }
    @Override
    protected double schadeFactor(@Nullable LivingEntity bron) { return extraSchade ? 1.25 : 1.0; }
    @Override
    protected int plofDuur() { return 200; }

    @Override
    protected void bijt(ServerLevel sl, ServerPlayer d) {
        // Reach grows with the hitbox: a width of 4 gives 2 + 2.5 = 4.5 blocks.
        if (distanceTo(d) < getBbWidth() / 2 + 2.5) {
            speel("spuit");
            raak(d, 1.0, "slurfklap");
        }
    }

    /** Start een actie met een vaste duur en zet de rust erachter. */
    private void start(Actie a, int duur) {
        this.actie = a;
        this.actieT = duur;
        this.rustT = duur + 20;
    }

    @Override
    protected void opFase(int fase) {
        if (!(level() instanceof ServerLevel sl)) return;
        if (fase == 2) {
            kaart("vadsrijk.z4bazen.zeeslurf.fase2", 0xA040FF);
            spreek("vadsrijk.z4bazen.zeeslurf.zeg.grotje");
            grotjeIn(sl);
        } else if (fase == 3) {
            // Reaching phase 3 with polyps still alive ends the grotto by force, which discards
            // those polyps.
            if (actie == Actie.GROTJE) grotjeUit(sl);
            kaart("vadsrijk.z4bazen.zeeslurf.fase3", 0xFF5FC8);
            spreek("vadsrijk.z4bazen.zeeslurf.zeg.golf");
        }
    }

    @Override
    protected void kiesAanval(ServerLevel sl, List<ServerPlayer> m) {
        // Only an idle, unstunned boss with players present picks an attack.
        if (m.isEmpty() || actie != Actie.GEEN || verdoofdT > 0) return;
        ServerPlayer d = iemandOpAfstand() ? afstandsDoel() : zDoel();
        // With no ranged or zone target, a random player from m becomes the target.
        if (d == null) d = m.get(getRandom().nextInt(m.size()));

        if (fase() >= 3 && aaiCd <= 0 && m.size() >= 1) {
            // The stack spot is the boss position shifted by -3 to 3 blocks in x and z, with y
            // capped at the sea surface.
            Vec3 plek = new Vec3(getX() + getRandom().nextInt(7) - 3,
                    Math.min(getY() + 1.0, zee()), getZ() + getRandom().nextInt(7) - 3);
            start(Actie.AAIEN, tg(60));
            aaiCd = 500;
            zeg("vadsrijk.z4bazen.zeeslurf.aaien", net.minecraft.ChatFormatting.YELLOW);
            nl.qualero.guhs.feature.vadsrijk.zone4.wezens.Z4Vfx.cast(this, "samen_aaien",
                    tg(60));
            // AAIEN ends only here. A successful stack stuns the boss for 80 ticks, which also
            // turns on extraSchade.
            stapel(plek, 3.0, 60, 0.4, 0.15, 2, "samen_aaien", ok -> {
                actie = Actie.GEEN;
                if (ok) verdoofd(sl, 80, "vadsrijk.z4bazen.zeeslurf.giechel");
            });
            laatsteAanval = "aaien";
            return;
        }
        if (fase() >= 3 && golfCd <= 0) {
            // The warning circle sits on the surface above the boss, with radius 9, the same
            // radius vecht uses for hits.
            Telegraaf(sl, position().with(net.minecraft.core.Direction.Axis.Y, zee()), 9.0, tg(28), 0xFF2A2A);
            start(Actie.GOLF, tg(28));
            nl.qualero.guhs.feature.vadsrijk.zone4.wezens.Z4Vfx.cast(this, "golfslag", tg(28));
            nl.qualero.guhs.feature.vadsrijk.zone4.wezens.Z4Vfx.windup(this, tg(28));
            golfCd = 200;
            speel("golf");
            zeg("vadsrijk.z4bazen.zeeslurf.golf", net.minecraft.ChatFormatting.RED);
            laatsteAanval = "golf";
            return;
        }
        // Even when the cooldown is ready, a cloud comes only on a 1-in-3 roll.
        if (wolkCd <= 0 && getRandom().nextInt(3) == 0) {
            // Two or three clouds: one player still gets 2 and five players get 3. Targets are
            // drawn with repeats, so two clouds can land on the same player.
            int n = Math.min(3, Math.max(2, m.size()));
            for (int i = 0; i < n; i++) {
                ServerPlayer p = m.get(getRandom().nextInt(m.size()));
                Vec3 plek = voetVan(p);
                inslag(plek, 3.0, 24, 0.12, "mokwolk", null, new net.minecraft.core.particles.DustParticleOptions(0x6A6878, 2.2f));
                // One tick after the marker ends, darkness goes to whoever stands in the captured
                // circle then. Players who walked out are spared.
                later(tg(24) + 1, () -> {
                    for (ServerPlayer q : inCirkel(plek, 3.0)) {
                        q.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 60, 0, false, false));
                    }
                });
            }
            start(Actie.WOLK, tg(24));
            wolkCd = 160;
            speel("wolk");
            laatsteAanval = "mokwolk";
            return;
        }
        if (spuitCd <= 0) {
            // de TELEGRAAF kondigt de AL-VASTE baan aan (gedetecteerd bij de start)
            Vec3 van = new Vec3(getX(), d.getY(), getZ());
            Vec3 r = d.position().subtract(van).multiply(1, 0, 1);
            // A target straight above or below gives no horizontal direction, so +Z is used.
            r = r.lengthSqr() < 0.01 ? new Vec3(0, 0, 1) : r.normalize();
            // The lane is at least 12 long, otherwise the distance plus 4: a target 5 blocks away
            // gives 12, one 20 away gives 24.
            spuitNaar = van.add(r.scale(Math.max(12, d.position().distanceTo(van) + 4)));
            nl.qualero.guhs.feature.vadsrijk.zone4.wezens.Z4Vfx.lijn(sl, van, spuitNaar, 2.5, tg(20), 0xFF2A2A);
            start(Actie.SPUIT, tg(20));
            nl.qualero.guhs.feature.vadsrijk.zone4.wezens.Z4Vfx.windup(this, tg(20));
            spuitCd = fase() >= 3 ? 70 : 90;
            speel("spuit");
            laatsteAanval = "slurfspuit";
            return;
        }
        // With nothing ready, rustT is set to 10, a short wait before the next try.
        rustT = 10;
    }

    /** TELEGRAAF: tekent een waarschuwingscirkel. */
    private void Telegraaf(ServerLevel sl, Vec3 c, double r, int ticks, int kleur) {
        nl.qualero.guhs.feature.vadsrijk.zone4.wezens.Z4Vfx.cirkel(sl, c, r, ticks, kleur);
    }

    /**
     * The stun and the 1.25 damage factor start together. vecht ends both when the counter hits
     * zero, and zwem holds the boss in place meanwhile.
     */
    private void verdoofd(ServerLevel sl, int ticks, String zegKey) {
        this.verdoofdT = ticks;
        this.extraSchade = true;
        speel("giechel");
        zeg(zegKey, net.minecraft.ChatFormatting.LIGHT_PURPLE);
        sl.playSound(null, blockPosition(), SoundEvents.DOLPHIN_PLAY,
                SoundSource.HOSTILE, 3f, 0.6f);
    }

    /** Duikt de boss het grotje in en roept de poliepen op. */
    private void grotjeIn(ServerLevel sl) {
        start(Actie.GROTJE, 99999); // GROTJE tot de poliepen allemaal weg zijn
        entityData.set(ONDER, true);
        speel("duik");
        // Clearing first keeps stale UUIDs from an earlier grotto out of the list.
        polypen.clear();
        Vec3 g = grotje();
        for (int i = 0; i < 3; i++) {
            // Three spots 5 blocks around the grotto, at 0.4 rad and then every 2π/3. Each spot's
            // y is dropped to the seabed by bodem.
            double hoek = 2 * Math.PI * i / 3 + 0.4;
            Vec3 plek = g.add(Math.cos(hoek) * 5, 0, Math.sin(hoek) * 5);
            plek = new Vec3(plek.x, bodem(sl, plek), plek.z);
            var e = Z4BazenRegistry.POLIEP.get().create(sl, net.minecraft.world.entity.EntitySpawnReason.MOB_SUMMONED);
            // Only a created entity that is a Z3Doel is spawned and tracked; it gets the boss, its
            // index, 5% of maxVadsZonderZone() and its spot.
            if (e instanceof Z3Doel poliep) {
                poliep.koppel(this, i, maxVadsZonderZone() * 0.05, plek);
                sl.addFreshEntity(poliep);
                polypen.add(poliep.getUUID());
            }
        }
        zeg("vadsrijk.z4bazen.zeeslurf.duik", net.minecraft.ChatFormatting.AQUA);
    }

    /** Komt boven uit het grotje en is even verdoofd. */
    private void grotjeUit(ServerLevel sl) {
        // Any polyps still alive are discarded here, for the phase-3 path. The 100-tick stun and
        // rustT of 100 then give players a window to attack.
        actie = Actie.GEEN;
        entityData.set(ONDER, false);
        for (var id : polypen) {
            if (sl.getEntity(id) instanceof Z3Doel poliep) poliep.discard();
        }
        polypen.clear();
        nl.qualero.guhs.feature.vadsrijk.zone4.wezens.Z4Vfx.plons(sl, position().add(0, 2, 0), 3.0);
        verdoofd(sl, 100, "vadsrijk.z4bazen.zeeslurf.adem");
        rustT = 100;
    }

    /** Gecachet zee-niveau, gevonden via het water boven het midden. */
    private double zeeY = Double.NaN;

    public double zee() {
        // het wateroppervlak wordt gedetecteerd en gecachet, met een vaste terugval
        if (Double.isNaN(zeeY) && level() instanceof ServerLevel sl) {
            Vec3 m = zMidden();
            BlockPos.MutableBlockPos b = new BlockPos.MutableBlockPos();
            // Scans from 16 above the zone midpoint down to 30 below it and takes the first block
            // with any fluid as the surface.
            for (int y = Mth.floor(m.y) + 16; y > m.y - 30; y--) {
                b.set(Mth.floor(m.x), y, Mth.floor(m.z));
                if (!sl.getFluidState(b).isEmpty()) { zeeY = y; break; }
            }
            // Without fluid, the surface is placed at the midpoint shifted by 62 minus the
            // constant centre's y.
            if (Double.isNaN(zeeY)) zeeY = m.y + (62 - Z4BazenPlekken.ZEESLURF_CENTRUM.getY());
        }
        // Off the server nothing is cached, so 62 is returned.
        return Double.isNaN(zeeY) ? 62 : zeeY;
    }

    /** De plek van het grotje, relatief aan het midden van de zone. */
    public Vec3 grotje() {
        // The grotto keeps its fixed offset from the centre constant but is applied to zMidden, so
        // it follows the live zone midpoint.
        BlockPos o = Z4BazenPlekken.ZEESLURF_GROTJE.subtract(Z4BazenPlekken.ZEESLURF_CENTRUM);
        return zMidden().add(o.getX(), o.getY(), o.getZ());
    }

    private double bodem(ServerLevel sl, Vec3 v) {
        var m = new BlockPos.MutableBlockPos();
        // Walks down from the surface for up to 32 blocks and returns the first y whose block
        // below has a collision shape, a standing height. If none is found, the input y is
        // returned.
        for (int y = (int) zee(); y > zee() - 32; y--) {
            m.set(Mth.floor(v.x), y - 1, Mth.floor(v.z));
            if (!sl.getBlockState(m).getCollisionShape(sl, m).isEmpty()) return y;
        }
        return v.y;
    }

    /** Een poliep kapot; valt de laatste, dan komt de baas boven. */
    @Override
    public void doelKapot(Z3Doel poliep, @Nullable LivingEntity bron) {
        if (!(level() instanceof ServerLevel sl)) return;
        // The count rises before the checks below, so every call counts, whatever state the boss
        // is in.
        polypenKapot++;
        nl.qualero.guhs.feature.vadsrijk.zone4.wezens.Z4Vfx.feest(sl, poliep.position().add(0, 0.5, 0), 1.2);
        sl.playSound(null, poliep.blockPosition(), SoundEvents.BUBBLE_COLUMN_BUBBLE_POP,
                SoundSource.HOSTILE, 2f, 1.2f);
        poliep.discard();
        polypen.remove(poliep.getUUID());
        int over = polypen.size();
        zeg("vadsrijk.z4bazen.zeeslurf.poliep", net.minecraft.ChatFormatting.LIGHT_PURPLE, over);
        // The boss surfaces only when no polyp is left and it is still in GROTJE; after phase 3
        // the list is already empty.
        if (over == 0 && actie == Actie.GROTJE) grotjeUit(sl);
    }

    @Override
    protected void vecht(ServerLevel sl, List<ServerPlayer> m) {
        // Cooldowns keep running in the grotto and during stuns, so attacks can be ready the
        // moment the boss surfaces.
        spuitCd--;
        wolkCd--;
        golfCd--;
        aaiCd--;
        // extraSchade is cleared exactly when the counter passes from 1 to 0.
        if (verdoofdT > 0 && --verdoofdT == 0) extraSchade = false;
        // Movement runs before the action logic on every call, grotto included.
        zwem(sl);

        // ── in het grotje: poliepen en zuigstroom ──
        if (actie == Actie.GROTJE) {
            grotjeTick(sl, m);
            return;
        }

        // ── de actie slaat toe na de windup ──
        if (actie != Actie.GEEN && --actieT <= 0) {
            switch (actie) {
                case SPUIT -> {
                    // spuitNaar is set in kiesAanval before any SPUIT starts; the start is rebuilt
                    // at the lane's height above the boss's current spot.
                    Vec3 van = new Vec3(getX(), spuitNaar.y, getZ());
                    nl.qualero.guhs.feature.vadsrijk.zone4.wezens.Z4Vfx.wind(sl, van, spuitNaar);
                    sl.sendParticles(ParticleTypes.SPLASH, spuitNaar.x, spuitNaar.y + 0.5, spuitNaar.z,
                            40, 1.0, 0.3, 1.0, 0.2);
                    sl.playSound(null, blockPosition(), SoundEvents.ELDER_GUARDIAN_AMBIENT,
                            SoundSource.HOSTILE, 2f, 1.6f);
                    for (ServerPlayer p : m) {
                        // A hit needs the player within half the 2.5 width of the lane (1.25
                        // blocks) and within 4 blocks of the lane height.
                        if (inBaan(p.position(), van, spuitNaar, 2.5)
                                && Math.abs(p.getY() - spuitNaar.y) < 4) {
                            mech(p, 0.18, "slurfspuit");
                            duw(p, van, 1.0);
                        }
                    }
                }
                case GOLF -> {
                    nl.qualero.guhs.feature.vadsrijk.zone4.wezens.Z4Vfx.plons(sl, position().with(net.minecraft.core.Direction.Axis.Y,
                            zee() + 0.5), 5.0);
                    sl.playSound(null, blockPosition(), SoundEvents.GENERIC_SPLASH, SoundSource.HOSTILE, 3f, 0.5f);
                    nl.qualero.guhs.feature.vadsrijk.zone4.wezens.Z4Vfx.treffer(this, position().with(net.minecraft.core.Direction.Axis.Y, zee() + 1), 9.0, 0xFF2A2A);
                    for (ServerPlayer p : m) {
                        double dx = p.getX() - getX(), dz = p.getZ() - getZ();
                        // 81 is 9 squared, the telegraph radius; players more than 3 blocks below
                        // the surface are spared.
                        if (dx * dx + dz * dz <= 81 && p.getY() > zee() - 3) {
                            mech(p, 0.2, "golfslag");
                            duw(p, position(), 1.2);
                        }
                    }
                }
                // WOLK does nothing here; the scheduled clouds deliver its effect, and this only
                // frees the boss.
                default -> { /* WOLK werkt via de geplande wolken */ }
            }
            // AAIEN eindigt pas via de stapel-callback
            if (actie != Actie.AAIEN) actie = Actie.GEEN;
        }
    }

    /** In het grotje: bij de poliepen geven bellen lucht en heling, en elke 120 ticks
     *  trekt een zuigstroom zwemmers naar het grotje. */
    private void grotjeTick(ServerLevel sl, List<ServerPlayer> m) {
        // Every 80 calls the bubble circles are drawn again, each lasting 80 ticks, so the marks
        // stay on screen.
        if (--bubbelT <= 0) {
            bubbelT = 80;
            // markeer de bellenplek bij elke poliep
            for (var id : polypen) {
                if (sl.getEntity(id) instanceof Z3Doel poliep) {
                    // The bubble spot sits 2.2 blocks in +x from each polyp; the same offset is
                    // used below.
                    Vec3 b = poliep.position().add(2.2, 0, 0);
                    nl.qualero.guhs.feature.vadsrijk.zone4.wezens.Z4Vfx.cirkel(sl, b, 1.8, 80, 0xFF5FC8);
                }
            }
        }
        // elke 5 ticks: bij de bellen krijgt een speler volle lucht, elke 20 ticks ook wat heling
        if (tickCount % 5 == 0) {
            for (var id : polypen) {
                if (sl.getEntity(id) instanceof Z3Doel poliep) {
                    Vec3 b = poliep.position().add(2.2, 0, 0);
                    sl.sendParticles(ParticleTypes.BUBBLE_COLUMN_UP, b.x, b.y + 0.5, b.z,
                            6, 0.6, 0.6, 0.6, 0.05);
                    for (ServerPlayer p : m) {
                        if (p.position().distanceTo(b) < 2.4) {
                            p.setAirSupply(p.getMaxAirSupply());
                            if (tickCount % 20 == 0) heelSpeler(p, 0.03);
                        }
                    }
                }
            }
        }
        // Every 120 calls a 20-tick circle warns, and the pull follows 20 ticks later toward the
        // grotto point captured now.
        if (--zuigT <= 0) {
            zuigT = 120;
            Vec3 g = grotje();
            nl.qualero.guhs.feature.vadsrijk.zone4.wezens.Z4Vfx.cirkel(sl, g, 6.0, 20, 0xA040FF);
            later(20, () -> {
                // The pull reaches every fighter in water within 16 blocks, not only the list
                // passed in; vertical pull is weaker (0.3 against 0.5).
                for (ServerPlayer p : strijders()) {
                    if (p.isInWater() && p.position().distanceTo(g) < 16) {
                        Vec3 r = g.subtract(p.position()).normalize();
                        p.push(r.x * 0.5, r.y * 0.3, r.z * 0.5);
                        // hurtMarked makes the server send the new velocity to the player's
                        // client; without it the push may not show.
                        p.hurtMarked = true;
                        // dicht bij het grotje doet de stroom ook schade
                        if (p.position().distanceTo(g) < 3.5) mech(p, 0.08, "zuigstroom");
                    }
                }
                sl.playSound(null, g.x, g.y, g.z, SoundEvents.CONDUIT_AMBIENT,
                        SoundSource.HOSTILE, 2f, 0.6f);
            });
        }
    }

    /** Heelt een speler met een deel van zijn max vads en toont een tekst. */
    private void heelSpeler(ServerPlayer p, double chunk) {
        // The amount is a fraction of the player's max vads: 0.03 gives 3%.
        nl.qualero.guhs.feature.vadsrijk.kern.Schade.heal(null, p,
                nl.qualero.guhs.feature.vadsrijk.kern.Spelers.maxVads(p) * chunk);
        if (p.level() instanceof ServerLevel sl) {
            nl.qualero.guhs.feature.vadsrijk.kern.Getallen.tekst(sl, p.getX(), p.getY() + 2.1, p.getZ(),
                    net.minecraft.network.chat.Component.translatable("vadsrijk.z4bazen.zeeslurf.lucht"), 0.6f);
        }
    }

    // ── beweging ──

    private void zwem(ServerLevel sl) {
        ServerPlayer d = zDoel();
        Vec3 doel;
        // In the grotto the boss heads half a block above its centre; stunned or without a target
        // it holds its spot.
        if (actie == Actie.GROTJE) {
            doel = grotje().add(0, 0.5, 0);
        } else if (verdoofdT > 0 || d == null) {
            doel = position();
        } else {
            // naar het doel toe, maar niet erin, iets onder zijn hoogte
            Vec3 naar = d.position().subtract(position()).multiply(1, 0, 1);
            // The goal stops short of the target by half the width plus 1.5, at 1 block below the
            // target's height: a width of 3 stops 3 blocks away. The length check also keeps
            // normalize off a zero vector.
            double stop = getBbWidth() / 2 + 1.5;
            doel = naar.length() < stop ? position()
                    : d.position().subtract(naar.normalize().scale(stop));
            doel = new Vec3(doel.x, d.getY() - 1, doel.z);
        }
        // blijf binnen de straal van de zone
        Vec3 m = zMidden();
        Vec3 r = doel.subtract(m).multiply(1, 0, 1);
        double max = zStraal() - 4;
        // Goals beyond zStraal() - 4 from the midpoint are pulled back onto that circle, keeping
        // their height.
        if (r.length() > max) doel = m.add(r.normalize().scale(max))
                .add(0, doel.y - m.y, 0);
        // tussen bodem en wateroppervlak houden
        double laag = bodem(sl, doel) + 0.3;
        double hoog = zee() - getBbHeight() * 0.5;
        // The ceiling is applied first and the floor last, so the seabed wins if the two cross.
        doel = new Vec3(doel.x, Math.max(laag, Math.min(hoog, doel.y)), doel.z);
        Vec3 v = doel.subtract(position());
        // naar het grotje zwemt ze sneller
        double snel = actie == Actie.GROTJE ? 0.25 : 0.12;
        // Each step is capped at 0.25 toward the grotto and 0.12 otherwise. Half the old velocity
        // is kept for smooth turns.
        Vec3 stap = v.lengthSqr() > snel * snel ? v.normalize().scale(snel) : v;
        setDeltaMovement(getDeltaMovement().scale(0.5).add(stap.scale(0.5)));
        if (stap.horizontalDistanceSqr() > 0.0001) {
            // atan2(-x, z) follows Minecraft's yaw, where facing +Z is 0 degrees; tiny steps keep
            // the old facing.
            float yaw = (float) Math.toDegrees(Math.atan2(-stap.x, stap.z));
            setYRot(yaw);
            setYBodyRot(yaw);
        }
        if (tickCount % 12 == 0) {
            sl.sendParticles(ParticleTypes.BUBBLE, getX(), getY() + getBbHeight() * 0.6,
                    getZ(), 6, getBbWidth() * 0.4, 0.4, getBbWidth() * 0.4, 0.02);
        }
    }

    @Override
    public void remove(net.minecraft.world.entity.Entity.RemovalReason r) {
        if (level() instanceof ServerLevel sl) {
            // Removing the boss for any reason also discards its live polyps, so none are left
            // behind.
            for (var id : polypen) {
                if (sl.getEntity(id) instanceof Z3Doel poliep) poliep.discard();
            }
        }
        super.remove(r);
    }

    // ── plof ──

    @Override
    protected void opPlof() {
        // Both flags are set before super.opPlof, so the boss is shown surfaced and happy from the
        // plof on.
        entityData.set(BLIJ, true);
        entityData.set(ONDER, false);
        super.opPlof();
        if (level() instanceof ServerLevel sl) {
            zegAlle("vadsrijk.z4bazen.zeeslurf.blij", net.minecraft.ChatFormatting.LIGHT_PURPLE);
            sl.playSound(null, blockPosition(), SoundEvents.ALLAY_AMBIENT_WITH_ITEM,
                    SoundSource.NEUTRAL, 3f, 0.6f);
        }
    }

    @Override
    public void tick() {
        super.tick();
        // na de plof: noten en langzaam stijgen
        if (geplofd() && level() instanceof ServerLevel sl && tickCount % 20 == 0) {
            sl.sendParticles(ParticleTypes.NOTE, getX(), getY() + getBbHeight() + 0.5, getZ(),
                    3, 1.2, 0.4, 1.2, 1.0);
            setDeltaMovement(0, 0.02, 0);
        }
    }

    /** Ligt dit punt horizontaal binnen de baan van a naar b met de gegeven breedte? */
    public static boolean inBaan(Vec3 p, Vec3 a, Vec3 b, double breedte) {
        // Projects p onto segment a-b in the horizontal plane. Outside the segment ends, or for a
        // zero-length segment, the answer is false. Example: a = (0,0,0), b = (10,0,0), p =
        // (5,y,1) gives t = 0.5 and a distance of 1, which is inside for width 2.5.
        Vec3 ab = b.subtract(a).multiply(1, 0, 1);
        Vec3 ap = p.subtract(a).multiply(1, 0, 1);
        double l2 = ab.lengthSqr();
        if (l2 < 0.0001) return false;
        double t = ap.dot(ab) / l2;
        if (t < 0 || t > 1) return false;
        return ap.subtract(ab.scale(t)).length() <= breedte / 2;
    }
}
