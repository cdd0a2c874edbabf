/*
 * Runs a three-phase boss fight, with the phase taken from fase(). kiesAanval picks at most one
 * move per call, and only when the boss is not busy and that move's cooldown has reached zero.
 * vecht lowers every cooldown by one per call and resolves the handkerchief countdown, while tick
 * runs the sneeze, costume and nap timers and clears out stale yarn targets. Three synched values
 * (posture, costume and the sneeze flag) drive the client animation controllers. Players counter
 * the moves through targets the boss spawns: roof pieces they carry and throw into its mouth, yarn
 * balls that free teammates, and a handkerchief spot they must stand on.
 */
package nl.qualero.guhs.feature.vadsrijk.zone9.bazen;

import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.animation.object.PlayState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ItemParticleOption;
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
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.vadsrijk.bazen.BazenRegistry;
import nl.qualero.guhs.feature.vadsrijk.kern.Element;
import nl.qualero.guhs.feature.vadsrijk.kern.Status;
import nl.qualero.guhs.feature.vadsrijk.kern.Statussen;
import nl.qualero.guhs.feature.vadsrijk.npc.QuestMotor;
import nl.qualero.guhs.feature.vadsrijk.vfx.BaasAnims;
import nl.qualero.guhs.feature.vadsrijk.zone3.bazen.Z3Doel;
import nl.qualero.guhs.feature.vadsrijk.zone3.bazen.Z3Vast;
import nl.qualero.guhs.feature.vadsrijk.zone6.wezens.Z6Vfx;
import nl.qualero.guhs.feature.vadsrijk.zone7.wezens.Z7Vfx;

public class GroteBozeWolf extends Z9Baas {

    /**
     * Posture, one of WACHT to ZIT. zet is the only code here that writes it, and zet also hides
     * the entity whenever the posture is WEG.
     */
    private static final EntityDataAccessor<Integer> HOUDING = SynchedEntityData.defineId(
            GroteBozeWolf.class, EntityDataSerializers.INT);
    // 0 wacht, 1 staat, 2 weg, 3 dut, 4 zit
    private static final EntityDataAccessor<Integer> KLEED = SynchedEntityData.defineId(
            GroteBozeWolf.class, EntityDataSerializers.INT);
    /**
     * True for 16 ticks after each hatsjoe. Phase changes and opPlof also clear it, so it cannot
     * stay stuck if its scheduled reset is skipped.
     */
    private static final EntityDataAccessor<Boolean> NIEST = SynchedEntityData.defineId(
            GroteBozeWolf.class, EntityDataSerializers.BOOLEAN);

    /**
     * Posture values for HOUDING. The boss starts in WACHT and opWakker moves it to STAAT. bezig
     * treats every posture except STAAT as busy.
     */
    public static final int WACHT = 0;
    public static final int STAAT = 1;
    public static final int WEG = 2;
    public static final int DUT = 3;
    public static final int ZIT = 4;
    /**
     * Costume values for KLEED, which has its own value range from the postures: WOLF at spawn,
     * OMA after the phase-2 change, LEEG from phase 3, and SJAAL after opPlof.
     */
    public static final int WOLF = 0;
    public static final int OMA = 1;
    public static final int LEEG = 2;
    public static final int SJAAL = 3;

    /**
     * Base wind-up passed to tg for the sneeze. niesT is set to tg(HAAA) + 4 so it still reads 4
     * when the delayed hatsjoe check runs. An interrupting throw sets it to 0 and cancels the
     * blast.
     */
    public static final int HAAA = 42;
    /**
     * At 110, geslagenInSlaap rejects hits while dutT is above 98, which is the first 12 ticks of
     * a nap.
     */
    public static final int DUT_TICKS = 110;
    public static final int VERKLEED_TICKS = 120;
    public static final int DAK_TICKS = 500;
    public static final int ZAKDOEK_TICKS = 90;
    /**
     * Horizontal reach, in blocks, within which vecht makes a carrying player throw automatically.
     */
    public static final double GOOI = 6.5;
    /**
     * Indexed by roof-piece kind 0 to 2. hatsjoe uses the same index for the particle and for the
     * target's kind, and gooi reads the stored kind back to pick the thrown item.
     */
    private static final Item[] STUK = {Items.BREAD, Items.HONEYCOMB, Items.COOKIE};

    /**
     * vecht waits more than 10 ticks after the stored pick-up tick before an automatic throw.
     */
    private final Map<UUID, int[]> draagt = new HashMap<>(); // uuid -> [stuk, tick pakte 'm]
    /**
     * Filled in strik and read in doelGebruikt. tick removes entries whose prisoner is no longer
     * held, and losKluwens clears all of them.
     */
    private final Map<UUID, UUID> inKluwen = new HashMap<>(); // kluwen-doel -> gevangene

