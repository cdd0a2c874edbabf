/*
 * Runs a zone-4 final boss whose fight is a tick-driven action state machine. Each tick, vecht
 * counts down the cooldowns and the stun, and once calls helpers. While flying it hands the tick
 * to vliegTick; otherwise it counts down the current action and resolves the net throw. kiesAanval
 * picks a new attack only while the boss is idle and not stunned. Entering phase 2 calls
 * opstijgen, which spawns the winches; doelGebruikt counts turns per winch in slagen, and
 * neerhalen ends the flight once every winch is done or phase 3 begins. The synced VLIEGT flag
 * keeps clients in step on gravity.
 */
package nl.qualero.guhs.feature.vadsrijk.zone4.bazen;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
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
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.kern.Element;
import nl.qualero.guhs.feature.vadsrijk.kern.Status;
import nl.qualero.guhs.feature.vadsrijk.kern.Statussen;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.Affix;
import nl.qualero.guhs.feature.vadsrijk.zone3.bazen.Z3Doel;
import nl.qualero.guhs.feature.vadsrijk.zone3.systemen.Z3Xp;
import nl.qualero.guhs.feature.vadsrijk.zone4.wezens.Z4Vfx;
import nl.qualero.guhs.feature.vadsrijk.zone4.wezens.Z4WezensRegistry;
import nl.qualero.guhs.feature.vadsrijk.zone4.wezens.mob.Z4Wezen;

/**
 * Eindbaas van zone 4. In fase 2 stijgt hij op en is hij onkwetsbaar tot spelers alle lieren
 * volledig hebben opgedraaid; daarna valt hij neer en is hij een tijd verdoofd. In fase 3 volgt de
 * knuffelregen. Onder 80% vads fluit hij zijn vliegerknechten.
 */
public class Vliegervanger extends Z4Baas {

    /**
     * Synced to clients so that vliegt() and isNoGravity also give the right answer on the client
     * side.
     */
    private static final EntityDataAccessor<Boolean> VLIEGT =
            SynchedEntityData.defineId(Vliegervanger.class, EntityDataSerializers.BOOLEAN);

    private enum Actie {GEEN, NET, BOM, VLIEG, VAL, REGEN}

    private Actie actie = Actie.GEEN;
    /**
     * Ticks left in the current action, counted down in vecht; VLIEG never reaches that countdown
     * because vecht returns before it.
     */
    private int actieT;
    /**
     * Cooldowns in ticks, lowered every vecht tick; the starting values delay the first attacks.
     * zakCd and windCd are read only in vliegTick.
     */
    private int netCd = 40, bomCd = 90, zakCd = 60, windCd = 140, regenCd = 60;
    /**
     * Stun ticks set by neerhalen; while positive, bezig is true and kiesAanval picks nothing.
     */
    private int verdoofdT;
    private boolean hulpGeroepen;
    /**
     * Set in neerhalen and never cleared, so only verdoofdT limits the damage bonus in
     * schadeFactor.
     */
    private boolean neergehaald;
    /** Aantal geredde knuffels uit de knuffelregen (hoogstens drie). */
    private int gered;
    /** Aantal gestarte knuffelregens; na zes komt er geen meer. */
    private int geprobeerd;

    @Nullable
    private Vec3 netNaar;
    @Nullable
    private Vec3 windNaar;

    // ==== Lieren en hoe vaak elke lier is opgedraaid ====
    private final List<UUID> lieren = new ArrayList<>();
    /**
     * Turns per winch UUID; uses after the third keep raising the count without any further
     * effect.
     */
    private final Map<UUID, Integer> slagen = new HashMap<>();
    /** Aantal lieren dat volledig is opgedraaid. */
    public int lierenBinnen;

    public Vliegervanger(EntityType<? extends Monster> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder b) {
        super.defineSynchedData(b);
        b.define(VLIEGT, false);
    }

    public boolean vliegt() {
        return entityData.get(VLIEGT);
    }

    public int knuffelsGered() {
        return gered;
    }

    @Override
    public String baasId() {
        return "vliegervanger";
    }

    @Override
    protected boolean isMika() {
        return true;
    }

    @Override
    public boolean eindbaas() {
        return true;
    }

    @Override
    protected String[] actieAnimaties() {
        return new String[]{"net", "gooi", "opstijg", "val", "fluit"};
    }

    @Override
    protected double hp(int level) {
        // Example: level 50 gives 7600 + 14000 = 21600.
        return 7600 + 280 * level;
    }

