/*
 * A boss mob whose whole fight runs from a server-side state machine in tick(), with the AI goals
 * only turning the head and choosing targets. Each decision in RUST picks, by the rotating zet
 * counter, a spit volley, a close-range slam or an aimed jump, and the chosen attack is then
 * carried out over later ticks. Phase 2 lays slime blocks through Herstel and splits the boss into
 * three ElementKlodder entities, whose outcome a SplitRegel decides before herenig merges them
 * back. Phase 3 adds the timed sky jump with safe spots, and a crown item that players can carry
 * and throw moves between ground and bearer through kroonAf, kroonTick, gooiKroon and kroonTerug.
 */
package nl.qualero.guhs.feature.vadsrijk.bazen.koning;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.bazen.BazenBaas;
import nl.qualero.guhs.feature.vadsrijk.bazen.BazenRegistry;
import nl.qualero.guhs.feature.vadsrijk.bazen.Herstel;
import nl.qualero.guhs.feature.vadsrijk.kern.Element;
import nl.qualero.guhs.feature.vadsrijk.kern.Schade;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Status;
import nl.qualero.guhs.feature.vadsrijk.kern.Statussen;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.Telegraaf;
import nl.qualero.guhs.feature.vadsrijk.vfx.BaasVfx;
import nl.qualero.guhs.feature.vadsrijk.vfx.Deeltje;
import nl.qualero.guhs.feature.vadsrijk.vfx.Vfx;

/**
 * Koning Klodder.
 *
 * Springt op spelers, spuugt slijm en plet wie dichtbij staat. Onder 80% in
 * fase 1 valt z'n KROON af. Bij fase 2 legt hij slijmblokken op het water en
 * splitst hij in drie element-klodders (Roze/Water/Vuur), waarvan er een een
 * schild heeft. Versla ze in het juiste venster → herenigen verdooft de Koning
 * en zet hem op 35%. Mislukt → healt 8% per overlevende klodder en splitst
 * later opnieuw. Bij fase 3 volgt de "HEMELSPRONG": hij vliegt op, drie
 * veilige plekken worden getoond, en wie daarbuiten staat bij de landing
 * krijgt een enorme klap.
 *
 * De KROON: een gouden helm-item dat over het veld hopt. Een speler die hem
 * oppakt draagt hem; loopt de drager tegen de koning aan, dan gooit hij de
 * kroon en verdooft hij de koning.
 */
public class KoningKlodder extends BazenBaas {

    /**
     * The split flag lives in synced entity data rather than in a plain field, so gesplitst()
     * reads it the same way on both sides. splits sets it to true and herenig sets it back to
     * false.
     */
    private static final EntityDataAccessor<Boolean> GESPLITST =
            SynchedEntityData.defineId(KoningKlodder.class, EntityDataSerializers.BOOLEAN);
    /**
     * This dust is spawned by schaduw on the arena floor outside the safe spots, with a particle
     * scale of 2.2.
     */
    private static final DustParticleOptions SCHADUW = new DustParticleOptions(0x2A1A30, 2.2f);

    /**
     * These are the states of the tick machine: RUST picks the next move, MIKT waits and then
     * jumps, SPRINGT falls back to rest, SCHOK waits for the slam, HEMEL_OP rises and hovers, and
     * HEMEL_NEER falls until it lands.
     */
    private enum Doet { RUST, MIKT, SPRINGT, SCHOK, HEMEL_OP, HEMEL_NEER }

    /**
     * doet is the current state and timer is its countdown. tick() lowers the timer by one only
     * when neither a jump nor a base VFX is running.
     */
    private Doet doet = Doet.RUST;
    private int timer = 40;
    /**
     * This is the jump target, set from the target's feet when aiming and read when the MIKT timer
     * runs out.
     */
    private Vec3 landing = Vec3.ZERO;

    /**
     * This is recorded on the first server tick and serves as the arena centre when no arena is
     * set.
     */
    @Nullable private Vec3 spawnPlek;

    // Split-toestand
    @Nullable private SplitRegel regel;
    /**
     * These are the UUIDs of the split blobs, at the same index that was passed to koppel. herenig
     * clears them, and opPlof and remove use them to discard any blobs left over.
     */
    private final UUID[] klodders = new UUID[3];
    /** gameTime waarop hij weer splitst na een mislukte herenigen (-1 = niet gepland). */
    private long splitOpnieuw = -1;

    // Hemelsprong
    private int hemelOver = -1;
    /** De veilige plekken van deze hemelsprong (voor schaduw + neerslag). */
    private final List<Vec3> veilig = new ArrayList<>();
    /** Zet-teller voor het aanvalspatroon. */
    private int zet;

    // Kroon
    private int kroonT;
    /** Springt hij na z'n huidige sprong nog een keer (fase 3)? */
    private boolean nogEenSprong;
    /**
     * This makes the phase-1 crown drop below 80% happen only once.
     */
    private boolean kroonAlGevlogen;
    /**
     * This guard makes the first-tick cleanup of leftover slime run only once.
     */
    private boolean opgeruimd;
    /**
     * The crown is either a ground item (kroon) or carried (kroonDrager), and every path that sets
     * one of these clears the other, so at most one is ever set.
     */
    @Nullable private UUID kroon;
    @Nullable private UUID kroonDrager;

    /**
     * This is how long the crown may lie on the ground before it returns: 400 ticks, or 20 seconds
     * at 20 ticks per second. A pickup resets the count to 300.
     */
    public static final int KROON_TICKS = 400;
    /** Herstel-handle voor het slijmbad. */
    public static final String H_SLIJM = "kk_slijm";

    public KoningKlodder(EntityType<? extends Monster> type, Level level) {
        super(type, level);
    }

