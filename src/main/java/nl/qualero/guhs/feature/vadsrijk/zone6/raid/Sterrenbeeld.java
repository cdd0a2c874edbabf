/*
 * Runs a three-member raid boss family in which the host kind spawns the other two once, the first
 * time it fights with players present. The host keeps their UUIDs, and each sibling finds the host
 * again through its stored host UUID. When a member drops to its health floor it is flagged out:
 * it becomes immune and sleeps, then reports to the host. If every member still present is out,
 * the host removes the others and takes lethal damage; otherwise the host opens a timed window,
 * counts it down in its own tick, and relights the out members at 40% when it expires. Each kind
 * runs its own attack loop, chosen by entity type in vecht.
 */
package nl.qualero.guhs.feature.vadsrijk.zone6.raid;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.kern.Status;
import nl.qualero.guhs.feature.vadsrijk.kern.Statussen;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.Telegraaf;
import nl.qualero.guhs.feature.vadsrijk.vfx.BaasVfx;
import nl.qualero.guhs.feature.vadsrijk.vfx.Deeltje;
import nl.qualero.guhs.feature.vadsrijk.vfx.Vfx;

/**
 * Drie sterbazen: de host (KNUFFEL) maakt de andere twee aan. Gaan ze allemaal tegelijk
 * uit, dan zijn ze samen opgevrolijkt; gaat er maar een deel uit, dan opent een venster
 * en na afloop daarvan worden de uitgevallen bazen weer aangestoken.
 */
public class Sterrenbeeld extends Z6RaidBaas {

    /**
     * These are the values soort() returns; any entity type other than the two sibling types
     * counts as KNUFFEL.
     */
    public static final int KNUFFEL = 0;  // de host
    public static final int BULTGUH = 1;
    public static final int PLUIS   = 2;  // genezer

    /** Ticks dat het venster open staat. */
    public static final int VENSTER = 20 * 10;

    /**
     * Out flag kept in synced entity data, default false; gaUit sets it and steekAan clears it.
     */
    private static final EntityDataAccessor<Boolean> UIT =
            SynchedEntityData.defineId(Sterrenbeeld.class, EntityDataSerializers.BOOLEAN);

    /**
     * The host's UUID, set only on siblings in maakAnderen; it stays null on the host itself.
     */
    @Nullable
    private UUID meester;
    /**
     * On the host only: sibling UUIDs filled by maakAnderen, read by alle() and remove, cleared
     * when the family finishes together.
     */
    private final List<UUID> anderen = new ArrayList<>();
    /**
     * Guards the spawn of the siblings so it happens once per host.
     */
    private boolean gemaakt;
    /**
     * Set once the whole family went out together; it drops the health floor to zero and lifts
     * immunity and sleep.
     */
    private boolean klaar;
    /**
     * -1 means no window is open; otherwise it holds the ticks since opening, counted only on the
     * host. For example, at 150 of 200 the HUD bar shows 1 - 150/200 = 0.25.
     */
    private int vensterT = -1;

    /**
     * Each cooldown counts down once per attack tick, and its start value is the delay before
     * first use; stormT is -1 outside a storm, otherwise the ticks since the storm was scheduled.
     */
    private int klemCd = 120, brulCd = 300, stormCd = 100, stormT = -1;
    /**
     * Ticks Bultguh stays grounded after a storm; while above zero it neither floats nor attacks.
     */
    private int rustGrond;
    private int liedCd = 200, healCd = 80;
    @Nullable private Vec3 stormVan, stormNaar;
    /**
     * Number of times the window expired and the family was relit; it only grows on the host.
     */
    public int aangestoken;

    public Sterrenbeeld(EntityType<? extends Monster> t, Level l) {
        super(t, l);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder b) {
        super.defineSynchedData(b);
        b.define(UIT, false);
    }

    /**
     * The kind follows from the registered entity type, not from stored data.
     */
    public int soort() {
        if (getType() == Z6RaidRegistry.STER_BULTGUH.get()) return BULTGUH;
        if (getType() == Z6RaidRegistry.STER_PLUIS.get()) return PLUIS;
        return KNUFFEL;
    }

