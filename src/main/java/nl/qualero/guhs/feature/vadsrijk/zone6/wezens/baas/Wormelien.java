/*
 * A zone-6 boss that switches between surface attacks and a burrowed phase. Each fight tick, vecht
 * counts down three attack cooldowns, and kiesAanval picks one of three attacks by a fixed
 * priority. While onderT is 0 or more, onderTick steers it toward a tracked player and raises sand
 * fountains under players who stand still. Near the end of that countdown it marks a landing
 * circle, then surfaces with a knock-up. In phase 3 it raises a salt crust entity that keeps it
 * immune until doelKapot receives that crust; breaking it stuns the boss and raises the damage it
 * takes.
 */
package nl.qualero.guhs.feature.vadsrijk.zone6.wezens.baas;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.kern.Status;
import nl.qualero.guhs.feature.vadsrijk.kern.Statussen;
import nl.qualero.guhs.feature.vadsrijk.zone3.bazen.Z3Doel;
import nl.qualero.guhs.feature.vadsrijk.zone6.wezens.Z6Vfx;
import nl.qualero.guhs.feature.vadsrijk.zone6.wezens.Z6WezensRegistry;

public class Wormelien extends Z6Baas {

    /**
     * Synced flags so that both sides read the same state: ONDER drives onder() and immunity, and
     * BLIJ drives blij().
     */
    private static final EntityDataAccessor<Boolean> ONDER = SynchedEntityData.defineId(Wormelien.class,
            EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> BLIJ = SynchedEntityData.defineId(Wormelien.class,
            EntityDataSerializers.BOOLEAN);

    /**
     * Cooldowns in fight ticks, lowered once per vecht call and only tested for <= 0; the starting
     * values delay the first dive, wave and spit.
     */
    private int duikCd = 160;
    private int golfCd = 100;
    private int spuugCd = 60;
    /** Aftelling onder het zand; onder 0 breekt hij eruit bij zijn doelwit. -1 = bovengronds. */
    private int onderT = -1;
    /** Na het breken van de korst: tijdelijk extra schade. */
    private int kwetsbaarT;
    /** De held waarnaar hij onder de grond padt. */
    @Nullable
    private UUID volg;
    /** Wie bijna stilstaat terwijl hij ondergronds is krijgt een zandfontein. */
    private final java.util.Map<UUID, net.minecraft.world.phys.Vec3> stil = new java.util.HashMap<>();
    /**
     * Per player, the number of consecutive 10-step checks in which they stood still; it is set to
     * -2 after a fountain so the next one needs four more still checks.
     */
    private final java.util.Map<UUID, Integer> stilT = new java.util.HashMap<>();

    /** Zoutkorst; zolang die staat is hij immuun. */
    @Nullable
    private UUID korst;
    /**
     * Stays true once a crust was raised, so korstOp runs at most once per boss, even after the
     * crust breaks.
     */
    private boolean korstGehad;
    /**
     * Public counters raised once per dive, per fountain and per player buried by duinspuug;
     * nothing in this class reads them.
     */
    public int duiken;
    public int fonteinen;
    public int begraven;

    public Wormelien(EntityType<? extends Monster> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder b) {
        super.defineSynchedData(b);
        // Both flags start false, so the boss spawns above ground and not happy.
        b.define(ONDER, false);
        b.define(BLIJ, false);
    }

    public boolean onder() {
        return entityData.get(ONDER);
    }

    public boolean blij() {
        // True from the synced flag or from geplofd(); opPlof sets the flag on the server.
        return entityData.get(BLIJ) || geplofd();
    }

    public boolean heeftKorst() {
        return korst != null;
    }

    @Override
    public String baasId() {
        return "wormelien";
    }

    @Override
    protected String[] actieAnimaties() {
        return new String[]{"aanval", "duik", "boven", "slok", "spuug", "golf", "slaap"};
    }

    @Override
    protected double hp(int level) {
        // For example, level 10 gives 15000 + 4800 = 19800.
        return 15000 + 480 * level;
    }

    @Override
    protected double klap(int level) {
        // For example, level 10 gives 22 + 24 = 46.
        return 22.0 + 2.4 * level;
    }

    @Override
    public nl.qualero.guhs.feature.vadsrijk.kern.Element standaardElement() {
        return nl.qualero.guhs.feature.vadsrijk.kern.Element.NATUUR;
    }

    @Override
    protected double[] fases() {
        return new double[]{0.6, 0.3};
    }

    @Override
    protected double jaagSnelheid() {
        return 0.8;
    }

    @Override
    protected double bereik() {
        // Half the hitbox width plus 2.8; for example, width 4 gives a reach of 4.8.
        return getBbWidth() / 2.0F + 2.8;
    }

    @Override
    protected boolean bezig() {
        // True from duik until onderTick lets onderT fall below 0; boven resets it to -1.
        return onderT >= 0;
    }

    @Override
    protected boolean immuun() {
        // Ondergronds én terwijl de korst er staat: sloop eerst de korst, dan pas het binnenste.
        return onder() || korst != null;
    }

    @Override
    protected String immuunKey() {
        return korst != null ? "vadsrijk.z6wezens.wm.korst_eerst" : "vadsrijk.z6wezens.wm.onder";
    }

    @Override
    protected double schadeFactor(@Nullable LivingEntity bron) {
        // Damage is multiplied by 1.5 for the 200 fight ticks that doelKapot starts and vecht
        // counts down.
        return kwetsbaarT > 0 ? 1.5 : 1.0;
    }

    @Override
    protected int plofDuur() {
        return 300;
    }

    @Override
    protected void opFase(int fase) {
        // Runs only on the server, because the effects and the crust spawn need a ServerLevel.
        if (!(level() instanceof ServerLevel sl)) return;
        // Red for phase 3, purple for any other phase.
        kaart("vadsrijk.z6wezens.wm.fase" + fase, fase == 3 ? 0xFF2A2A : 0xA040FF);
        if (fase == 3) {
            // It surfaces first, so it is never both burrowed and crusted; korstOp does nothing if
            // a crust was already raised.
            if (onder()) boven(sl, position());
            korstOp(sl);
        }
    }

    // ---------- duik / boven ----------

    public void duik(ServerLevel sl, ServerPlayer doel) {
        // ONDER and onderT change together: immuun() reads the flag and bezig() reads the
        // countdown.
        duiken++;
        entityData.set(ONDER, true);
        onderT = tg(100);
        volg = doel.getUUID();
        // Clears the stand-still tracking so that positions from an earlier dive cannot trigger
        // fountains.
        stil.clear();
        stilT.clear();
        speel("duik");
        Z6Vfx.zand(sl, position(), 3.0);
        sl.playSound(null, blockPosition(), SoundEvents.SAND_BREAK, SoundSource.HOSTILE, 3.0f, 0.5f);
        zeg("vadsrijk.z6wezens.wm.duikt", ChatFormatting.GOLD);
    }

    public void opduiken(ServerLevel sl) {
        if (onder()) boven(sl, position());
    }

    private void boven(ServerLevel sl, net.minecraft.world.phys.Vec3 waar) {
        // Setting onderT to -1 marks it above ground, so vecht no longer calls onderTick.
        entityData.set(ONDER, false);
        onderT = -1;
        setPos(waar.x, waar.y, waar.z);
        speel("boven");
        Z6Vfx.zand(sl, waar, 4.0);
        Z6Vfx.golf(sl, waar, 4.0, 0xF2B8B0);
        sl.playSound(null, blockPosition(), SoundEvents.RAVAGER_ROAR, SoundSource.HOSTILE, 2.0f, 1.3f);
    }

    // ---------- duinspuug: schuilen in veilige cirkels ----------

    public void duinspuug(ServerLevel sl) {
        List<net.minecraft.world.phys.Vec3> schuil = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            // The distance from zMidden() is 7 + rand × (zStraal() − 11), so between 7 and
            // zStraal() − 4; with zStraal() 30 that is 7 to 26 blocks.
            net.minecraft.world.phys.Vec3 v = voetVan(ring(zMidden(),
                    7 + getRandom().nextDouble() * (zStraal() - 11), getRandom().nextDouble() * Math.PI * 2));
            schuil.add(v);
            Z6Vfx.veilig(sl, v, 3.0, tg(60));
            Z6Vfx.zand(sl, v, 1.5);
        }
        speel("slok");
        Z6Vfx.cast(this, "duinspuug", tg(60));
        zeg("vadsrijk.z6wezens.wm.schuil", ChatFormatting.LIGHT_PURPLE);
        // The lambda captures schuil, so the safe spots stay fixed at cast time while players are
        // checked only when the delayed action runs.
        later(tg(60), () -> {
            speel("spuug");
            Z6Vfx.treffer(this, this.position(), zStraal(), 0xF2B8B0);
            sl.playSound(null, blockPosition(), SoundEvents.SAND_FALL, SoundSource.HOSTILE, 3.0f, 0.4f);
            for (ServerPlayer p : strijders()) {
                boolean veilig = false;
                for (net.minecraft.world.phys.Vec3 k : schuil)
                    if (p.position().distanceToSqr(k.x, p.getY(), k.z) <= 3.2 * 3.2) {
                        veilig = true;
                    }
                Z6Vfx.zand(sl, p.position(), 1.4);
                if (!veilig) {
                    begraven++;
                    mech(p, 0.35, "duinspuug");
                    Statussen.geef(p, Status.PLAKKERIG, 60, 0.4, this); // begraven: verlangzaamd
                }
            }
        });
    }

