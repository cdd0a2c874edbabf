package nl.qualero.guhs.feature.vadsrijk.zone8.wezens.mob;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.kern.Element;
import nl.qualero.guhs.feature.vadsrijk.kern.Getallen;
import nl.qualero.guhs.feature.vadsrijk.kern.Levels;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Tips;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.LootBundel;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.LootTabel;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.LootTabellen;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.Affix;
import nl.qualero.guhs.feature.vadsrijk.wezens.mob.RijkWezen;
import nl.qualero.guhs.feature.vadsrijk.zone8.wezens.Z8Vfx;
import nl.qualero.guhs.feature.vadsrijk.zone8.wezens.Z8WezensApi;
import nl.qualero.guhs.feature.vadsrijk.zone8.wezens.Z8WezensPlekken;

/**
 * Basis voor de wezens van zone 8: elk wezen vecht met z'n eigen logica en krijgt bij het vadsen z'n eigen afloop, met een
 * zucht in hologram-zinnen boven de kop. Bevat ook gedeelde hulpen voor de wezen-gevechten.
 */
public abstract class Z8Wezen extends RijkWezen {

    /** Plof-duur van een knecht in ticks: zo lang dribbelt 'ie weg. */
    public static final int VLUCHT = 70;
    /** Tot deze tick na de plof staat een knecht stil; daarna dribbelt 'ie weg. */
    public static final int VLUCHT_VANAF = 14;
    /** Ticks dat elke hologram-zin van de zucht blijft staan. */
    static final int ZIN = 34;
    private static final String KEY = "vadsrijk.z8wezens.";

    /** Wat een wezen na het vadsen doet — elk wezen z'n eigen slotbeeld. */
    public enum Afloop {
        /** Raakt niet ontvadst, maar dribbelt na de plof weg. */
        KNECHT,
        /** Raakt ontvadst. */
        ONTVADST,
        /** Raakt ontvadst, met een betovering als slotbeeld. */
        HARNAS
    }

    /** Aantal hologram-zinnen per wezen (cache: niet elke tick de taal aftasten). */
    private static final Map<String, Integer> REGELS = new ConcurrentHashMap<>();

    private boolean benoemd;
    /** Richting waarin een knecht wegdribbelt. */
    private Vec3 vluchtweg = Vec3.ZERO;
    /** Welke zin van de zucht nu klinkt; -1 = geen zin. */
    private int zin = -1;
    @Nullable
    private Display.TextDisplay zinTekst;
    protected int pauze = 60;
    protected int laden = -1;

    protected Z8Wezen(EntityType<? extends Monster> type, Level level) {
        super(type, level);
    }

    @Override
    protected boolean hogeZone() {
        return true;
    }

    /** De wezen-naam; deel van de loot-tabel- en tekstsleutels van dit wezen. */
    public abstract String naam();

    /** Basis-HP op level 1. */
    protected abstract double hpBasis();

    /** Basis-klap op level 1. */
    protected abstract double klapBasis();

    /** Wat dít wezen na het vadsen doet. */
    public Afloop afloop() {
        return Afloop.ONTVADST;
    }

    /** True als de afloop KNECHT is. */
    public final boolean knecht() {
        return afloop() == Afloop.KNECHT;
    }

    /** Gewicht op de XP-beloning, t.o.v. beloningXp / 55. */
    protected double xpGewicht() {
        return 1.0;
    }

    /** Spawnt dit wezen als leider? Dan krijgt het een eigen naam. */
    public boolean leider() {
        return spawner.startsWith("z8wezens:leider_");
    }

    /** HP groeit 30% per level boven 1, schade 22%. */
    @Override
    protected double basisVads(int mobLevel) {
        // Example: hpBasis 40 at level 5 gives 40 × 2.2 = 88.
        return hpBasis() * (1.0 + 0.30 * (mobLevel - 1));
    }

    @Override
    protected double basisSchade(int mobLevel) {
        // Example: klapBasis 6 at level 5 gives 6 × 1.88 = 11.28.
        return klapBasis() * (1.0 + 0.22 * (mobLevel - 1));
    }

    /** XP naar het mob-level, geschaald met xpGewicht(). */
    @Override
    public int xp() {
        // The level is clamped to 1..99 and the result is at least 1 XP.
        int lvl = Math.max(1, Math.min(99, mobLevel()));
        return (int) Math.max(1L, Math.round(Levels.beloningXp(lvl) / 55.0 * xpGewicht()));
    }

