/*
 * A three-phase arena boss whose fight revolves around caged mice, a shield and lantern posts. The
 * first vecht call lights the posts and spawns small cages plus one big cage, each holding mice.
 * In phase 2, opFase makes the small cages hittable and raises the shield. Breaking a small cage
 * frees its mice and clears one cape bit, and the shield drops once no small cage is still
 * hittable. In phase 3 every post goes out: she is visible and takes full damage only near a lit
 * post, and she blows out posts that no player guards. When her vads fall to 10.5% of the maximum,
 * the big cage can be used; this starts the finale and ends in verslagen, while remove or a
 * delayed restore undoes the spawned cages and post changes.
 */
package nl.qualero.guhs.feature.vadsrijk.zone3.bazen.piepvel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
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
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.bazen.Herstel;
import nl.qualero.guhs.feature.vadsrijk.kern.Element;
import nl.qualero.guhs.feature.vadsrijk.kern.Status;
import nl.qualero.guhs.feature.vadsrijk.kern.Statussen;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.Telegraaf;
import nl.qualero.guhs.feature.vadsrijk.vfx.BaasVfx;
import nl.qualero.guhs.feature.vadsrijk.zone2.bazen.Z2Baas;
import nl.qualero.guhs.feature.vadsrijk.zone3.bazen.Z3Baas;
import nl.qualero.guhs.feature.vadsrijk.zone3.bazen.Z3BazenPlekken;
import nl.qualero.guhs.feature.vadsrijk.zone3.bazen.Z3BazenRegistry;
import nl.qualero.guhs.feature.vadsrijk.zone3.bazen.Z3Blokken;
import nl.qualero.guhs.feature.vadsrijk.zone3.bazen.Z3Doel;
import nl.qualero.guhs.feature.vadsrijk.zone3.bazen.Z3Figurant;
import nl.qualero.guhs.feature.vadsrijk.zone3.bazen.Z3Scenes;
import nl.qualero.guhs.feature.vadsrijk.zone3.systemen.Z3Xp;

public class Piepvel extends Z3Baas {

    /**
     * Key under which Herstel records the post blocks this boss replaces; opzetten and remove
     * restore with it, and verslagen schedules the same restore.
     */
    public static final String H_PALEN = "z3_piepvel_palen";

    /**
     * Four-bit cape mask, synced to clients; starts at 15 with all bits set, loses one bit per
     * broken small cage and is set to 0 at the finale or on plof.
     */
    private static final EntityDataAccessor<Integer> CAPE =
            SynchedEntityData.defineId(Piepvel.class, EntityDataSerializers.INT);
    /**
     * Synced shield flag; set when phase 2 starts and cleared once no small cage is hittable;
     * while true the boss reports itself immune.
     */
    private static final EntityDataAccessor<Boolean> SCHILD =
            SynchedEntityData.defineId(Piepvel.class, EntityDataSerializers.BOOLEAN);
    /**
     * Only updated by vecht in phase 3, and forced back to true by opPlof.
     */
    private static final EntityDataAccessor<Boolean> ZICHTBAAR =
            SynchedEntityData.defineId(Piepvel.class, EntityDataSerializers.BOOLEAN);

    /**
     * Small cages in creation order; filled once by opzetten and emptied only by opruimen.
     */
    private final List<Z3Doel> kooien = new ArrayList<>();
    /**
     * Null until opzetten runs or when its creation fails; it carries cage number 4.
     */
    private @Nullable Z3Doel groteKooi;
    /** Muisjes per kooi-index: [0..3]=kleine, [4]=grote. */
    private final Map<Integer, List<Z3Figurant>> muizen = new HashMap<>();
    /** Losgelaten muisjes die door de arena lopen. */
    private final List<Z3Figurant> vrij = new ArrayList<>();

    /**
     * Attack cooldowns in ticks; vecht lowers each by one per call, and kiesAanval only picks an
     * attack whose cooldown is at or below zero, then resets it. The start values delay each
     * attack's first use.
     */
    private int zwierCd = 60;
    private int bolCd = 30;
    private int entreeCd = 400;
    private int blaasCd = 300;
    private int windCd = 200;
    /**
     * Capezwier countdown: -1 means idle; it runs from tg(20) + 60 down to 0, and the last 60
     * ticks are the hitting part.
     */
    private int zwierT = -1;
    /**
     * Current sweep angle in radians, measured like atan2(z, x) around her position.
     */
    private double zwierHoek;
    /**
     * Players already hit in the current 20-tick window of the sweep.
     */
    private final Set<UUID> zwierGeraakt = new HashSet<>();
    /**
     * opgezet guards the one-time arena setup; finale is true between using the big cage and the
     * delayed defeat; capeWeg marks that the finale has finished.
     */
    private boolean opgezet, finale, capeWeg;
    /**
     * Post chosen for the pending blow-out; cleared after blaas runs.
     */
    private @Nullable BlockPos blaasPaal;

    /**
     * Counters of opened small cages and of posts blown out; this class only increases them.
     */
    public int bevrijd, uitgeblazen;

