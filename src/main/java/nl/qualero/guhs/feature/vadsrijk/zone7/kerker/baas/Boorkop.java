/*
 * Zone 7 final boss with three attacks that the vecht tick and kiesAanval schedule between them.
 * vecht counts down three cooldowns and the stuck timer on every call. kiesAanval starts the first
 * attack whose cooldown has run out, checking boorgat, then boorstoot, then steenregen, and then
 * sets rustT and a new cooldown that is shorter from fase 2 on. Boorstoot leaves the boss stuck
 * for 60 ticks, with double damage taken. Boorgat sets the synced ONDER flag, which makes immuun()
 * true until the boss comes back up at the target's position.
 */
package nl.qualero.guhs.feature.vadsrijk.zone7.kerker.baas;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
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
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.kern.Element;
import nl.qualero.guhs.feature.vadsrijk.kern.Levels;
import nl.qualero.guhs.feature.vadsrijk.kern.Status;
import nl.qualero.guhs.feature.vadsrijk.kern.Statussen;
import nl.qualero.guhs.feature.vadsrijk.zone6.wezens.Z6Vfx;
import nl.qualero.guhs.feature.vadsrijk.zone7.kerker.Kopermijn;

/** BAAS Z7 'De Boorkop' — eindbaas van Z7. Boorstoot (lijn, daarna vast),
    Steenregen (inslagen), Boorgat (onder de grond duiken en bij een speler
    opkomen). Fases op 66% en 33%. */
public class Boorkop extends Z7Baas {

    /**
     * Synced flag so that onder() gives clients the same underground state as the server; it
     * starts as false in defineSynchedData.
     */
    private static final EntityDataAccessor<Boolean> ONDER =
            SynchedEntityData.defineId(Boorkop.class, EntityDataSerializers.BOOLEAN);

    public Boorkop(EntityType<? extends Monster> type, Level level) { super(type, level); }

    @Override protected void defineSynchedData(SynchedEntityData.Builder b) {
        super.defineSynchedData(b); b.define(ONDER, false);
    }

    public boolean onder() { return this.entityData.get(ONDER); }

    @Override public String baasId() { return "boorkop"; }
    @Override public boolean eindbaas() { return true; } // Z7-eindbaas

    /** 60% van de beloningscurve. */
    @Override
    public int xp() {
        // Clamps the level to 1..99 before reading the curve, then takes 60% and keeps at least 1.
        // A curve value of 1000 gives 600, and a curve value of 1 gives round(0.6) = 1.
        int l = Math.max(1, Math.min(99, mobLevel()));
        return (int) Math.max(1L, Math.round(Levels
                .beloningXp(l) * 0.6));
    }

    /**
     * Ignores eerste, so the first kill and later kills give the same XP.
     */
    @Override public long baasXp(boolean eerste) { return xp(); }

    @Override
    protected String[] actieAnimaties() {
        // aanval=steenregen · stoot=boorstoot · duik/boven=boorgat · vast=vastgelopen na boorstoot · toet=verslagen.
        return new String[] { "aanval", "stoot", "duik", "boven", "vast", "toet" };
    }

    /**
     * At level 50 this gives 15,000 + 23,000 = 38,000 HP, and klap gives 24 + 130 = 154.
     */
    @Override protected double hp(int level) { return 15_000 + 460 * level; }
    @Override protected double klap(int level) { return 24 + 2.6 * level; }
    @Override public Element standaardElement() { return Element.NATUUR; }
    @Override protected double[] fases() { return new double[] { 0.66, 0.33 }; }

    @Override public int losseStraal() { return 13; }

    /** Een vast spelersaantal (indien gezet) gaat voor het echte aantal. */
    @Override
    public void schaal(int spelers) {
        // A vasteSpelers of 0 or less falls back to the real player count.
        super.schaal(vasteSpelers > 0 ? vasteSpelers : spelers);
    }

    @Override protected double jaagSnelheid() { return 0.55; }

    /** Onder de grond = onschendbaar. */
    @Override protected boolean immuun() { return onder(); }

    @Override protected String immuunKey() { return "vadsrijk.z7grot.boorkop.onder"; }

    /** Bezig zolang hij onder de grond of vast zit. */
    @Override protected boolean bezig() {
        return onder() || vastT > 0;
    }

    /** Vast = dubbele schade. */
    @Override
    protected double schadeFactor(LivingEntity bron) {
        // Doubles all damage taken during the 60 stuck ticks after a boorstoot.
        return vastT > 0 ? 2.0 : 1.0;
    }