    public boolean uit() {
        return entityData.get(UIT);
    }

    @Override
    public boolean echteBaas() {
        return soort() == KNUFFEL;
    }

    @Override
    public String baasId() {
        // Also forms the translation key suffix used by eenUit and hudExtra.
        return switch (soort()) {
            case BULTGUH -> "ster_bultguh";
            case PLUIS -> "ster_pluis";
            default -> "sterrenbeelden";
        };
    }

    @Override
    public int verdieping() {
        return 3;
    }

    @Override
    protected double basisHp() {
        return switch (soort()) {
            case BULTGUH -> 12000.0;
            case PLUIS -> 9000.0;
            default -> 15000.0;
        };
    }

    @Override
    protected double basisKlap() {
        return soort() == KNUFFEL ? 210.0 : 150.0;
    }

    @Override
    protected double[] fases() {
        // No phase thresholds for this boss.
        return new double[0];
    }

    @Override
    protected String[] actieAnimaties() {
        return new String[]{"klem", "brul", "storm", "lied", "uit"};
    }

    @Override
    public boolean isNoGravity() {
        // Bultguh zweeft, behalve als hij uit is of na een storm aan de grond rust.
        return (soort() == BULTGUH && rustGrond <= 0 && !uit()) || super.isNoGravity();
    }

    /** De vloer ligt op 0.05% tot ze samen opgevrolijkt zijn. */
    @Override
    protected double vadsVloer() {
        // With 15000 max health the floor is 7.5; krijgSchade counts health at or below 7.5 + 0.5
        // = 8 as out. Once klaar, the floor is 0 so the final hit can finish the boss.
        return klaar ? 0.0 : 0.0005;
    }

    @Override
    protected boolean immuun() {
        // Een uitgevallen baas neemt geen schade meer tot ze samen klaar zijn.
        return uit() && !klaar;
    }

    @Override
    protected String immuunKey() {
        return "vadsrijk.z6raid.sterrenbeelden.uit_al";
    }

    @Override
    protected boolean slaapt() {
        // Same condition as immuun: an out member stays inactive until the family is finished.
        return uit() && !klaar;
    }

    /** Bezig tijdens de storm en terwijl Pluis afstand houdt. */
    @Override
    protected boolean bezig() {
        return super.bezig() || stormT >= 0
                || (soort() == PLUIS && afstandHouden());
    }

    /** Rustig tot het venster open gaat, dan het tweede nummer. */
    @Override
    public Identifier muziek() {
        // Track 1 plays before any window opens, and track 2 while one is open.
        return Z6RaidMuziek.id("sterrenbeelden", vensterT >= 0 ? 2 : 1);
    }

    /* ===== De familie: maak de andere twee aan. ===== */

    private void maakAnderen(ServerLevel sl) {
        // Set before the loop, so a failed create is never retried and the family may end up with
        // fewer than three members.
        gemaakt = true; // maar één keer aanmaken
        for (EntityType<?> t : List.of(Z6RaidRegistry.STER_BULTGUH.get(), Z6RaidRegistry.STER_PLUIS.get())) {
            Sterrenbeeld m = (Sterrenbeeld) t.create(sl, EntitySpawnReason.MOB_SUMMONED);
            if (m == null) continue;
            // Random angle on a circle of radius 8 around the arena centre; at angle 0 the offset
            // is (8, 0, 0), or (8, 2, 0) for Bultguh.
            double a = getRandom().nextDouble() * Math.PI * 2;
            Vec3 pos = zMidden().add(Math.cos(a) * 8, t == Z6RaidRegistry.STER_BULTGUH.get() ? 2 : 0, Math.sin(a) * 8);
            // The host link and the copied settings let the sibling find its host and match its
            // level and element.
            m.meester = this.getUUID();
            m.testN = this.testN;
            m.testFilter = this.testFilter;
            m.stelIn(mobLevel(), element(), false, Set.of());
            m.snapTo(pos.x, pos.y, pos.z, 0, 0);
            m.zetThuis(zMidden());
            m.schaal(0);
            sl.addFreshEntity(m);
            // Only the UUID is kept, so every lookup goes back through the level.
            anderen.add(m.getUUID());
        }
    }