    // ---------- zoutkorst: shell-principe ----------

    public void korstOp(ServerLevel sl) {
        // A second phase-3 call, or a call after the crust broke, returns at once.
        if (korst != null || korstGehad) return;
        korstGehad = true;
        net.minecraft.world.entity.Entity e =
                Z6WezensRegistry.ZOUTKORST.get().create(sl, net.minecraft.world.entity.EntitySpawnReason.MOB_SUMMONED);
        // If the created entity is not a Z3Doel, nothing spawns and korst stays null; korstGehad
        // is already true, so there is no retry.
        if (e instanceof Z3Doel d) {
            // Links the crust to this boss with 6% of maxVadsZonderZone() and places it at
            // korstPlek().
            d.koppel(this, 0, maxVadsZonderZone() * 0.06, korstPlek());
            sl.addFreshEntity(d);
            // Only the UUID is kept; vecht and remove look the entity up through sl.getEntity.
            korst = d.getUUID();
        }
        zeg("vadsrijk.z6wezens.wm.korst", ChatFormatting.GRAY);
    }

    private net.minecraft.world.phys.Vec3 korstPlek() {
        // Boven op de rug, iets achter het midden.
        return position().add(voorKant().scale(-0.6)).add(0, getBbHeight() + 0.6, 0);
    }