    /**
     * Countdown lowered every tick, even after opPlof. While it is positive, damage is scaled by
     * 1.4. Each source raises it with Math.max, so stacking sources keep only the longest
     * remaining time.
     */
    private int blij;
    /**
     * niesT, verkleedT and dutT count down in tick, and zakdoekT counts down in vecht. A positive
     * value means the action is still running.
     */
    private int niesT;
    private int verkleedT;
    private int dutT;
    private int zakdoekT;
    private int tsjies;
    /**
     * Counts 60-tick intervals while the boss sleeps. Every fourth one shows the hint, which is
     * once per 240 ticks.
     */
    private int zinT;
    /**
     * Move cooldowns. vecht lowers each by one per call, and a value of zero or less means the
     * move is ready. The starting values delay each move's first use, and opFase resets some of
     * them for phase 2.
     */
    private int niesCd = 60;
    private int dakCd = 150;
    private int stampCd = 110;
    private int breiCd = 60;
    private int kluwenCd = 130;
    private int dutCd = 320;
    private int zakCd = 70;
    private int tsjieCd = 50;
    /**
     * Limits each nap to a single hug. dutje resets it.
     */
    private boolean geknuffeld;
    /**
     * Floor position of the current handkerchief, read by snuit and vecht.
     */
    private Vec3 zakdoek = Vec3.ZERO;

    /**
     * Per-fight counters. This code only ever increments them.
     */
    public int geniesd, onderbroken, gehapt, gebreid, verstrikt, dutjes, knuffels,
            geschrokken, gesnoten, gemist;

    public GroteBozeWolf(EntityType<? extends Monster> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder b) {
        super.defineSynchedData(b);
        b.define(HOUDING, WACHT);
        b.define(KLEED, WOLF);
        b.define(NIEST, false);
    }

    public int houding() {
        return entityData.get(HOUDING);
    }

    /**
     * Sets the posture and ties invisibility to it. Any posture other than WEG makes the boss
     * visible again.
     */
    private void zet(int h) {
        entityData.set(HOUDING, h);
        setInvisible(h == WEG);
    }

    public int kleed() {
        return entityData.get(KLEED);
    }

    public boolean niest() {
        return entityData.get(NIEST);
    }

    @Override
    public String baasId() {
        return "wolf";
    }

    @Override
    protected String melding() {
        return "wolf";
    }

    @Override
    protected boolean beginSlapend() {
        return true;
    }

    @Override
    protected String standInThema() {
        return "galmwolf";
    }

    @Override
    protected String[] actieAnimaties() {
        return new String[]{"aanval", "haaa", "nies", "hap", "stamp", "brei", "gooi", "knuffel",
                "schrik", "tsjie", "toeter"};
    }

    @Override
    protected double hp(int level) {
        return 13000 + 410 * level;
    }

    @Override
    protected double klap(int level) {
        return 25 + 2.7 * level;
    }

    @Override
    public Element standaardElement() {
        return Element.NATUUR;
    }

    @Override
    protected double[] fases() {
        return new double[]{0.5, 0.2};
    }

    @Override
    public Identifier muziek() {
        // Phase 1 uses the base id, phase 2 appends "_2", and phase 3 or higher appends "_3".
        return Guhs.id("vr.z9baas.muziek.wolf" + (fase() > 1 ? "_" + Math.min(3, fase()) : ""));
    }

    @Override
    protected double vadsVloer() {
        return fase() == 1 ? 0.49 : fase() == 2 ? 0.19 : 0;
    }

    @Override
    protected double jaagSnelheid() { return fase() == 3 ? 0.55 : 0.75; }

    @Override
    protected boolean bezig() {
        return verkleedT > 0 || dutT > 0 || niesT > 0 || houding() != STAAT;
    }

    @Override
    protected boolean immuun() {
        return verkleedT > 0 || super.immuun();
    }

    @Override
    protected double schadeFactor(@Nullable LivingEntity bron) {
        return blij > 0 ? 1.4 : dutT > 0 ? 0.5 : 1;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    public boolean dut() {
        return dutT > 0;
    }

    public boolean verkleedtZich() {
        return verkleedT > 0;
    }

    // opwekken

    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        if (hand != InteractionHand.MAIN_HAND || !(player instanceof ServerPlayer p)
                || !(level() instanceof ServerLevel sl) || geplofd())
            return InteractionResult.PASS;
        if (!wakker()) {
            if (zDoetMee(p))
                maakWakker(p);
            return InteractionResult.SUCCESS_SERVER;
        }
        if (draagt.containsKey(p.getUUID())) {
            gooi(sl, p);
            return InteractionResult.SUCCESS_SERVER;
        }
        return InteractionResult.PASS;
    }

    @Override
    protected void opWakker(@Nullable ServerPlayer p) {
        zet(STAAT);
        praat("wolf.op.1");
        later(60, () -> praat("wolf.op.2"));
        if (level() instanceof ServerLevel sl)
            sl.playSound(null, blockPosition(), SoundEvents.POLAR_BEAR_WARNING,
                    SoundSource.HOSTILE, 2.0F, 0.5F);
    }

    // fase 1