    /** Heel de familie die nog in de wereld is, met de hoofdbaas voorop. */
    public List<Sterrenbeeld> alle() {
        // The result is empty on the client or when no host can be found, so callers then do
        // nothing.
        List<Sterrenbeeld> uit = new ArrayList<>();
        Sterrenbeeld h = hoofd();
        if (h == null || !(level() instanceof ServerLevel sl)) return uit;
        uit.add(h);
        for (UUID u : h.anderen) {
            // Siblings that are missing or removed are skipped, so the list can shrink, and the
            // all-out check in eenUit compares against this smaller count.
            if (sl.getEntity(u) instanceof Sterrenbeeld s && !s.isRemoved()) uit.add(s);
        }
        return uit;
    }

    /** De hoofdbaas van deze familie, of null als die er niet meer is. */
    @Nullable
    public Sterrenbeeld hoofd() {
        // The host answers itself; a sibling resolves its stored host UUID and gets null once the
        // host is gone.
        if (soort() == KNUFFEL) return this;
        if (meester != null && level() instanceof ServerLevel sl
                && sl.getEntity(meester) instanceof Sterrenbeeld m && !m.isRemoved()) {
            return m;
        }
        return null;
    }

    @Override
    public void krijgSchade(double s, @Nullable LivingEntity bron) {
        super.krijgSchade(s, bron);
        // Out when health <= max * floor + 0.5; for Pluis that is 9000 * 0.0005 + 0.5 = 5. Members
        // that are already out, or a finished family, are ignored.
        if (klaar || uit() || vads() > maxVads() * vadsVloer() + 0.5) return;
        if (level() instanceof ServerLevel sl) gaUit(sl);
    }

    public void gaUit(ServerLevel sl) {
        // The flag is set before the host counts, so eenUit already sees this member as out.
        entityData.set(UIT, true);
        stormT = -1;
        // Drops a floating Bultguh to the ground.
        setNoGravity(false);
        anim("uit");
        Vfx.deeltjes(sl, Deeltje.STER, position().add(0, getBbHeight() / 2, 0), 40,
                0xFFD86A, getBbWidth(), 0.1);
        Vfx.zuil(sl, position(), 5, 0xE8F0FF, 200);
        sl.playSound(null, blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.HOSTILE, 2f, 1.6f);
        Sterrenbeeld h = hoofd();
        // Without a host nothing is counted and no window opens.
        if (h == null) return;
        h.eenUit(sl, this);
    }

    private void eenUit(ServerLevel sl, Sterrenbeeld wie) {
        List<Sterrenbeeld> alle = alle();
        // With three present, two out opens the window and three out finishes the fight; if a
        // sibling is gone, two present and both out is already enough.
        long uit = alle.stream().filter(Sterrenbeeld::uit).count();
        if (uit >= alle.size()) {
            samenOpgevrolijkt(sl, alle);
            return;
        }
        // Only the first member to go out opens the window; later ones do not restart it.
        if (vensterT < 0) {
            vensterT = 0;
            kaartAlle("vadsrijk.z6raid.sterrenbeelden.venster", 0xFFD86A);
        }
        zeg("vadsrijk.z6raid.sterrenbeelden.een_uit", ChatFormatting.GOLD,
                Component.translatable("vadsrijk.z6raid." + wie.baasId()), uit, alle.size());
    }

    /** Allemaal tegelijk uit: de anderen verdwijnen en de hoofdbaas valt. */
    private void samenOpgevrolijkt(ServerLevel sl, List<Sterrenbeeld> alle) {
        // Clears the window so tick() stops counting toward steekAan.
        vensterT = -1;
        for (Sterrenbeeld s : alle) {
            // The host skips itself. The siblings are marked klaar before discard, and their
            // remove does not cascade because they are not KNUFFEL.
            if (s == this) continue;
            s.klaar = true;
            s.opPlof();
            s.discard();
        }
        anderen.clear();
        klaar = true;
        kaartAlle("vadsrijk.z6raid.sterrenbeelden.samen", 0xFFD86A);
        // Damage above current health; klaar has already removed the floor and the immunity. The
        // early return on klaar in krijgSchade keeps this from calling gaUit again.
        krijgSchade(vads() + 1, null);
    }