    public Piepvel(EntityType<? extends Monster> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder b) {
        // The super call keeps the base class entries registered alongside the three added here.
        super.defineSynchedData(b);
        b.define(CAPE, 15);
        b.define(SCHILD, false);
        b.define(ZICHTBAAR, true);
    }

    public int cape() {
        return entityData.get(CAPE);
    }

    public boolean schild() {
        return entityData.get(SCHILD);
    }

    /** Gesynchroniseerd: staat ze in het licht (zichtbaar)? */
    public boolean zichtbaar() {
        return entityData.get(ZICHTBAAR);
    }

    @Override
    public String baasId() {
        return "piepvel";
    }

    @Override
    protected boolean isMika() {
        return true;
    }

    @Override
    protected String[] actieAnimaties() {
        // Includes the three names that kiesAanval plays: capezwier, worp and sprong.
        return new String[]{"capezwier", "worp", "sprong", "buig"};
    }

    @Override
    protected double hp(int level) {
        // Linear in level: level 10 gives 10200 and level 50 gives 22200.
        return 7200 + 300 * level;
    }

    @Override
    protected double klap(int level) {
        // Level 10 gives 18 + 22 = 40.
        return 18 + 2.2 * level;
    }

    @Override
    public int xp() {
        // Levels above 50 give the same reward as level 50.
        return Z3Xp.baas(Math.min(50, mobLevel()));
    }

    @Override
    public Element standaardElement() {
        return Element.WATER;
    }

    @Override
    protected double[] fases() {
        // Two fractions handed to the base class; the code here reacts to phases 1, 2 and 3, and
        // vadsVloer's 0.405 sits just above the 0.40 entry.
        return new double[]{0.70, 0.40};
    }

    @Override
    protected int enrageTicks() {
        // 360 seconds at 20 ticks per second, so 7200 ticks.
        return 20 * 360;
    }

    @Override
    protected void enrage(ServerLevel sl) {
        kaart("vadsrijk.z3bazen.pv.enrage", 0x9AD8FF);
    }

    @Override
    protected void enragePuls(ServerLevel sl, List<ServerPlayer> t) {
        // Each pulse hits every player in the passed list with cold, a frozen status and snow
        // particles.
        for (ServerPlayer p : t) {
            mech(p, 0.08, "kou");
            Statussen.geef(p, Z2Baas.bevroren(), 50, 0.5, this);
            sl.sendParticles(ParticleTypes.SNOWFLAKE, p.getX(), p.getY() + 1, p.getZ(), 20, 0.5, 0.7, 0.5, 0.02);
        }
    }

    @Override
    protected boolean immuun() {
        // Immune while the shield stands and during the finale delay; immuunKey picks the message
        // for the same two cases, checking the shield first.
        return schild() || finale;
    }

    @Override
    protected String immuunKey() {
        return schild() ? "vadsrijk.z3bazen.pv.schild" : "vadsrijk.z3bazen.pv.finale";
    }

    /** Ondergrens voor de vads per fase. */
    @Override
    protected double vadsVloer() {
        // Phase 3 keeps a floor of 0.10 until the finale starts, and tick's big-cage check uses
        // 0.105 of the maximum, just above this floor. Phase 2 with the shield up holds at 0.405,
        // above the 0.40 entry in fases.
        if (fase() >= 3 && !finale && !capeWeg) return 0.10;
        if (fase() == 2 && schild()) return 0.405;
        return 0.0;
    }

    @Override
    protected double schadeFactor(@Nullable net.minecraft.world.entity.LivingEntity bron) {
        // In phase 3 she takes half damage while no lit post is within 6.5 blocks, whatever the
        // source, since bron is ignored.
        return fase() >= 3 && !inLicht() ? 0.5 : 1.0;
    }

    @Override
    public void intro(ServerPlayer p, boolean eersteKeer) {
        // The base intro is sent first, then the boss line, which differs for a first and a
        // repeated meeting.
        super.intro(p, eersteKeer);
        p.sendSystemMessage(Component.translatable(titelKey()).withStyle(ChatFormatting.GOLD)
                .append(": ")
                .append(Component.translatable(eersteKeer ? "vadsrijk.z3bazen.pv.intro" : "vadsrijk.z3bazen.pv.intro_weer")
                        .withStyle(ChatFormatting.WHITE)));
    }

    /* ---------- kooien, muisjes en palen ---------- */

    public List<Z3Doel> kooien() {
        return kooien;
    }

    public @Nullable Z3Doel groteKooi() {
        return groteKooi;
    }

    public List<BlockPos> palen() {
        // Builds a new list on each call from the PIEP_PALEN offsets through blok, so callers may
        // keep or change it.
        List<BlockPos> l = new ArrayList<>();
        for (int[] o : Z3BazenPlekken.PIEP_PALEN) l.add(blok(o));
        return l;
    }