    public void nies(ServerLevel sl, @Nullable ServerPlayer op) {
        ServerPlayer d = op != null ? op : zDoel();
        if (d == null)
            return;
        ontwaak();
        kijkNaar(d.position());
        getNavigation().stop();
        Vec3 c = position();
        Vec3 dir = voor();
        int w = tg(HAAA);
        niesT = w + 4;
        niesCd = 300;
        geniesd++;
        speel("haaa");
        Z6Vfx.cast(this, "wolf_nies", w);
        zegAlle(key("wolf.haaa"), ChatFormatting.LIGHT_PURPLE);
        sl.playSound(null, blockPosition(), SoundEvents.PANDA_PRE_SNEEZE, SoundSource.HOSTILE, 3.0F, 0.5F);
        double r = Math.max(10, zStraal() - 1);
        Z7Vfx.kegel(sl, c, dir, r, 80, w, 0xA040FF);
        Vec3[] eind = new Vec3[3];
        for (int i = 0; i < 3; i++) {
            double h = Math.atan2(dir.z, dir.x) + (i - 1) * 0.42;
            eind[i] = c.add(Math.cos(h) * (r - 1), 0, Math.sin(h) * (r - 1));
            Z7Vfx.lijn(sl, c.add(Math.cos(h) * 2, 0, Math.sin(h) * 2), eind[i], 1.8, w, 0xFF2A2A);
        }
        // Snapshot of the sneeze count. The delayed callback fires only if no newer sneeze
        // started, niesT was not zeroed by a throw or phase change, and the boss is still in phase
        // 1.
        int nummer = geniesd;
        later(w, () -> {
            if (niesT <= 0 || nummer != geniesd || fase() != 1)
                return;
            hatsjoe(sl, c, dir, r, eind);
        });
    }

    /**
     * The skip test reads as r² exceeded, OR (at least the square root of 3 away AND outside a
     * 40-degree half-angle of dir), OR 4 or more blocks of height difference. A player closer than
     * about 1.73 blocks is therefore hit from any side. Hit players get a velocity of 1.5 times
     * dir horizontally and 0.55 upward.
     */
    private void hatsjoe(ServerLevel sl, Vec3 c, Vec3 dir, double r, Vec3[] eind) {
        speel("nies");
        zegAlle(key("wolf.hatsjoe"), ChatFormatting.LIGHT_PURPLE);
        entityData.set(NIEST, true);
        later(16, () -> entityData.set(NIEST, false));
        sl.playSound(null, blockPosition(), SoundEvents.PANDA_SNEEZE, SoundSource.HOSTILE, 4.0F, 0.5F);
        // One cloud burst per block of distance, with spread growing by 0.16 per block so the
        // trail widens into a cone.
        for (int i = 1; i <= r; i++) {
            Vec3 q = c.add(dir.scale(i)).add(0, 1.4, 0);
            sl.sendParticles(ParticleTypes.CLOUD, q.x, q.y, q.z, 7, 0.16 * i, 0.5, 0.16 * i, 0.05);
        }
        for (ServerPlayer p : strijders()) {
            Vec3 v = p.position().subtract(c).multiply(1, 0, 1);
            if (v.lengthSqr() > r * r || v.lengthSqr() >= 3
                    && v.normalize().dot(dir) <= Math.cos(Math.toRadians(40)) || Math.abs(p.getY()
                    - c.y) >= 4)
                continue;
            Vec3 weg = dir.scale(1.5);
            p.setDeltaMovement(weg.x, 0.55, weg.z);
            p.hurtMarked = true;
        }
        // met op elk uiteinde een dakstuk op die vloer flodderen
        ruim(Z9BazenRegistry.DAKSTUK.get());
        // For each end point, a roll starts 2 blocks out from the boss along that line and lands
        // on the floor at the end point. 28 ticks later the roof piece of kind i is placed there.
        for (int i = 0; i < 3; i++) {
            Vec3 a = c.add(eind[i].subtract(c).normalize().scale(2));
            Vec3 b = Z9BazenPlekken.opVloer(sl, voetVan(eind[i]));
            rol(a, b, 1.8, 1, 24, 0.12, "wolf_dak", new ItemParticleOption(ParticleTypes.ITEM, STUK[i]), null);
            int soort = i;
            later(28, () -> legDak(sl, soort, b));
        }
    }

    /**
     * Only in phase 1 and before opPlof, so pieces scheduled just before a phase change never
     * appear. An untaken piece is removed after DAK_TICKS if it still exists.
     */
    public void legDak(ServerLevel sl, int soort, Vec3 v) {
        if (fase() != 1 || geplofd())
            return;
        Z3Doel d = zetDoel(sl, Z9BazenRegistry.DAKSTUK.get(), soort, 0, v);
        if (d != null) {
            d.zetStand(soort);
            later(DAK_TICKS, () -> {
                if (!d.isRemoved()) doelWeg(d);
            });
        }
    }