    /** Venster verlopen: de uitgevallen bazen komen terug op 40%. */
    private void steekAan(ServerLevel sl) {
        vensterT = -1;
        aangestoken++;
        for (Sterrenbeeld s : alle()) {
            if (!s.uit()) continue;
            s.entityData.set(UIT, false);
            // Bultguh comes back at 12000 * 0.4 = 4800.
            s.zetVads(s.maxVads() * 0.4);
            Vfx.deeltjes(sl, Deeltje.ROOK, s.position().add(0, 1, 0), 30, 0x707080, 1, 0.05);
        }
        kaartAlle("vadsrijk.z6raid.sterrenbeelden.aangestoken", 0xFF2A2A);
        zegGroep("vadsrijk.z6raid.sterrenbeelden.zeg.aan");
    }

    public void zetVads(double v) {
        // Passes the difference between the target (at least 0) and current health to heal; for
        // example, from 6 to 4800 that is 4794.
        heal(Math.max(0, v) - vads());
    }

    @Override
    public List<Object[]> hudExtra() {
        // Each row holds a key, a fill fraction and the out flag; max(1, …) keeps the division
        // defined at zero max health.
        List<Object[]> r = new ArrayList<>();
        for (Sterrenbeeld s : alle()) {
            r.add(new Object[]{"vadsrijk.z6raid." + s.baasId(),
                    (float) (s.vads() / Math.max(1, s.maxVads())), s.uit()});
        }
        if (vensterT >= 0) {
            // The window row shows the remaining share of the window, falling from 1 to 0.
            r.add(new Object[]{"vadsrijk.z6raid.sterrenbeelden.venster_hud",
                    1f - vensterT / (float) VENSTER, false});
        }
        return r;
    }

    private boolean afstandHouden() {
        ServerPlayer d = zDoel();
        // Pluis counts as busy, through bezig(), whenever its target is closer than 6 blocks.
        return d != null && d.distanceTo(this) < 6;
    }

    /* ===== Hun werk ===== */

    @Override
    protected void kiesAanval(ServerLevel sl, List<ServerPlayer> s) {
        // Only sets a short rest; the attacks themselves run from vecht.
        rustT = 20;
    }

    @Override
    protected void vecht(ServerLevel sl, List<ServerPlayer> s) {
        // The host spawns its siblings only once players are present and the intro has ended.
        if (soort() == KNUFFEL && !gemaakt && !s.isEmpty() && !inIntro()) maakAnderen(sl);
        // Zonder hoofdbaas ruimt een losse broer zichzelf op.
        if (soort() != KNUFFEL && hoofd() == null && tickCount > 40) { discard(); return; }
        // Out members and empty player lists get no attacks; the lone-sibling cleanup above still
        // runs for them.
        if (gietTick() || uit() || s.isEmpty() || inIntro()) return;

        switch (soort()) {
            case KNUFFEL -> knuffel(sl, s);
            case BULTGUH -> bultguh(sl, s);
            default -> pluis(sl, s);
        }
    }

    /** Hoofdbaas: de knuffelklem en de brul (donut tussen 5 en 22 blokken). */
    private void knuffel(ServerLevel sl, List<ServerPlayer> s) {
        // The brul cooldown only decrements on ticks when the klem did not fire, so each klem
        // delays the brul by one tick.
        if (--klemCd <= 0) {
            klemCd = 180;
            ServerPlayer doel = zDoel() != null ? zDoel() : s.get(0);
            Vec3 v = voetVan(doel);
            anim("klem");
            zeg("vadsrijk.z6raid.sterrenbeelden.klem", ChatFormatting.YELLOW, doel.getDisplayName());
            inslag(v, 2.8, 40, 0.45, "knuffelklem", null, ParticleTypes.END_ROD);
            laatsteAanval = "knuffelklem";
        } else if (--brulCd <= 0) {
            brulCd = 400;
            int w = tg(45);
            // The centre is captured at windup, so the ring hits where it was telegraphed even if
            // the boss moves.
            Vec3 c = position();
            Telegraaf.donut(sl, c, 5, 22, w, 0xFF2A2A);
            BaasVfx.windup(this, w);
            anim("brul");
            kaartAlle("vadsrijk.z6raid.sterrenbeelden.brul", 0xFF2A2A);
            later(w, () -> {
                Vfx.golf(sl, c, 22, 0xE8F0FF, 14);
                for (ServerPlayer p : strijders()) {
                    // Horizontal distance only; the ring covers 5 < d <= 22, so a player exactly 5
                    // blocks away is not hit.
                    double d = p.position().multiply(1, 0, 1).distanceTo(c.multiply(1, 0, 1));
                    if (d > 5 && d <= 22) mech(p, 0.35, "berenbrul");
                }
            });
            laatsteAanval = "berenbrul";
        }
    }