    @Nullable
    @Override
    public String lootTabel() {
        return "z8wezens:" + naam();
    }

    @Override
    public Element standaardElement() {
        return switch (afloop()) {
            case KNECHT -> Element.WATER;
            case HARNAS -> Element.ROZE;
            default -> Element.NATUUR;
        };
    }

    /** Zet de ontvadst-vlag naar de afloop van dit wezen. */
    @Override
    public void stelIn(int mobLevel, @Nullable Element element, boolean elite, Set<Affix> affixen) {
        super.stelIn(mobLevel, element, elite, affixen);
        zetOntvadst(afloop() == Afloop.ONTVADST);
    }

    @Override
    protected SoundEvent piepGeluid() {
        return SoundEvents.ARMOR_EQUIP_IRON.value();
    }

    /** Een knecht krijgt VLUCHT ticks om weg te dribbelen. */
    @Override
    protected int plofDuur() {
        // Only a knecht gets the longer plof. Other outcomes keep the inherited duration.
        return knecht() ? VLUCHT : super.plofDuur();
    }

    @Override
    protected void registerGoals() {
        doelen();
    }

    protected void doelen() {
        standaardDoelen(1.0);
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide() || !(level() instanceof ServerLevel sl) || isRemoved()) {
            return;
        }

        if (geplofd()) {
            naPlof(sl);
            return;
        }

        if (!benoemd && leider()) {
            benoemd = true;
            // The name key is the spawner suffix after "leider_". It is set at most once per
            // instance.
            setCustomName(Component.translatable("vadsrijk.z8wezens.leider." + spawner.substring("z8wezens:leider_".length())));
        }

        // op een veilige plek: doel loslaten en naar huis lopen
        if (tickCount % 20 == 7 && !spawner.isEmpty() && Z8WezensPlekken.veilig(getX(), getY(), getZ())) {
            // Runs once per second, on a different tick than the tip check. Only mobs with a
            // spawner walk home. The target is cleared every time while they stay on a safe spot.
            setTarget(null);
            Vec3 t = thuisDoel();
            if (t != null) {
                getNavigation().moveTo(t.x, t.y, t.z, 1.2);
            }
        }

        if (tickCount % 20 == 0 && getTarget() instanceof ServerPlayer sp && distanceTo(sp) < 14.0F) {
            // Shown at most once per second, and only while the target player is within 14 blocks.
            Tips.toon(sp, "vadsrijk.z8wezens.tip." + naam());
        }