    private void zetPaal(ServerLevel sl, BlockPos b, boolean aan) {
        BlockState s = sl.getBlockState(b);
        // Only air, replaceable blocks or an existing lantern post are overwritten; any other
        // block at that spot is left untouched. Going through Herstel under H_PALEN lets
        // Herstel.terug put the former blocks back.
        if (s.isAir() || s.canBeReplaced() || s.getBlock() instanceof Z3Blokken.Lantaarnpaal) {
            Herstel.zet(sl, H_PALEN, b, Z3BazenRegistry.LANTAARNPAAL.get().defaultBlockState()
                    .setValue(Z3Blokken.Lantaarnpaal.LIT, aan));
        }
    }

    /** Aantal brandende lantaarnpalen. */
    public int palenAan(ServerLevel sl) {
        int n = 0;
        for (BlockPos b : palen()) if (Z3Blokken.Lantaarnpaal.aan(sl, b)) n++;
        return n;
    }

    /** Staat ze binnen 6,5 blokken van een brandende lantaarnpaal? */
    public boolean inLicht() {
        // Off the server there is no post state to read, so the client side treats her as lit.
        if (!(level() instanceof ServerLevel sl)) return true;
        for (BlockPos b : palen()) {
            // Compares squared distances against 6.5 * 6.5 = 42.25, so a post centre 6.4 blocks
            // away counts and one 6.6 blocks away does not.
            if (Z3Blokken.Lantaarnpaal.aan(sl, b) && b.distToCenterSqr(getX(), getY(), getZ()) < 6.5 * 6.5) return true;
        }
        return false;
    }

    private void opzetten(ServerLevel sl) {
        // Restores earlier post blocks first, so a repeated setup starts from the saved state,
        // then lights every post.
        Herstel.terug(sl, H_PALEN);
        for (BlockPos b : palen()) zetPaal(sl, b, true);

        Vec3 m = zMidden();
        // One small cage per PIEP_KOOIEN entry; index i is the cage number doelKapot sees and the
        // key in muizen. A failed create skips both the cage and its mice.
        for (int i = 0; i < Z3BazenPlekken.PIEP_KOOIEN.length; i++) {
            Vec3 v = punt(Z3BazenPlekken.PIEP_KOOIEN[i]);
            Z3Doel k = Z3BazenRegistry.KOOI.get().create(sl, EntitySpawnReason.EVENT);
            if (k == null) continue;
            // Cage health is 6% of her hp at the level capped at 50: at level 50, 22200 * 0.06 =
            // 1332.
            k.koppel(this, i, hp(Math.min(50, mobLevel())) * 0.06, v);
            k.zetRaakbaar(false); // pas raakbaar vanaf fase 2
            // Turns the cage toward the arena middle: atan2(-dx, dz) in degrees, where dx and dz
            // run from the cage to the middle.
            k.kijk((float) Math.toDegrees(Math.atan2(-(m.x - v.x), m.z - v.z)));
            sl.addFreshEntity(k);
            kooien.add(k);
            List<Z3Figurant> l = new ArrayList<>();
            for (int j = 0; j < 2; j++) {
                // Two mice per cage, offset (-0.25, 0.1, 0.1) and (0.25, 0.1, -0.15) from the cage
                // point.
                Z3Figurant f = Z3Figurant.muisje(sl, v.add(j == 0 ? -0.25 : 0.25, 0.1, j == 0 ? 0.1 : -0.15), true);
                if (f != null) {
                    f.zetSchaal(0.9f);
                    l.add(f);
                }
            }
            muizen.put(i, l);
        }
        Vec3 g = punt(Z3BazenPlekken.PIEP_GROTE_KOOI);
        groteKooi = Z3BazenRegistry.KOOI.get().create(sl, EntitySpawnReason.EVENT);
        if (groteKooi != null) {
            // Number 4 keeps the big cage out of doelKapot, which only handles numbers 0 to 3.
            groteKooi.koppel(this, 4, 1000, g);
            groteKooi.zetRaakbaar(false); // wordt pas raakbaar als de HP-drempel breekt
            sl.addFreshEntity(groteKooi);
            List<Z3Figurant> l = new ArrayList<>();
            for (int j = 0; j < 4; j++) {
                // j % 2 and integer j / 2 lay the four mice on a 2x2 grid: x offsets -0.25, 0.25,
                // -0.25, 0.25 and z offsets -0.25, -0.25, 0.25, 0.25.
                Z3Figurant f = Z3Figurant.muisje(sl, g.add((j % 2 - 0.5) * 0.5, 0.1, (j / 2 - 0.5) * 0.5), true);
                if (f != null) {
                    f.zetSchaal(0.9f);
                    l.add(f);
                }
            }
            muizen.put(4, l);
        }
    }

    private void opruimen() {
        // Discards every cage and every mouse held in muizen, which after the finale includes the
        // ten extra mice.
        kooien.forEach(Z3Doel::discard);
        kooien.clear();
        if (groteKooi != null) groteKooi.discard();
        muizen.values().forEach(l -> l.forEach(Z3Figurant::discard));
        muizen.clear();
    }