    @Override
    public void doelGebruikt(Z3Doel d, ServerPlayer p) {
        if (level() instanceof ServerLevel sl && d.getType() == Z9BazenRegistry.DAKSTUK.get()) {
            if (draagt.containsKey(p.getUUID())) {
                p.sendOverlayMessage(Component.translatable(key("wolf.dakstuk.al")).withStyle(ChatFormatting.GRAY));
                return;
            }
            // The target's nummer becomes the carried kind. gooi uses it to index STUK, so it must
            // be 0 to 2.
            draagt.put(p.getUUID(), new int[]{d.nummer, tickCount});
            doelWeg(d);
            p.sendOverlayMessage(Component.translatable(key("wolf.dakstuk")).withStyle(ChatFormatting.GOLD));
            sl.playSound(null, p.blockPosition(), SoundEvents.ITEM_PICKUP, SoundSource.PLAYERS, 1, 0.8F);
        } else if (level() instanceof ServerLevel sl && d.getType() == Z9BazenRegistry.KLUWEN.get()) {
            UUID wie = inKluwen.get(d.getUUID());
            if (wie != null && !wie.equals(p.getUUID()) && sl.getEntity(wie) instanceof ServerPlayer q) {
                // handig: iemands kluwen ruimen bevrijd 'm
                Z3Vast.los(q);
                p.sendOverlayMessage(Component.translatable(key("wolf.kluwen.los"), q.getDisplayName()).withStyle(ChatFormatting.GREEN));
            }
        }
    }

    public boolean draagt(ServerPlayer p) {
        return draagt.containsKey(p.getUUID());
    }

    /**
     * Removes the carried piece before the checks, so a throw rejected after opPlof or during the
     * costume change still loses the piece. The arc uses 11 particle points from the player to the
     * mouth, rising up to 1.6 blocks in the middle.
     */
    public void gooi(ServerLevel sl, ServerPlayer p) {
        int[] s = draagt.remove(p.getUUID());
        if (s == null || geplofd() || verkleedT > 0) return;
        Vec3 mond = plek(0, 2.9, 1.8);
        Vec3 van = p.position().add(0, 1.3, 0);
        for (int i = 0; i <= 10; i++) {
            Vec3 v = van.lerp(mond, i / 10.0).add(0, 1.6 * Math.sin(Math.PI * i / 10), 0);
            sl.sendParticles(new ItemParticleOption(ParticleTypes.ITEM, STUK[s[0]]), v.x, v.y, v.z, 2, 0.05, 0.05, 0.05, 0);
        }
        // Throwing during the sneeze wind-up cancels the blast by zeroing niesT. It also stuns for
        // 100 ticks instead of 60 and sets blij to at least 130 instead of 80.
        boolean tijdens = niesT > 0;
        niesT = 0;
        gehapt++;
        speel("hap");
        praat("wolf.mjam." + s[0]);
        if (tijdens) {
            onderbroken++;
            zegAlle(key("wolf.slik"), ChatFormatting.GREEN);
        }
        kaart(key("wolf.mjam.kaart"), 0xFFD62A);
        Statussen.geef(this, Status.VERDOOFD, tijdens ? 100 : 60, 1, null);
        blij = Math.max(blij, tijdens ? 130 : 80);
        sl.playSound(null, blockPosition(), SoundEvents.GENERIC_EAT.value(), SoundSource.HOSTILE, 2.0F, 0.6F);
    }

    /**
     * Drops a tile impact at the feet of every listed player.
     */
    private void dakpannen(List<ServerPlayer> l) {
        for (ServerPlayer p : l)
            inslag(voetVan(p), 2.5, 28, 0.14, "wolf_pan", null,
                    new ItemParticleOption(ParticleTypes.ITEM, Items.BRICK));
    }

    /**
     * The centre is captured at cast time, so the shockwave lands where the boss stood even if it
     * moves during the tg(22) wind-up.
     */
    public void stamp(ServerLevel sl) {
        Vec3 c = position();
        int w = tg(22);
        speel("stamp");
        Z7Vfx.cirkel(sl, c, 5, w, 0xFF2A2A);
        later(w, () -> {
            Z7Vfx.golf(sl, c, 5.4, 0x8A90A8);
            sl.playSound(null, blockPosition(), SoundEvents.GENERIC_BIG_FALL, SoundSource.HOSTILE, 2.0F, 0.5F);
            for (ServerPlayer p : mechRond(c, 5, 0.17, "wolf_stamp"))
                duw(p, c, 0.9);
        });
    }

    // fase-overgangen

    @Override
    protected void opFase(int fase) {
        if (!(level() instanceof ServerLevel sl)) return;
        niesT = 0;
        entityData.set(NIEST, false);
        draagt.clear();
        ruim(Z9BazenRegistry.DAKSTUK.get());
        if (fase == 2) {
            breiCd = 160;
            kluwenCd = 240;
            dutCd = 400;
            verkleed(sl);
        } else if (fase == 3) {
            stopDut();
            losKluwens();
            ontwaak();
            entityData.set(KLEED, LEEG);
            zakCd = 90;
            tsjieCd = 60;
            speel("schrik");
            kaart(key("wolf.fase3"), 0xA040FF);
            praat("wolf.muts");
            rustT = 60;
        }
    }