    /** Resterende vast-tijd (ticks). */
    private int vastT;
    /** Vast spelersaantal voor het schalen; 0 = echte aantal. */
    public int vasteSpelers;
    public static final double DEEL = 0.6;
    /**
     * Starting cooldowns in vecht calls. The boorstoot is ready first, after 100 calls.
     */
    private int stootCd = 100, regenCd = 160, gatCd = 260;

    /** Bij een nieuwe fase roept hij kopervonken op. */
    @Override protected void opFase(int fase) {
        if (!(level() instanceof ServerLevel sl)) return;
        kaart("vadsrijk.z7grot.boorkop.fase", 0xA040FF);
        // Calls 1 + fighters/2 kopervonken (1 player gives 1, 3 give 2) and reports the number
        // that roep returns.
        int n = roep(sl, "kopervonk", 1 + strijders().size() / 2, zMidden(), 8);
        zegAlle("vadsrijk.z7grot.boorkop.vonken", ChatFormatting.GOLD, n);
    }

    // ---------------- BOORSTOOT — boorlijn, daarna vast ----------------
    public int stoten, gaten; // test-diagnose
    public void boorstoot(ServerLevel sl, Vec3 naar) {
        this.stoten++;
        Vec3 a = voetVan(position());
        // Flattens the aim to the horizontal plane. A target within 0.1 blocks horizontally gives
        // a near-zero vector, so +X is used instead.
        Vec3 r = naar.subtract(a).multiply(1, 0, 1);
        Vec3 dir = r.lengthSqr() < 0.01 ? new Vec3(1, 0, 0) : r.normalize();
        // lijn stopt aan de rand van de arena.
        Vec3 m = zMidden();
        // Walks from 1 to 27.5 in 0.5 steps and keeps the last distance whose point is within 11.2
        // of the arena centre. If the boss stands at the centre, s = 11 still fits and 11.5 does
        // not, so t = 11. If the first step is already outside, t stays 1.
        double t = 1;
        for (double s = 1; s < 28; s += 0.5) {
            Vec3 q = a.add(dir.scale(s));
            if (Math.hypot(q.x - m.x, q.z - m.z) > 11.2) break;
            t = s;
        }
        Vec3 b = a.add(dir.scale(t));
        Z6Vfx.windup(this, tg(30));
        sl.playSound(null, blockPosition(), SoundEvents.PISTON_EXTEND, SoundSource.HOSTILE, 2f, 0.5f);
        rol(a, b, 3.0, 30, 12, 0.3, "boorstoot", ParticleTypes.CRIT, null);
        // The charge itself starts once the windup of tg(30) ticks is over.
        later(tg(30), () -> {
            speel("stoot");
            zSpring(b, 12, 0.3);
        });
        // Na de stoot zit hij vast aan het eind van de lijn en is hij verdoofd.
        later(tg(30) + 13, () -> {
            vastT = 60;
            speel("vast");
            sl.sendParticles(new BlockParticleOption(
                    ParticleTypes.BLOCK, Blocks.DEEPSLATE.defaultBlockState()),
                    b.x, b.y + 1, b.z, 60, 1, 1, 1, 0.2);
            sl.playSound(null, b.x, b.y, b.z, SoundEvents.ANVIL_LAND,
                    SoundSource.HOSTILE, 2f, 0.5f);
            zegAlle("vadsrijk.z7grot.boorkop.vast", ChatFormatting.GOLD);
            Statussen.geef(this, Status.VERDOOFD, 60, 1.0, null);
        });
    }

    // ---------------- STEENREGEN — inslagen onder spelers en rond het midden ----------------
    public void steenregen(ServerLevel sl) {
        List<ServerPlayer> l = strijders();
        Vec3 m = zMidden();
        for (ServerPlayer p : l)
            inslag(voetVan(p), 2.5, 40, 0.2, "steenregen", null,
                    new BlockParticleOption(
                            ParticleTypes.BLOCK, Blocks.COBBLED_DEEPSLATE.defaultBlockState()));
        // Besides one impact under each fighter, 2 + N impacts fall inside radius 11; with 3
        // fighters that is 5 random and 8 in total. A uniform radius puts relatively more of them
        // near the centre.
        for (int i = 0; i < 2 + l.size(); i++) {
            double a = getRandom().nextDouble() * Math.PI * 2, r = getRandom().nextDouble() * 11.0;
            inslag(voetVan(m.add(Math.cos(a) * r, 0, Math.sin(a) * r)), 2.5, 40, 0.2, "steenregen", null,
                    new BlockParticleOption(
                            ParticleTypes.BLOCK, Blocks.COBBLED_DEEPSLATE.defaultBlockState()));
        }
        sl.playSound(null, blockPosition(), SoundEvents.GRAVEL_BREAK, SoundSource.HOSTILE, 2f, 0.5f);
        speel("aanval");
    }