    private net.minecraft.world.phys.Vec3 voorKant() {
        // In Minecraft, yaw 0 faces +Z and yaw 90 faces −X, which (−sin, 0, cos) reproduces: 90°
        // gives (−1,0,0).
        double a = Math.toRadians(getYRot());
        return new net.minecraft.world.phys.Vec3(-Math.sin(a), 0, Math.cos(a));
    }

    @Override
    public void doelKapot(Z3Doel d, @Nullable LivingEntity bron) {
        // Ignores any target that is not the current crust.
        if (!(level() instanceof ServerLevel sl) || !d.getUUID().equals(korst)) return;
        korst = null;
        d.discard();
        Z6Vfx.zoutKorst(sl, d.position(), 2.5);
        sl.playSound(null, d.blockPosition(), SoundEvents.AMETHYST_CLUSTER_BREAK, SoundSource.HOSTILE, 2.0f, 0.8f);
        // A 120-tick stun, then a 200-tick window of 1.5x damage through schadeFactor.
        Statussen.geef(this, nl.qualero.guhs.feature.vadsrijk.kern.Status.VERDOOFD, 120, 1.0, this); // verdoofd
        kwetsbaarT = 200;
        zeg("vadsrijk.z6wezens.wm.korst_weg", ChatFormatting.GREEN);
    }

