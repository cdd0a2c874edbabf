package nl.qualero.guhs.feature.vadsrijk.zone3.wezens.mob;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.kern.Element;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.Affix;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.Spawners;
import nl.qualero.guhs.feature.vadsrijk.wezens.mob.RijkWezen;
import nl.qualero.guhs.feature.vadsrijk.zone2.wezens.mob.Z2Wezen;
import nl.qualero.guhs.feature.vadsrijk.zone3.systemen.Z3Xp;
import nl.qualero.guhs.feature.vadsrijk.zone3.wezens.Lantaarnlicht;
import nl.qualero.guhs.feature.vadsrijk.zone3.wezens.Z3WezensPlekken;

/**
 * De basis voor alle zone 3-wezens: een wezen-aard, een duisternis-vlag en optioneel een
 * contract dat het wezen aan een groep spelers bindt.
 */
public abstract class Z3Wezen extends Z2Wezen {

    /** Een zone 3-wezen-aard. */
    public enum WezenAard {
        ROT,
        MIKA,
        BEEST,
        GEEST,
        HARS
    }

    /**
     * Synced so the client can run the visibility filter on its own.
     */
    private static final EntityDataAccessor<Boolean> DONKER =
            SynchedEntityData.defineId(Z3Wezen.class, EntityDataSerializers.BOOLEAN);

    /**
     * Het contract waaraan dit wezen gebonden is — `""` voor een vrij wezen.
     * Een contractwezen (zie [Z3Contracten]) is aan een spelersgroep gekoppeld.
     */
    private static final EntityDataAccessor<String> CONTRACT =
            SynchedEntityData.defineId(Z3Wezen.class, EntityDataSerializers.STRING);

    /** De eigenaars van dit contract (komma-UUIDs). */
    private static final EntityDataAccessor<String> EIGENAARS =
            SynchedEntityData.defineId(Z3Wezen.class, EntityDataSerializers.STRING);

    /**
     * Wie er nu lokaal meekijkt — voor het zichtbaarheidsfilter. Standaard null: dan ziet
     * iedereen alles.
     */
    public static java.util.function.Supplier<UUID> LOKALE_SPELER = () -> null;

    /** Ticks zonder nabije eigenaar waarna een contractwezen vertrekt. */
    public static final int CONTRACT_ZONDER = 600;
    

    /** Maximale leeftijd in ticks van een contractwezen. Daarna vertrekt het. */
    public static final int CONTRACT_LEVEN = 20 * 60 * 12;

    /**
     * Not saved: after loading, the leader name is set once more with the same key.
     */
    private boolean benoemd;
    protected Z3Wezen(EntityType<? extends Monster> type, Level level) {
        super(type, level);
    }

    @Override protected boolean hogeZone() {return true;}

    /** De wezen-aard — bepaalt onder meer het plofbeeld. */
    public abstract WezenAard wezenAard();

    @Override
    public Aard aard() {
        // Every aard except MIKA maps to BEEST.
        return wezenAard() == WezenAard.MIKA ? Aard.MIKA : Aard.BEEST;
    }

    /** Z3-formule: 30% per level. */
    protected static double vads3(double basis, int level) {return basis * (1.0 + 0.30 * (level - 1));}

    /** Schade groeit op z3 met 22% per level, langzamer dan [vads3]. */
    protected static double schade3(double basis, int level) {return basis * (1.0 + 0.22 * (level - 1));}

    /** Z3-XP: de mob-XP van dit level maal de factor, minstens 1. */
    protected int xp3(double factor) {
        // Rounded, then raised to 1: factor 0.2 on 2 XP rounds to 0 and still gives 1.
        return (int) Math.max(1, Math.round(Z3Xp.mob(mobLevel()) * factor));
    }

    /**
     * Loot-tabel voor z3-wezens. Een vrij wezen gebruikt `z3wezens:<naam>`; een contractwezen
     * `z3wezens:contract_<contract>`.
     */
    @Override
    @Nullable
    public String lootTabel() {
        return contract().isEmpty()
                ? "z3wezens:" + naam()
                : "z3wezens:contract_" + contract();
    }

