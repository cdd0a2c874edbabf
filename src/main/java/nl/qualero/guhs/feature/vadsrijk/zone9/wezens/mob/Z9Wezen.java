package nl.qualero.guhs.feature.vadsrijk.zone9.wezens.mob;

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
import nl.qualero.guhs.feature.vadsrijk.zone9.wezens.Z9Vfx;
import nl.qualero.guhs.feature.vadsrijk.zone9.wezens.Z9WezensPlekken;

/** Basis voor een Zone 9-wezen: een ontvadste boekenmob met eigen gevechtsgedrag ({@link #gevecht}),
 *  een thuisplek waar hij naar terugkeert, en na het ploffen een afloop-zin boven zijn hoofd. */
public abstract class Z9Wezen extends RijkWezen {

    static final int ZIN = 34; //Ticks per regel van de afloop-zin
    public static final String KEY = "vadsrijk.z9wezens.";
    public static final String ZIN_TAG = "guhs_vr_z9_zin";

    private static final Map<String, Integer> REGELS = new ConcurrentHashMap<>();

    private boolean benoemd;
    private int zin = -1;
    @Nullable
    private Display.TextDisplay zinTekst;

    /** Timer (ticks) voor wezens die 'm gebruiken. */
    protected int pauze = 60;
    /** Laadteller voor aanvallen van subklassen (start op -1). */
    protected int laden = -1;

    protected Z9Wezen(EntityType<? extends Monster> type, Level level) {
        super(type, level);
    }

    @Override
    protected boolean hogeZone() {
        return true;
    }

    /** Stam-id van het wezen. */
    public abstract String naam();

    /** HP op mobniveau 1. */
    protected abstract double hpBasis();

    /** Klap op mobniveau 1. */
    protected abstract double klapBasis();

    /** Relatieve xp-weging (1.0 = standaard). */
    protected double xpGewicht() {
        return 1.0;
    }

    /** Looktabel-sleutel; blij voegt het achtervoegsel {@code _blij} toe. */
    public String look(boolean blij) {
        return blij ? naam() + "_blij" : naam();
    }

    /** Deterministische keus (0..n-1) op basis van de UUID. */
    public int keus(int n) {
        // floorMod keeps the result in 0..n-1 even for a negative hash; n must be positive. The
        // same UUID always gives the same choice.
        return Math.floorMod(getUUID().hashCode(), n);
    }

    /** Basisnaam voor de afloop-keys; standaard {@link #naam()}. */
    protected String spreektAls() {
        return naam();
    }

    /** Leiders hebben een spawner die begint met {@code z9wezens:leider_}. */
    public boolean leider() {
        return spawner.startsWith("z9wezens:leider_");
    }

    @Override
    protected double basisVads(int level) {
        // For example, level 5 gives 1 + 0.30 * 4 = 2.2 times hpBasis; level 1 gives exactly the
        // base.
        return hpBasis() * (1.0 + 0.30 * (level - 1));
    }

    @Override
    protected double basisSchade(int level) {
        // For example, level 5 gives 1.88 times klapBasis.
        return klapBasis() * (1.0 + 0.22 * (level - 1));
    }

    /** Xp per kill naar mobniveau, gewogen met {@link #xpGewicht()}. */
    @Override
    public int xp() {
        // Clamped to 1..99 before the lookup; the result is always at least 1 xp.
        int l = Math.max(1, Math.min(99, mobLevel()));
        return (int) Math.max(1, Math.round(Levels.beloningXp(l) / 55.0 * xpGewicht()));
    }

    @Override
    @Nullable
    public String lootTabel() {
        return "z9wezens:" + naam();
    }

    @Override
    public Element standaardElement() {
        return Element.NATUUR;
    }

    /** Boekenmobs zijn ontvadst. */
    @Override
    public void stelIn(int level, @Nullable Element element, boolean elite, Set<Affix> affixen) {
        super.stelIn(level, element, elite, affixen);
        zetOntvadst(true);
    }

    @Override
    protected SoundEvent piepGeluid() {
        return SoundEvents.BOOK_PAGE_TURN;
    }

    @Override
    protected void registerGoals() {
        doelen();
    }