    @Override
    protected double klap(int level) {
        // Example: level 50 gives 20 + 115 = 135.
        return 20 + 2.3 * level;
    }

    @Override
    public int xp() {
        return Z3Xp.baas(mobLevel());
    }

    @Override
    public Element standaardElement() {
        return Element.VUUR;
    }

    @Override
    protected double[] fases() {
        // Phase thresholds as fractions; index 1 (0.25) is reused by vadsVloer.
        return new double[]{0.60, 0.25};
    }

    @Override
    public boolean isNoGravity() {
        return vliegt() || super.isNoGravity();
    }

    @Override
    protected boolean bezig() {
        return actie != Actie.GEEN || verdoofdT > 0;
    }

    /** Onkwetsbaar zolang hij vliegt. */
    @Override
    protected boolean immuun() {
        return actie == Actie.VLIEG;
    }

    @Override
    protected String immuunKey() {
        return "vadsrijk.z4bazen.vliegervanger.immuun";
    }

    /** In fase 2 zakt de vads niet tot de grens van fase 3. */
    @Override
    protected double vadsVloer() {
        // Returns 0.2499 in phase 2 and 0 in every other phase.
        return fase() == 2 ? fases()[1] - 0.0001 : 0;
    }

    /** Extra schade terwijl hij na het neerhalen verdoofd is. */
    @Override
    protected double schadeFactor(@Nullable LivingEntity bron) {
        return verdoofdT > 0 && neergehaald ? 1.5 : 1.0;
    }

    /**
     * rustT is set 20 ticks past the action length, which gives a short pause after each action
     * ends.
     */
    private void start(Actie a, int t) {
        actie = a;
        actieT = t;
        getNavigation().stop();
        rustT = t + 20;
    }

    // ==== Fases ====

    @Override
    protected void opFase(int fase) {
        // Phase effects spawn entities and play sounds, so they run only on the server.
        if (!(level() instanceof ServerLevel sl)) return;
        if (fase == 2) {
            kaart("vadsrijk.z4bazen.vliegervanger.fase2", 0xA040FF);
            spreek("vadsrijk.z4bazen.vliegervanger.zeg.op");
            opstijgen(sl);
        } else if (fase == 3) { // landing + knuffelregen
            // If phase 3 arrives before all winches are turned, the boss is forced down anyway.
            if (actie == Actie.VLIEG) neerhalen(sl); // nog in de lucht: neerhalen
            kaart("vadsrijk.z4bazen.vliegervanger.fase3", 0xFFD62A);
            spreek("vadsrijk.z4bazen.vliegervanger.zeg.regen");
        }
    }

    private void opstijgen(ServerLevel sl) {
        // The huge duration only marks the flight; the flight ends through neerhalen.
        start(Actie.VLIEG, 99999);
        entityData.set(VLIEGT, true);
        setNoGravity(true);
        speel("opstijg");
        sl.playSound(null, blockPosition(), SoundEvents.BREEZE_WIND_CHARGE_BURST.value(),
                SoundSource.HOSTILE, 2f, 0.7f);
        // Old entries are forgotten so the completion count starts fresh for the new winches.
        lieren.clear();
        slagen.clear();
        for (int i = 0; i < 3; i++) {
            // If create yields no Z3Doel, that winch is skipped; doelGebruikt compares against
            // lieren.size(), so fewer winches are then needed.
            if (Z4BazenRegistry.LIER.get().create(sl, EntitySpawnReason.MOB_SUMMONED) instanceof Z3Doel d) {
                // The winch offset is taken relative to the wreck centre and added to zMidden, so
                // the layout follows the arena centre.
                BlockPos o = Z4BazenPlekken.lier(i).subtract(Z4BazenPlekken.WRAK_CENTRUM);
                d.koppel(this, i, 1000, zMidden().add(o.getX(), o.getY(), o.getZ()));
                d.zetRaakbaar(false); // lieren worden gebruikt, niet geslagen
                sl.addFreshEntity(d);
                lieren.add(d.getUUID());
            }
        }
        zeg("vadsrijk.z4bazen.vliegervanger.lieren", ChatFormatting.LIGHT_PURPLE);
    }