    @Override protected String tip() {return null;}

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder b) {
        super.defineSynchedData(b);
        b.define(DONKER, false);
        b.define(CONTRACT, "");
        b.define(EIGENAARS, "");
    }

    public boolean donker() {return entityData.get(DONKER);}
    public void zetDonker(boolean d) {entityData.set(DONKER, d);}

    /** Het contract waaraan dit wezen gebonden is — `""` voor een vrij wezen. */
    public String contract() {return entityData.get(CONTRACT);}

    /** Sluit dit wezen een contract met een groep — het blijft aan hen gekoppeld. */
    public void maakContract(String id, java.util.List<UUID> eigenaars) {
        entityData.set(CONTRACT, id);
        StringBuilder s = new StringBuilder();
        for (UUID u : eigenaars) {
            if (!s.isEmpty()) s.append(',');
            s.append(u);
        }
        entityData.set(EIGENAARS, s.toString());
        setCustomName(Component.translatable("vadsrijk.z3wezens.contract." + id));
        // Persistent, so it does not despawn normally; it leaves through contractTick.
        setPersistenceRequired();
    }

    /** Vermenigvuldigt de maximale vads van een contractwezen en heelt het volledig. */
    public void zetMaxVadsContract(double factor) {
        // Heals after raising the maximum so the creature starts full at the new value.
        zetMaxVads(maxVads() * factor, false);
        heal(maxVads());
    }

    /** De eigenaars van dit contract. */
    public java.util.List<UUID> eigenaars() {
        java.util.List<UUID> uuids = new java.util.ArrayList<>();
        String s = entityData.get(EIGENAARS);
        if (!s.isEmpty()) {
            // Owners are kept as one comma-joined string so they sync to the client; an unreadable
            // piece is skipped and the rest kept.
            for (String deel : s.split(",")) {
                try {uuids.add(UUID.fromString(deel));}
                catch (IllegalArgumentException ignoreren) {}
            }
        }
        return uuids;
    }

    /** Hoort deze speler bij dit wezen? Een vrij wezen is voor iedereen. */
    public boolean voor(@Nullable Player p) {
        // A null player counts as belonging, so setTarget(null) still clears.
        return contract().isEmpty() || p == null || eigenaars().contains(p.getUUID());
    }

    /** Een verborgen, geplofd of onzichtbaar wezen draagt geen naam. */
    public boolean zonderNaam() {
        return verborgen() || geplofd() || isInvisible();
    }

    /**
     * Is dit wezen lokaal voor mij te zien? Een vrij wezen altijd; een contractwezen alleen
     * voor zijn eigenaars, of als de lokale speler onbekend is.
     */
    public boolean zichtbaarVoorMij() {
        if (contract().isEmpty()) return true;
        UUID ik = LOKALE_SPELER.get();
        return ik == null || eigenaars().contains(ik);
    }

    @Override
    public boolean isPickable() {
        // Client side only: non-owners cannot pick it with the crosshair, while the server result
        // is unchanged.
        if (level().isClientSide() && !zichtbaarVoorMij()) return false;
        return super.isPickable();
    }

    /** Een contractwezen mikt niet op een vreemdeling. */
    @Override
    public void setTarget(@Nullable LivingEntity t) {
        // Strangers are ignored silently; non-player targets pass.
        if (t instanceof Player p && !voor(p)) return;
        super.setTarget(t);
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide() || !(level() instanceof ServerLevel sl) || geplofd()) return;
        // Leiders krijgen eenmalig de naam die bij hun spawner past.
        if (!benoemd && !spawner.isEmpty() && spawner.startsWith("z3wezens:leider_")) {
            benoemd = true;
            setCustomName(Component.translatable("vadsrijk.z3wezens.leider."
                    + spawner.substring("z3wezens:leider_".length())));
        }
        // Duisterheid-vlag herberekenen — eens per 10 ticks.
        if ((tickCount + getId()) % 10 == 0) {
            // Offsetting by entity id spreads this check over ten ticks; lantern light at
            // mid-height cancels darkness.
            zetDonker(Z3WezensPlekken.duister(getX(), getY(), getZ())
                    && !Lantaarnlicht.inLicht(sl, position().add(0, getBbHeight() * 0.5, 0)));
        }

        // Op een veilige plek laat een vrij wezen zijn doel los en keert terug naar zijn
        // spawner; zonder bekende spawner verdwijnt het.
        if (tickCount % 20 == 7 && !spawner.isEmpty()
                && contract().isEmpty()
                && Z3WezensPlekken.veilig(getX(), getY(), getZ(), 0)) {
            // Runs once per second, only for free creatures with a spawner key. The creature walks
            // back to the spawner centre at its own height.
            setTarget(null);
            Spawners.Spawner s = Spawners.van(spawner);
            if (s != null) {
                getNavigation().moveTo(
                        s.centrum().getX() + 0.5, getY(), s.centrum().getZ() + 0.5, 1.2);
            } else if (tickCount > 40) {
                // The 40-tick grace keeps a fresh creature with an unknown spawner from vanishing
                // right away.
                discard();
            }
        }
        // Een contractwezen houdt zijn eigenaars en levensduur bij.
        if (!contract().isEmpty()) contractTick(sl);
        // Tips voor een nabij doelwit.
        if (tickCount % 20 == 0 && getTarget() instanceof net.minecraft.server.level.ServerPlayer p
                && distanceTo(p) < 14f) {
            nl.qualero.guhs.feature.vadsrijk.kern.Tips.toon(p, "vadsrijk.z3wezens.tip." + naam());
            if (donker()) nl.qualero.guhs.feature.vadsrijk.kern.Tips.toon(p, "vadsrijk.z3wezens.tip.donker");
        }
    }

    private int zonderEigenaar;

    private void contractTick(ServerLevel sl) {
        // Only owners alive in this level and within 96 blocks reset the counter.
        boolean iemand = eigenaars().stream().anyMatch(u ->
                sl.getPlayerByUUID(u) instanceof net.minecraft.server.level.ServerPlayer p
                        && p.isAlive() && p.distanceTo(this) < 96);
        zonderEigenaar = iemand ? 0 : zonderEigenaar + 1;
        // setTarget blocks only new strangers; this drops one that was set before the owners
        // applied.
        if (getTarget() instanceof Player p && !voor(p)) setTarget(null);
        // 600 ticks is 30 seconds without an owner; 14400 ticks is 12 minutes of age at 20 ticks
        // per second. Report and notify first, then discard.
        if (zonderEigenaar > CONTRACT_ZONDER || tickCount > CONTRACT_LEVEN) {
            nl.qualero.guhs.feature.vadsrijk.zone3.wezens.Z3Verslagen.weg(sl, this);
            nl.qualero.guhs.feature.vadsrijk.zone3.wezens.Z3Contracten.vertrokken(this);
            discard();
        }
    }

    /**
     * Bij de dood van een contractwezen delen alleen de eigenaars in de beloning; elk van hen
     * krijgt daarbij de trofee van het contract.
     */
    @Override
    protected void beloon(ServerLevel sl, java.util.Set<net.minecraft.server.level.ServerPlayer> helpers) {
        if (!contract().isEmpty()) {
            // Filter to owners before super.beloon, so strangers who helped share in nothing and
            // get no trophy.
            java.util.Set<net.minecraft.server.level.ServerPlayer> eigen = new java.util.LinkedHashSet<>();
            for (net.minecraft.server.level.ServerPlayer p : helpers) if (voor(p)) eigen.add(p);
            helpers = eigen;
        }
        super.beloon(sl, helpers);
        if (!contract().isEmpty()) {
            for (net.minecraft.server.level.ServerPlayer p : helpers) {
                net.minecraft.world.item.ItemStack trofee =
                        nl.qualero.guhs.feature.vadsrijk.zone3.wezens.Z3Contracten.trofee(contract());
                // An empty trophy drops nothing; each owner gets a drop 0.8 above the body.
                if (!trofee.isEmpty()) nl.qualero.guhs.feature.vadsrijk.kern.loot.LootBundel.laatVallen(
                        p, position().add(0, 0.8, 0),
                        new nl.qualero.guhs.feature.vadsrijk.kern.loot.LootTabel.Resultaat(
                                java.util.List.of(trofee), 0L), 1);
            }
            nl.qualero.guhs.feature.vadsrijk.zone3.wezens.Z3Contracten.verslagen(
                    this, helpers);
        }
    }

    /** De sleutelstam van de roep bij het verdwijnen, of null als dit wezen zwijgt. */
    @Nullable
    protected String vluchtRoep3() {
        return wezenAard() == WezenAard.MIKA ? "mika.weg" : null;
    }

    /**
     * Een zone-3-wezen verdwijnt met een beeld naar zijn aard (via [Z3Verslagen]), wordt
     * daarna onzichtbaar en splitst zich eventueel.
     */
    @Override
    protected void opPlof() {
        if (!(level() instanceof ServerLevel sl)) return;
        float b = getBbWidth();
        float h = getBbHeight();
        Vec3 p = position();
        switch (wezenAard()) {
            case ROT -> nl.qualero.guhs.feature.vadsrijk.zone3.wezens.Z3Verslagen.pluis(sl, p, b, h);
            // Picks one of four line keys, suffix 0 to 3.
            case MIKA -> nl.qualero.guhs.feature.vadsrijk.zone3.wezens.Z3Verslagen.rook(
                    sl, p, h, vluchtRoep3() == null ? null : Component.translatable(
                            "vadsrijk.z3wezens." + vluchtRoep3() + "." + getRandom().nextInt(4)));
            case BEEST -> nl.qualero.guhs.feature.vadsrijk.zone3.wezens.Z3Verslagen.blaadjes(sl, p, b, h);
            case GEEST -> nl.qualero.guhs.feature.vadsrijk.zone3.wezens.Z3Verslagen.wisp(sl, p, b, h);
            case HARS -> nl.qualero.guhs.feature.vadsrijk.zone3.wezens.Z3Verslagen.hars(sl, p, b, h);
        }
        // Invisible after the effect, which also makes zonderNaam true.
        setInvisible(true);
        // Splitsend: twee broertjes een level lager, niet voor kleintjes.
        if (affixen.contains(Affix.SPLITSEND)
                && !klein()
                && contract().isEmpty()) { // een contractwezen roept geen wilde broertjes
            for (int i = 0; i < 2; i++) {
                // Children are one level lower but never below 1: a level 1 creature splits into
                // two level 1 creatures.
                splits(sl, getType(), Math.max(1, mobLevel() - 1), true, i);
            }
        }
    }

    /** Staat de bron achter dit wezen? */
    protected boolean vanAchter(LivingEntity bron) {
        Vec3 d = bron.position().subtract(position()).multiply(1, 0, 1);
        // Height is ignored; a source within 0.1 block counts as not behind, which also avoids
        // normalizing a zero vector.
        return d.lengthSqr() > 0.01 && d.normalize().dot(voor()) < -0.35;
    }

    /** @return het geroepen wezen naast dit wezen, of null als het niet te maken was. */
    @Nullable
    protected Z3Wezen roep(ServerLevel sl, EntityType<?> type, int level, int i) {
        if (!(type.create(sl, EntitySpawnReason.MOB_SUMMONED) instanceof Z3Wezen kind)) return null;
        // Spacing by i × 2.1 radians keeps two calls in one tick apart; the child lands 1.6 blocks
        // out and 0.2 up.
        double a = getRandom().nextDouble() * Math.PI * 2 + i * 2.1;
        kind.snapTo(getX() + Math.cos(a) * 1.6, getY() + 0.2, getZ() + Math.sin(a) * 1.6,
                getRandom().nextFloat() * 360, 0);
        kind.stelIn(level, null, false, java.util.EnumSet.noneOf(
                nl.qualero.guhs.feature.vadsrijk.kern.mob.Affix.class));
        // Een kleintje bindt zich aan het contract van zijn roeper.
        if (!contract().isEmpty()) kind.maakContractHulp(eigenaars());
        sl.addFreshEntity(kind);
        if (getTarget() != null) kind.setTarget(getTarget());
        return kind;
    }

    /** Bindt een geroepen hulpwezen aan het contract van de roeper, zonder eigen naam. */
    void maakContractHulp(java.util.List<UUID> eigenaars) {
        maakContract("hulp", eigenaars);
        // Order matters: maakContract sets a contract name, which is cleared here. The helper's
        // contract id is "hulp", so its loot table is contract_hulp.
        setCustomName(null);
    }

    @Override public Element standaardElement() {return Element.NATUUR;}

    @Override
    protected void standaardDoelen(double snelheid, boolean alarm) {
        goalSelector.addGoal(0, new net.minecraft.world.entity.ai.goal.FloatGoal(this));
        goalSelector.addGoal(2, new net.minecraft.world.entity.ai.goal.MeleeAttackGoal(this, snelheid, true));
        goalSelector.addGoal(5, new net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal(this, 0.7));
        goalSelector.addGoal(6, new net.minecraft.world.entity.ai.goal.LookAtPlayerGoal(this, Player.class, 10f));
        goalSelector.addGoal(7, new net.minecraft.world.entity.ai.goal.RandomLookAroundGoal(this));
        net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal hulp =
                new net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal(this);
        // With alarm, a hit also alerts nearby mobs of the same kind.
        targetSelector.addGoal(1, alarm ? hulp.setAlertOthers() : hulp);
        targetSelector.addGoal(2, new RijkWezen.Aggro(this));
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput out) {
        super.addAdditionalSaveData(out);
        // Stored as the raw strings; missing keys load as "", which makes a free creature.
        out.putString("vr_contract", contract());
        out.putString("vr_eigenaars", entityData.get(EIGENAARS));
    }

    @Override
    protected void readAdditionalSaveData(ValueInput in) {
        super.readAdditionalSaveData(in);
        entityData.set(CONTRACT, in.getStringOr("vr_contract", ""));
        entityData.set(EIGENAARS, in.getStringOr("vr_eigenaars", ""));
    }
}