    // ---- Registratie + synced data ----

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder b) {
        super.defineSynchedData(b);
        // The boss starts out unsplit.
        b.define(GESPLITST, false);
    }

    @Override
    protected void registerGoals() {
        // Alle gedrag via de tick; alleen lichte utilities.
        goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 32));
        // The false argument means targets are picked without needing line of sight.
        targetSelector.addGoal(1, new NearestAttackableTargetGoal<>(this, Player.class, false));
    }

    // ---- BazenBaas ----

    @Override public String baasId() { return "koning_klodder"; }

    /**
     * These are the animation names that speel() is called with in this class.
     */
    @Override
    protected String[] actieAnimaties() { return new String[]{"spring", "land", "brul"}; }

    /**
     * Base health grows linearly with level. For example, level 5 gives 2000 + 1000 = 3000.
     */
    @Override
    protected double basisVads(int level) { return 2000 + 200 * level; }

    /**
     * For example, level 4 gives 10 + 10 = 20, which plet then multiplies by its factor.
     */
    @Override
    protected double basisSchade(int level) { return 10.0 + 2.5 * level; }

    /**
     * For example, level 10 gives 600 + 600 = 1200 XP.
     */
    @Override
    public int xp() { return 600 + 60 * mobLevel(); }

    @Override
    public Element standaardElement() { return Element.WATER; }

    /**
     * These fractions of max health are handed to the base class. opFase reacts only to phases 2
     * and 3.
     */
    @Override
    protected double[] fases() { return new double[]{0.60, 0.35}; }

    public boolean gesplitst() { return entityData.get(GESPLITST); }

    @Nullable
    public SplitRegel regel() { return regel; }

    // ---- Veld ----

    @Override
    protected void signatuur() {
        speel("brul");
        // The signature move launches the boss straight up, then rests it for 60 ticks before its
        // next decision.
        setDeltaMovement(0, 1.0, 0);
        doet = Doet.RUST;
        timer = 60;
        if (level() instanceof ServerLevel sl) {
            sl.playSound(null, blockPosition(), SoundEvents.SLIME_JUMP,
                    SoundSource.HOSTILE, 3f, 0.3f);
        }
    }

    /** Het midden van de arena. */
    Vec3 midden() {
        // The centre falls back from the arena centre, to the spawn spot, to the current position.
        if (arena != null) return Vec3.atBottomCenterOf(arena.centrum());
        return spawnPlek != null ? spawnPlek : position();
    }

    /** Straal van de arena. */
    double straal() {
        return arena != null ? arena.straal() : 20;
    }

    /** Alle spelers binnen (straal + marge) van het midden, op z'n hoogte. */
    List<ServerPlayer> spelers(ServerLevel sl) {
        Vec3 m = midden();
        // The check counts only horizontal distance, because the centre is compared at the
        // player's own Y. With the default radius of 20, the limit is 24 blocks (576 squared),
        // plus a vertical window of under 30 blocks.
        double r = straal() + 4;
        List<ServerPlayer> l = new ArrayList<>();
        for (ServerPlayer p : sl.players()) {
            if (p.isSpectator()) continue;
            if (p.position().distanceToSqr(m.x, p.getY(), m.z) <= r * r
                    && Math.abs(p.getY() - m.y) < 30) {
                l.add(p);
            }
        }
        return l;
    }

    private void zeg(ServerLevel sl, Component c) {
        // The message goes to the action bar of each player returned by spelers, not to chat.
        for (ServerPlayer p : spelers(sl)) p.sendOverlayMessage(c);
    }

    // ---- Fases ----

    @Override
    protected void opFase(int fase) {
        // opFase runs only on the server.
        if (!(level() instanceof ServerLevel sl)) return;
        sl.playSound(null, blockPosition(), SoundEvents.RAVAGER_ROAR,
                SoundSource.HOSTILE, 2f, 1.6f);
        speel("brul");
        if (fase == 2) {
            // Phase 2 covers about half of the water cells in slime before splitting, while phase
            // 3 covers all of them, arms the first sky jump 160 ticks later and drops the crown.
            slijmVijvers(sl, 0.5);
            splits(sl);
        } else if (fase == 3) {
            slijmVijvers(sl, 1.0);
            hemelOver = 160; // 8 sec tot de eerste hemelsprong
            kroonAf(sl);
        }
    }

    // ---- Split ----

    public void splits(ServerLevel sl) {
        // splits refuses a second split while one is running or after death.
        if (gesplitst() || geplofd()) return;
        entityData.set(GESPLITST, true);
        setInvisible(true);
        doet = Doet.RUST;
        // The rule starts its window at the current game time, and splitControle polls it every
        // tick while split.
        regel = new SplitRegel(sl.getGameTime());
        Element[] el = {Element.ROZE, Element.WATER, Element.VUUR};
        // Each blob gets a third of a quarter of max health. For example, a max of 3000 gives 250
        // each.
        double elk = maxVads() * 0.25 / 3.0;
        // nextInt(2) gives 0 or 1, so the shield always lands on index 1 (WATER) or index 2 (VUUR)
        // and never on ROZE.
        int schildIndex = 1 + getRandom().nextInt(2); // tweede of derde klodder
        for (int i = 0; i < 3; i++) {
            ElementKlodder k = BazenRegistry.KK_KLODDER.get().create(sl, EntitySpawnReason.MOB_SUMMONED);
            // If creation fails, that slot keeps its previous value, which is null after a herenig
            // or on first use.
            if (k == null) continue;
            // The blobs are spaced 120 degrees apart and flung outward. For example, i = 1 gives a
            // ≈ 2.09 rad and a velocity of about (-0.4, 0.7, 0.69).
            double a = Math.PI * 2 * i / 3.0;
            k.snapTo(getX(), getY() + 1.5, getZ(), (float) Math.toDegrees(a), 0);
            k.stelIn(mobLevel(), el[i], false, Set.of());
            k.koppel(this, i, elk);
            if (i == schildIndex) k.zetSchild(true);
            k.setDeltaMovement(Math.cos(a) * 0.8, 0.7, Math.sin(a) * 0.8);
            sl.addFreshEntity(k);
            klodders[i] = k.getUUID();
        }
        sl.sendParticles(ParticleTypes.ITEM_SLIME, getX(), getY() + 1.5, getZ(),
                120, 2, 1.5, 2, 0.3);
        sl.playSound(null, blockPosition(), SoundEvents.SLIME_SQUISH,
                SoundSource.HOSTILE, 3f, 0.4f);
        zeg(sl, Component.translatable("vadsrijk.bazen.kk.splitst").withStyle(ChatFormatting.LIGHT_PURPLE));
    }

    /** Een klodder is net verslagen — doorgeven aan de split-regel. */
    void klodderVerslagen(int index) {
        // A defeat is ignored when no split is running. Otherwise the rule gets the time of the
        // defeat.
        if (regel != null) regel.verslagen(index, level().getGameTime());
    }

    /** De split-timer + de herenig-check. */
    public void splitControle(long nu) {
        if (!gesplitst() || regel == null) return;
        if (!(level() instanceof ServerLevel sl)) return;
        SplitRegel.Uitslag u = regel.uitslag(nu);
        // While the rule is still BEZIG, only the countdown is shown, and any other outcome ends
        // the split.
        if (u == SplitRegel.Uitslag.BEZIG) {
            // Aftellen naar de spelers toe (elke seconde).
            int r = regel.resterend(nu);
            // The countdown announces only on whole seconds. For example, 100 remaining ticks show
            // 5, while 99 shows nothing.
            if (r >= 0 && r % 20 == 0) {
                zeg(sl, Component.translatable("vadsrijk.bazen.kk.venster", r / 20)
                        .withStyle(ChatFormatting.GOLD));
            }
            return;
        }
        herenig(sl, u == SplitRegel.Uitslag.GELUKT, nu);
    }

    private void herenig(ServerLevel sl, boolean gelukt, long nu) {
        // If no rule exists, all three blobs count as survivors.
        int over = regel == null ? 3 : regel.overlevers();
        // Overlevende klodders smelten weer samen met de koning.
        for (UUID id : klodders) {
            // Only blobs that still exist and are not defeated are merged back through smelt.
            if (id != null && sl.getEntity(id) instanceof ElementKlodder k && !k.geplofd()) {
                k.smelt(this);
            }
        }
        // Clearing the rule and the flag here turns damage and the click box back on, because
        // krijgSchade and isPickable both check gesplitst().
        Arrays.fill(klodders, null);
        regel = null;
        entityData.set(GESPLITST, false);
        setInvisible(false);
        speel("land");
        sl.playSound(null, blockPosition(), SoundEvents.SLIME_BLOCK_PLACE,
                SoundSource.HOSTILE, 3f, 0.5f);
        sl.sendParticles(ParticleTypes.ITEM_SLIME, getX(), getY() + 1.5, getZ(),
                80, 2, 1.5, 2, 0.2);
        if (gelukt) {
            zeg(sl, Component.translatable("vadsrijk.bazen.kk.gelukt").withStyle(ChatFormatting.GREEN));
            // Boete: op naar 35%, en 3 sec verdoofd. Geen nieuwe splits gepland.
            double doel = maxVads() * 0.35;
            // This calls super directly and deals exactly enough to bring health down to 35%. For
            // example, a max of 3000 with 1500 current sets the target to 1050 and deals 450.01.
            if (vads() > doel) super.krijgSchade(vads() - doel + 0.01, null);
            // The stun lasts 60 ticks, which is 3 seconds.
            Statussen.geef(this, Status.VERDOOFD, 60, 1, null);
            splitOpnieuw = -1;
        } else {
            zeg(sl, Component.translatable("vadsrijk.bazen.kk.mislukt", over)
                    .withStyle(ChatFormatting.RED));
            // The boss heals 8% of max per survivor. For example, a max of 3000 with two survivors
            // heals 480.
            heal(maxVads() * 0.08 * over);
            // This schedules a new split 400 ticks later, which tick() picks up only in phase 2
            // while the boss is resting and not jumping.
            splitOpnieuw = nu + 400; // 20 sec later opnieuw
        }
        // The boss waits 50 ticks after merging before its next move.
        timer = 50;
    }

    // ---- Schade — tijdens split en hemelsprong is hij onraakbaar ----

    @Override
    public void krijgSchade(double n, @Nullable LivingEntity bron) {
        // All damage is dropped while the boss is split or in either sky-jump state. herenig
        // bypasses this check by calling super.
        if (gesplitst() || doet == Doet.HEMEL_OP || doet == Doet.HEMEL_NEER) return;
        super.krijgSchade(n, bron);
    }

    @Override
    public boolean isPickable() {
        // Onzichtbaar tijdens de split betekent ook geen klikvlak.
        return !gesplitst() && super.isPickable();
    }

    @Override
    public void naamplaatje() {
        super.naamplaatje();
        // The nameplate is hidden on the server while the boss is split, since the body is
        // invisible.
        if (!level().isClientSide() && gesplitst()) setCustomNameVisible(false);
    }

    // ---- Het hart ----

    @Override
    public void tick() {
        super.tick();
        // Everything below this point is server logic.
        if (level().isClientSide() || !(level() instanceof ServerLevel sl)) return;
        if (spawnPlek == null) {
            // The first tick records the spawn spot and restores any slime left under H_SLIJM, so
            // the arena starts without it.
            spawnPlek = position();
            // Een verse baas = een schone arena: achtergebleven slijm van
            // een eerder gevecht gaat weg.
            if (!opgeruimd) {
                opgeruimd = true;
                herstel(sl);
            }
        }
        // Once defeated, the boss skips all fight logic.
        if (geplofd()) return;
        long nu = sl.getGameTime();

        // The crown logic runs before the split and stun checks, so it keeps going during both.
        kroonTick(sl);

        // Slijmvijver: speler op of in slijm krijgt "Plakkerig".
        if (tickCount % 10 == 0 && Herstel.heeft(sl, H_SLIJM)) {
            for (ServerPlayer p : vechters()) {
                if (sl.getBlockState(p.blockPosition().below()).is(Blocks.SLIME_BLOCK)
                        || sl.getBlockState(p.blockPosition()).is(Blocks.SLIME_BLOCK)) {
                    Statussen.geef(p, Status.PLAKKERIG, 30, 0.4, this);
                }
            }
        }

        // While split, the boss keeps only its vertical motion and does nothing but poll the split
        // rule.
        if (gesplitst()) {
            // Een koning in splitsing schuift niet horizontaal.
            setDeltaMovement(0, getDeltaMovement().y, 0);
            splitControle(nu);
            return;
        }

        // stil() halts the state machine unless a sky jump is running, so the rise and fall always
        // finish.
        if (stil()) {
            if (doet != Doet.HEMEL_OP && doet != Doet.HEMEL_NEER) return;
        }

        // Kroon op 80%.
        if (fase() == 1 && !kroonAlGevlogen && vads() < maxVads() * 0.80) {
            kroonAlGevlogen = true;
            kroonAf(sl);
        }
        // Op naar de volgende split?
        if (fase() == 2 && splitOpnieuw > 0 && nu >= splitOpnieuw
                && doet == Doet.RUST && !inSprong()) {
            splitOpnieuw = -1;
            splits(sl);
            return;
        }

        // While a jump or a base VFX runs, the timers pause and the state is not advanced.
        if (inSprong() || BaasVfx.loopt(this)) return;

        timer--;
        // hemelOver counts down only while positive, so it stays at 0 once reached until hemelLand
        // resets it.
        if (hemelOver > 0) hemelOver--;

        switch (doet) {
            case RUST -> {
                // The boss loses half of its horizontal speed each tick while resting on the
                // ground.
                if (onGround()) setDeltaMovement(getDeltaMovement().multiply(0.5, 1, 0.5));
                if (timer > 0) return;
                ServerPlayer t = volgendDoel();
                ServerPlayer ver = afstandsSpeler();
                // Thema-VFX proberen; niet in fase 3, die heeft de hemelsprong.
                int vfx = fase() >= 3 ? 0 : BaasVfx.probeer(this, sl);
                if (vfx > 0) { timer = vfx; return; }
                // zet goes up on every decision that gets past the VFX check, including ones that
                // find no target.
                zet++;
                boolean dichtbij = false;
                // 56.25 is 7.5 squared, so dichtbij means some fighter is within 7.5 blocks.
                for (ServerPlayer p : vechters()) dichtbij |= p.distanceToSqr(this) < 56.25; // 7.5
                // When hemelOver reaches 0 in phase 3, the sky jump takes precedence over every
                // other move.
                if (fase() >= 3 && hemelOver == 0) { hemelOp(sl); return; }
                if (t == null) { timer = 10; return; }
                // Beurtenpatroon: elke derde zet drie spuugklodders op de verre
                // speler, anders de grote plof als er iemand dichtbij staat,
                // en anders een sprong op het doel.
                if (ver != null && zet % 3 == 0) {
                    for (int i = 0; i < 3; i++) {
                        // Three lobs go out, differing only in their second numeric argument (22,
                        // 28 and 34).
                        lob(ver, 2.6, 22 + i * 6, 1.2, "bazen_klodderspat",
                                Status.PLAKKERIG, 40,
                                new ItemParticleOption(ParticleTypes.ITEM, Items.SLIME_BALL),
                                0xFF2A2A);
                    }
                    timer = 40;
                    return;
                }
                if (dichtbij && zet % 3 == 1) {
                    doet = Doet.SCHOK;
                    // The slam's telegraph circle of radius 8 lasts the whole wind-up of 24 ticks
                    // in phase 3 or 32 otherwise, and the SCHOK state then hits with plet(8, 1.5).
                    timer = fase() >= 3 ? 24 : 32;
                    speel("brul");
                    Telegraaf.cirkel(sl, position(), 8, timer, 0xFF2A2A);
                    BaasVfx.cast(this, "grote_plof", timer);
                    sl.playSound(null, blockPosition(), SoundEvents.SLIME_SQUISH,
                            SoundSource.HOSTILE, 2.5f, 0.3f);
                    return;
                }
                doet = Doet.MIKT;
                // Aiming lasts 22 ticks from phase 2 onward and 30 before that. The telegraph
                // stays up for timer + 16 ticks, the same 16 that is passed to springNaar.
                timer = fase() >= 2 ? 22 : 30;
                landing = voetenVan(t);
                // This is read by geland to chain a second jump in phase 3.
                nogEenSprong = fase() >= 3;
                Telegraaf.cirkel(sl, landing, 4.5, timer + 16, 0xFF2A2A);
                BaasVfx.windup(this, timer);
            }
            case MIKT -> {
                if (timer <= 0) {
                    speel("spring");
                    // The jump is launched when the aim timer runs out.
                    springNaar(landing, 16, 6);
                    doet = Doet.SPRINGT;
                    sl.playSound(null, blockPosition(), SoundEvents.SLIME_JUMP,
                            SoundSource.HOSTILE, 3f, 0.4f);
                }
            }
            case SPRINGT -> {
                // This is reached only once the jump and any VFX have ended while the state is
                // still SPRINGT, and it falls back to rest for 20 ticks.
                doet = Doet.RUST;
                timer = 20;
            }
            case SCHOK -> {
                if (timer <= 0) {
                    // When the wind-up ends, the slam hits with radius 8 at 1.5 times base damage.
                    plet(sl, 8, 1.5);
                    doet = Doet.RUST;
                    timer = 40;
                }
            }
            case HEMEL_OP -> {
                // The timer is already at 79 on the first check, so the boss rises 1.4 per tick
                // for 15 ticks (about 21 blocks), then hovers with no gravity.
                if (timer > 64) {
                    setDeltaMovement(0, 1.4, 0);
                } else {
                    setDeltaMovement(0, 0, 0);
                }
                // schaduw is called every tick but draws only when the timer is a multiple of 4.
                schaduw(sl);
                if (timer <= 0) {
                    doet = Doet.HEMEL_NEER;
                    Vec3 m = midden();
                    // The boss snaps horizontally to the arena centre before falling, so the
                    // landing point is fixed regardless of drift.
                    snapTo(m.x, getY(), m.z, getYRot(), 0);
                    setNoGravity(false);
                    setDeltaMovement(0, -3.0, 0);
                    // The fall gets a 60-tick limit.
                    timer = 60;
                }
            }
            case HEMEL_NEER -> {
                // Falling speed never drops below 2.5 blocks per tick downward.
                setDeltaMovement(0, Math.min(getDeltaMovement().y, -2.5), 0);
                // hemelLand runs on touchdown, or after 60 ticks even if the boss has not landed.
                if (onGround() || timer <= 0) hemelLand(sl);
            }
        }
    }

    @Override
    protected void geland() {
        if (!(level() instanceof ServerLevel sl)) return;
        // Every jump landing slams with radius 4.6 at 2.0 times base damage. For example, level 4
        // deals 20 × 2 = 40.
        plet(sl, 4.6, 2.0);
        // Fase 3: nog een sprong achteraan.
        ServerPlayer t = nogEenSprong ? volgendDoel() : null;
        // The flag is cleared before any follow-up, so only one extra jump is chained.
        nogEenSprong = false;
        if (t != null) {
            doet = Doet.MIKT;
            // The follow-up jump gets a shorter 16-tick aim.
            timer = 16;
            landing = voetenVan(t);
            Telegraaf.cirkel(sl, landing, 4.5, timer + 16, 0xFF2A2A);
        } else {
            doet = Doet.RUST;
            // Without a follow-up, the boss rests 36 ticks from phase 2 onward and 48 before that.
            timer = fase() >= 2 ? 36 : 48;
        }
    }

    // ---- De KROON ----

    /** De kroon valt van z'n hoofd, tenzij er al een kroon-item ligt. */
    public void kroonAf(ServerLevel sl) {
        // No new crown is spawned while the current crown item still exists.
        if (kroon != null && sl.getEntity(kroon) instanceof ItemEntity) return;
        ItemEntity i = new ItemEntity(sl, getX(), getY() + getBbHeight() + 0.5, getZ(),
                new ItemStack(Items.GOLDEN_HELMET));
        // The item never expires and glows, and it can only be picked up through the distance
        // check in kroonTick.
        i.setNeverPickUp(); // oprapen gaat via kroonTick, nooit via de inventaris
        i.setUnlimitedLifetime();
        i.setGlowingTag(true);
        double a = getRandom().nextDouble() * Math.PI * 2;
        // The crown is tossed in a random horizontal direction at 0.6 with 0.8 upward speed.
        i.setDeltaMovement(Math.cos(a) * 0.6, 0.8, Math.sin(a) * 0.6);
        sl.addFreshEntity(i);
        // Spawning the item switches the crown to its ground state and sets the 400-tick return
        // timer.
        kroon = i.getUUID();
        kroonT = KROON_TICKS;
        kroonDrager = null;
        sl.playSound(null, blockPosition(), SoundEvents.ARMOR_EQUIP_GOLD.value(),
                SoundSource.HOSTILE, 2f, 0.6f);
        zeg(sl, Component.translatable("vadsrijk.bazen.kk.kroon_af").withStyle(ChatFormatting.GOLD));
    }

    /** De huidige drager, als die in hetzelfde level is (anders null). */
    @Nullable
    public ServerPlayer kroonDrager() {
        // This returns the bearer only if the stored UUID resolves to a ServerPlayer in this
        // level.
        return kroonDrager != null && level() instanceof ServerLevel sl
                && sl.getEntity(kroonDrager) instanceof ServerPlayer p ? p : null;
    }

    private void kroonTick(ServerLevel sl) {
        ServerPlayer drager = kroonDrager();
        if (drager != null) {
            // Drager: deeltjes boven zijn hoofd. Buiten gevecht of na afloop
            // van de tijd gaat de kroon terug naar de koning.
            if (tickCount % 4 == 0) {
                sl.sendParticles(ParticleTypes.WAX_ON,
                        drager.getX(), drager.getY() + 2.3, drager.getZ(),
                        3, 0.25, 0.1, 0.25, 0);
            }
            // Because of the short circuit, the carry time counts down only while the bearer is in
            // the fight. Leaving the fight or running out of time returns the crown.
            if (!inGevecht(drager) || --kroonT <= 0) {
                kroonTerug(sl, false);
            } else if (drager.distanceToSqr(this) < 3.5 * 3.5) {
                // De drager komt dicht bij de koning: de kroon wordt vanzelf gegooid.
                gooiKroon(drager);
            }
            // While the crown is carried, the ground logic below is skipped.
            return;
        }
        if (kroon == null) return;
        // If the item entity is gone, the UUID is dropped and the crown simply stops existing.
        if (!(sl.getEntity(kroon) instanceof ItemEntity i) || i.isRemoved()) {
            kroon = null;
            return;
        }
        // Elke 12 ticks op de grond hopt de kroon: willekeurig, of terug naar
        // het midden als hij te ver naar de rand is gesprongen.
        if (tickCount % 3 == 0) {
            sl.sendParticles(ParticleTypes.WAX_ON, i.getX(), i.getY() + 0.5, i.getZ(),
                    2, 0.2, 0.2, 0.2, 0);
        }
        // On the ground, the crown hops every 12 ticks with 0.35 horizontal speed. Beyond 70% of
        // the radius (14 blocks at radius 20), it hops toward the centre instead of in a random
        // direction.
        if (i.onGround() && tickCount % 12 == 0) {
            Vec3 m = midden();
            Vec3 d = m.subtract(i.position()).multiply(1, 0, 1);
            double a = getRandom().nextDouble() * Math.PI * 2;
            Vec3 v = new Vec3(Math.cos(a), 0, Math.sin(a)).scale(0.35);
            if (d.length() > straal() * 0.7) v = d.normalize().scale(0.35);
            i.setDeltaMovement(v.x, 0.55, v.z);
            sl.playSound(null, i.blockPosition(), SoundEvents.SLIME_JUMP_SMALL,
                    SoundSource.HOSTILE, 0.8f, 1.6f);
        }
        // Opgeraapt?
        for (ServerPlayer p : vechters()) {
            if (p.distanceToSqr(i) < 1.8 * 1.8) {
                i.discard();
                kroon = null;
                kroonDrager = p.getUUID();
                // A pickup gives a 300-tick carry time.
                kroonT = 300;
                p.sendOverlayMessage(Component.translatable("vadsrijk.bazen.kk.kroon_pak")
                        .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));
                sl.playSound(null, p.blockPosition(),
                        SoundEvents.ARMOR_EQUIP_GOLD.value(), SoundSource.PLAYERS, 1.5f, 1.2f);
                return;
            }
        }
        // The ground timer runs out only if nobody picked the crown up this tick.
        if (--kroonT <= 0) kroonTerug(sl, false);
    }

    /** De drager gooit de kroon naar de koning. */
    public boolean gooiKroon(ServerPlayer p) {
        if (!(level() instanceof ServerLevel sl)) return false;
        // Only the stored bearer can throw, and anyone else gets false.
        if (kroonDrager == null || !kroonDrager.equals(p.getUUID())) return false;
        kroonDrager = null;
        // Gouden boog van de speler naar de kop van de koning.
        Vec3 van = p.getEyePosition();
        Vec3 naar = position().add(0, getBbHeight(), 0);
        // The arc has 13 points. The sine term lifts the middle point (s = 6) by 2 blocks and
        // leaves both ends at their real height.
        for (int s = 0; s <= 12; s++) {
            Vec3 v = van.lerp(naar, s / 12.0).add(0, Math.sin(Math.PI * s / 12.0) * 2, 0);
            sl.sendParticles(ParticleTypes.WAX_ON, v.x, v.y, v.z, 2, 0.05, 0.05, 0.05, 0);
        }
        sl.playSound(null, blockPosition(), SoundEvents.ANVIL_LAND,
                SoundSource.HOSTILE, 1.2f, 1.6f);
        sl.sendParticles(ParticleTypes.CRIT, getX(), getY() + getBbHeight(), getZ(),
                40, 1, 0.5, 1, 0.3);
        // The throw always uses up the crown, but it stuns for 80 ticks and resets to rest only
        // when the boss is neither split nor in a sky jump.
        if (!gesplitst() && doet != Doet.HEMEL_OP && doet != Doet.HEMEL_NEER) {
            // De klap verdooft 'm even.
            Statussen.geef(this, Status.VERDOOFD, 80, 1, p);
            doet = Doet.RUST;
            timer = 20;
        }
        zeg(sl, Component.translatable("vadsrijk.bazen.kk.kroon_raak", p.getDisplayName())
                .withStyle(ChatFormatting.GREEN));
        return true;
    }

    private void kroonTerug(ServerLevel sl, boolean stil) {
        // This clears both the ground item and the bearer. The stil flag suppresses the effects,
        // which is how death and removal use it.
        if (kroon != null && sl.getEntity(kroon) instanceof ItemEntity i) i.discard();
        kroon = null;
        kroonDrager = null;
        if (!stil) {
            sl.sendParticles(ParticleTypes.WAX_ON, getX(), getY() + getBbHeight(), getZ(),
                    20, 0.6, 0.3, 0.6, 0);
            sl.playSound(null, blockPosition(), SoundEvents.ARMOR_EQUIP_GOLD.value(),
                    SoundSource.HOSTILE, 1.5f, 0.8f);
        }
    }

    // ---- Het slijmbad (tijdelijke, zelf-opruimende slijmblokken) ----

    /** Legt slijmblokken op water met lucht erboven, binnen de arena-straal. */
    private void slijmVijvers(ServerLevel sl, double deel) {
        Vec3 m = midden();
        // The radius is truncated to a whole number, and the scan box runs from 4 blocks below to
        // 3 above the centre.
        int r = (int) straal();
        int n = 0;
        BlockPos c = BlockPos.containing(m);
        for (BlockPos p : BlockPos.betweenClosed(c.offset(-r, -4, -r), c.offset(r, 3, r))) {
            double dx = p.getX() + 0.5 - m.x;
            double dz = p.getZ() + 0.5 - m.z;
            // Corner cells of the square scan are skipped, so only the circle is covered.
            if (dx * dx + dz * dz > (double) r * r) continue; // alléén binnen de rand
            // n counts placed blocks. Since the check comes before the increment, at most 601
            // blocks are placed.
            if (n > 600) break;
            // Only water cells with air above them qualify, and each one has a deel chance of
            // being chosen.
            if (sl.getFluidState(p).is(FluidTags.WATER)
                    && sl.getBlockState(p.above()).isAir()
                    && getRandom().nextDouble() < deel) {
                // The block is recorded under H_SLIJM, so herstel can later put back what stood
                // there.
                Herstel.zet(sl, H_SLIJM, p, Blocks.SLIME_BLOCK.defaultBlockState());
                // The post-increment shows particles on the 1st, 5th, 9th and so on placed block.
                if (n++ % 4 == 0) {
                    sl.sendParticles(ParticleTypes.ITEM_SLIME,
                            p.getX() + 0.5, p.getY() + 1.1, p.getZ() + 0.5,
                            3, 0.3, 0.1, 0.3, 0.02);
                }
            }
        }
        // The sound and message play only if at least one block was placed.
        if (n > 0) {
            sl.playSound(null, blockPosition(), SoundEvents.SLIME_BLOCK_PLACE,
                    SoundSource.HOSTILE, 2f, 0.5f);
            zeg(sl, Component.translatable("vadsrijk.bazen.kk.slijm").withStyle(ChatFormatting.GREEN));
        }
    }

    /** Zet de slijmblokken terug naar wat er stond. */
    public static void herstel(ServerLevel sl) {
        // This is static, so the restore can run without a live boss.
        Herstel.terug(sl, H_SLIJM);
    }

    // ---- Hulpmiddelen ----

    /** Een slijmplof: schade + terugslag in straal. */
    private void plet(ServerLevel sl, double r, double factor) {
        speel("land");
        BaasVfx.treffer(this, position(), r, 9097471);
        Vfx.deeltjes(sl, Deeltje.SLIJM, position().add(0, 0.4, 0), 30, 9097471, r * 0.4, 0.3);
        sl.playSound(null, blockPosition(), SoundEvents.SLIME_BLOCK_FALL, SoundSource.HOSTILE, 3f, 0.4f);
        sl.playSound(null, blockPosition(), SoundEvents.GENERIC_EXPLODE.value(),
                SoundSource.HOSTILE, 1f, 0.7f);
        // The ring of 40 points at radius r outlines the hit area.
        for (int i = 0; i < 40; i++) {
            double a = Math.PI * 2 * i / 40.0;
            sl.sendParticles(ParticleTypes.ITEM_SLIME,
                    getX() + Math.cos(a) * r, getY() + 0.3, getZ() + Math.sin(a) * r,
                    2, 0.1, 0.1, 0.1, 0.05);
        }
        for (ServerPlayer p : vechters()) {
            double dx = p.getX() - getX();
            double dz = p.getZ() - getZ();
            // Hits count by horizontal distance within r and a vertical gap of under 3 blocks.
            if (dx * dx + dz * dz <= r * r && Math.abs(p.getY() - getY()) < 3) {
                // Damage is base damage for the mob level times the factor.
                Schade.doe(new Schade.Klap(this, p, basisSchade(mobLevel()) * factor,
                        element(), Schade.Soort.MELEE, false, "bazen_plet"));
                // Players are pushed straight away from the boss's centre. hurtMarked makes the
                // new velocity reach the client.
                Vec3 weg = new Vec3(dx, 0, dz).normalize();
                p.setDeltaMovement(weg.x, 0.6, weg.z);
                p.hurtMarked = true;
            }
        }
    }

    // ---- Hemelsprong (fase 3) ----

    private void hemelOp(ServerLevel sl) {
        doet = Doet.HEMEL_OP;
        // Gravity is switched off so the hover in HEMEL_OP holds the boss in place.
        timer = 80; // 4 sec in de lucht
        speel("spring");
        setNoGravity(true);
        sl.playSound(null, blockPosition(), SoundEvents.SLIME_JUMP,
                SoundSource.HOSTILE, 4f, 0.25f);
        // Tot 3 veilige plekken, meer dan 8 blokken uit elkaar.
        veilig.clear();
        Vec3 m = midden();
        // Candidate spots lie 30% to 100% of 0.65 × radius from the centre. For example, radius 20
        // gives 3.9 to 13 blocks.
        double r = straal() * 0.65;
        // After 60 tries the loop gives up, so fewer than three spots can result.
        for (int tries = 0; veilig.size() < 3 && tries < 60; tries++) {
            double a = getRandom().nextDouble() * Math.PI * 2;
            double d = r * (0.3 + 0.7 * getRandom().nextDouble());
            Vec3 v = new Vec3(m.x + Math.cos(a) * d, m.y, m.z + Math.sin(a) * d);
            // All spots share the centre's Y, so distanceTo effectively compares horizontal
            // spacing, which must be over 8 blocks.
            if (veilig.stream().allMatch(o -> o.distanceTo(v) > 8)) veilig.add(v);
        }
        for (Vec3 v : veilig) {
            // The telegraphs last 82 ticks, covering the 80-tick time in the air.
            Telegraaf.cirkel(sl, v, 3, 82, 0xFF5FC8);
            sl.sendParticles(ParticleTypes.END_ROD, v.x, v.y + 0.5, v.z,
                    20, 1.2, 0.8, 1.2, 0.02);
        }
        // De hele arena is het gevaar.
        Telegraaf.cirkel(sl, m, straal(), 82, 0xFF2A2A);
        zeg(sl, Component.translatable("vadsrijk.bazen.kk.hemel")
                .withStyle(ChatFormatting.LIGHT_PURPLE, ChatFormatting.BOLD));
    }

    private boolean veiligOp(Vec3 p) {
        for (Vec3 v : veilig) {
            double dx = p.x - v.x;
            double dz = p.z - v.z;
            // A player counts as safe within 3.3 blocks horizontally, slightly wider than the
            // drawn radius of 3, and height is ignored.
            if (dx * dx + dz * dz <= 3.3 * 3.3) return true;
        }
        return false;
    }

    /** De donkere schaduw op de vloer, buiten de veilige plekken. */
    private void schaduw(ServerLevel sl) {
        // Drawing happens only every fourth timer tick.
        if (timer % 4 != 0) return;
        Vec3 m = midden();
        double r = straal();
        for (int i = 0; i < 140; i++) {
            double a = getRandom().nextDouble() * Math.PI * 2;
            // Taking the square root spreads the 140 points evenly over the disc's area instead of
            // bunching them at the centre.
            double d = Math.sqrt(getRandom().nextDouble()) * r;
            Vec3 v = new Vec3(m.x + Math.cos(a) * d, m.y + 0.15, m.z + Math.sin(a) * d);
            if (!veiligOp(v)) {
                sl.sendParticles(SCHADUW, v.x, v.y, v.z, 1, 0.1, 0, 0.1, 0);
            }
        }
    }

    private void hemelLand(ServerLevel sl) {
        doet = Doet.RUST;
        timer = 60;
        // The next sky jump comes 440 ticks after this landing.
        hemelOver = 440; // ~22 sec tot de volgende hemelsprong
        // Na de landing valt de kroon 1,5 sec later af.
        BazenRegistry.later(sl.getServer(), 30, () -> {
            if (!geplofd() && !isRemoved()) kroonAf(sl);
        });
        speel("land");
        sl.playSound(null, blockPosition(), SoundEvents.GENERIC_EXPLODE.value(),
                SoundSource.HOSTILE, 3f, 0.5f);
        sl.playSound(null, blockPosition(), SoundEvents.SLIME_BLOCK_FALL,
                SoundSource.HOSTILE, 4f, 0.3f);
        sl.sendParticles(ParticleTypes.EXPLOSION_EMITTER, getX(), getY() + 1, getZ(), 2, 1, 0.5, 1, 0);
        sl.sendParticles(ParticleTypes.ITEM_SLIME, getX(), getY() + 1, getZ(),
                200, straal() / 3.0, 0.5, straal() / 3.0, 0.3);
        // Each fighter outside every safe spot takes 55% of their own max health as WAAR damage.
        // For example, a max of 200 deals 110.
        for (ServerPlayer p : vechters()) {
            if (veiligOp(p.position())) continue;
            Schade.doe(new Schade.Klap(this, p, Spelers.maxVads(p) * 0.55,
                    element(), Schade.Soort.WAAR, false, "bazen_hemelsprong"));
            p.setDeltaMovement(0, 0.9, 0);
            p.hurtMarked = true;
            p.sendOverlayMessage(Component.translatable("vadsrijk.bazen.kk.hemel_raak")
                    .withStyle(ChatFormatting.RED));
        }
        // Clearing the spots makes veiligOp false everywhere until the next hemelOp.
        veilig.clear();
    }

    // ---- Glorie + opruimen ----

    @Override
    protected void opPlof() {
        super.opPlof();
        // Gravity comes back so a boss defeated during the sky jump does not stay floating.
        setNoGravity(false);
        if (!(level() instanceof ServerLevel sl)) return;
        sl.sendParticles(ParticleTypes.CHERRY_LEAVES, getX(), getY() + 2, getZ(),
                250, 3, 2, 3, 0.1);
        sl.sendParticles(ParticleTypes.HEART, getX(), getY() + 4, getZ(), 30, 2, 1, 2, 0);
        sl.sendParticles(ParticleTypes.TOTEM_OF_UNDYING, getX(), getY() + 2, getZ(),
                120, 2, 2, 2, 0.4);
        sl.playSound(null, blockPosition(), SoundEvents.PLAYER_LEVELUP, SoundSource.HOSTILE, 2f, 0.6f);
        // The crown is removed quietly on death.
        kroonTerug(sl, true);
        // Tien sec gloriemoment, dan het slijm netjes terug.
        BazenRegistry.later(sl.getServer(), 200, () -> herstel(sl));
        // Any blobs still alive are discarded.
        for (UUID id : klodders) {
            if (id != null && sl.getEntity(id) instanceof ElementKlodder k) k.discard();
        }
    }

    @Override
    public void remove(Entity.RemovalReason reason) {
        if (!level().isClientSide() && level() instanceof ServerLevel sl) {
            // The crown is removed quietly whenever the boss leaves the level.
            kroonTerug(sl, true);
            // Bij een chunk-unload of dimensiewissel blijft het slijm liggen.
            // Na de plof ruimt opPlof zelf (vertraagd) op.
            if (reason != Entity.RemovalReason.UNLOADED_TO_CHUNK
                    && reason != Entity.RemovalReason.UNLOADED_WITH_PLAYER
                    && reason != Entity.RemovalReason.CHANGED_DIMENSION
                    && !geplofd()) {
                herstel(sl);
            }
            // Blobs are discarded for every removal reason.
            for (UUID id : klodders) {
                if (id != null && sl.getEntity(id) instanceof ElementKlodder k) k.discard();
            }
        }
        super.remove(reason);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput in) {
        super.readAdditionalSaveData(in);
        // Invisibility and no-gravity are cleared on load, because the split and sky-jump state
        // behind them is not read back here, so the boss resumes visible and under gravity.
        setInvisible(false);
        setNoGravity(false);
    }
}
