package nl.qualero.guhs.feature.vadsrijk.bazen.mika;

import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.bazen.BazenBaas;
import nl.qualero.guhs.feature.vadsrijk.bazen.BazenEffecten;
import nl.qualero.guhs.feature.vadsrijk.bazen.BazenMuziek;
import nl.qualero.guhs.feature.vadsrijk.bazen.BazenPlekken;
import nl.qualero.guhs.feature.vadsrijk.bazen.BazenRegistry;
import nl.qualero.guhs.feature.vadsrijk.dubbel.Dubbel;
import nl.qualero.guhs.feature.vadsrijk.kern.Element;
import nl.qualero.guhs.feature.vadsrijk.kern.KernPayloads;
import nl.qualero.guhs.feature.vadsrijk.kern.KernRegistry;
import nl.qualero.guhs.feature.vadsrijk.kern.Schade;
import nl.qualero.guhs.feature.vadsrijk.kern.Status;
import nl.qualero.guhs.feature.vadsrijk.kern.Statussen;
import nl.qualero.guhs.feature.vadsrijk.kern.Tips;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.Arena;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.Telegraaf;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.ProefKlodder;
import nl.qualero.guhs.feature.vadsrijk.kern.scene.RijkScene;
import nl.qualero.guhs.feature.vadsrijk.kern.scene.RijkScenes;

/// **Mika — de spion.** Staat vermomd bij de kraam tot een speler die aan
/// [#MAG_ONTMASKEREN] voldoet hem ontmaskert. Dan vlucht hij in een boog naar de
/// eerste hoed en vecht daar; bij elke fase verhuist hij naar een volgende hoed,
/// tot hij in de laatste fase aan een ballon hangt en gevangen wordt.
public class MikaSpion extends BazenBaas {

    // ---- toestanden ----
    public static final int VERMOMD = 0;
    public static final int VLUCHT = 1;
    public static final int VECHT = 2;
    /** Hij hangt aan een [SpionBallon]. */
    public static final int BALLON = 3;

    // ---- gesynchroniseerde toestand ----

    private static final EntityDataAccessor<Integer> TOESTAND =
            SynchedEntityData.defineId(MikaSpion.class, EntityDataSerializers.INT);
    /** Is de vermomming eraf? Los van [#TOESTAND]: wordt halverwege de vlucht gezet. */
    private static final EntityDataAccessor<Boolean> ONTHULD =
            SynchedEntityData.defineId(MikaSpion.class, EntityDataSerializers.BOOLEAN);

    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.guh.idle");
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("animation.guh.walk");

    /** Mag deze speler hem ontmaskeren? Wordt van buitenaf gezet; standaard nooit. */
    public static Predicate<ServerPlayer> MAG_ONTMASKEREN = p -> false;

    /** De huidige Mika in de wereld. */
    @Nullable
    private static UUID huidig;
    /** Speltijd waarop hij na een vertrek weer mag verschijnen. */
    private static long terugOp;

    // ---- toestand ----

    /** Index van de huidige hoed in [BazenPlekken#MIKA_HOEDEN]. */
    private int hoed;
    /**
     * Ticks since unmasking; drives the timing in vluchtTick.
     */
    private int sceneT;
    /**
     * Countdowns in ticks, decreased once per fight tick.
     */
    private int blinkT = 160;
    private int poederT = 100;
    private int klodderT = 300;
    private int leegT;
    /** Aftellers tot de volgende lok (fase 2+) en de volgende kaaslawine. */
    private int lokT = 200;
    private int kaasT = 260;
    /** Rollende kaaswielen: start_x|start_z|richting_x|richting_z|lengte|start_tick. */
    private final List<double[]> kaas = new ArrayList<>();
    /** De levende lokmika's. */
    private final List<UUID> lokken = new ArrayList<>();
    /** Spelers die de ontmaskeringsscène zien. */
    private final Set<UUID> kijkers = new HashSet<>();
    /** Lopend ontvadsingspoeder: x|y|z|inslag_tick. */
    private final List<double[]> poeder = new ArrayList<>();

    /** De ballon waaraan hij in [#BALLON] hangt. */
    @Nullable
    private UUID ballon;

    private boolean vangen;

    public MikaSpion(EntityType<? extends Monster> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder b) {
        super.defineSynchedData(b);
        b.define(TOESTAND, VERMOMD);
        b.define(ONTHULD, false);
    }

    @Override
    public int losseStraal() {
        int t = toestand();
        // 48 matches the radius used by vechters.
        return (t == VECHT || t == BALLON) ? 48 : 0;
    }

    public int toestand() {
        return entityData.get(TOESTAND);
    }

    public boolean onthuld() {
        return entityData.get(ONTHULD);
    }

    @Override
    public String baasId() {
        return "mika_spion";
    }

    @Override
    protected double basisVads(int level) {
        return 2400 + 150 * level;
    }

    @Override
    protected double basisSchade(int level) {
        return 10 + 2 * level;
    }

    @Override
    public int xp() {
        return 900 + 80 * mobLevel();
    }

    @Override
    public Element standaardElement() {
        return Element.GEEN;
    }

    @Override
    protected double[] fases() {
        return new double[] { 0.7, 0.4, 0.15 };
    }

    /** Stil tot hij vecht. */
    @Override
    public boolean stil() {
        // He counts as silent whenever he is not in VECHT.
        return super.stil() || toestand() != VECHT;
    }

    /** Het midden van de kist is de top van de huidige hoed. */
    @Override
    protected Vec3 kistMidden() {
        return hoedTop((ServerLevel) level(), hoed);
    }