    private void bultguh(ServerLevel sl, List<ServerPlayer> s) {
        if (rustGrond > 0) {
            rustGrond--;
            return;
        }
        // The first w ticks are windup, then 14 ticks of travel; with w = 30, stormT 37 gives frac
        // 0.5, halfway along the line.
        if (stormT >= 0) {
            stormT++;
            int w = tg(30);
            if (stormT == w) anim("storm");
            if (stormT < w || stormVan == null || stormNaar == null) return;
            double frac = Math.min(1, (stormT - w) / 14.0);
            Vec3 v = stormVan.lerp(stormNaar, frac);
            // The boss is placed directly on the line, 1.5 above it, rather than moved by
            // velocity.
            setPos(v.x, v.y + 1.5, v.z);
            // De storm: wie geraakt wordt, wordt weggeduwd en plakkerig.
            for (ServerPlayer p : strijders()) {
                if (p.position().multiply(1, 0, 1).distanceTo(v.multiply(1, 0, 1)) < 2.2
                        && !Statussen.heeft(p, Status.PLAKKERIG)) {
                    mech(p, 0.30, "sterrenstorm");
                    duw(p, v, 1.0);
                    Statussen.geef(p, Status.PLAKKERIG, 30, 1.0, this);
                }
            }
            if (stormT % 3 == 0) Vfx.deeltjes(sl, Deeltje.STER, v.add(0, 1.5, 0), 6, 0xE8F0FF, 0.6, 0.05);
            // At the end of the line the boss rests on the ground for 60 ticks.
            if (frac >= 1) {
                stormT = -1;
                rustGrond = 60;
                setNoGravity(false);
            }
            return;
        }

        ServerPlayer doel = zDoel() != null ? zDoel() : s.get(0);
        // Hij zweeft boven z'n doel.
        Vec3 bov = doel.position().add(0, 2.2, 0);
        Vec3 wens = bov.subtract(position());
        // Within 3.5 blocks horizontally only height is corrected, so it hovers in place.
        if (wens.multiply(1, 0, 1).length() < 3.5) wens = new Vec3(0, wens.y, 0); // pal-erboven-hover
        // Speed is min(0.28, 0.2 * distance): 1 block gives 0.2, 5 blocks give 0.28. It stops
        // under 0.2 blocks (squared length 0.04).
        setDeltaMovement(wens.lengthSqr() > 0.04 ? wens.normalize().scale(Math.min(0.28, wens.length() * 0.2)) : Vec3.ZERO);
        getLookControl().setLookAt(doel, 30, 30);

        if (--stormCd <= 0) {
            stormCd = 160;
            ServerPlayer doel2 = s.get(getRandom().nextInt(s.size()));
            // Start ter hoogte van het doelwit.
            Vec3 van = position().multiply(1, 0, 1).add(0, doel2.getY(), 0);
            Vec3 naar = doel2.position().subtract(van).multiply(1, 0, 1);
            // If the target is straight below, it falls back to the +x direction.
            naar = naar.lengthSqr() < 0.01 ? new Vec3(1, 0, 0) : naar.normalize();
            Vec3 eind = van.add(naar.scale(26));
            // Binnen de arena klemmen.
            Vec3 m = zMidden();
            Vec3 tot = eind.subtract(m).multiply(1, 0, 1);
            // Pulls an end point more than 19 blocks from the centre back to 19 along the same
            // direction, keeping the target's height.
            if (tot.length() > 19.0) eind = m.add(tot.normalize().scale(19.0)).add(0, doel2.getY() - m.y, 0);
            stormVan = van;
            stormNaar = eind;
            stormT = 0;
            Telegraaf.lijn(sl, van, eind, 3.6, tg(30), 0xFF2A2A);
            BaasVfx.windup(this, tg(30));
            getNavigation().stop();
            laatsteAanval = "sterrenstorm";
        }
    }