    private void neerhalen(ServerLevel sl) {
        entityData.set(VLIEGT, false);
        setNoGravity(false);
        neergehaald = true;
        // Remaining winches are removed; slagen is left as is, but lieren is emptied.
        for (UUID u : lieren) {
            if (sl.getEntity(u) instanceof Z3Doel d) d.discard();
        }
        lieren.clear();
        // Back to GEEN, so immuun() turns false and vecht resumes its normal countdown.
        actie = Actie.GEEN;
        verdoofdT = 120;
        speel("val");
        zSpring(zMidden(), 16, 1.0);
        zeg("vadsrijk.z4bazen.vliegervanger.neer", ChatFormatting.GOLD);
        sl.playSound(null, blockPosition(), SoundEvents.WOOD_BREAK, SoundSource.HOSTILE, 3f, 0.6f);
        sl.sendParticles(ParticleTypes.CLOUD, getX(), getY() + 1, getZ(), 40, 2, 1, 2, 0.05);
        Statussen.geef(this, Status.VERDOOFD, 120, 1.0, null);
        // 130 covers the 120-tick stun plus a 10-tick margin.
        rustT = 130;
    }

    /** Een speler draait aan een lier; na drie slagen is die lier binnen. */
    @Override
    public void doelGebruikt(Z3Doel d, ServerPlayer p) {
        // Ignored unless the boss is flying and the target is one of its own winches.
        if (!(level() instanceof ServerLevel sl) || actie != Actie.VLIEG || !lieren.contains(d.getUUID())) return;
        // merge returns the new count: 1 on first use, then 2, 3, and so on.
        int n = slagen.merge(d.getUUID(), 1, Integer::sum);
        d.zetStand(Math.min(3, n));
        d.speel("pomp");
        // Pitch rises with each turn: 0.95, 1.1, 1.25.
        sl.playSound(null, d.blockPosition(), SoundEvents.CHAIN_PLACE, SoundSource.BLOCKS, 1f, 0.8f + n * 0.15f);
        if (n == 3) {
            lierenBinnen++;
            Z4Vfx.cirkel(sl, d.position(), 1.2, 20, 0xFF5FC8);
            // Counted from the map rather than from lierenBinnen; for example, two finished
            // winches out of three give the message 2/3.
            long klaar = slagen.values().stream().filter(v -> v >= 3).count();
            zeg("vadsrijk.z4bazen.vliegervanger.lier", ChatFormatting.LIGHT_PURPLE, klaar, lieren.size());
            // With three winches spawned, the third completion brings the boss down.
            if (klaar >= lieren.size()) neerhalen(sl); // alle lieren binnen: neerhalen
        } else if (n < 3) {
            p.sendOverlayMessage(Component.translatable("vadsrijk.z4bazen.vliegervanger.draai",
                    n, 3).withStyle(ChatFormatting.LIGHT_PURPLE));
        }
    }

    // ==== Keus ====

    @Override
    protected void kiesAanval(ServerLevel sl, List<ServerPlayer> l) {
        if (l.isEmpty() || actie != Actie.GEEN || verdoofdT > 0) return;
        // Prefers a distant player or the current target, and falls back to a random player from
        // l.
        ServerPlayer d = iemandOpAfstand() ? afstandsDoel() : zDoel();
        if (d == null) d = l.get(getRandom().nextInt(l.size()));
        // The rain comes only from phase 3 on, and at most six times in total.
        if (fase() >= 3 && regenCd <= 0 && geprobeerd < 6) {
            ServerPlayer p = l.get(getRandom().nextInt(l.size()));
            // The drop point is offset by −2 to +2 blocks on x and z.
            Vec3 v = voetVan(p.position().add(getRandom().nextInt(5) - 2, 0, getRandom().nextInt(5) - 2));
            start(Actie.REGEN, tg(60));
            Z4Vfx.cast(this, "knuffelregen", tg(60));
            regenCd = 180;
            geprobeerd++;
            zeg("vadsrijk.z4bazen.vliegervanger.knuffel", ChatFormatting.YELLOW);
            sl.sendParticles(new DustParticleOptions(0xB4B0BC, 2f), v.x, v.y + 8, v.z, 20, 0.4, 0.4, 0.4, 0);
            // REGEN ends only in this callback, because vecht leaves REGEN standing. Saves count
            // only while fewer than three have been made.
            stapel(v, 3.0, 60, 0.3, 0.15, 2, "knuffelregen", ok -> {
                actie = Actie.GEEN;
                if (ok && gered < 3) {
                    gered++;
                    Z4Vfx.feest(sl, v.add(0, 1, 0), 1.2);
                    zeg("vadsrijk.z4bazen.vliegervanger.gevangen", ChatFormatting.LIGHT_PURPLE, gered, 3);
                }
            });
            laatsteAanval = "knuffelregen";
        } else if (bomCd <= 0 && getRandom().nextBoolean()) {
            // Because l is non-empty, size+1 is at least 2, so two bombs always fall; both may hit
            // the same player.
            for (int i = 0; i < Math.min(2, l.size() + 1); i++) {
                ServerPlayer p = l.get(getRandom().nextInt(l.size()));
                inslag(voetVan(p), 2.5, 24, 0.14, "kaasbom", null,
                        new DustParticleOptions(0xFFD86A, 1.8f));
            }
            start(Actie.BOM, tg(24));
            bomCd = 140;
            speel("gooi");
            laatsteAanval = "kaasbom";
        } else if (netCd <= 0) {
            Vec3 van = position();
            // The direction is flattened to horizontal, and +z is used when the target stands on
            // the boss.
            Vec3 r = d.position().subtract(van).multiply(1, 0, 1);
            r = r.lengthSqr() < 0.01 ? new Vec3(0, 0, 1) : r.normalize();
            // The net reaches at least 9 blocks, otherwise the distance plus 3: a player 4 away
            // gives 9, a player 10 away gives 13.
            netNaar = van.add(r.scale(Math.max(9.0, d.position().distanceTo(van) + 3)));
            Z4Vfx.lijn(sl, van, netNaar, 2.2, tg(18), 0xFF2A2A);
            start(Actie.NET, tg(18));
            Z4Vfx.windup(this, tg(18));
            // In phase 3 the cooldown is shorter: 70 instead of 100.
            netCd = fase() >= 3 ? 70 : 100;
            speel("net");
            laatsteAanval = "knuffelnet";
        } else {
            // Nothing is ready, so a short pause follows before the next pick.
            rustT = 10;
        }
    }