    @Override
    protected void opFase(int fase) {
        // Only the server applies phase changes.
        if (!(level() instanceof ServerLevel sl)) return;
        if (fase == 2) {
            kaart("vadsrijk.z3bazen.pv.fase2", 0xA040FF);
            entityData.set(SCHILD, true);
            // Clearing zwierT cancels a sweep in progress; the small cages become hittable, and
            // breaking them all is what lowers the shield in doelKapot.
            zwierT = -1;
            for (Z3Doel k : kooien) k.zetRaakbaar(true);
            zSpring(punt(Z3BazenPlekken.PIEP_TROON).add(0, 0, 2), 18, 4);
            spreek("vadsrijk.z3bazen.pv.schild_op");
        } else if (fase == 3) {
            kaart("vadsrijk.z3bazen.pv.fase3", 0x404060);
            // Every post goes out; players relight them through paalAan.
            for (BlockPos b : palen()) zetPaal(sl, b, false);
            sl.playSound(null, blockPosition(), SoundEvents.CANDLE_EXTINGUISH, SoundSource.HOSTILE, 3f, 0.5f);
            spreek("vadsrijk.z3bazen.pv.donker");
            // The first blow-out comes 300 vecht calls after phase 3 begins.
            blaasCd = 300;
        }
    }

    /** Steekt in fase 3 een lantaarnpaal van de arena weer aan. */
    @Override
    public boolean paalAan(ServerLevel sl, BlockPos b, ServerPlayer p) {
        // Returns false and leaves the block alone before phase 3 or for a position that is not an
        // arena post; BlockPos equality makes contains match by coordinates.
        if (fase() < 3 || !palen().contains(b)) return false;
        zetPaal(sl, b, true);
        sl.playSound(null, b, SoundEvents.FIRECHARGE_USE, SoundSource.BLOCKS, 1f, 1.4f);
        sl.sendParticles(new DustParticleOptions(0xFFC870, 1.6f),
                b.getX() + 0.5, b.getY() + 1.2, b.getZ() + 0.5, 20, 0.3, 0.3, 0.3, 0.0);
        return true;
    }

    /* ---------- aanvallen ---------- */

    @Override
    protected void kiesAanval(ServerLevel sl, List<ServerPlayer> t) {
        // Tries attacks in a fixed priority and starts at most one per call: capezwier, entree,
        // blaas, kille wind, then pluisbol. Each sets its cooldown, rustT and laatsteAanval and
        // returns; with none ready, rustT becomes 10.
        if (fase() == 1 && zwierCd <= 0) {
            // Windup of tg(20) ticks plus 60 active ticks; rustT below is set 10 beyond the sweep
            // length.
            zwierT = tg(20) + 60; // windup, dan rondzwieren
            // Random start angle in [0, 2π).
            zwierHoek = getRandom().nextDouble() * Math.PI * 2;
            zwierGeraakt.clear();
            speel("capezwier");
            zeg("vadsrijk.z3bazen.pv.zwier", ChatFormatting.RED);
            zwierCd = 220;
            rustT = zwierT + 10;
            laatsteAanval = "capezwier";
            return;
        }
        // Not used in phase 2; the landing spot is the farthest player's feet at cast time,
        // captured before the delay, so leaving the warning circle dodges it.
        if (fase() != 2 && entreeCd <= 0) {
            ServerPlayer v = verste(t);
            if (v != null) {
                Vec3 doel = voetVan(v);
                Telegraaf.cirkel(sl, doel, 3.5, tg(24), 0xFF2A2A);
                BaasVfx.windup(this, tg(24));
                speel("sprong");
                later(tg(24), () -> zSpring(doel, 14, 5.0));
                spreek("vadsrijk.z3bazen.pv.entree");
                entreeCd = 400;
                rustT = 50;
                laatsteAanval = "entree";
                return;
            }
        }
        if (fase() >= 3 && blaasCd <= 0) {
            // Only lit posts are candidates; with none lit the attack is skipped and its cooldown
            // stays at or below zero, so it is retried on the next call.
            List<BlockPos> aan = palen().stream().filter(b -> Z3Blokken.Lantaarnpaal.aan(sl, b)).toList();
            if (!aan.isEmpty()) {
                blaasPaal = aan.get(getRandom().nextInt(aan.size()));
                Vec3 v = net.minecraft.world.phys.Vec3.atBottomCenterOf(blaasPaal);
                Telegraaf.cirkel(sl, v, 2.0, tg(60), 0xA040FF);
                Telegraaf.lijn(sl, position(), v, 1.2, tg(60), 0xA040FF);
                zeg("vadsrijk.z3bazen.pv.blaas", ChatFormatting.LIGHT_PURPLE);
                // blaas rechecks the post after the tg(60) delay.
                later(tg(60), () -> blaas(sl));
                blaasCd = 280;
                rustT = 30;
                laatsteAanval = "blaas";
                return;
            }
        }
        // Phase 2 only; position() is read inside the delayed task, so players within 6 blocks
        // when it runs are hit, not those inside at cast time.
        if (fase() == 2 && windCd <= 0) {
            Telegraaf.cirkel(sl, position(), 6.0, tg(30), 0xA040FF);
            BaasVfx.windup(this, tg(30));
            later(tg(30), () -> {
                for (ServerPlayer p : inCirkel(position(), 6.0)) {
                    mech(p, 0.15, "kille_wind");
                    duw(p, position(), 1.6);
                    Statussen.geef(p, Z2Baas.bevroren(), 40, 0.4, this);
                }
                sl.sendParticles(ParticleTypes.SNOWFLAKE, getX(), getY() + 1, getZ(), 80, 3, 0.5, 3, 0.15);
            });
            windCd = 240;
            rustT = 40;
            laatsteAanval = "kille_wind";
            return;
        }
        if (bolCd <= 0) {
            // Three rolls in phase 2, otherwise two.
            int n = fase() == 2 ? 3 : 2;
            Vec3 m = zMidden();
            // The extra bound t.size() + 1 caps the rolls: with one player only two happen (the
            // player, then a ring point), and with no players a single roll aims at the ring.
            for (int i = 0; i < n && i < t.size() + 1; i++) {
                // (i + random) % size walks consecutive players from a random start, so with at
                // least n players each roll targets a different one; i equal to t.size() yields
                // null and a ring target.
                ServerPlayer p = i < t.size() ? t.get((i + getRandom().nextInt(t.size())) % t.size()) : null;
                Vec3 doel = p != null ? voetVan(p)
                        : ring(m, 6.0, getRandom().nextDouble() * Math.PI * 2);
                Vec3 r = doel.subtract(position()).multiply(1, 0, 1);
                // Horizontal unit direction toward the target; a target within 0.1 blocks falls
                // back to +x, so normalize never sees a zero vector.
                r = r.lengthSqr() < 0.01 ? new Vec3(1, 0, 0) : r.normalize();
                Vec3 a = new Vec3(getX(), m.y, getZ());
                // The roll runs from her horizontal position at the middle's height out to twice
                // zStraal along that direction.
                Vec3 b = voetVan(a.add(r.scale(zStraal() * 2)));
                rol(a, new Vec3(b.x, m.y, b.z), 2.4, 26, 24, 0.25, "pluisbol",
                        new net.minecraft.core.particles.DustParticleOptions(0xA8A8B4, 2.4f),
                        Status.PLAKKERIG);
            }
            speel("worp");
            // Shorter cycle in phase 2: 70 instead of 100.
            bolCd = fase() == 2 ? 70 : 100;
            rustT = 30;
            laatsteAanval = "pluisbol";
            return;
        }
        rustT = 10;
    }