    private void pluis(ServerLevel sl, List<ServerPlayer> s) {
        // Houdt minstens 6 blokken afstand van z'n doel.
        ServerPlayer d = zDoel();
        // Checked every 10 ticks to avoid repathing on every tick.
        if (d != null && d.distanceTo(this) < 6 && tickCount % 10 == 0) {
            Vec3 weg = position().subtract(d.position()).multiply(1, 0, 1);
            Vec3 m = zMidden();
            Vec3 doel = position().add(weg.lengthSqr() < 0.01 ? new Vec3(1, 0, 0) : weg.normalize().scale(6));
            if (doel.subtract(m).multiply(1, 0, 1).length() > 18.0) {
                // If fleeing would leave the 18-block radius, it instead heads for a point 6
                // blocks past the centre, on the opposite side.
                doel = m.add(doel.subtract(m).multiply(1, 0, 1).normalize().scale(-6));
            }
            getNavigation().moveTo(doel.x, doel.y, doel.z, 1.3);
        }

        if (--healCd <= 0) {
            healCd = 80;
            // Om de 80 ticks 2% genezing bij de anderen die nog wakker zijn.
            for (Sterrenbeeld a : alle()) {
                if (a == this || a.uit()) continue;
                // 2% of each awake member's max health: 240 for Bultguh, 300 for Knuffel.
                a.heal(a.maxVads() * 0.02);
                Vfx.deeltjes(sl, Deeltje.HART, a.position().add(0, a.getBbHeight(), 0), 3, 0xB0E0FF, 0.4, 0.02);
            }
        }
        if (--liedCd <= 0) {
            liedCd = 240;
            anim("lied");
            giet("sterrenlied", tg(60), 0.05, () -> {
                for (Sterrenbeeld a : alle()) {
                    if (a == this || a.uit()) continue;
                    // Once the cast completes, each awake member other than Pluis gets 15%, for
                    // example 2250 for Knuffel.
                    a.heal(a.maxVads() * 0.15);
                    Vfx.zuil(sl, a.position(), 4, 0xB0E0FF, 20);
                }
                zeg("vadsrijk.z6raid.sterrenbeelden.lied", ChatFormatting.RED);
            }, null);
            laatsteAanval = "sterrenlied";
        }
    }

    /** Alleen de hoofdbaas krijgt enrage-pulsen. */
    @Override
    protected void enragePuls(ServerLevel sl, List<ServerPlayer> s) {
        // Siblings get no enrage pulses at all.
        if (soort() == KNUFFEL) super.enragePuls(sl, s);
    }

    /** De hoofdbaas neemt de familie mee als hij verdwijnt. */
    @Override
    public void remove(Entity.RemovalReason r) {
        // Only the host cascades; a sibling's own removal leaves the family alone.
        if (level() instanceof ServerLevel sl && soort() == KNUFFEL) {
            for (UUID u : anderen) {
                if (sl.getEntity(u) instanceof Sterrenbeeld s) s.discard();
            }
        }
        super.remove(r);
    }

    @Override
    public boolean shouldBeSaved() {
        // Siblings are never saved, only the host.
        return soort() == KNUFFEL && super.shouldBeSaved();
    }

    @Override
    public void tick() {
        super.tick();
        // The window logic runs on the server only.
        if (level().isClientSide() || !(level() instanceof ServerLevel sl)) return;
        // Het venster telt af; verloopt het, dan worden ze weer aangestoken.
        if (soort() == KNUFFEL && !klaar && vensterT >= 0) {
            // A window opened at 0 relights the family on the 200th increment, 10 seconds at 20
            // ticks per second.
            if (++vensterT >= VENSTER) steekAan(sl);
        }
    }

    public int venster() {
        return vensterT;
    }
}