    @Override
    protected void vecht(ServerLevel sl, List<ServerPlayer> l) {
        // Cooldowns also run down during actions and flight, so attacks can be ready right after
        // one ends.
        netCd--;
        bomCd--;
        regenCd--;
        zakCd--;
        windCd--;
        if (verdoofdT > 0) {
            verdoofdT--;
            if (tickCount % 10 == 0)
                sl.sendParticles(ParticleTypes.CRIT, getX(), getY() + getBbHeight() + 0.3, getZ(), 4, 0.3, 0.1, 0.3, 0.02);
        }
        // The call happens once per boss, the first time vads drops below 80% of the maximum.
        if (!hulpGeroepen && vads() < maxVads() * 0.8) {
            hulpGeroepen = true;
            roepKnechten(sl, adds(2));
        }
        // Flight skips the action countdown; only neerhalen ends it.
        if (actie == Actie.VLIEG) {
            vliegTick(sl, l);
            return;
        }
        if (actie != Actie.GEEN && --actieT <= 0) {
            if (actie == Actie.NET && netNaar != null) {
                Vec3 van = position();
                Z4Vfx.wind(sl, van, netNaar);
                sl.playSound(null, blockPosition(), SoundEvents.FISHING_BOBBER_THROW, SoundSource.HOSTILE, 2f, 0.6f);
                for (ServerPlayer p : l) {
                    // Hits players in a 2.2-wide lane and within 3 blocks of height.
                    if (Zeeslurf.inBaan(p.position(), van, netNaar, 2.2)
                            && Math.abs(p.getY() - getY()) < 3) {
                        mech(p, 0.15, "knuffelnet");
                        Statussen.geef(p, Status.PLAKKERIG, 60, 1.0, this);
                    }
                }
            }
            // REGEN stays active until the stapel callback resets it.
            if (actie != Actie.REGEN) actie = Actie.GEEN;
        }
    }