        if (!isNoAi()) {
            LivingEntity doel = getTarget();
            // Called every tick, with a null target when there is none or it is not valid.
            gevecht(sl, geldig(doel) ? doel : null);
        }
    }

    /** De gevechts-logica per wezen; doel is null als er geen geldig doel is. */
    protected abstract void gevecht(ServerLevel sl, @Nullable LivingEntity doel);

    /** Na de plof: de zucht, en voor een knecht het wegdribbelen. */
    private void naPlof(ServerLevel sl) {
        spreek(sl);
        if (!knecht()) {
            return;
        }
        // For the first VLUCHT_VANAF = 14 ticks vertical motion is clamped to ≤ 0. The knecht can
        // fall but not rise or slide.
        if (plofTicks() < VLUCHT_VANAF) {
            // eerst stilstaan, alleen vallen mag nog
            setDeltaMovement(0, Math.min(0, getDeltaMovement().y), 0);
            return;
        }
        // tegen een wand en op de grond: springen
        double springV = horizontalCollision && onGround() ? 0.42 : Math.min(getDeltaMovement().y, 0.42);
        // slingerend pad
        Vec3 xz = vluchtweg.yRot((float) (Math.sin(plofTicks() * 0.3) * 0.6));
        // The run direction sways by sin(plofTicks·0.3)·0.6 radians, up to about ±34°, with a
        // period of about 21 ticks. Horizontal speed is 0.34. Vertical speed is a 0.42 jump only
        // when blocked by a wall on the ground; otherwise it is capped at 0.42.
        setDeltaMovement(xz.x * 0.34, springV, xz.z * 0.34);
        // atan2(-x, z) is the inverse of voor(), so yaw, body and head all face the run direction.
        setYRot((float) Math.toDegrees(Math.atan2(-xz.x, xz.z)));
        setYBodyRot(getYRot());
        setYHeadRot(getYRot());
        if (plofTicks() % 6 == 0) {
            sl.sendParticles(ParticleTypes.CLOUD, getX(), getY() + 0.1, getZ(), 1, 0.1, 0.05, 0.1, 0.01);
        }
        // The final poof comes on tick VLUCHT - 1 = 69.
        if (plofTicks() == VLUCHT - 1) {
            sl.sendParticles(ParticleTypes.POOF, getX(), getY() + 0.8, getZ(), 18, 0.3, 0.5, 0.3, 0.04);
        }
    }

    /** Beloning: XP voor de groep, en per helper loot uit de eigen tabel (of de elite-variant). */
    @Override
    protected void beloon(ServerLevel sl, Set<ServerPlayer> helpers) {
        String tabelId = lootTabel();
        // A klein mob gets no loot. An elite uses "<tabel>_elite" when that table exists,
        // otherwise the normal table.
        LootTabel tabel = tabelId == null || klein()
                ? null
                : (elite() && LootTabellen.van(tabelId + "_elite") != null
                ? LootTabellen.van(tabelId + "_elite") : LootTabellen.van(tabelId));
        // Elite gives ×3 and klein gives ×0.4. For example, xp() 20 gives 60 for an elite and 8
        // for a klein mob.
        int xp = (int) Math.round(xp() * (elite() ? 3 : 1) * (klein() ? 0.4 : 1.0));
        Spelers.geefXpGroep(helpers, xp, "mob", mobLevel());

        for (ServerPlayer sp : helpers) {
            Spelers.data(sp).opgevrolijkt++;
            Z8WezensApi.verslagen(sp, this);
            if (tabel != null) {
                // Loot is rolled separately for each helper, not shared.
                LootTabel.Resultaat r = tabel.rol(mobLevel(), getRandom());
                // veranderbare kopie van de items
                List<ItemStack> items = new ArrayList<>(r.items());
                LootBundel.laatVallen(sp, position().add(0, 0.5, 0), new LootTabel.Resultaat(items, r.munten()), elite() ? 1 : 0);
            }
        }
    }

    /** Het beeld bij de plof, per afloop; kiest daarna de zucht. */
    @Override
    protected void opPlof() {
        if (!(level() instanceof ServerLevel sl)) {
            return;
        }
        zetHouding(0);
        Vec3 borst = position().add(0, getBbHeight() * 0.6, 0);
        double kop = getY() + getBbHeight();
        switch (afloop()) {
            case KNECHT -> {
                // wegdribbelen van de dichtste speler af
                Player naast = sl.getNearestPlayer(this, 16.0);
                Vec3 weg = naast == null
                        ? voor().scale(-1.0)
                        : position().subtract(naast.position()).multiply(1.0, 0.0, 1.0);
                // With no player within 16 blocks, or one within 0.1 block horizontally, it runs
                // straight backwards. This avoids normalizing a near-zero vector.
                vluchtweg = weg.lengthSqr() < 0.01 ? voor().scale(-1.0) : weg.normalize();
                Z8Vfx.stukken(sl, borst, Items.IRON_CHESTPLATE, 14, 1.0);
                sl.sendParticles(ParticleTypes.CLOUD, borst.x, borst.y, borst.z, 8, 0.3, 0.3, 0.3, 0.02);
                sl.sendParticles(ParticleTypes.HEART, getX(), kop, getZ(), 2, 0.3, 0.2, 0.3, 0.0);
                sl.playSound(null, blockPosition(), SoundEvents.ARMOR_EQUIP_IRON.value(), SoundSource.NEUTRAL, 1.2F, 0.7F);
                sl.playSound(null, blockPosition(), SoundEvents.ANVIL_LAND, SoundSource.NEUTRAL, 0.25F, 1.7F);
                // de zucht volgt later via spreek()
                Getallen.tekst(sl, getX(), kop + 0.3, getZ(),
                        Component.translatable("vadsrijk.z8wezens.zucht." + getRandom().nextInt(3)), 0.85f);
            }
            case HARNAS -> {
                super.opPlof();
                Z8Vfx.betovering(sl, borst, 1.2);
                sl.playSound(null, blockPosition(), SoundEvents.ENCHANTMENT_TABLE_USE, SoundSource.NEUTRAL, 1.0F, 1.3F);
                Getallen.tekst(sl, getX(), kop + 0.5, getZ(), Component.translatable("vadsrijk.z8wezens.betovering"), 0.85f);
            }
            default -> {
                super.opPlof();
                Z8Vfx.stukken(sl, borst, Items.IRON_NUGGET, 8, 0.7);
                sl.playSound(null, blockPosition(), SoundEvents.CHAIN_BREAK, SoundSource.NEUTRAL, 0.9F, 1.2F);
                Getallen.tekst(sl, getX(), kop + 0.5, getZ(), Component.translatable("vadsrijk.z8wezens.medaille"), 0.8f);
            }
        }
        // Until this is set, zin stays -1 and spreek() shows nothing.
        zin = getRandom().nextInt(regels());
    }

    private int regels() {
        // Counts the sigh variants by probing keys afloop.<naam>.0.0, .1.0, … up to the first gap.
        // The result is at least 1, so nextInt in opPlof never gets 0. It is cached per name for
        // the whole process, so a later language change does not alter the count.
        return REGELS.computeIfAbsent(naam(), k -> {
            int i = 0;
            while (Language.getInstance().has("vadsrijk.z8wezens.afloop." + k + "." + i + ".0")) {
                i++;
            }
            return Math.max(1, i);
        });
    }

    /** De zucht, zin voor zin als hologram boven de kop. */
    private void spreek(ServerLevel sl) {
        // The sigh starts 8 ticks after the plof, and each sentence gets ZIN = 34 ticks. The line
        // index is t / ZIN, so plofTicks 8 shows line 0, plofTicks 42 shows line 1, and so on.
        int t = plofTicks() - 8;
        if (zin < 0 || t < 0) {
            return;
        }
        double y = getY() + getBbHeight() + 0.75;
        // On each 34-tick boundary the previous hologram is removed first. If the next key is
        // missing, nothing replaces it and the sigh ends there.
        if (t % ZIN == 0) {
            wisZin();
            final String sleutel = "vadsrijk.z8wezens.afloop." + naam() + "." + zin + "." + t / ZIN;
            // At most four lines (index 0 to 3) are ever shown, whatever the language file
            // contains.
            if (t / ZIN < 4 && Language.getInstance().has(sleutel)) {
                zinTekst = Getallen.hologram(sl, getX(), y, getZ(), Component.translatable(sleutel), "guhs_vr_z8_zin");
            }
        }
        if (zinTekst != null && !zinTekst.isRemoved()) {
            zinTekst.teleportTo(getX(), y, getZ());
        }
    }

    private void wisZin() {
        if (zinTekst != null) {
            zinTekst.discard();
            zinTekst = null;
        }
    }

    @Override
    public void remove(Entity.RemovalReason reden) {
        // Removes the sigh hologram so it does not stay behind after the mob.
        wisZin();
        super.remove(reden);
    }

    // ---------------- gedeelde helpers voor de wezen-gevechten ----------------

    protected void standaardDoelen(double melee) {
        goalSelector.addGoal(0, new FloatGoal(this));
        goalSelector.addGoal(2, new MeleeAttackGoal(this, melee, true));
        rustDoelen();
    }

    /** Alles behalve de strijd: rondstruinen, kijken en doelkeuze. */
    protected void rustDoelen() {
        goalSelector.addGoal(5, new WaterAvoidingRandomStrollGoal(this, 0.7));
        goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 10.0F));
        goalSelector.addGoal(7, new RandomLookAroundGoal(this));
        targetSelector.addGoal(1, new HurtByTargetGoal(this).setAlertOthers());
        targetSelector.addGoal(2, new RijkWezen.Aggro(this));
    }

    protected Vec3 voor() {
        double hr = Math.toRadians(getYRot());
        return new Vec3(-Math.sin(hr), 0, Math.cos(hr));
    }

    /** Draai kijk en romp naar een doel en stop de navigatie. */
    protected void draaiNaar(LivingEntity doel) {
        // A yaw limit of 360 turns the mob to the target in one step.
        lookAt(doel, 360.0F, 30.0F);
        setYBodyRot(getYRot());
        getNavigation().stop();
    }

    /** Spelers in een strook — van a naar b en `breed` breed (capsule: eindpunt + halve breedte). */
    protected List<Player> inStrook(Vec3 a, Vec3 b, double breed) {
        List<Player> uit = new ArrayList<>();
        Vec3 ab = b.subtract(a).multiply(1, 0, 1);
        double lengte2 = ab.lengthSqr();
        // The search radius around the midpoint is half the length plus the width plus 1, so the
        // whole capsule is covered.
        for (Player p : spelersRond(a.lerp(b, 0.5), Math.sqrt(lengte2) / 2 + breed + 1)) {
            Vec3 ap = p.position().subtract(a).multiply(1, 0, 1);
            // t is the projection of the player onto a→b, clamped to 0..1. A strip shorter than
            // about 0.03 blocks acts as a circle around a.
            double t = lengte2 < 1.0E-3 ? 0.0 : Mth.clamp(ap.dot(ab) / lengte2, 0.0, 1.0);
            Vec3 dichtst = a.add(ab.scale(t));
            double dx = p.getX() - dichtst.x;
            double dz = p.getZ() - dichtst.z;
            // Radius² is breed²/4 + 0.2. For breed 2 that is 1.2, about 1.1 blocks. Only players
            // within 3 blocks of a's height count.
            if (dx * dx + dz * dz <= breed * breed / 4 + 0.2 && Math.abs(p.getY() - a.y) < 3.0) {
                uit.add(p);
            }
        }
        return uit;
    }

    /** Spelers binnen `r` blokken in een kegel voor 'm (cosinus met de kijk-as boven `cosGraden`), of vlak bij 'm. */
    protected List<Player> inKegel(double r, double cosGraden) {
        List<Player> uit = new ArrayList<>();
        Vec3 f = voor();
        for (Player p : spelersRond(position(), r)) {
            Vec3 naar = p.position().subtract(position()).multiply(1, 0, 1);
            // A player within √0.5 ≈ 0.7 blocks always counts, whatever the angle. cosGraden is a
            // cosine, e.g. 0.5 gives a 60° half-angle.
            if (naar.lengthSqr() < 0.5 || naar.normalize().dot(f) > cosGraden) {
                uit.add(p);
            }
        }
        return uit;
    }

    /** Y van de eerste vaste grond of vloeistof onder het punt (tot 12 blokken omlaag), anders de eigen Y. */
    protected double grond(Vec3 punt) {
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        int x = Mth.floor(punt.x);
        int z = Mth.floor(punt.z);
        // Scans from 3 blocks above the point to 12 below. It tests the block under y and returns
        // y, the height one stands on. For punt.y 64 it checks blocks 66 down to 52.
        for (int y = Mth.floor(punt.y) + 3; y > punt.y - 12; y--) {
            m.set(x, y - 1, z);
            if (!level().getBlockState(m).getCollisionShape(level(), m).isEmpty() || !level().getFluidState(m).isEmpty()) {
                return y;
            }
        }
        return punt.y;
    }

    /** Een bruikbaar doel: nog in leven, en geen creatieve/spectator-speler. */
    public static boolean geldig(@Nullable LivingEntity doel) {
        // Creative and spectator players are never targets.
        return doel != null && doel.isAlive() && (!(doel instanceof Player sp) || (!sp.isCreative() && !sp.isSpectator()));
    }

    /** Voetpunt van een entiteit op de grond eronder. */
    protected Vec3 voetVan(LivingEntity e) {
        return new Vec3(e.getX(), grond(e.position()), e.getZ());
    }

    /** Duw een speler horizontaal weg van het wezen, met een opwaartse stoot. */
    protected void duw(Player p, double knockback, double omhoog) {
        Vec3 naar = p.position().subtract(position()).multiply(1, 0, 1);
        // Players within 0.1 block horizontally get no push. hurtMarked makes the server send the
        // new velocity to the client.
        if (naar.lengthSqr() > 0.01) {
            Vec3 uit = naar.normalize().scale(knockback);
            p.push(uit.x, omhoog, uit.z);
            p.hurtMarked = true;
        }
    }

    /** Een tekst van dit wezen boven z'n kop. */
    protected void zeg(ServerLevel sl, String sleutel) {
        Getallen.tekst(sl, getX(), getY() + getBbHeight() + 0.4, getZ(),
                Component.translatable("vadsrijk.z8wezens." + sleutel), 0.85f);
    }
}