    // ---------- aanval-select ----------

    @Override
    protected void kiesAanval(ServerLevel sl, List<ServerPlayer> l) {
        if (l.isEmpty()) return;
        // Priority is duinspuug (phase 2 and up), then dive (only without a crust), then sand
        // wave, else a short rest of 10.
        if (fase() >= 2 && spuugCd <= 0) {
            duinspuug(sl);
            // The spit comes back faster in phase 3: after 420 ticks instead of 520.
            spuugCd = fase() >= 3 ? 420 : 520;
            rustT = tg(60) + 30;
            laatsteAanval = "duinspuug";
            return;
        }
        if (duikCd <= 0 && korst == null) {
            duik(sl, l.get(getRandom().nextInt(l.size())));
            duikCd = 380;
            rustT = 40;
            laatsteAanval = "duik";
            return;
        }
        if (golfCd <= 0) {
            ServerPlayer v = l.get(getRandom().nextInt(l.size()));
            net.minecraft.world.phys.Vec3 c = voetVan(v);
            // Strook van 16 blokken met wind-up zodat de aanval leesbaar is.
            net.minecraft.world.phys.Vec3 r = c.subtract(position()).multiply(1, 0, 1);
            r = r.lengthSqr() < 0.01 ? new net.minecraft.world.phys.Vec3(1, 0, 0) : r.normalize();
            // The strip runs from 1.5 blocks in front of the boss to 16 blocks further on.
            net.minecraft.world.phys.Vec3 a = position().add(r.scale(1.5));
            net.minecraft.world.phys.Vec3 b = a.add(r.scale(16.0));
            Z6Vfx.lijn(sl, a, b, 3.5, tg(24), 0xFF2A2A); // duidelijke aanval-aankondiging
            Z6Vfx.windup(this, tg(24));
            Z6Vfx.cast(this, "zandgolf", tg(24)); // ability-naam + castbalk
            later(tg(24), () -> {
                speel("golf");
                // The steps i = 0, 2, …, 16 give nine sand puffs spread evenly from a to b.
                for (int i = 0; i <= 16; i += 2)
                    Z6Vfx.zand(sl, a.lerp(b, i / 16.0), 1.2);
                for (ServerPlayer p : strijders()) {
                    // a and b are fixed at cast time, so dodging sideways escapes the wave; a hit
                    // also needs the player within 4 blocks vertically of a.
                    if (inStrook(p.position(), a, b, 3.5) && Math.abs(p.getY() - a.y) < 4) {
                        mech(p, 0.2, "zandgolf");
                        Statussen.geef(p, Status.PLAKKERIG, 60, 0.4, this);
                    }
                }
            });
            golfCd = 160;
            rustT = 40;
            laatsteAanval = "zandgolf";
            return;
        }
        rustT = 10;
    }

    // ---------- vecht-tick ----------

    @Override
    protected void vecht(ServerLevel sl, List<ServerPlayer> l) {
        // Cooldowns may go far below zero; only the checks in kiesAanval reset them.
        duikCd--;
        golfCd--;
        spuugCd--;
        if (kwetsbaarT > 0) kwetsbaarT--;
        // Moves the crust every tick so it rides on the back while the boss turns and moves.
        if (korst != null && sl.getEntity(korst) instanceof Z3Doel d) d.zetPlek(korstPlek());
        if (onderT >= 0) onderTick(sl, l);
    }