    /**
     * Timeline from the start: the boss jumps aside, vanishes at tick 24, reappears as OMA at 76
     * and jumps back to the middle, followed by the card at 102 and speech lines at 150 and 190.
     * verkleedT runs 120 ticks, keeping the boss immune and busy, and tick restores STAAT when it
     * ends.
     */
    private void verkleed(ServerLevel sl) {
        ontwaak();
        verkleedT = VERKLEED_TICKS;
        praat("wolf.liggen");
        getNavigation().stop();
        Vec3 m = zMidden();
        Vec3 naar = Vec3.atBottomCenterOf(Z9BazenPlekken.DUIK).subtract(m).multiply(1, 0, 1);
        // Falls back to (0, 0, -1) when there is no arena or the offset to DUIK is under 1 block
        // or over 60 blocks, since 3600 is 60 squared. The jump distance is zStraal() - 1 clamped
        // to between 4 and 12, so zStraal 20 gives 12.
        if (arena() == null || naar.lengthSqr() < 1 || naar.lengthSqr() > 3600)
            naar = new Vec3(0, 0, -1);
        Vec3 plek = Z9BazenPlekken.opVloer(sl, m.add(naar.normalize().scale(Math.max(4, Math.min(12, zStraal() - 1)))));
        zSpring(plek, 22, 4);
        later(24, () -> {
            wolk(sl);
            zet(WEG);
        });
        later(48, () -> sl.playSound(null, blockPosition(), SoundEvents.ARMOR_EQUIP_LEATHER.value(),
                SoundSource.HOSTILE, 2.0F, 0.8F));
        later(76, () -> {
            entityData.set(KLEED, OMA);
            zet(STAAT);
            wolk(sl);
            zSpring(Z9BazenPlekken.opVloer(sl, zMidden()), 22, 4);
        });
        later(102, () -> {
            kaart(key("wolf.fase2"), 0xA040FF);
            praat("wolf.oma.1");
        });
        later(150, () -> zegAlle(key("wolf.oma.jij"), ChatFormatting.WHITE));
        later(190, () -> praat("wolf.oma.2"));
    }

    private void wolk(ServerLevel sl) {
        sl.sendParticles(ParticleTypes.CLOUD, getX(), getY() + 2, getZ(), 50, 1.2, 1.4, 1.2, 0.06);
        sl.playSound(null, blockPosition(), SoundEvents.WOOL_PLACE, SoundSource.HOSTILE, 2.0F, 0.6F);
    }

    // fase 2

    public void brei(ServerLevel sl) {
        gebreid++;
        breiCd = 240;
        speel("brei");
        praat("wolf.brei");
        double h = getRandom().nextDouble() * Math.PI;
        double r = zStraal();
        Vec3 c = zMidden();
        Vec3 langs = new Vec3(Math.cos(h), 0, Math.sin(h));
        Vec3 dwars = new Vec3(-Math.sin(h), 0, Math.cos(h));
        rij(sl, c, langs, dwars, r, 0, 0);
        rij(sl, c, langs, dwars, r, 2.4, 30);
    }

    /**
     * Builds chords of the circle of radius r, spaced 4.8 apart. Each half-length is the square
     * root of r² - q², kept at least 1. Example: r 12 with no shift gives q = -12, -7.2, -2.4,
     * 2.4, 7.2, 12 and half-lengths 1, 9.6, 11.76, 11.76, 9.6, 1. The damage check runs after a
     * further tg(32) ticks.
     */
    private void rij(ServerLevel sl, Vec3 c, Vec3 langs, Vec3 dwars, double r, double schuif, int na) {
        later(na, () -> {
            int w = tg(32);
            List<Vec3[]> l = new ArrayList<>();
            for (double q = -r + schuif; q <= r; q += 4.8) {
                double half = Math.sqrt(Math.max(1, r * r - q * q));
                Vec3 m = c.add(dwars.scale(q));
                Vec3[] s = {m.subtract(langs.scale(half)), m.add(langs.scale(half))};
                l.add(s);
                Z7Vfx.lijn(sl, s[0], s[1], 2.2, w, 0xFF2A2A);
            }
            later(w, () -> {
                for (Vec3[] s : l) {
                    for (double f = 0.05; f < 1; f += 0.08) {
                        Vec3 v = s[0].lerp(s[1], f);
                        sl.sendParticles(ParticleTypes.CRIT, v.x, v.y + 0.5, v.z, 2, 0.2, 0.5, 0.2, 0.1);
                    }
                }
                sl.playSound(null, blockPosition(), SoundEvents.TRIDENT_HIT_GROUND,
                        SoundSource.HOSTILE, 2.0F, 1.3F);
                for (ServerPlayer p : strijders())
                    for (Vec3[] s : l)
                        if (inStrook(p.position(), s[0], s[1], 1.1) && Math.abs(p.getY() - c.y) < 4) {
                            mech(p, 0.15, "wolf_naald");
                            p.push(0, 0.35, 0);
                            p.hurtMarked = true;
                            // Stops at the first strip that contains the player, so overlapping
                            // rows hit a player at most once per volley.
                            break;
                        }
            });
        });
    }

    /**
     * The landing spot is the target's feet at cast time. Every player within 2.2 of it when it
     * lands gets tied up, not only the target.
     */
    public void kluwen(ServerLevel sl, ServerPlayer op) {
        int w = tg(28);
        Vec3 v = voetVan(op);
        kijkNaar(op.position());
        speel("gooi");
        Z7Vfx.cirkel(sl, v, 2.2, w, 0xFF2A2A);
        later(w, () -> {
            sl.sendParticles(new ItemParticleOption(ParticleTypes.ITEM, Items.RED_WOOL),
                    v.x, v.y + 0.6, v.z, 20, 0.8, 0.4, 0.8, 0.08);
            sl.playSound(null, BlockPos.containing(v), SoundEvents.WOOL_BREAK, SoundSource.HOSTILE, 2.0F, 0.7F);
            for (ServerPlayer p : mechRond(v, 2.2, 0.07, "wolf_kluwen"))
                strik(sl, p);
        });
    }