    private @Nullable ServerPlayer verste(List<ServerPlayer> t) {
        // The largest squared distance wins; ties keep the earlier player, and an empty list
        // returns null, which makes kiesAanval skip entree.
        ServerPlayer best = null;
        double d = -1;
        for (ServerPlayer p : t) {
            double x = p.distanceToSqr(this);
            if (x > d) {
                d = x;
                best = p;
            }
        }
        return best;
    }

    private void blaas(ServerLevel sl) {
        // Does nothing when no post is pending or the chosen post is no longer lit.
        if (blaasPaal == null || !Z3Blokken.Lantaarnpaal.aan(sl, blaasPaal)) return;
        Vec3 v = net.minecraft.world.phys.Vec3.atBottomCenterOf(blaasPaal);
        List<ServerPlayer> in = inCirkel(v, 2.0);
        // Any player within 2 blocks of the post's bottom centre guards it: they take the hit and
        // the post stays lit. Only an unguarded post goes out.
        if (!in.isEmpty()) {
            for (ServerPlayer p : in) mech(p, 0.25, "blaas");
            zeg("vadsrijk.z3bazen.pv.beschermd", ChatFormatting.GREEN);
        } else {
            zetPaal(sl, blaasPaal, false);
            uitgeblazen++;
            sl.playSound(null, blaasPaal, SoundEvents.CANDLE_EXTINGUISH, SoundSource.BLOCKS, 2f, 0.6f);
            sl.sendParticles(ParticleTypes.SMOKE, v.x, v.y + 1.2, v.z, 20, 0.2, 0.3, 0.2, 0.02);
        }
        // Cleared in both outcomes, so a stale post is never reused.
        blaasPaal = null;
    }