    /** Top van hoed `i`; ligt de gemeten hoogte meer dan 25 blokken onder de
     *  vastgelegde y, dan geldt die y. */
    public static Vec3 hoedTop(ServerLevel sl, int i) {
        // The index is clamped into the hat array, so an out-of-range hat number never throws.
        // With three hats, i = 5 gives hat 2 and i = -1 gives hat 0.
        int[] h = BazenPlekken.MIKA_HOEDEN[Math.max(0, Math.min(BazenPlekken.MIKA_HOEDEN.length - 1, i))];
        int y = sl.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, h[0], h[1]);
        // Example with a stored y of 90: a measured height of 60 is below 65, so 90 is used; a
        // measured height of 70 is kept.
        if (y < h[2] - 25) y = h[2];
        return new Vec3(h[0] + 0.5, y, h[1] + 0.5);
    }

    /** De arena rond hoed `i`. */
    private Arena arenaVan(ServerLevel sl, int i) {
        return new Arena("bazen:mika_spion", BlockPos.containing(hoedTop(sl, i)), 15,
                BazenPlekken.MIKA_KRAAM, 0, BazenPlekken.MIKA_KRAAM, titelKey());
    }

    /** Wie bij dit vechten hoort: binnen 48 blokken van de huidige hoed, geen toeschouwers. */
    List<ServerPlayer> vechters(ServerLevel sl) {
        Vec3 c = hoedTop(sl, hoed);
        List<ServerPlayer> l = new ArrayList<>();
        for (ServerPlayer p : sl.players()) {
            if (!p.isSpectator() && p.position().distanceToSqr(c) < 48 * 48) l.add(p);
        }
        return l;
    }

    private void zeg(ServerLevel sl, String key, ChatFormatting k) {
        for (ServerPlayer p : vechters(sl)) {
            p.sendSystemMessage(Component.translatable(key).withStyle(k));
        }
    }

    /** Vermomd draagt hij een eigen naam; tijdens de vlucht is die verborgen. */
    @Override
    public void naamplaatje() {
        // The name is only set on the server.
        if (level().isClientSide()) return;
        if (toestand() == VERMOMD) {
            setCustomName(Component.translatable("vadsrijk.bazen.mika_vermomd")
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
            setCustomNameVisible(true);
            return;
        }
        super.naamplaatje();
        // super.naamplaatje may show the name; during the flight it is hidden again afterwards.
        if (toestand() == VLUCHT) setCustomNameVisible(false);
    }

    /** Vermomd: aanklikken ontmaskert hem als het mag, anders zegt hij iets willekeurigs. */
    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        if (toestand() == VERMOMD && player instanceof ServerPlayer p
                && hand == InteractionHand.MAIN_HAND) {
            if (MAG_ONTMASKEREN.test(p)) {
                begin(p);
            } else {
                p.sendSystemMessage(Component.translatable("vadsrijk.bazen.mika_vermomd")
                        .withStyle(ChatFormatting.LIGHT_PURPLE)
                        .append(Component.literal(": ").withStyle(ChatFormatting.GRAY))
                        .append(Component.translatable("vadsrijk.bazen.mika.praat."
                                + getRandom().nextInt(5)).withStyle(ChatFormatting.WHITE)));
                lookAt(p, 30, 30);
            }
            return InteractionResult.SUCCESS;
        }
        return super.mobInteract(player, hand);
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float damage) {
        if (toestand() == VERMOMD) {
            // Vermomd is hij onkwetsbaar; de aanvaller krijgt alleen een reactie.
            if (source.getEntity() instanceof ServerPlayer p) {
                p.sendOverlayMessage(Component.translatable("vadsrijk.bazen.mika.au")
                        .withStyle(ChatFormatting.GRAY));
            }
            // While disguised every hit is refused; a player attacker only gets an overlay
            // message.
            return false;
        }
        return super.hurtServer(level, source, damage);
    }

    // ---- levenscyclus: er is er maar één ----

    /** Zoek de huidige Mika, of maak hem bij de kraam als `maak` waar is. */
    @Nullable
    public static MikaSpion zoek(ServerLevel sl, boolean maak) {
        // The cached id is used only while it still resolves to a living, unpopped Mika; otherwise
        // the area around the stall is searched.
        if (huidig != null && sl.getEntity(huidig) instanceof MikaSpion m
                && !m.isRemoved() && !m.geplofd()) {
            return m;
        }
        Vec3 k = Vec3.atBottomCenterOf(BazenPlekken.MIKA_KRAAM);
        // Adopts the first unpopped Mika found within 200 blocks horizontally and 160 vertically
        // of the stall, and marks it again.
        for (MikaSpion m : sl.getEntitiesOfClass(MikaSpion.class,
                new AABB(BlockPos.containing(k)).inflate(200, 160, 200),
                x -> !x.geplofd())) {
            huidig = m.getUUID();
            return Dubbel.merk(m, "baas:mika_spion");
        }
        // Returns null without creating anything when maak is false or Dubbel.klaar refuses the
        // stall.
        if (!maak || !Dubbel.klaar(sl, BazenPlekken.MIKA_KRAAM)) return null;
        MikaSpion m = BazenRegistry.MIKA_SPION.get().create(sl, EntitySpawnReason.SPAWNER);
        if (m == null) return null;
        m.stelIn(15, Element.GEEN, false, Set.of());
        m.zetOntvadst(false);
        Dubbel.merk(m, "baas:mika_spion");
        m.snapTo(k.x, k.y, k.z, 180, 0);
        sl.addFreshEntity(m);
        huidig = m.getUUID();
        return m;
    }

    /** Ontmaskert Mika voor deze speler, als hij nog vermomd is. */
    public static boolean ontmasker(ServerPlayer p) {
        if (!(p.level() instanceof ServerLevel sl)) return false;
        MikaSpion m = zoek(sl, true);
        // Unmasking only works from VERMOMD; a fight or flight already under way is left alone.
        if (m == null || m.toestand() != VERMOMD) return false;
        m.begin(p);
        return true;
    }

    /** Elke seconde: staat een speler die hem mag ontmaskeren bij de kraam, dan komt hij
     *  binnen 30 seconden terug; is de wachttijd om en is er een speler binnen 160
     *  blokken van de kraam, dan wordt hij gezocht of gemaakt. */
    public static void beheer(MinecraftServer server) {
        ServerLevel sl = Vadsrijk.level(server);
        if (sl == null) return;

        // This block only ever shortens the wait: when more than 600 ticks (30 seconds) remain and
        // an allowed player stands within 32 blocks of the stall, terugOp is pulled in to now +
        // 600. With 2400 ticks left, for example, the wait drops to 600; with 400 left, nothing
        // changes.
        if (sl.getGameTime() % 20 == 0 && sl.getGameTime() + 600 < terugOp
                && sl.players().stream().anyMatch(p ->
                p.position().distanceToSqr(Vec3.atCenterOf(BazenPlekken.MIKA_KRAAM)) < 32 * 32
                        && MAG_ONTMASKEREN.test(p))) {
            terugOp = sl.getGameTime() + 600;
        }

        // Everything below runs at most once every 20 ticks, only after the wait is over, and only
        // while the stall position is loaded, so zoek never runs against an unloaded stall.
        if (sl.getGameTime() % 20 != 0 || sl.getGameTime() < terugOp
                || !sl.isLoaded(BazenPlekken.MIKA_KRAAM)) return;
        if (sl.players().stream().noneMatch(p ->
                p.position().distanceToSqr(Vec3.atCenterOf(BazenPlekken.MIKA_KRAAM)) < 160 * 160)) return;
        zoek(sl, true);
    }

    // ---- de vlucht ----

    private void begin(ServerPlayer ontmaskeraar) {
        ServerLevel sl = (ServerLevel) level();
        entityData.set(TOESTAND, VLUCHT);
        sceneT = 0;
        // Unmasking always starts over at hat 0 with an empty contributor list.
        hoed = 0;
        // vluchtVan must be set before vluchtTick runs, because the arc starts from it.
        vluchtVan = position();
        kijkers.clear();
        bijdragen.wis();
        Vec3 doel = hoedTop(sl, 0);
        Vec3 oog = position().add(0, 1.0, 0);
        Vec3 voor = Vec3.directionFromRotation(0, getYRot()).multiply(1, 0, 1).normalize();

        // Eerst dicht op zijn gezicht, daarna volgt de camera hem naar de hoed.
        RijkScene s = RijkScene.maak("mika_spion", 160)
                .camera(0, oog.add(voor.scale(3.2)).add(0, 0.3, 0), oog)
                .camera(40, oog.add(voor.scale(2.6)).add(0, 0.2, 0), oog)
                .cameraVolgt(70, oog.add(voor.scale(8)).add(0, 4, 0), getId())
                .cameraVolgt(120, vluchtVan.add(doel).scale(0.5)
                        .add(voor.scale(14)).add(0, 12, 0), getId())
                .cameraVolgt(160, doel.add(voor.scale(12)).add(0, 6, 0), getId())
                .titel(titelKey(), ondertitelKey(), 100, 55, 0x8A2BE2)
                .bouw();

        // Kijkers: de ontmaskeraar en iedereen binnen 24 blokken.
        for (ServerPlayer p : sl.players()) {
            // A viewer is the unmasker or anyone within 24 blocks; only viewers get the scene, the
            // music and the launch to the hat at tick 160.
            if (p == ontmaskeraar || p.position().distanceToSqr(position()) < 24 * 24) {
                kijkers.add(p.getUUID());
                RijkScenes.speel(p, s);
                BazenMuziek.start(p, baasId());
            }
        }
        lookAt(ontmaskeraar, 180, 180);
        naamplaatje();
    }

    private Vec3 vluchtVan = Vec3.ZERO;

    private void vluchtTick(ServerLevel sl) {
        sceneT++;
        Vec3 doel = hoedTop(sl, 0);

        // Hij laat zijn vermomming vallen, met een rookwolk.
        if (sceneT == 30) {
            entityData.set(ONTHULD, true);
            BazenEffecten.poef(sl, position());
            sl.playSound(null, blockPosition(), SoundEvents.EVOKER_PREPARE_WOLOLO,
                    SoundSource.HOSTILE, 1.5F, 1.2F);
            for (UUID id : kijkers) {
                if (sl.getEntity(id) instanceof ServerPlayer p) {
                    p.sendSystemMessage(Component.translatable("vadsrijk.bazen.mika_spion")
                            .withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.BOLD)
                            .append(Component.literal(": ").withStyle(ChatFormatting.GRAY))
                            .append(Component.translatable("vadsrijk.bazen.mika.ontmaskerd")
                                    .withStyle(ChatFormatting.WHITE)));
                }
            }
            naamplaatje();
        }

        // De vlucht in een boog naar de eerste hoed.
        if (sceneT >= 50 && sceneT <= 110) {
            // t runs from 0 to 1 over sceneT 50 to 110. The sine adds a hump that is zero at both
            // ends and peaks at 18 blocks above the straight line at sceneT 80 (t = 0.5).
            double t = (sceneT - 50) / 60.0;
            Vec3 p = vluchtVan.lerp(doel, t).add(0, Math.sin(t * Math.PI) * 18, 0);
            // Position is set directly every tick and velocity is zeroed, so gravity and leftover
            // motion cannot pull him off the arc. Gravity is restored once, at sceneT 111.
            setNoGravity(true);
            setPos(p.x, p.y, p.z);
            setDeltaMovement(Vec3.ZERO);
            if (sceneT % 4 == 0) {
                sl.sendParticles(ParticleTypes.SMOKE, getX(), getY() + 0.5, getZ(), 4, 0.2, 0.2, 0.2, 0.01);
            }
        }
        if (sceneT == 111) {
            setNoGravity(false);
            BazenEffecten.poef(sl, position());
        }

        // Aangekomen: het gevecht begint en de kijkers worden naar de hoed geslingerd.
        if (sceneT >= 160) {
            entityData.set(TOESTAND, VECHT);
            zetArena(arenaVan(sl, 0));
            for (UUID id : kijkers) {
                if (sl.getEntity(id) instanceof ServerPlayer p) {
                    katapult(sl, p, doel);
                    Tips.toon(p, "vadsrijk.bazen.tip.mika_spion");
                }
            }
            naamplaatje();
        }
    }

    /** Zet de speler 7 blokken van het hoedmidden neer, aan de kant waar hij stond. */
    private void katapult(ServerLevel sl, ServerPlayer p, Vec3 hoedMidden) {
        Vec3 r = p.position().subtract(hoedMidden).multiply(1, 0, 1);
        // A player standing almost exactly on the hat centre (under 0.1 blocks horizontally) has
        // no direction, so +x is used instead of normalising a zero vector.
        r = r.lengthSqr() < 0.01 ? new Vec3(1, 0, 0) : r.normalize();
        Vec3 plek = hoedMidden.add(r.scale(7));
        int y = sl.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                (int) Math.floor(plek.x), (int) Math.floor(plek.z));
        sl.sendParticles(ParticleTypes.SPORE_BLOSSOM_AIR, p.getX(), p.getY() + 1, p.getZ(),
                30, 0.5, 1.0, 0.5, 0.02);
        // Players never land below the hat top. The larger of the ground height and the hat height
        // is used, plus 0.1.
        p.teleportTo(sl, plek.x, Math.max(y, (int) hoedMidden.y) + 0.1, plek.z,
                Set.of(), p.getYRot(), p.getXRot(), true);
        sl.sendParticles(ParticleTypes.SPORE_BLOSSOM_AIR, p.getX(), p.getY() + 1, p.getZ(),
                30, 0.5, 1.0, 0.5, 0.02);
        sl.playSound(null, p.blockPosition(), SoundEvents.FIREWORK_ROCKET_LAUNCH,
                SoundSource.PLAYERS, 1.0F, 1.2F);
    }

    // ---- fases ----

    @Override
    protected void opFase(int fase) {
        if (!(level() instanceof ServerLevel sl)) return;
        sl.playSound(null, blockPosition(), SoundEvents.EVOKER_CELEBRATE,
                SoundSource.HOSTILE, 1.5F, 1.0F);
        // Fase 2 en 3: naar de volgende hoed; fase 4: de ballon.
        if (fase == 2 || fase == 3) {
            naarHoed(sl, fase - 1);
        } else if (fase == 4) {
            ballonOp(sl);
        }
    }

    /** Verhuist naar hoed `i`; spelers rond de oude hoed en wie bijdroeg worden na drie
     *  seconden meegeslingerd. */
    private void naarHoed(ServerLevel sl, int i) {
        Vec3 oud = hoedTop(sl, hoed);
        // The players to take along are collected before he moves. Afterwards "near the old hat"
        // could no longer be measured. Contributors come along even when they are far away.
        List<ServerPlayer> mee = new ArrayList<>();
        for (ServerPlayer p : sl.players()) {
            if (p.position().distanceToSqr(oud) < 60 * 60 || bijdragen.spelers().contains(p.getUUID())) {
                mee.add(p);
            }
        }
        BazenEffecten.poef(sl, position());
        hoed = i;
        Vec3 n = hoedTop(sl, i);
        snapTo(n.x, n.y + 0.2, n.z, getYRot(), 0);
        BazenEffecten.poef(sl, position());

        zetArena(arenaVan(sl, i));
        for (ServerPlayer p : mee) {
            p.sendSystemMessage(Component.translatable("vadsrijk.bazen.mika.kap")
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
        }

        // The delayed launch uses the captured list and target n. Players who left, or are in
        // another level, after 60 ticks (3 seconds) are skipped.
        BazenRegistry.later(sl.getServer(), 60, () -> {
            for (ServerPlayer p : mee) {
                if (!p.isRemoved() && p.level() == sl) katapult(sl, p, n);
            }
        });
    }

    /** Hangt hem onder een ballon met een deel van zijn vads. */
    private void ballonOp(ServerLevel sl) {
        SpionBallon b = BazenRegistry.SPION_BALLON.get()
                .create(sl, EntitySpawnReason.MOB_SUMMONED);
        // If the balloon cannot be created, he stays in VECHT and the fight continues without the
        // balloon phase.
        if (b == null) return;
        b.stelIn(mobLevel(), Element.GEEN, false, Set.of());
        b.koppel(this, maxVads() * 0.06);
        // Spawned 3 blocks above him; the BALLON tick keeps him exactly 3 blocks below it.
        b.snapTo(getX(), getY() + 3, getZ(), 0, 0);
        sl.addFreshEntity(b);
        ballon = b.getUUID();
        entityData.set(TOESTAND, BALLON);
        setNoGravity(true);
        sl.playSound(null, blockPosition(), SoundEvents.BUCKET_FILL,
                SoundSource.HOSTILE, 1.5F, 0.6F);
        for (ServerPlayer p : vechters(sl)) {
            p.sendOverlayMessage(Component.translatable("vadsrijk.bazen.mika.ballon")
                    .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));
        }
    }

    /** De ballon is weg. Hij valt als dood gewicht. */
    void ballonKapot(@Nullable LivingEntity wie) {
        ballon = null;
        setNoGravity(false);
        // Going back to VECHT makes krijgSchade count damage again during the 30 ticks before
        // vang.
        entityData.set(TOESTAND, VECHT);
        // Na anderhalve seconde wordt hij gevangen.
        if (level() instanceof ServerLevel sl) {
            BazenRegistry.later(sl.getServer(), 30, () -> vang(wie));
        }
    }

    /** Vangt hem: genoeg schade om hem te laten ploffen. */
    void vang(@Nullable LivingEntity wie) {
        if (geplofd() || isRemoved()) return;
        // The flag is reset right after the call, so it only covers this one capture.
        vangen = true;
        // One more than the remaining vads is always enough to finish him, whatever is left.
        super.krijgSchade(vads() + 1, wie);
        vangen = false;
    }

    /** Hij ontsnapt; na twee minuten mag hij terug. */
    public void ontsnapt() {
        if (!(level() instanceof ServerLevel sl)) return;
        for (ServerPlayer p : vechters(sl)) {
            p.sendSystemMessage(Component.translatable("vadsrijk.bazen.mika.ontsnapt")
                    .withStyle(ChatFormatting.GRAY));
        }
        stopBalk(sl, true);
        BazenEffecten.poef(sl, position());
        // 2400 ticks is two minutes; clearing huidig makes zoek search again rather than reuse
        // this removed entity.
        terugOp = sl.getGameTime() + 2400;
        huidig = null;
        discard();
    }

    /** Schade telt alleen tijdens het vechten, of bij het vangen. */
    @Override
    public void krijgSchade(double n, @Nullable LivingEntity bron) {
        // In VERMOMD, VLUCHT and BALLON all damage is dropped, so hitting him while he hangs from
        // the balloon does nothing.
        if (vangen || toestand() == VECHT) {
            super.krijgSchade(n, bron);
        }
    }

    /** Tijdens de vlucht niet te raken. */
    @Override
    public boolean isPickable() {
        // During the flight he cannot be targeted or clicked.
        return toestand() != VLUCHT && super.isPickable();
    }

    @Override
    public void tick() {
        super.tick();
        // All behaviour below is server-side only.
        if (level().isClientSide() || !(level() instanceof ServerLevel sl)) return;
        if (geplofd()) {
            // Na het ploffen alleen nog vallen.
            setDeltaMovement(0, Math.min(0, getDeltaMovement().y), 0);
            return;
        }
        switch (toestand()) {
            case VERMOMD -> {
                // Vermomd staat hij stil en kijkt af en toe naar een speler in de buurt.
                setDeltaMovement(0, getDeltaMovement().y, 0);
                // Every 60 ticks (3 seconds) he turns toward the nearest player within 6 blocks,
                // if any.
                if (tickCount % 60 == 0) {
                    Player p = sl.getNearestPlayer(this, 6);
                    if (p != null) lookAt(p, 30, 30);
                }
            }
            case VLUCHT -> vluchtTick(sl);
            case VECHT -> vechtTick(sl);
            case BALLON -> {
                // An entity that is missing or has the wrong type counts as no balloon.
                var b = ballon == null ? null : sl.getEntity(ballon) instanceof SpionBallon bb ? bb : null;
                // Hij hangt onder de ballon.
                if (b != null && !b.isRemoved()) {
                    setPos(b.getX(), b.getY() - 3, b.getZ());
                    setDeltaMovement(Vec3.ZERO);
                } else if (ballon != null) {
                    // Ballon verdwenen: hij valt.
                    ballonKapot(null);
                }
            }
        }
    }

    private void vechtTick(ServerLevel sl) {
        Vec3 c = hoedTop(sl, hoed);
        List<ServerPlayer> l = vechters(sl);
        if (l.isEmpty()) {
            // Geen vechters: na een minuut ontsnapt hij.
            if (++leegT > 1200) ontsnapt();
            return;
        }
        leegT = 0;

        // Valt hij van de hoed, dan keert hij terug.
        if (getY() < c.y - 6) {
            BazenEffecten.poef(sl, position());
            snapTo(c.x, c.y + 0.2, c.z, getYRot(), 0);
            BazenEffecten.poef(sl, position());
        }

        if (--blinkT <= 0) {
            // The next blink comes 150 to 209 ticks later.
            blinkT = 150 + getRandom().nextInt(60);
            blink(sl, c);
        }

        // ---- de lokmika's (fase 2+) en de kaaslawines ----
        lokEnKaas(sl, c, l);

        // ---- het ontvadsingspoeder ----
        if (--poederT <= 0) {
            // Powder throws come every 100 to 129 ticks.
            poederT = 100 + getRandom().nextInt(30);
            // Op de speler op afstand, anders een willekeurige vechter.
            ServerPlayer ver = afstandsSpeler();
            // The list is never empty here because of the early return above.
            ServerPlayer p = ver != null ? ver : l.get(getRandom().nextInt(l.size()));
            // The y is floored, so the impact height is a whole block level, checked against the
            // player's y within 3.
            Vec3 v = new Vec3(p.getX(), Math.floor(p.getY()), p.getZ());
            Telegraaf.cirkel(sl, v, 3.0, 26, 0x8A8A8A);
            // The impact delay of 26 ticks matches the length of the circle warning, so the hit
            // lands as the warning ends.
            poeder.add(new double[] { v.x, v.y, v.z, sl.getGameTime() + 26 });
            swing(InteractionHand.MAIN_HAND);
            sl.playSound(null, blockPosition(), SoundEvents.SNOWBALL_THROW,
                    SoundSource.HOSTILE, 1.0F, 0.6F);
        }

        var it = poeder.iterator();
        while (it.hasNext()) {
            double[] d = it.next();
            if (sl.getGameTime() < d[3]) continue;
            it.remove();
            sl.sendParticles(ParticleTypes.ASH, d[0], d[1] + 0.5, d[2], 80, 1.5, 0.6, 1.5, 0.02);
            sl.sendParticles(ParticleTypes.LARGE_SMOKE, d[0], d[1] + 0.3, d[2], 20, 1.2, 0.3, 1.2, 0.01);
            // Inslag: schade en gespoord voor wie binnen 3 blokken staat.
            for (ServerPlayer p : l) {
                double dx = p.getX() - d[0], dz = p.getZ() - d[2];
                if (dx * dx + dz * dz <= 9.0 && Math.abs(p.getY() - d[1]) < 3.0) {
                    Schade.doe(new Schade.Klap(this, p, basisSchade(mobLevel()),
                            Element.GEEN, Schade.Soort.MAGIE, false,
                            "bazen_ontvadsingspoeder"));
                    Statussen.geef(p, Status.GESPOREN, 120, mobLevel() * 0.6, this);
                }
            }
        }

        if (--klodderT <= 0) {
            // Klodders are spawned every 400 ticks.
            klodderT = 400;
            // Hooguit zes kleine klodders tegelijk.
            int levend = sl.getEntitiesOfClass(ProefKlodder.class,
                    getBoundingBox().inflate(30), m -> m.klein() && !m.geplofd()).size();
            // Caps living small klodders within 30 blocks at six. Example: with 4 alive, i = 0 and
            // 1 pass and only two are spawned.
            for (int i = 0; i < 3 && levend + i < 6; i++) {
                ProefKlodder k = KernRegistry.PROEFKLODDERTJE.get()
                        .create(sl, EntitySpawnReason.MOB_SUMMONED);
                if (k == null) break;
                // Three spawns are spread at 0, 120 and 240 degrees.
                double a = Math.PI * 2 * i / 3;
                k.snapTo(getX(), getY() + 1, getZ(), 0, 0);
                // Twee niveaus onder hem.
                k.stelIn(Math.max(1, mobLevel() - 2), Element.WATER, false, Set.of());
                k.setDeltaMovement(Math.cos(a) * 0.5, 0.5, Math.sin(a) * 0.5);
                sl.addFreshEntity(k);
            }
            sl.playSound(null, blockPosition(), SoundEvents.EVOKER_CAST_SPELL,
                    SoundSource.HOSTILE, 1.0F, 1.2F);
        }
    }

    /** De lokmika's en de rollende kaaswielen. */
    private void lokEnKaas(ServerLevel sl, Vec3 c, List<ServerPlayer> l) {
        long nu = sl.getGameTime();

        // ---- de lokmika's ----
        lokken.removeIf(id -> !(sl.getEntity(id) instanceof LokMika lm) || lm.isRemoved());
        // Zolang er lokken zijn, glinstert zijn snor: zo herken je de echte.
        if (!lokken.isEmpty() && tickCount % 3 == 0) {
            Vec3 snor = position().add(getLookAngle().multiply(0.45, 0, 0.45))
                    .add(0, getBbHeight() * 0.62, 0);
            sl.sendParticles(ParticleTypes.WAX_ON, snor.x, snor.y, snor.z, 1, 0.12, 0.04, 0.12, 0);
            sl.sendParticles(ParticleTypes.ELECTRIC_SPARK, snor.x, snor.y, snor.z, 1, 0.1, 0.03, 0.1, 0);
        }
        // The countdown only runs in fase 2 and later, and only while no decoys are alive. A new
        // wave cannot start until the last decoy is gone.
        if (fase() >= 2 && lokken.isEmpty() && --lokT <= 0) {
            // The next decoy wave comes 600 to 799 ticks after the previous one spawned.
            lokT = 600 + getRandom().nextInt(200);
            lokMikas(sl, c);
        }

        // ---- de kaaswielen ----
        if (--kaasT <= 0) {
            // From fase 3 on, cheese lawines come every 300 to 399 ticks; before that every 420 to
            // 519.
            kaasT = (fase() >= 3 ? 300 : 420) + getRandom().nextInt(100);
            kaasLawine(sl, c);
        }
        var it = kaas.iterator();
        while (it.hasNext()) {
            double[] k = it.next();
            // t is ticks since the wheel's start tick; a negative value means the line warning is
            // still showing.
            double t = nu - k[5];
            if (t < 0) continue; // nog in de waarschuwing
            double f = t / 22.0; // 22 ticks over de hele baan
            if (f > 1) { it.remove(); continue; }
            // Each wheel covers its 20-block path (2 × r) in 22 ticks, about 0.9 blocks per tick,
            // and is removed once f passes 1.
            double x = k[0] + k[2] * k[4] * f, z = k[1] + k[3] * k[4] * f;
            double y = c.y + 0.9;
            // Het wiel zelf: tien deeltjes op de rand, draaiend.
            var stof = new BlockParticleOption(ParticleTypes.BLOCK,
                    Blocks.HONEYCOMB_BLOCK.defaultBlockState());
            for (int i = 0; i < 10; i++) {
                double a = Math.PI * 2 * i / 10 + t * 0.6;
                sl.sendParticles(stof,
                        x + k[2] * Math.cos(a) * 0.9, y + Math.sin(a) * 0.9,
                        z + k[3] * Math.cos(a) * 0.9, 1, 0, 0, 0, 0);
            }
            if (t % 4 == 0) {
                sl.playSound(null, BlockPos.containing(x, y, z),
                        SoundEvents.MINECART_RIDING, SoundSource.HOSTILE, 0.5F, 1.4F);
            }
            for (ServerPlayer p : l) {
                double dx = p.getX() - x, dz = p.getZ() - z;
                // Hit radius 1.7 blocks, and only within 3 blocks of the hat top vertically.
                if (dx * dx + dz * dz < 1.7 * 1.7 && Math.abs(p.getY() - c.y) < 3.0
                        && p.invulnerableTime <= 0) {
                    Schade.doe(new Schade.Klap(this, p, basisSchade(mobLevel()) * 1.3,
                            Element.GEEN, Schade.Soort.MELEE, false, "bazen_kaaswiel"));
                    // Knockback follows the rolling direction. hurtMarked makes the server send
                    // the new velocity to the client.
                    p.setDeltaMovement(k[2] * 0.9, 0.5, k[3] * 0.9);
                    p.hurtMarked = true;
                    // korte onkwetsbaarheid, zodat één wiel maar één keer raakt
                    p.invulnerableTime = 12;
                }
            }
        }
    }

    /** Drie lokmika's, elk op een eigen plek rond de hoed; daarna springt hij zelf ook. */
    private void lokMikas(ServerLevel sl, Vec3 c) {
        for (int i = 0; i < 3; i++) {
            LokMika lm = BazenRegistry.LOK_MIKA.get().create(sl, EntitySpawnReason.MOB_SUMMONED);
            // A failed create stops the whole wave: no further decoys, no blink and no message.
            if (lm == null) return;
            lm.stelIn(mobLevel(), Element.GEEN, false, Set.of());
            lm.snapTo(getX(), getY(), getZ(), getYRot(), 0);
            sl.addFreshEntity(lm);
            lm.koppel(this);
            lokken.add(lm.getUUID());
            // Every decoy spawns on his own position and is then moved away, so this poof marks
            // the spot it left from.
            Vec3 voor = position();
            blinkVan(lm, sl, c);
            BazenEffecten.poef(sl, voor);
        }
        blink(sl, c);
        zeg(sl, "vadsrijk.bazen.mika.lok", ChatFormatting.LIGHT_PURPLE);
    }

    /** Zet een lok 2 tot 8 blokken van het midden, op de grond als die dicht bij de hoed ligt. */
    private void blinkVan(LokMika lm, ServerLevel sl, Vec3 c) {
        double a = getRandom().nextDouble() * Math.PI * 2;
        // Decoys land 2 to 8 blocks from the hat centre.
        double d = 2.0 + getRandom().nextDouble() * 6.0;
        int x = (int) Math.floor(c.x + Math.cos(a) * d);
        int z = (int) Math.floor(c.z + Math.sin(a) * d);
        int y = sl.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        // Ground more than 4 blocks from the hat top is ignored, and the decoy is put at hat
        // height instead.
        lm.snapTo(x + 0.5, Math.abs(y - c.y) <= 4 ? y : c.y + 0.2, z + 0.5, getYRot(), 0);
        BazenEffecten.poef(sl, lm.position());
    }

    /** Twee (fase 3+: drie) evenwijdige banen door de arena waarover kaaswielen rollen. */
    private void kaasLawine(ServerLevel sl, Vec3 c) {
        // Eight possible directions: a multiple of 90 degrees, optionally plus 45.
        double a = getRandom().nextInt(4) * Math.PI / 2 + Math.PI / 4 * getRandom().nextInt(2);
        double dx = Math.cos(a), dz = Math.sin(a);
        double nx = -dz, nz = dx; // loodrecht op de baan
        double r = 10.0;
        int banen = fase() >= 3 ? 3 : 2;
        double start = getRandom().nextBoolean() ? -r * 0.55 : -r * 0.2;
        // Every lane is warned for 36 ticks from the same moment. The first wheel starts exactly
        // when its warning ends, and later ones follow at 4-tick steps.
        long op = sl.getGameTime() + 36; // alle banen tegelijk gewaarschuwd
        for (int i = 0; i < banen; i++) {
            // Lanes are 5.5 blocks apart. A start of -5.5 gives offsets -5.5, 0 and 5.5; a start
            // of -2 gives -2, 3.5 and 9.
            double o = start + i * 5.5;
            if (Math.abs(o) > r) continue; // banen buiten de arena vallen weg
            Vec3 van = new Vec3(c.x - dx * r + nx * o, c.y, c.z - dz * r + nz * o);
            Vec3 naar = new Vec3(c.x + dx * r + nx * o, c.y, c.z + dz * r + nz * o);
            Telegraaf.lijn(sl, van, naar, 3.2, 36, 0xFF2A2A);
            // de wielen vertrekken 4 ticks na elkaar
            kaas.add(new double[] { van.x, van.z, dx, dz, 2 * r, op + i * 4 });
        }
        swing(InteractionHand.MAIN_HAND);
        sl.playSound(null, blockPosition(), SoundEvents.EVOKER_CAST_SPELL,
                SoundSource.HOSTILE, 1.2F, 0.7F);
        zeg(sl, "vadsrijk.bazen.mika.kaas", ChatFormatting.GOLD);
    }

    /** Springt naar een willekeurige plek binnen 7 blokken van het midden; na tien
     *  pogingen zonder geschikte grond toch, op hoedhoogte. */
    private void blink(ServerLevel sl, Vec3 c) {
        for (int tries = 0; tries < 10; tries++) {
            double a = getRandom().nextDouble() * Math.PI * 2;
            double d = getRandom().nextDouble() * 7.0;
            int x = (int) Math.floor(c.x + Math.cos(a) * d);
            int z = (int) Math.floor(c.z + Math.sin(a) * d);
            int y = sl.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            // Ground is only accepted within 4 blocks of the hat top. On the tenth try he jumps
            // anyway and lands at hat height if the ground is still off.
            if (Math.abs(y - c.y) <= 4 || tries == 9) {
                BazenEffecten.poef(sl, position());
                snapTo(x + 0.5, Math.abs(y - c.y) <= 4 ? y : c.y + 0.2, z + 0.5, getYRot(), 0);
                BazenEffecten.poef(sl, position());
                return;
            }
        }
    }

    /** Haalt de baasbalk weg bij de vechters, en desgewenst de muziek. */
    private void stopBalk(ServerLevel sl, boolean muziek) {
        for (ServerPlayer p : vechters(sl)) {
            KernPayloads.stuur(p, new KernPayloads.BaasBalk(-1,
                    net.minecraft.network.chat.Component.empty(), 0, 0, 0));
            if (muziek) BazenMuziek.stop(p);
        }
    }

    // ---- gevangen ----

    @Override
    protected void opPlof() {
        if (!(level() instanceof ServerLevel sl)) return;
        setNoGravity(false);
        sl.sendParticles(ParticleTypes.HEART, getX(), getY() + 1.5, getZ(), 12, 0.8, 0.5, 0.8, 0);
        for (int i = 0; i < 24; i++) {
            double a = Math.PI * 2 * i / 24;
            sl.sendParticles(ParticleTypes.END_ROD,
                    getX() + Math.cos(a) * 1.2, getY() + 0.2 + (i % 3) * 0.6,
                    getZ() + Math.sin(a) * 1.2, 1, 0, 0, 0, 0);
        }
        sl.playSound(null, blockPosition(), SoundEvents.WOOL_PLACE,
                SoundSource.HOSTILE, 2.0F, 0.8F);
        sl.playSound(null, blockPosition(), SoundEvents.PLAYER_LEVELUP,
                SoundSource.HOSTILE, 1.5F, 0.7F);

        List<ServerPlayer> l = vechters(sl);
        for (ServerPlayer p : l) {
            p.sendSystemMessage(Component.translatable("vadsrijk.bazen.mika.gevangen")
                    .withStyle(ChatFormatting.GREEN));
            p.sendSystemMessage(Component.translatable("vadsrijk.bazen.mika_spion")
                    .withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.BOLD)
                    .append(Component.literal(": ").withStyle(ChatFormatting.GRAY))
                    .append(Component.translatable("vadsrijk.bazen.mika.cliff")
                            .withStyle(ChatFormatting.WHITE, ChatFormatting.ITALIC)));
        }
        // Na drie seconden de titel.
        BazenRegistry.later(sl.getServer(), 60, () -> {
            for (ServerPlayer p : l) {
                RijkScenes.titel(p,
                        Component.translatable("vadsrijk.bazen.mika.cliff_titel")
                                .withStyle(ChatFormatting.BOLD),
                        Component.translatable("vadsrijk.bazen.mika.cliff_onder"),
                        80, 0x8A2BE2);
            }
        });
        stopBalk(sl, false);
        // 12000 ticks is ten minutes; clearing huidig makes zoek look up or create a fresh one
        // after that.
        terugOp = sl.getGameTime() + 12000; // tien minuten
        huidig = null;
    }

    // ---- animaties ----

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new AnimationController<>("beweeg", 3,
                state -> state.setAndContinue(state.isMoving() ? WALK : IDLE)));
    }

    /** Niet opslaan: [#beheer] maakt hem zo nodig opnieuw. */
    @Override
    public boolean shouldBeSaved() {
        // Not written to disk with the chunk; beheer creates a new one when needed.
        return false;
    }

    /** Slaat de vlucht over en begint meteen het gevecht op de huidige hoed. */
    public void vechtNu(ServerLevel sl) {
        entityData.set(TOESTAND, VECHT);
        // The reveal at sceneT 30 is skipped, so the disguise is taken off here directly.
        entityData.set(ONTHULD, true);
        // Uses the current hat, which begin would otherwise have reset to 0.
        zetArena(arenaVan(sl, hoed));
        naamplaatje();
    }
}