    private void onderTick(ServerLevel sl, List<ServerPlayer> l) {
        // It keeps chasing volg only while that player is still in the fight list; otherwise it
        // falls back to zDoel().
        ServerPlayer d = volg != null && sl.getEntity(volg) instanceof ServerPlayer p && l.contains(p) ? p : zDoel();
        if (d != null) {
            net.minecraft.world.phys.Vec3 naar = d.position().subtract(position()).multiply(1, 0, 1);
            // It moves 0.22 blocks per tick toward the target and stops within 1.5 blocks so it
            // does not jitter on top of them.
            if (naar.length() > 1.5) {
                net.minecraft.world.phys.Vec3 stap = naar.normalize().scale(0.22);
                net.minecraft.world.phys.Vec3 nieuw = voetVan(position().add(stap));
                setPos(nieuw.x, nieuw.y, nieuw.z);
            }
        }
        if (tickCount % 3 == 0) Z6Vfx.zand(sl, position(), 1.2);
        // Wie bijna stilstaat krijgt een zandfontein onder zich.
        if (onderT % 10 == 0) {
            for (ServerPlayer p : l) {
                net.minecraft.world.phys.Vec3 was = stil.get(p.getUUID());
                // Standing still means having moved less than 0.3 blocks (0.09 squared) since the
                // last check.
                boolean staat = was != null && was.distanceToSqr(p.position()) < 0.09;
                stil.put(p.getUUID(), p.position());
                // A player still at two checks in a row reaches t = 2 and gets a fountain; moving
                // resets the count to 0.
                int t = staat ? stilT.merge(p.getUUID(), 1, Integer::sum) : 0;
                if (!staat) stilT.put(p.getUUID(), 0);
                if (t >= 2) {
                    stilT.put(p.getUUID(), -2); // afkoeling tot de volgende fontein
                    net.minecraft.world.phys.Vec3 v = voetVan(p);
                    fonteinen++;
                    inslag(v, 1.8, tg(16), 0.15, "zandfontein", null,
                            net.minecraft.core.particles.ParticleTypes.CLOUD);
                }
            }
        }
        // At this moment the target and landing spot are locked and a warning circle is shown, so
        // the surfacing point no longer follows the player.
        if (onderT == tg(20) && d != null) {
            net.minecraft.world.phys.Vec3 v = voetVan(d);
            Z6Vfx.cirkel(sl, v, 3.5, tg(20), 0xFF2A2A);
            volg = d.getUUID();
            bovenPlek = v;
        }
        onderT--;
        if (onderT < 0) {
            // With no locked spot, for example when there was no target, it surfaces where it is.
            net.minecraft.world.phys.Vec3 v = bovenPlek != null ? bovenPlek : position();
            bovenPlek = null;
            boven(sl, v);
            for (ServerPlayer p : inCirkel(v, 3.5)) {
                mech(p, 0.25, "opduiken");
                p.setDeltaMovement(p.getDeltaMovement().add(0, 0.7, 0));
                // hurtMarked makes the server send the added upward velocity to the player.
                p.hurtMarked = true;
            }
            rustT = 40;
        }
    }

    /**
     * The landing point chosen in onderTick; it is cleared when the boss surfaces.
     */
    @Nullable
    private net.minecraft.world.phys.Vec3 bovenPlek;

    // ---------- plof → blij ----------

    @Override
    public void remove(net.minecraft.world.entity.Entity.RemovalReason reason) {
        // Removes the crust entity together with the boss so it is not left behind on its own.
        if (korst != null && level() instanceof ServerLevel sl
                && sl.getEntity(korst) instanceof Z3Doel d) d.discard();
        super.remove(reason);
    }

    @Override
    protected void opPlof() {
        // Clears ONDER and sets BLIJ before super.opPlof, so the boss shows above ground and happy
        // during the plof effects.
        entityData.set(ONDER, false); // bovenkomen indien ondergronds
        entityData.set(BLIJ, true);
        super.opPlof();
        speel("slaap");
        zegAlle("vadsrijk.z6wezens.wm.blij", ChatFormatting.LIGHT_PURPLE);
    }

    @Override
    public void tick() {
        super.tick();
        // A heart every 30 ticks, only on the server and only after the plof.
        if (!level().isClientSide() && geplofd() && level() instanceof ServerLevel sl && tickCount % 30 == 0)
            sl.sendParticles(net.minecraft.core.particles.ParticleTypes.HEART,
                    getX(), getY() + getBbHeight() + 0.4, getZ(), 1, 0.6, 0.2, 0.6, 0);
    }
}