    @Override
    protected void vecht(ServerLevel sl, List<ServerPlayer> t) {
        // Cooldowns drop once per call and may go negative while an attack waits for its
        // conditions.
        zwierCd--;
        bolCd--;
        entreeCd--;
        blaasCd--;
        windCd--;

        // Arena setup waits for the first fight tick and runs only once.
        if (!opgezet) {
            opgezet = true;
            opzetten(sl);
        }

        // capezwier: draaiende boog rond haar; wie in de boog staat wordt geraakt en weggeduwd
        if (zwierT >= 0) {
            zwierT--;
            // Only the last 60 ticks of the countdown do damage; before that the arc turns slowly
            // as a warning, 0.03 against 0.11 radians per tick.
            boolean actief = zwierT < 60;
            zwierHoek += actief ? 0.11 : 0.03;
            // She stands still for the whole sweep, windup included.
            getNavigation().stop();
            if (zwierT % 3 == 0) {
                net.minecraft.core.particles.DustParticleOptions rood =
                        new net.minecraft.core.particles.DustParticleOptions(0xFF2A2A, 1.6f);
                // Three red spokes at -0.6, 0 and +0.6 radians from the sweep angle, 1 to 9 blocks
                // out, drawn every third tick.
                for (double da : new double[]{-0.6, 0, 0.6}) {
                    double a = zwierHoek + da;
                    for (double r = 1.0; r <= 9.0; r += 0.8) {
                        sl.sendParticles(rood, getX() + Math.cos(a) * r, getY() + 0.15, getZ() + Math.sin(a) * r,
                                1, 0, 0, 0, 0);
                    }
                }
            }
            if (actief) {
                for (ServerPlayer p : t) {
                    Vec3 d = p.position().subtract(position()).multiply(1, 0, 1);
                    double afst = d.length();
                    // Only players between 0.1 and 9 blocks away horizontally; the lower bound
                    // avoids an undefined angle at her centre.
                    if (afst < 9.0 && afst > 0.1) {
                        double a = Math.atan2(d.z, d.x);
                        // atan2 of sin and cos wraps the difference into -π..π, so a player at
                        // angle 3.1 with the sweep at -3.1 gives about -0.08, not 6.2.
                        double diff = Math.atan2(Math.sin(a - zwierHoek), Math.cos(a - zwierHoek));
                        // 0.62 radians covers the drawn spokes at ±0.6; add returns false for a
                        // UUID already in the set, so each player is hit at most once per window.
                        if (Math.abs(diff) < 0.62 && zwierGeraakt.add(p.getUUID())) {
                            mech(p, 0.20, "capezwier");
                            duw(p, position(), 0.9);
                        }
                    }
                }
                // Fires at zwierT 40, 20 and 0 of the active part, each time clearing the hit set
                // and playing the sound.
                if (zwierT % 20 == 0) {
                    zwierGeraakt.clear(); // elke 20 ticks opnieuw te raken
                    sl.playSound(null, blockPosition(), SoundEvents.ELYTRA_FLYING,
                            SoundSource.HOSTILE, 0.8f, 1.6f);
                }
            }
        }

        // schild-aura: deeltjeslijn van elke raakbare kooi naar haar
        if (schild() && tickCount % 4 == 0) {
            net.minecraft.core.particles.DustParticleOptions grijs =
                    new net.minecraft.core.particles.DustParticleOptions(0x9A9AAE, 1.2f);
            for (Z3Doel k : kooien) {
                // Broken or removed cages draw no line, so only cages that still hold the shield
                // up are linked to her.
                if (!k.raakbaar() || k.isRemoved()) continue;
                Vec3 a = k.position().add(0, 0.6, 0), b = position().add(0, 1.0, 0);
                // Points step 0.08 along the line from the cage to her, about thirteen per cage.
                for (double s = 0; s <= 1.0; s += 0.08) {
                    Vec3 v = a.lerp(b, s);
                    sl.sendParticles(grijs, v.x, v.y, v.z, 1, 0, 0, 0, 0);
                }
            }
            sl.sendParticles(new net.minecraft.core.particles.DustParticleOptions(0xB0A0E0, 1.4f),
                    getX(), getY() + 1.0, getZ(), 6, 1.2, 1.0, 1.2, 0);
        }

        // fase 3: alleen zichtbaar bij een brandende lantaarn dichtbij
        if (fase() >= 3 && !geplofd()) {
            boolean licht = inLicht();
            // Written only when the light state changes.
            if (zichtbaar() != licht) entityData.set(ZICHTBAAR, licht);
            if (tickCount % 20 == 0) {
                for (ServerPlayer p : t) {
                    // Darkness lasts 60 ticks and is reapplied every 20, so it does not lapse
                    // while phase 3 runs; shown without particles.
                    p.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                            net.minecraft.world.effect.MobEffects.DARKNESS, 60, 0, false, false));
                }
            }
            // vlammetje voor haar
            if (tickCount % 3 == 0) {
                // Her horizontal look direction scaled to 0.6 blocks places the flame just in
                // front of her.
                Vec3 o = getLookAngle().multiply(1, 0, 1).normalize().scale(0.6);
                sl.sendParticles(new net.minecraft.core.particles.DustParticleOptions(0xFF4040, 1.0f),
                        getX() + o.x, getY() + 1.15, getZ() + o.z, 2, 0.15, 0.02, 0.15, 0.0);
            }
            // markering rond de raakbare grote kooi
            if (groteKooi != null && groteKooi.raakbaar() && tickCount % 10 == 0) {
                // Marks the big cage every 10 ticks while it is hittable.
                Telegraaf.cirkel(sl, groteKooi.position(), 1.6, 10, 0xA040FF);
            }
        }

        // Drops freed mice that are already removed, so the list does not grow across the fight.
        vrij.removeIf(Z3Figurant::isRemoved);
    }

    /* ---------- kooien breken ---------- */

    @Override
    public void doelKapot(Z3Doel k, @Nullable net.minecraft.world.entity.LivingEntity bron) {
        if (!(level() instanceof ServerLevel sl)) return;
        // Only small cages 0 to 3 are handled here; the big cage goes through doelGebruikt.
        if (k.nummer > 3) return;
        bevrijd++;
        k.speel("open");
        // Made unhittable before the count below, so the broken cage is not counted as still
        // standing.
        k.zetRaakbaar(false);
        sl.playSound(null, k.blockPosition(), SoundEvents.CHAIN_BREAK, SoundSource.BLOCKS, 1.5f, 1.3f);
        sl.playSound(null, k.blockPosition(), SoundEvents.BAT_AMBIENT, SoundSource.NEUTRAL, 1.0f, 2.0f);
        for (Z3Figurant f : muizen.getOrDefault(k.nummer, List.of())) {
            f.anim("walk");
            f.snelheid = 0.3;
            // The freed mice first run to her with a small random spread.
            f.doel = position().add(getRandom().nextGaussian() * 0.5, 0.2, getRandom().nextGaussian() * 0.5);
            vrij.add(f);
        }
        // Clears the lowest cape bit still set, using the count of already cleared bits as the
        // index. From 15: 0 cleared, bit 0 goes, giving 14; then bit 1 gives 12, then 8, then 0.
        // The clamp to 3 keeps a cape of 0 at 0.
        entityData.set(CAPE, cape() & ~(1 << Math.max(0, Math.min(3, Integer.bitCount(0xF & ~cape())))));
        // na 30 ticks: wolwolk bij haar, daarna lopen de muisjes naar de deur
        later(30, () -> {
            sl.sendParticles(new net.minecraft.core.particles.DustParticleOptions(0xE0E0EA, 1.8f),
                    getX(), getY() + 1, getZ(), 40, 0.8, 0.6, 0.8, 0.02);
            sl.playSound(null, blockPosition(), SoundEvents.WOOL_BREAK, SoundSource.HOSTILE, 1.5f, 1.4f);
            // The same mice are sent to the door 30 ticks later with 80 ticks of leven.
            for (Z3Figurant f : muizen.getOrDefault(k.nummer, List.of())) {
                f.doel = net.minecraft.world.phys.Vec3.atBottomCenterOf(Z3BazenPlekken.PIEP_DEUR)
                        .add(getRandom().nextGaussian(), 0, getRandom().nextGaussian());
                f.leven = 80;
            }
        });
        // Small cages still hittable; the message shows 4 minus that, so with one of four cages
        // left standing it reads 3.
        long over = kooien.stream().filter(Z3Doel::raakbaar).count();
        zeg("vadsrijk.z3bazen.pv.kooi_open", ChatFormatting.GREEN, 4 - over);
        spreek("vadsrijk.z3bazen.pv.au");
        // The shield drops only when no small cage is hittable any more.
        if (over == 0) {
            entityData.set(SCHILD, false);
            kaart("vadsrijk.z3bazen.pv.schild_weg", 0xFF5FC8);
        }
    }

    /** Finale: alleen als haar HP onder de drempel was, is de grote kooi raakbaar. */
    @Override
    public void doelGebruikt(Z3Doel k, ServerPlayer p) {
        // Accepts only the big cage while it is hittable, before the finale and on the server;
        // using it earlier shows a hint to that player instead.
        if (k != groteKooi || !k.raakbaar() || finale || !(level() instanceof ServerLevel sl)) {
            if (k == groteKooi && !finale) p.sendOverlayMessage(Component.translatable("vadsrijk.z3bazen.pv.nog_niet").withStyle(ChatFormatting.GOLD));
            return;
        }
        // finale makes her immune and blocks tick from unlocking the cage again; the cage is
        // closed at once, so a second use is refused.
        finale = true;
        k.zetRaakbaar(false);
        k.speel("open");
        // Stunned for 80 ticks, longer than the 40-tick delay before the defeat.
        Statussen.geef(this, Status.VERDOOFD, 80, 1.0, null);
        spreek("vadsrijk.z3bazen.pv.nee");
        // de muisjes uit de grote kooi plus tien extra stormen op haar af
        Vec3 bij = position();
        // Copies the big cage's mice and adds ten more around the cage; failed spawns are skipped.
        List<Z3Figurant> storm = new ArrayList<>(muizen.getOrDefault(4, List.of()));
        for (int i = 0; i < 10; i++) {
            Z3Figurant f = Z3Figurant.muisje(sl,
                    k.position().add(getRandom().nextGaussian() * 0.8, 0, getRandom().nextGaussian() * 0.8), true);
            if (f != null) storm.add(f);
        }
        for (Z3Figurant f : storm) {
            f.anim("walk");
            f.snelheid = 0.35;
            f.doel = bij.add(getRandom().nextGaussian() * 0.6, 0.3 + getRandom().nextDouble(),
                    getRandom().nextGaussian() * 0.6);
            vrij.add(f);
        }
        // Replacing entry 4 with the full list lets opruimen and verslagen reach the extra mice as
        // well.
        muizen.put(4, storm);
        sl.playSound(null, k.blockPosition(), SoundEvents.BAT_TAKEOFF, SoundSource.NEUTRAL, 2f, 1.8f);
        // na het uitvliegen: cape eraf, verslagen
        later(40, () -> {
            entityData.set(CAPE, 0);
            sl.sendParticles(new net.minecraft.core.particles.DustParticleOptions(0xE0E0EA, 2.2f),
                    getX(), getY() + 1, getZ(), 120, 1.2, 1.0, 1.2, 0.05);
            sl.playSound(null, blockPosition(), SoundEvents.WOOL_BREAK, SoundSource.HOSTILE, 2f, 0.8f);
            // capeWeg is set before finale is cleared, so when immunity ends vadsVloer no longer
            // applies the 0.10 floor and tick no longer unlocks the cage; the defeat is credited
            // to the player who used the cage.
            capeWeg = true;
            finale = false; // niet langer immuun
            verslagen(p);
        });
    }

    /** Bij plof: cape eraf, weer zichtbaar en zwevend. */
    @Override
    protected void opPlof() {
        // Clears the cape and forces visibility even if phase 3 had hidden her; with gravity off
        // she floats, and tick then zeroes her motion.
        entityData.set(CAPE, 0);
        entityData.set(ZICHTBAAR, true);
        setNoGravity(true);
    }

    @Override
    protected int plofDuur() {
        // 190 ticks, handed to the base class.
        return 190;
    }

    @Override
    public void verslagen(@Nullable net.minecraft.world.entity.LivingEntity laatste) {
        // Records whether she had already plofed, so the celebration below runs only on the call
        // that makes geplofd() turn true.
        boolean was = geplofd();
        super.verslagen(laatste);
        if (was || !geplofd() || !(level() instanceof ServerLevel sl)) return;
        spreek("vadsrijk.z3bazen.pv.mijn_cape");
        // alle muisjes vieren en lopen naar de deur
        List<Z3Figurant> alle = new ArrayList<>(vrij);
        // Gathers the free mice plus every caged list, including the finale's extra mice.
        muizen.values().forEach(alle::addAll);
        for (Z3Figurant f : alle) {
            if (f.isRemoved()) continue;
            f.zetTextuur("textures/entity/pieppiepmuisje.png");
            f.anim("blij");
            f.doel = net.minecraft.world.phys.Vec3.atBottomCenterOf(Z3BazenPlekken.PIEP_DEUR)
                    .add(getRandom().nextGaussian() * 2, 0, getRandom().nextGaussian() * 2);
            f.snelheid = 0.12;
            // 200 to 279 ticks of leven, so they leave at staggered times.
            f.leven = 200 + getRandom().nextInt(80);
        }
        kooien.forEach(k -> k.speel("open"));
        Z3Scenes.armFlash(sl, this, alle);
        // Posts are relit for the celebration and restored 600 ticks later, scheduled on the
        // server through BazenLater rather than through this entity's later.
        for (BlockPos b : palen()) zetPaal(sl, b, true);
        BazenLater.later(sl.getServer(), 600, () -> Herstel.terug(sl, H_PALEN));
    }

    @Override
    public void tick() {
        // The base tick runs first; the checks below only act on the server.
        super.tick();
        // na plof: stil blijven hangen
        if (!level().isClientSide() && geplofd()) {
            // After plof her motion is zeroed on every server tick, and the unlock check is
            // skipped.
            setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
            return;
        }
        // fase 3: onder de HP-drempel wordt de grote kooi raakbaar
        if (!level().isClientSide() && fase() >= 3
                && vads() <= maxVads() * 0.105 && groteKooi != null
                && !groteKooi.raakbaar() && !finale && !capeWeg) {
            // Unlocks the big cage when her vads reach 10.5% of the maximum in phase 3; the
            // raakbaar check stops repeats, and finale or capeWeg keep it shut once the finale has
            // begun.
            groteKooi.zetRaakbaar(true);
            zeg("vadsrijk.z3bazen.pv.grote_kooi", ChatFormatting.LIGHT_PURPLE);
        }
    }

    @Override
    public void remove(RemovalReason reason) {
        // A discard while not plofed restores the posts and removes cages and mice. Any other
        // reason, or a discard after plof, only discards the cages and leaves posts and mice
        // alone.
        if (reason == RemovalReason.DISCARDED && level() instanceof ServerLevel sl && !geplofd()) {
            Herstel.terug(sl, H_PALEN);
            opruimen();
        } else {
            kooien.forEach(Z3Doel::discard);
            if (groteKooi != null) groteKooi.discard();
        }
        // The base removal runs after the cleanup.
        super.remove(reason);
    }

    /**
     * Thin forwarder to BazenRegistry.later, which verslagen uses to schedule the post restore on
     * the server.
     */
    static final class BazenLater {
        static void later(net.minecraft.server.MinecraftServer s, int t, Runnable r) {
            nl.qualero.guhs.feature.vadsrijk.bazen.BazenRegistry.later(s, t, r);
        }
    }
}