    /**
     * Skips players who are already held. Z3Vast.pak may not take hold, so vast is checked again,
     * and only a real capture counts, spawns the freeing target 0.9 blocks along +x, and alerts
     * the other fighters.
     */
    public void strik(ServerLevel sl, ServerPlayer p) {
        if (Z3Vast.vast(p) || geplofd()) return;
        Vec3 plek = p.position();
        Z3Vast.pak(this, p, "z9_kluwen", () -> plek, 6, 120, 0.015, null);
        if (!Z3Vast.vast(p)) return;
        verstrikt++;
        Z3Doel d = zetDoel(sl, Z9BazenRegistry.KLUWEN.get(), 0, 0, plek.add(0.9, 0, 0));
        if (d != null) inKluwen.put(d.getUUID(), p.getUUID());
        for (ServerPlayer q : strijders()) {
            if (q == p) continue;
            q.sendOverlayMessage(Component.translatable(key("wolf.kluwen.help"), p.getDisplayName()).withStyle(ChatFormatting.YELLOW));
        }
    }

    /**
     * Releases every player held under this boss's UUID, then forgets and removes all yarn
     * targets.
     */
    private void losKluwens() {
        if (level() instanceof ServerLevel sl)
            Z3Vast.losAlles(getUUID(), sl.getServer());
        inKluwen.clear();
        ruim(Z9BazenRegistry.KLUWEN.get());
    }

    /**
     * Lasts DUT_TICKS. If the nap is not ended early, tick calls wakkerGeschrokken when dutT
     * reaches 0, and dutCd 700 keeps the next nap far off.
     */
    public void dutje(ServerLevel sl) {
        ontwaak();
        dutjes++;
        dutCd = 700;
        dutT = DUT_TICKS;
        geknuffeld = false;
        getNavigation().stop();
        zet(DUT);
        praat("wolf.slaap");
        kaart(key("wolf.slaap.kaart"), 0xA040FF);
        sl.playSound(null, blockPosition(), SoundEvents.FOX_SLEEP, SoundSource.HOSTILE, 3.0F, 0.5F);
    }

    private void stopDut() {
        dutT = 0;
        if (houding() == DUT) zet(STAAT);
    }

    /**
     * Accepted only during a nap, after its first 12 ticks, once per nap, and from a player for
     * whom zDoetMee is true. stopDut zeroes dutT, so tick's countdown never reaches
     * wakkerGeschrokken and the boss skips that stun. The player is held on the floor 2.2 blocks
     * in front of the boss.
     */
    public void geslagenInSlaap(ServerPlayer p) {
        if (dutT <= 0 || dutT > DUT_TICKS - 12 || geknuffeld
                || !zDoetMee(p) || !(level() instanceof ServerLevel sl)) return;
        geknuffeld = true;
        knuffels++;
        stopDut();
        kijkNaar(p.position());
        Vec3 bij = plek(0, 0.6, 2.2);
        Vec3 vloer = new Vec3(bij.x, Z9BazenPlekken.opVloer(sl, bij).y, bij.z);
        Z3Vast.pak(this, p, "z9_knuffel", () -> vloer, 999, 40, 0, null);
        speel("knuffel");
        praat("wolf.knuffel");
        sl.sendParticles(ParticleTypes.HEART, vloer.x, vloer.y + 2, vloer.z, 10, 0.6, 0.5, 0.6, 0);
        rustT = 60;
    }

    /**
     * Reached only when a nap runs out untouched. The boss stands, is stunned for 80 ticks, and
     * has blij raised to at least 110.
     */
    private void wakkerGeschrokken(ServerLevel sl) {
        geschrokken++;
        zet(STAAT);
        speel("schrik");
        praat("wolf.wakker");
        kaart(key("wolf.wakker.kaart"), 0xFFD62A);
        Statussen.geef(this, Status.VERDOOFD, 80, 1, null);
        blij = Math.max(blij, 110);
        sl.playSound(null, blockPosition(), SoundEvents.PANDA_WORRIED_AMBIENT,
                SoundSource.HOSTILE, 2.0F, 0.6F);
    }

    private void tsjie(List<ServerPlayer> l) {
        tsjies++;
        speel("tsjie");
        praat("wolf.tsjie." + Math.min(3, tsjies));
        for (ServerPlayer p : l)
            inslag(voetVan(p), 1.8, 26, 0.09, "wolf_tsjie", null, ParticleTypes.CLOUD);
    }

    // fase 3