    // ---------------- BOORGAT — onder de grond duiken, OPkomen bij één speler ----------------
    public void boorgat(ServerLevel sl, ServerPlayer doel) {
        this.gaten++;
        speel("duik");
        Vec3 van = this.position();
        sl.sendParticles(new BlockParticleOption(
                ParticleTypes.BLOCK, Blocks.POLISHED_DEEPSLATE.defaultBlockState()),
                van.x, van.y + 0.5, van.z, 80, 1.5, 0.4, 1.5, 0.2);
        sl.playSound(null, blockPosition(), SoundEvents.GRINDSTONE_USE, SoundSource.HOSTILE, 2f, 0.4f);
        // The boss dives after 20 ticks. The target position is taken at that moment, so the
        // target can still step out of the warning circle.
        later(20, () -> {
            this.entityData.set(ONDER, true);
            this.setInvisible(true); // onder de grond ziet niemand hem
            Vec3 waar = voetVan(doel);
            // waarschuwingscirkel op de plek waar hij opkomt
            Z6Vfx.cirkel(sl, waar, 3.0, tg(40), 0xFF2A2A);
            // After tg(40) more ticks the boss surfaces at the saved spot, clears ONDER and lets
            // mechRond hit players within 3 blocks.
            later(tg(40), () -> {
                teleportTo(waar.x, waar.y, waar.z);
                this.entityData.set(ONDER, false);
                this.setInvisible(false);
                speel("boven");
                sl.sendParticles(new BlockParticleOption(
                        ParticleTypes.BLOCK, Blocks.COBBLED_DEEPSLATE.defaultBlockState()),
                        waar.x, waar.y + 0.5, waar.z, 90, 1.8, 0.6, 1.8, 0.3);
                sl.playSound(null, waar.x, waar.y, waar.z, SoundEvents.GENERIC_EXPLODE.value(),
                        SoundSource.HOSTILE, 1.4f, 0.7f);
                // getroffen spelers worden omhoog geslingerd
                for (ServerPlayer p : mechRond(waar, 3.0, 0.35, "boorgat")) {
                    p.setDeltaMovement(p.getDeltaMovement().add(0, 0.9, 0));
                    // hurtMarked makes the server send the changed velocity to the client, so the
                    // 0.9 upward push takes effect.
                    p.hurtMarked = true;
                }
            });
        });
    }

    @Override protected void kiesAanval(ServerLevel sl, List<ServerPlayer> l) {
        if (l.isEmpty()) return;
        // From fase 2 on, all three cooldowns reset to shorter values.
        boolean snel = fase() >= 2;
        ServerPlayer d = l.get(getRandom().nextInt(l.size()));
        // volgorde: boorgat, dan boorstoot, dan steenregen.
        if (gatCd <= 0) {
            boorgat(sl, d);
            gatCd = snel ? 260 : 340;
            // The rest covers the 20-tick dive, the tg(40) underground time and 30 more ticks.
            rustT = 20 + tg(40) + 30;
            laatsteAanval = "boorgat";
            return;
        }
        if (stootCd <= 0) {
            boorstoot(sl, voetVan(d));
            stootCd = snel ? 160 : 210;
            // The rest covers the windup, the 13-tick delay and the 60 stuck ticks, which is
            // tg(30) + 73, with 7 ticks to spare.
            rustT = tg(30) + 80;
            laatsteAanval = "boorstoot";
            return;
        }
        if (regenCd <= 0) {
            steenregen(sl);
            regenCd = snel ? 180 : 240;
            rustT = 30;
            laatsteAanval = "steenregen";
            return;
        }
        // When no cooldown has run out, only a short 10-tick rest is set.
        rustT = 10;
    }

    @Override protected void vecht(ServerLevel sl, List<ServerPlayer> l) {
        // Cooldowns keep going down below zero while a higher-priority attack goes first, so a
        // ready boorstoot fires on the next choice after a boorgat.
        stootCd--; regenCd--; gatCd--;
        if (vastT > 0) vastT--;
        // Puts out a puff of smoke in front of the head every 40 ticks, but not while the boss is
        // underground.
        if (tickCount % 40 == 0 && !onder()) {
            Vec3 v = position().add(0, getBbHeight() * 0.6, 0).add(getLookAngle().scale(1.6));
            sl.sendParticles(ParticleTypes.SMOKE,
                    v.x, v.y, v.z, 4, 0.2, 0.2, 0.2, 0.01);
        }
    }

    @Override protected void naVerslagenAlle(ServerLevel sl, List<ServerPlayer> wie) {
        speel("toet");
        // On defeat the boss plays the toet animation and passes the level and the winners to
        // Kopermijn.
        Kopermijn.baasVerslagen(sl, this, wie);
    }

    public BlockPos plek() { return blockPosition(); }
}
