package nl.qualero.guhs.feature.vadsrijk.zone2.wezens.mob;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.kern.Element;
import nl.qualero.guhs.feature.vadsrijk.kern.Schade;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Tips;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.LootBundel;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.LootTabel;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.LootTabellen;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.Affix;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.Spawners;
import nl.qualero.guhs.feature.vadsrijk.wezens.mob.RijkWezen;
import nl.qualero.guhs.feature.vadsrijk.zone2.wezens.Verslagen;
import nl.qualero.guhs.feature.vadsrijk.zone2.wezens.Z2WezensPlekken;
import nl.qualero.guhs.feature.vadsrijk.zone2.wezens.loot.Z2Loot;

/**
 * Grondslag voor elk wezen van zone 2: vaste naam = loot-tabel {@code z2wezens:<naam>}, een
 * aard die geluid en verslagen-effect bepaalt, en gedeelde hulpen voor doelen, klappen en bodem.
 * Het overige doet {@link RijkWezen}.
 */
public abstract class Z2Wezen extends RijkWezen {
    /**
     * De aard van het wezen. Bepaalt het verslagen-effect en het geluid.
     */
    public enum Aard { KRISTAL, MIKA, BEEST }

    /** Houding-stand waarin het wezen verborgen is. */
    public static final int VERBORGEN = 9;
    /** Houding-stand voor de telegraaf. */
    public static final int TELEGRAAF = 8;

    protected Z2Wezen(EntityType<? extends Monster> type, Level level) {
        super(type, level);
    }

    /** Sleutel voor loot-tabel en tip. */
    public abstract String naam();

    public abstract Aard aard();

    /**
     * Versteende wezens worden ontvadst ingesteld en tonen een tip aan het doelwit dichtbij.
     * Standaard niet versteend.
     */
    public boolean versteend() {
        return false;
    }

    /** Verborgen zolang de houding op {@link #VERBORGEN} staat. */
    public boolean verborgen() {
        return houding() == VERBORGEN;
    }

    /** Lineaire groei van de basis per level boven level 1. */
    static double groei(double basis, int level, double perLevel) {
        // Level 1 returns the basis unchanged. vads(100, 5) gives 100 × (1 + 0.30 × 4) = 220.
        return basis * (1.0 + perLevel * (level - 1));
    }

    /** Groei van vads per level. */
    protected static double vads(double basis, int level) {
        return groei(basis, level, 0.30);
    }

    /** Groei van schade per level. */
    protected static double schade(double basis, int level) {
        return groei(basis, level, 0.22);
    }

    @Nullable
    @Override
    public String lootTabel() {
        return "z2wezens:" + naam();
    }

    @Override
    protected String tip() {
        return naam();
    }

    /** De aard bepaalt het geluid. */
    @Override
    protected SoundEvent piepGeluid() {
        return aard() == Aard.KRISTAL ? SoundEvents.AMETHYST_BLOCK_HIT
                : aard() == Aard.MIKA ? SoundEvents.OCELOT_HURT : SoundEvents.POLAR_BEAR_WARNING;
    }

    /** Versteende wezens worden na het instellen ontvadst gezet. */
    @Override
    public void stelIn(int level, @Nullable Element element, boolean elite, Set<Affix> affixen) {
        super.stelIn(level, element, elite, affixen);
        // Set after super.stelIn, so this is the value left in place once setup is done.
        zetOntvadst(versteend());
    }

    /** Eenheidsvector in de kijkrichting van het lichaam. */
    protected Vec3 voor() {
        // With yaw 0 this gives (0, 0, 1), along +Z; with yaw 90 it gives (-1, 0, 0).
        double hoek = Math.toRadians(getYRot());
        return new Vec3(-Math.sin(hoek), 0, Math.cos(hoek));
    }

    /** Verborgen of geplofde wezens zijn niet te raken ({@link #verborgen}). */
    @Override
    public boolean isPickable() {
        // A wezen that is hidden or has gone plof cannot be hit or targeted by clicks.
        return !verborgen() && !geplofd() && super.isPickable();
    }

    @Override
    public boolean isPushable() {
        return !verborgen() && super.isPushable();
    }