    public void zakdoek(ServerLevel sl) {
        ruim(Z9BazenRegistry.ZAKDOEK.get());
        double h = getRandom().nextDouble() * Math.PI * 2;
        zakdoek = Z9BazenPlekken.opVloer(sl, voetVan(ring(position(), 5, h)));
        zakdoekT = ZAKDOEK_TICKS;
        zakCd = 320;
        zetDoel(sl, Z9BazenRegistry.ZAKDOEK.get(), 0, 0, zakdoek);
        Z7Vfx.cirkel(sl, zakdoek, 3, ZAKDOEK_TICKS, 0x6EA0E2);
        Z6Vfx.zuil(sl, zakdoek, 5, 0x6EA0E2, ZAKDOEK_TICKS);
        zegAlle(key("wolf.zakdoek"), ChatFormatting.AQUA);
    }

    public Vec3 zakdoekPlek() {
        return zakdoek;
    }

    /**
     * Succeeds if any listed player is within 3.3 blocks horizontally and less than 4 vertically
     * of the spot. Success stuns the boss for 100 ticks and sets blij to at least 140. Otherwise
     * every listed player is hit.
     */
    private void snuit(ServerLevel sl, List<ServerPlayer> l) {
        ruim(Z9BazenRegistry.ZAKDOEK.get());
        boolean iemand = l.stream().anyMatch(p -> vlak(p, zakdoek) <= 3.3
                && Math.abs(p.getY() - zakdoek.y) < 4);
        if (iemand) {
            gesnoten++;
            ontwaak();
            kijkNaar(zakdoek);
            speel("toeter");
            kaart(key("wolf.zakdoek.goed"), 0x6EA0E2);
            Statussen.geef(this, Status.VERDOOFD, 100, 1, null);
            blij = Math.max(blij, 140);
            sl.playSound(null, blockPosition(), SoundEvents.RAID_HORN.value(), SoundSource.HOSTILE, 30.0F, 1.6F);
            sl.sendParticles(ParticleTypes.CLOUD, zakdoek.x, zakdoek.y + 1, zakdoek.z, 30, 1, 0.6, 1, 0.08);
        } else {
            gemist++;
            zegAlle(key("wolf.zakdoek.mis"), ChatFormatting.GRAY);
            for (ServerPlayer p : l)
                mech(p, 0.1, "wolf_zakdoek");
        }
    }

    // aanvalslus

    @Override
    protected void kiesAanval(ServerLevel sl, List<ServerPlayer> l) {
        if (l.isEmpty() || bezig()) return;
        rustT = 10;
        switch (fase()) {
            case 1 -> {
                if (niesCd <= 0) {
                    nies(sl, afstandsDoel());
                    na("nies", tg(HAAA) + 40);
                } else if (stampCd <= 0 && !inCirkel(position(), 5).isEmpty()) {
                    stamp(sl);
                    stampCd = 170;
                    na("stamp", 40);
                } else if (dakCd <= 0) {
                    dakpannen(l);
                    dakCd = 190;
                    na("dakpannen", 34);
                }
            }
            case 2 -> {
                if (dutCd <= 0) {
                    dutje(sl);
                    na("dutje", 20);
                } else if (kluwenCd <= 0) {
                    ServerPlayer d = afstandsDoel();
                    if (d != null) {
                        praat("wolf.kluwen");
                        kluwen(sl, d);
                        // met vier op pad een tweede klos
                        ServerPlayer e = l.get(getRandom().nextInt(l.size()));
                        if (l.size() >= 4 && e != d) kluwen(sl, e);
                    }
                    kluwenCd = 260;
                    na("kluwen", 50);
                } else if (breiCd <= 0) {
                    brei(sl);
                    na("brei", 80);
                } else if (stampCd <= 0 && !inCirkel(position(), 5).isEmpty()) {
                    stamp(sl);
                    stampCd = 200;
                    na("stamp", 40);
                }
            }
            default -> {
                if (zakCd <= 0 && zakdoekT <= 0) {
                    zakdoek(sl);
                    na("zakdoek", ZAKDOEK_TICKS + 20);
                } else if (tsjieCd <= 0) {
                    tsjie(l);
                    tsjieCd = 120;
                    na("tsjie", 40);
                }
            }
        }
    }

    /**
     * Records the move name and the rest time after it.
     */
    private void na(String wat, int rust) {
        laatsteAanval = wat;
        rustT = rust;
    }

    @Override
    protected void bijt(ServerLevel sl, ServerPlayer d) {
        speel("aanval");
        zRaak(d, 0.9, "wolf_poot");
    }

    @Override
    protected void vecht(ServerLevel sl, List<ServerPlayer> l) {
        niesCd--;
        dakCd--;
        stampCd--;
        breiCd--;
        kluwenCd--;
        dutCd--;
        zakCd--;
        tsjieCd--;
        for (ServerPlayer p : new ArrayList<>(l)) {
            int[] s = draagt.get(p.getUUID());
            if (s != null && tickCount - s[1] > 10
                    && vlak(p, position()) <= GOOI && houding() == STAAT)
                gooi(sl, p);
        }
        // With ZAKDOEK_TICKS at 90, the pre-sneeze cue plays after 50 calls and snuit resolves
        // after 90, counted in vecht calls rather than ticks.
        if (zakdoekT > 0) {
            zakdoekT--;
            if (zakdoekT == 40) {
                kijkNaar(zakdoek);
                speel("tsjie");
                sl.playSound(null, blockPosition(), SoundEvents.PANDA_PRE_SNEEZE, SoundSource.HOSTILE, 2.0F, 0.8F);
            } else if (zakdoekT == 0)
                snuit(sl, l);
        }
    }