    private void vliegTick(ServerLevel sl, List<ServerPlayer> l) {
        // hoog boven het centrum, trage baan
        Vec3 boven = zMidden().add(Math.cos(tickCount * 0.02) * 4, 9, Math.sin(tickCount * 0.02) * 4);
        Vec3 v = boven.subtract(position());
        // Speed is 0.2 × distance, capped at 0.3: 10 blocks away gives 0.3, 1 block gives 0.2.
        // Within 0.2 blocks it stops.
        setDeltaMovement(v.lengthSqr() > 0.04 ? v.normalize().scale(Math.min(0.3, v.length() * 0.2)) : Vec3.ZERO);
        if (tickCount % 4 == 0) {
            sl.sendParticles(ParticleTypes.CLOUD, getX(), getY() + 3, getZ(), 1, 1.5, 0.3, 1.5, 0.01);
            for (UUID u : lieren) {
                // Threads are drawn only for winches that still exist and have fewer than three
                // turns.
                if (!(sl.getEntity(u) instanceof Z3Doel d) || slagen.getOrDefault(u, 0) >= 3) continue;
                // draad van elke nog niet opgedraaide lier naar de baas
                Vec3 a = d.position().add(0, 1, 0);
                Vec3 b = position().add(0, 3, 0);
                // Places a dust point every tenth of the way from winch to boss.
                for (double s = 0; s <= 1; s += 0.1) {
                    Vec3 p = a.lerp(b, s);
                    sl.sendParticles(new DustParticleOptions(0xA040FF, 0.8f), p.x, p.y, p.z, 1, 0, 0, 0, 0);
                }
            }
        }
        // Without players the boss keeps circling but does not attack.
        if (l.isEmpty()) return;
        if (zakCd <= 0) {
            zakCd = 60;
            ServerPlayer p = l.get(getRandom().nextInt(l.size()));
            inslag(voetVan(p), 2.5, 26, 0.12, "knuffelzak", null,
                    new DustParticleOptions(0xB4B0BC, 2f));
            speel("gooi");
        }
        if (windCd <= 0) {
            windCd = 160;
            ServerPlayer p = l.get(getRandom().nextInt(l.size()));
            // The origin is taken at the player's height, so the lane lies level at that player.
            Vec3 van = new Vec3(getX(), p.getY(), getZ());
            Vec3 r = p.position().subtract(van).multiply(1, 0, 1);
            r = r.lengthSqr() < 0.01 ? new Vec3(1, 0, 0) : r.normalize();
            // The gust lane is 14 blocks long.
            windNaar = van.add(r.scale(14));
            // Local copies for the lambda, because the windNaar field can be overwritten by a
            // later gust.
            Vec3 naar = windNaar;
            Vec3 rr = r;
            Z4Vfx.lijn(sl, van, naar, 3, tg(20), 0xA040FF);
            Z4Vfx.cast(this, "windvlaag", tg(20));
            // The hit comes after the windup and tests strijders() at that moment, not the list
            // from this tick.
            later(tg(20), () -> {
                Z4Vfx.wind(sl, van, naar);
                for (ServerPlayer q : strijders()) {
                    if (Zeeslurf.inBaan(q.position(), van, naar, 3)) {
                        q.push(rr.x * 1.2, 0.3, rr.z * 1.2);
                        // hurtMarked makes the server send the changed velocity to the client.
                        q.hurtMarked = true;
                        mech(q, 0.06, "windvlaag");
                    }
                }
            });
        }
    }

    /** Roept vliegerknechten te hulp rond de baas. */
    private void roepKnechten(ServerLevel sl, int n) {
        spreek("vadsrijk.z4bazen.vliegervanger.zeg.fluit");
        speel("fluit");
        for (int i = 0; i < n; i++) {
            if (Z4WezensRegistry.VLIEGERKNECHT.get().create(sl, EntitySpawnReason.MOB_SUMMONED) instanceof Z4Wezen w) {
                // Places each helper at a random angle, 3 blocks from the boss.
                double a = getRandom().nextDouble() * Math.PI * 2;
                w.snapTo(getX() + Math.cos(a) * 3, getY() + 0.2, getZ() + Math.sin(a) * 3,
                        getRandom().nextFloat() * 360, 0);
                // The helper level is one below the boss, but at least 50.
                w.stelIn(Math.max(50, mobLevel() - 1), null, false, EnumSet.noneOf(Affix.class));
                sl.addFreshEntity(w);
                ServerPlayer d = zDoel();
                // Creative players are never given as a target.
                if (d != null && !d.isCreative()) w.setTarget(d);
            }
        }
    }

    @Override
    public void remove(Entity.RemovalReason reason) {
        // Removes the winches with the boss so that none are left behind.
        if (level() instanceof ServerLevel sl) {
            for (UUID u : lieren) {
                if (sl.getEntity(u) instanceof Z3Doel d) d.discard();
            }
        }
        super.remove(reason);
    }

    // ==== Afloop ====

    @Override
    protected void opPlof() {
        super.opPlof();
        spreek("vadsrijk.z4bazen.vliegervanger.zeg.weg");
        // Clears the flag after the base effect so clients restore gravity.
        entityData.set(VLIEGT, false);
    }
}