    /** Registreert de goals. Standaard: oprukken & bijten. */
    protected void doelen() {
        standaardDoelen(1.0);
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide() || !(level() instanceof ServerLevel sl) || isRemoved()) return;
        if (geplofd()) {
            //Na het ploffen alleen nog de afloop-zin tonen
            spreek(sl);
            return;
        }
        if (!benoemd && leider()) {
            benoemd = true;
            //Leiders krijgen een vaste naam uit hun spawner-id
            setCustomName(Component.translatable(KEY + "leider." + spawner.substring("z9wezens:leider_".length())));
        }
        //Op een veilige plek: doelwit loslaten en terug naar de thuisplek
        if (tickCount % 20 == 7 && !spawner.isEmpty() && Z9WezensPlekken.veilig(getX(), getY(), getZ())) {
            setTarget(null);
            Vec3 t = thuisDoel();
            if (t != null) getNavigation().moveTo(t.x, t.y, t.z, 1.2);
        }
        //Tip voor een speler die dichtbij als doelwit staat
        if (tickCount % 20 == 0 && getTarget() instanceof ServerPlayer p && distanceTo(p) < 14) {
            Tips.toon(p, Z9Wezen.KEY + "tip." + naam());
        }
        //Geen gevechtsgedrag zonder AI
        if (!isNoAi()) {
            LivingEntity d = getTarget();
            // Dead, creative and spectator targets reach gevecht as null.
            gevecht(sl, geldig(d) ? d : null);
        }
    }

    /** Gevechtsgedrag per tick; {@code d} is null zonder geldig doelwit. */
    protected abstract void gevecht(ServerLevel sl, @Nullable LivingEntity d);

    /** Xp en loot voor alle helpers; kleine wezens geven geen loot en minder xp. */
    @Override
    protected void beloon(ServerLevel sl, Set<ServerPlayer> helpers) {
        String id = lootTabel();
        // Elites use the "_elite" table when one exists, otherwise the normal one; kleine wezens
        // and a null id get no loot.
        LootTabel t = (id == null || klein()) ? null : (elite() && LootTabellen.van(id + "_elite") != null ? LootTabellen.van(id + "_elite") : LootTabellen.van(id));
        //Elite geeft drie keer zoveel xp, klein 40%
        int xp = (int) Math.round(xp() * (elite() ? 3 : 1) * (klein() ? 0.4 : 1.0));
        Spelers.geefXpGroep(helpers, xp, "mob", mobLevel());
        for (ServerPlayer p : helpers) {
            Spelers.data(p).opgevrolijkt++;
            // Each helper rolls their own loot separately.
            if (t != null) {
                LootTabel.Resultaat r = t.rol(mobLevel(), getRandom());
                List<ItemStack> items = new ArrayList<>(r.items());
                LootBundel.laatVallen(p, position().add(0, 0.5, 0), new LootTabel.Resultaat(items, r.munten()), elite() ? 1 : 0);
            }
        }
    }

    /** Doodgaan: kleur, papierstukken, geluid en tekst; daarna wordt een afloop-zin gekozen. */
    @Override
    protected void opPlof() {
        if (!(level() instanceof ServerLevel sl)) return;
        zetHouding(0);
        super.opPlof();
        Vec3 v = position().add(0, getBbHeight() * 0.6, 0);
        Z9Vfx.kleur(sl, v, 1.2);
        Z9Vfx.stukken(sl, v, Items.PAPER, 8, 0.7);
        sl.playSound(null, blockPosition(), SoundEvents.BOOK_PAGE_TURN, SoundSource.NEUTRAL, 1.2f, 1.2f);
        Getallen.tekst(sl, getX(), getY() + getBbHeight() + 0.5, getZ(), Component.translatable(KEY + "kleur"), 0.8f);
        // Until this runs, zin stays -1 and spreek shows nothing.
        zin = kiesZin(regels());
    }

    /** Kiest de afloop-zin, willekeurig in [0, n). */
    protected int kiesZin(int n) {
        return getRandom().nextInt(n);
    }

    /** Aantal afloop-zinnen in de taalbestanden voor deze spreker (minstens 1), gecachet. */
    private int regels() {
        // The count is cached per speaker for all instances and computed only once, so language
        // keys added later are not counted. Counting stops at the first index whose ".0" line is
        // missing, so numbering must have no gaps.
        return REGELS.computeIfAbsent(spreektAls(), k -> {
            int i = 0;
            while (Language.getInstance().has(KEY + "afloop." + k + "." + i + ".0"))
                i++;
            // At least 1, because kiesZin passes this to nextInt, which throws on 0.
            return Math.max(1, i);
        });
    }

    /** Toont de afloop-zin regel voor regel boven het wezen, elke {@link #ZIN} ticks een nieuwe regel. */
    private void spreek(ServerLevel sl) {
        // The first line appears 8 ticks after the plof; from then on t / ZIN picks the line, so
        // with ZIN = 34, line 0 shows at t = 0, line 1 at t = 34, and so on, up to at most four
        // lines (0..3).
        int t = plofTicks() - 8;
        if (zin < 0 || t < 0) return;
        double y = getY() + getBbHeight() + 0.75;
        // Every ZIN ticks the previous line is wiped even when no next key exists, so the last
        // line vanishes ZIN ticks after it appeared.
        if (t % ZIN == 0) {
            wisZin();
            String key = KEY + "afloop." + spreektAls() + "." + zin + "." + (t / ZIN);
            if (t / ZIN < 4 && Language.getInstance().has(key))
                zinTekst = Getallen.hologram(sl, getX(), y, getZ(), Component.translatable(key), ZIN_TAG);
        }
        // The line follows the wezen every tick, not only when it changes.
        if (zinTekst != null && !zinTekst.isRemoved()) zinTekst.teleportTo(getX(), y, getZ());
    }

    private void wisZin() {
        if (zinTekst != null) {
            zinTekst.discard();
            zinTekst = null;
        }
    }

    @Override
    public void remove(Entity.RemovalReason reden) {
        // Without this the hologram of the afloop-zin would stay behind after the wezen is
        // removed.
        wisZin();
        super.remove(reden);
    }

    /** Standaard-goalset; {@code snelheid} is de aanvalssnelheid. */
    protected void standaardDoelen(double snelheid) {
        // A lower number means a higher priority; floating comes before attacking, and attacking
        // before strolling or looking around.
        goalSelector.addGoal(0, new FloatGoal(this));
        goalSelector.addGoal(2, new MeleeAttackGoal(this, snelheid, true));
        goalSelector.addGoal(5, new WaterAvoidingRandomStrollGoal(this, 0.7));
        goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 10));
        goalSelector.addGoal(7, new RandomLookAroundGoal(this));
        targetSelector.addGoal(1, new HurtByTargetGoal(this).setAlertOthers());
        targetSelector.addGoal(2, new RijkWezen.Aggro(this));
    }

    /* ── gevecht-hulpjes ─────────────────────────────────────── */

    /** Horizontale voorwaartse richting (yaw-afgeleid). */
    protected Vec3 voor() {
        double a = Math.toRadians(getYRot());
        // Yaw 0 faces +Z and yaw 90 faces -X; the result is a horizontal unit vector.
        return new Vec3(-Math.sin(a), 0, Math.cos(a));
    }

    /** Horizontale eenheidsrichting van het wezen naar {@code d} (voorwaarts als die boven/onder zit). */
    protected Vec3 naar(LivingEntity d) {
        Vec3 r = d.position().subtract(position()).multiply(1, 0, 1);
        // Within 0.1 blocks horizontally the vector is too short to normalize, so the facing
        // direction is used instead.
        return r.lengthSqr() < 0.01 ? voor() : r.normalize();
    }

    /** Kijken naar een richting en stilstaan. */
    protected void kijk(Vec3 richting) {
        // This is the inverse of voor(): it turns a horizontal direction back into a yaw.
        float yaw = (float) Math.toDegrees(Math.atan2(-richting.x, richting.z));
        setYRot(yaw);
        setYBodyRot(yaw);
        setYHeadRot(yaw);
        getNavigation().stop();
    }

    protected void draaiNaar(LivingEntity d) {
        kijk(naar(d));
    }

    /** Spelers in een horizontale strook van {@code breed} breed rond het lijnstuk {@code a} — {@code b}. */
    protected List<Player> inStrook(Vec3 a, Vec3 b, double breed) {
        List<Player> uit = new ArrayList<>();
        Vec3 ab = b.subtract(a).multiply(1, 0, 1);
        double len2 = ab.lengthSqr();
        // This radius covers the whole strip from its midpoint: half the length plus the width,
        // plus one block of margin.
        for (Player p : spelersRond(a.lerp(b, 0.5), Math.sqrt(len2) / 2 + breed + 1)) {
            Vec3 ap = p.position().subtract(a).multiply(1, 0, 1);
            // The projection is clamped to the segment; a segment shorter than about 0.03 counts
            // as the single point a.
            double t = len2 < 0.001 ? 0 : Mth.clamp(ap.dot(ab) / len2, 0, 1);
            Vec3 dichtst = a.add(ab.scale(t));
            double dx = p.getX() - dichtst.x, dz = p.getZ() - dichtst.z;
            // breed * breed / 4 is (breed / 2)², so breed is the full width, plus 0.2 slack; for
            // breed 2 the squared limit is 1.2. Height must also be within 3 blocks of a.
            if (dx * dx + dz * dz <= breed * breed / 4 + 0.2 && Math.abs(p.getY() - a.y) < 3)
                uit.add(p);
        }
        return uit;
    }

    /** Spelers binnen {@code r} die vlak bij het wezen staan of binnen de kegel (cosinus-drempel {@code cos})
     *  rond {@code richting} vallen (horizontaal). */
    protected List<Player> inKegel(Vec3 richting, double r, double cos) {
        List<Player> uit = new ArrayList<>();
        for (Player p : spelersRond(position(), r)) {
            Vec3 w = p.position().subtract(position()).multiply(1, 0, 1);
            // Players within about 0.55 blocks always count, whatever the direction. richting must
            // be a unit vector for cos to act as the half-angle cosine; for example 0.5 gives 60°.
            if (w.lengthSqr() < 0.3 || w.normalize().dot(richting) > cos) uit.add(p);
        }
        return uit;
    }

    /** Hoogte van het grondoppervlak (vast blok of vloeistof) onder {@code v}; {@code v.y} als er binnen
     *  bereik niets is. */
    protected double grond(Vec3 v) {
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        int x = Mth.floor(v.x), z = Mth.floor(v.z);
        // Scans from 3 blocks above down to about 12 below; the returned y is the top of the solid
        // or liquid block at y - 1.
        for (int y = Mth.floor(v.y) + 3; y > v.y - 12; y--) {
            m.set(x, y - 1, z);
            if (!level().getBlockState(m).getCollisionShape(level(), m).isEmpty()
                || !level().getFluidState(m).isEmpty()) return y;
        }
        return v.y;
    }

    /** Levend doelwit dat geen speler in creative of spectator is. */
    public static boolean geldig(@Nullable LivingEntity l) {
        return l != null && l.isAlive() && !(l instanceof Player p && (p.isCreative() || p.isSpectator()));
    }

    /** Punt op het grondoppervlak recht onder {@code e}. */
    protected Vec3 voetVan(LivingEntity e) {
        return new Vec3(e.getX(), grond(e.position()), e.getZ());
    }

    /** Duw weg van het wezen (knockback + hurtMarked) — géén schade. */
    protected void duw(Player p, double kracht, double hoog) {
        Vec3 weg = p.position().subtract(position()).multiply(1, 0, 1);
        // When the player is almost on the wezen there is no direction to push in, so nothing
        // happens.
        if (weg.lengthSqr() > 0.01) {
            weg = weg.normalize().scale(kracht);
            p.push(weg.x, hoog, weg.z);
            // Without this the new velocity is not sent to the player's client.
            p.hurtMarked = true;
        }
    }

    /** Korte zin boven het wezen. */
    protected void zeg(ServerLevel sl, String key) {
        Getallen.tekst(sl, getX(), getY() + getBbHeight() + 0.4, getZ(),
            Component.translatable(KEY + key), 0.85f);
    }

    /** Papiersnippers en een rookwolkje op {@code v}. */
    protected void snippers(ServerLevel sl, Vec3 v, double r) {
        // The number of snippers grows with r: r = 1.5 gives 12.
        Z9Vfx.stukken(sl, v.add(0, 0.3, 0), Items.PAPER, (int) (6 + 4 * r), r);
        sl.sendParticles(ParticleTypes.POOF, v.x, v.y + 0.2, v.z,
            4, r * 0.3, 0.1, r * 0.3, 0.02);
    }

}