    @Override
    public void tick() {
        super.tick();
        if (!(level() instanceof ServerLevel sl)) return;
        if (tickCount == 2 && arena() != null) {
            BlockPos g = Z9BazenPlekken.opDeGrond(sl, arena().centrum());
            setPos(g.getX() + 0.5, g.getY(), g.getZ() + 0.5);
            zetThuis(Vec3.atBottomCenterOf(g));
        }
        if (blij > 0) blij--;
        if (geplofd()) {
            setDeltaMovement(0, Math.min(0, getDeltaMovement().y), 0);
            return;
        }
        if (niesT > 0) {
            niesT--;
            getNavigation().stop();
        }
        // The costume change ends standing, with the costume raised to at least OMA.
        if (verkleedT > 0 && --verkleedT == 0) {
            zet(STAAT);
            entityData.set(KLEED, Math.max(OMA, kleed()));
            rustT = 30;
        }
        if (dutT > 0) {
            getNavigation().stop();
            if (tickCount % 12 == 0)
                sl.sendParticles(ParticleTypes.CLOUD, getX(), getY() + getBbHeight() + 0.3,
                        getZ(), 1, 0.3, 0.2, 0.3, 0.01);
            // The pre-decrement means this fires on exactly the tick the nap runs out.
            if (--dutT == 0)
                wakkerGeschrokken(sl);
        }
        // Every 10 ticks, drops any yarn target whose prisoner is unknown, offline or no longer
        // held.
        if (tickCount % 10 == 0 && !inKluwen.isEmpty()) {
            // kluwens waarvan de gevangene niet meer vastzit opruimen
            for (Z3Doel d : doelen(Z9BazenRegistry.KLUWEN.get())) {
                UUID wie = inKluwen.get(d.getUUID());
                if (wie == null || !(sl.getEntity(wie) instanceof ServerPlayer p)
                        || !Z3Vast.vast(p)) {
                    inKluwen.remove(d.getUUID());
                    doelWeg(d);
                }
            }
        }
        // Only while asleep, and every 240 ticks, to players within 8 blocks, since 64 is 8
        // squared.
        if (!wakker() && tickCount % 60 == 0 && ++zinT % 4 == 0)
            for (ServerPlayer p : sl.players())
                if (p.distanceToSqr(this) < 64)
                    p.sendOverlayMessage(Component.translatable(key("wolf.tik")).withStyle(ChatFormatting.GOLD));
    }

    @Override
    protected void zLeeg() {
        if (wakker()) praat("wolf.weg");
        super.zLeeg();
    }

    @Override
    protected int plofDuur() {
        return 320;
    }

    @Override
    protected void opPlof() {
        losKluwens();
        dutT = niesT = verkleedT = zakdoekT = 0;
        entityData.set(NIEST, false);
        entityData.set(KLEED, SJAAL);
        zet(ZIT);
        super.opPlof();
        praat("wolf.blij.1");
        if (level() instanceof ServerLevel sl) {
            sl.playSound(null, blockPosition(), SoundEvents.RAID_HORN.value(), SoundSource.NEUTRAL, 20.0F, 1.9F);
            BazenRegistry.later(sl.getServer(), 60, () -> {
                if (!isRemoved()) praat("wolf.blij.2");
            });
        }
    }

    @Override
    protected void opgevrolijkt(ServerPlayer p) {
        BiConsumer<ServerPlayer, String> sier = QuestMotor.ACTIES.get("z9_sier");
        if (sier != null) sier.accept(p, "zakdoek");
    }

    @Override
    protected void opgevrolijktAlle(ServerLevel sl, Set<ServerPlayer> wie) {
        zegAlle(key("wolf.klaar"), ChatFormatting.LIGHT_PURPLE);
    }

    @Override
    public void remove(Entity.RemovalReason reason) {
        if (level() instanceof ServerLevel) losKluwens();
        super.remove(reason);
    }

    // animaties

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        RawAnimation idle = RawAnimation.begin().thenLoop("idle");
        RawAnimation walk = RawAnimation.begin().thenLoop("walk");
        RawAnimation zit = RawAnimation.begin().thenLoop("zit");
        RawAnimation slaap = RawAnimation.begin().thenLoop("slaap");
        RawAnimation tevreden = RawAnimation.begin().thenLoop("blij");
        controllers.add(new AnimationController<>("beweeg", 6, state -> state.setAndContinue(switch (houding()) {
            case WACHT -> zit;
            case DUT -> slaap;
            case ZIT -> {
                yield tevreden;
            }
            default -> state.isMoving() ? walk : idle;
        })));
        AnimationController<GroteBozeWolf> actie = new AnimationController<>("actie", 3,
                state -> PlayState.STOP);
        for (String a : actieAnimaties())
            actie.triggerableAnim(a, RawAnimation.begin().thenPlay(a));
        controllers.add(actie);
        BaasAnims.controllers(controllers);
    }
}