    /**
     * Serverzijde: geplofde wezens bevriezen en verdwijnen, wezens in een veilige zone keren
     * terug naar hun spawner, en versteende wezens tonen hun doelwit een tip.
     */
    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide() || !(level() instanceof ServerLevel sl)) return;
        if (geplofd()) {
            // Bevriezen (alleen nog vallen) en na een paar ticks verwijderen.
            setDeltaMovement(0, Math.min(0, getDeltaMovement().y), 0);
            // Removal comes four plof ticks after the plof; until then the wezen stays frozen in
            // place.
            if (plofTicks() >= 4) discard();
            return;
        }
        // Buiten de burcht in een veilige zone: doel loslaten en terug naar de spawner lopen.
        if (tickCount % 20 == 5 && !spawner.isEmpty() && !spawner.startsWith("z2wezens:burcht")
                && Z2WezensPlekken.veilig(getX(), getZ(), 0)) {
            setTarget(null);
            Spawners.Spawner plek = Spawners.van(spawner);
            if (plek != null) {
                getNavigation().moveTo(plek.centrum().getX() + 0.5, getY(), plek.centrum().getZ() + 0.5, 1.2);
            } else if (tickCount > 40) {
                discard(); // plek bestaat niet meer
            }
        }
        if (tickCount % 20 == 0 && getTarget() instanceof ServerPlayer player
                && distanceTo(player) < 12 && versteend()) {
            Tips.toon(player, "vadsrijk.z2wezens.tip.versteend");
        }
    }

    /** Geeft de helpers xp en, behalve bij kleine wezens, ieder een eigen loot-rol. */
    @Override
    protected void beloon(ServerLevel sl, Set<ServerPlayer> helpers) {
        String id = lootTabel();
        // Small wezens never get a loot table. Elites use the "_elite" table only when one exists
        // and otherwise fall back to the normal table.
        LootTabel tabel = id == null || klein() ? null
                : elite() && LootTabellen.van(id + "_elite") != null
                ? LootTabellen.van(id + "_elite") : LootTabellen.van(id);
        // Elite triples the xp and small wezens get 40%: a base of 25 gives 75 for an elite, and
        // 30 for a small elite.
        int xp = (int) Math.round(xp() * (elite() ? 3 : 1) * (klein() ? 0.4 : 1.0));
        Spelers.geefXpGroep(helpers, xp, "mob", mobLevel());
        for (ServerPlayer p : helpers) {
            // Counts for every helper, including those who get no loot roll because the table is
            // null.
            Spelers.data(p).opgevrolijkt++;
            if (tabel == null) continue;
            var resultaat = tabel.rol(mobLevel(), getRandom());
            List<ItemStack> items = new ArrayList<>(resultaat.items());
            ItemStack kristal = Z2Loot.kristal(this, getRandom());
            // The crystal comes on top of the table roll and is left out when empty.
            if (!kristal.isEmpty()) items.add(kristal);
            LootBundel.laatVallen(p, position().add(0, 0.5, 0),
                    new LootTabel.Resultaat(items, resultaat.munten()),
                    elite() ? 1 : 0);
        }
    }

    /** Sleutel voor vlucht-roepen ({@code vadsrijk.z2wezens.<sleutel>.<0-2>}); null voor geen roep. */
    @Nullable
    protected String vluchtRoep() {
        return null;
    }

    /**
     * Toont het verslagen-effect van {@link Verslagen} volgens de aard, maakt het wezen
     * onzichtbaar en laat splitsende wezens twee kleinere achter (zie {@link RijkWezen#splits}).
     */
    @Override
    protected void opPlof() {
        if (!(level() instanceof ServerLevel sl)) return;
        float breedte = getBbWidth();
        float hoogte = getBbHeight();
        switch (aard()) {
            case KRISTAL -> Verslagen.scherven(sl, position(), breedte, hoogte);
            case MIKA -> Verslagen.rookpluim(sl, position(), hoogte, Z2WezensPlekken.MIKA_FORT,
                    vluchtRoep() == null ? null
                            : Component.translatable("vadsrijk.z2wezens." + vluchtRoep()
                            + "." + getRandom().nextInt(3)));
            case BEEST -> Verslagen.stof(sl, position(), breedte, hoogte);
        }
        // The body stays in the world, invisible, until tick removes it.
        setInvisible(true);
        // Small wezens never split. Each of the two children is one level lower, but never below
        // level 1.
        if (affixen.contains(Affix.SPLITSEND) && !klein()) {
            for (int i = 0; i < 2; i++) {
                splits(sl, getType(), Math.max(1, mobLevel() - 1), true, i);
            }
        }
    }

    /**
     * Het vaste startset: drijven, aanvallen, dwalen, kijken en terugslaan, optioneel met
     * alarm voor soortgenoten.
     */
    protected void standaardDoelen(double closeness, boolean roept) {
        goalSelector.addGoal(0, new FloatGoal(this));
        goalSelector.addGoal(2, new MeleeAttackGoal(this, closeness, true));
        goalSelector.addGoal(5, new WaterAvoidingRandomStrollGoal(this, 0.7));
        goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 10));
        goalSelector.addGoal(7, new RandomLookAroundGoal(this));
        HurtByTargetGoal wraak = new HurtByTargetGoal(this);
        // With roept set, nearby wezens also take up the attacker as their target.
        targetSelector.addGoal(1, roept ? wraak.setAlertOthers() : wraak);
        targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    /** Deelt een klap uit aan alle spelers rond het midden — geeft het aantal terug. */
    protected int klapRond(Vec3 midden, double straal, double schade, Schade.Soort soort, String skill) {
        int raak = 0;
        for (Player p : spelersRond(midden, straal)) {
            klap(p, schade, soort, skill);
            raak++;
        }
        return raak;
    }

    /** Hoogte van de eerste vaste bodem onder een plek, of de eigen hoogte als er geen is. */
    protected double grond(Vec3 waar) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int x = Mth.floor(waar.x);
        int z = Mth.floor(waar.z);
        // Scans from six blocks above the point down to about 30 below, so a point just inside the
        // ground still finds the surface above it. It tests the block under y and returns y, the
        // top of that block: for waar.y = 64.3 it first tests block 69 and returns 70 if that
        // block has a collision shape.
        for (int y = Mth.floor(waar.y) + 6; y > waar.y - 30; y--) {
            pos.set(x, y - 1, z);
            if (!level().getBlockState(pos).getCollisionShape(level(), pos).isEmpty()) return y;
        }
        return waar.y;
    }

    /** Levend en geen speler in creative of spectator. */
    protected static boolean geldig(@Nullable LivingEntity l) {
        return l != null && l.isAlive() && !(l instanceof Player p && (p.isCreative() || p.isSpectator()));
    }
}
