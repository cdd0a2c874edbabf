package nl.qualero.guhs.feature.bouwhulp.keet;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.AABB;

import nl.qualero.guhs.entity.GuhClothes;
import nl.qualero.guhs.entity.GuhEntity;
import nl.qualero.guhs.feature.bouwhulp.BouwGeluid;
import nl.qualero.guhs.feature.bouwhulp.kern.Spook;
import nl.qualero.guhs.feature.knus.GuhHooks;

/**
 * De bouwguhs: een guh krijgt de {@link GuhClothes#BUILDER_HELMET}
 * om, hoort bij een {@link BouwkeetBlockEntity} en loopt naar plekken
 * die nog gebouwd moeten worden.
 */
public final class Bouwguhs {

    /** Sleutel in de persistente data: de keet waar een guh bij hoort. */
    public static final String KEET = "guhs_bouwhulp_keet";
    /** Sleutel in de persistente data: het hoofddeksel dat de guh droeg voor hij mee bouwde. */
    public static final String HOOFD = "guhs_bouwhulp_hoofd";

    /** Hoe ver een bouwguh van de keet mag zijn. */
    public static final int BEREIK = 32;
    /** Binnen dit bereik van de keet kan een speler guhs kiezen. */
    public static final int KIES_BEREIK = 24;

    /** Kans van een op zoveel ticks dat een bouwguh iets tegen zijn baas zegt. */
    private static final int PRAAT_ELKE = 30;

    public static void register() {
        // The building goal is added to every guh at priority 4 and only acts for guhs that have a
        // KEET key.
        GuhHooks.doelen((guh, goals) -> goals.addGoal(4, new BouwDoel(guh)));
        GuhHooks.tick(Bouwguhs::tickGuh);
    }

    /** De keet waar deze guh bij hoort, {@code null} als hij geen bouwguh is. */
    @Nullable
    public static BlockPos keetVan(GuhEntity guh) {
        // The contains check is needed because 0L is itself a valid packed position (0, 0, 0).
        return guh.getPersistentData().contains(KEET)
                ? BlockPos.of(guh.getPersistentData().getLongOr(KEET, 0L))
                : null;
    }

    // -----------------------------------------------------------------------
    // Wie is beschikbaar
    // -----------------------------------------------------------------------

    /**
     * Alle levende, tamme guhs van deze speler binnen het kiesbereik van de keet.
     */
    public static List<GuhEntity> kandidaten(ServerLevel level, BouwkeetBlockEntity keet, ServerPlayer p) {
        BlockPos k = keet.getBlockPos();
        return level.getEntitiesOfClass(GuhEntity.class, new AABB(k).inflate(KIES_BEREIK),
                g -> g.isAlive()
                        && g.isTame()
                        && p.getUUID().equals(g.getOwnerUUID()));
    }

    /**
     * Haalt de guh van de keet af, of voegt hem eraan toe; {@code false} als dat niet kan.
     */
    public static boolean wissel(ServerLevel level, BouwkeetBlockEntity keet, ServerPlayer p, GuhEntity guh) {
        // This works on a copy, so the keet's list changes only through zetBouwguhs.
        List<UUID> lijst = new ArrayList<>(keet.bouwguhs());
        // Removal is tried first, so a guh already on the list can always be taken off, even when
        // the level, owner or range checks below would now fail.
        if (lijst.remove(guh.getUUID())) {
            keet.zetBouwguhs(lijst);
            laatGaan(guh);
            return true;
        }
        // Joining needs a level with bouwguhs, fewer than 4 guhs, the same owner and a distance
        // under KIES_BEREIK, not BEREIK.
        if (keet.niveau().bouwguhs()
                && lijst.size() < 4
                && p.getUUID().equals(guh.getOwnerUUID())
                && guh.blockPosition().closerThan(keet.getBlockPos(), (double) KIES_BEREIK)) {
            // eerst van een eventuele andere keet afhalen
            BlockPos oud = keetVan(guh);
            // The old keet is updated only if its block entity is there. hier() skips guhs whose
            // KEET points elsewhere, so a leftover entry does not make a guh build for that keet.
            if (oud != null
                    && !oud.equals(keet.getBlockPos())
                    && level.getBlockEntity(oud) instanceof BouwkeetBlockEntity ander) {
                List<UUID> l = new ArrayList<>(ander.bouwguhs());
                l.remove(guh.getUUID());
                ander.zetBouwguhs(l);
            }
            lijst.add(guh.getUUID());
            keet.zetBouwguhs(lijst);
            neemAan(guh, keet.getBlockPos());
            return true;
        }
        return false;
    }

    // -----------------------------------------------------------------------
    // Helm op en af
    // -----------------------------------------------------------------------

    static void neemAan(GuhEntity guh, BlockPos keet) {
        // HOOFD is written only once, so moving between keten keeps the headwear from before the
        // first helmet. The value -1 means nothing was worn.
        if (!guh.getPersistentData().contains(HOOFD)) {
            GuhClothes hoofd = guh.getClothes(GuhClothes.Slot.HEAD);
            guh.getPersistentData().putInt(HOOFD, hoofd == null ? -1 : hoofd.ordinal());
        }
        guh.getPersistentData().putLong(KEET, keet.asLong());
        guh.wear(GuhClothes.BUILDER_HELMET);
        // Keeps the helper from despawning while it belongs to a keet.
        guh.setPersistenceRequired();
        if (guh.level() instanceof ServerLevel level) {
            level.sendParticles(
                    ParticleTypes.HAPPY_VILLAGER, guh.getX(), guh.getY() + 1.0, guh.getZ(), 8, 0.3, 0.3, 0.3, 0.05);
        }
    }

    /** Maakt de guh los van zijn keet en zet, als hij nog de bouwhelm draagt, zijn oude hoofddeksel terug. */
    public static void laatGaan(GuhEntity guh) {
        // Guhs without a keet are left untouched, including any HOOFD value.
        if (!guh.getPersistentData().contains(KEET)) {
            return;
        }
        guh.getPersistentData().remove(KEET);
        int hoofd = guh.getPersistentData().getIntOr(HOOFD, -1);
        guh.getPersistentData().remove(HOOFD);
        // Headwear is restored only if the helmet is still on, so anything the player put on since
        // then stays.
        if (guh.getClothes(GuhClothes.Slot.HEAD) == GuhClothes.BUILDER_HELMET) {
            // An unknown ordinal, or -1, leaves the head bare.
            GuhClothes oud = hoofd >= 0 && hoofd < GuhClothes.values().length ? GuhClothes.values()[hoofd] : null;
            if (oud != null) {
                guh.wear(oud);
            } else {
                guh.takeOff(GuhClothes.Slot.HEAD);
            }
        }
    }

    /** De keet is weg: alle guhs in de buurt die erbij hoorden gaan los. */
    static void keetWeg(ServerLevel level, BlockPos pos) {
        // Only guhs within BEREIK of the position are found. Others are released later by tickGuh
        // once the keet's chunk is loaded.
        for (GuhEntity g : level.getEntitiesOfClass(GuhEntity.class, new AABB(pos).inflate(BEREIK), g -> pos.equals(keetVan(
                g)))) {
            laatGaan(g);
        }
    }

    // -----------------------------------------------------------------------
    // Tijdens het bouwen
    // -----------------------------------------------------------------------

    /** De levende bouwguhs van deze keet die binnen bereik zijn. */
    static List<GuhEntity> hier(ServerLevel level, BouwkeetBlockEntity keet) {
        List<GuhEntity> uit = new ArrayList<>();
        for (UUID id : keet.bouwguhs()) {
            Entity e = level.getEntity(id);
            if (e instanceof GuhEntity g
                    && g.isAlive()
                    && keet.getBlockPos().equals(keetVan(g))
                    && g.blockPosition().closerThan(keet.getBlockPos(), (double) BEREIK)) {
                uit.add(g);
            }
        }
        return uit;
    }

    /** Hoeveel bouwguhs van deze keet aanwezig zijn. */
    static int aanwezig(ServerLevel level, BouwkeetBlockEntity keet) {
        return hier(level, keet).size();
    }

    /**
     * Laat de aanwezige bouwguhs tijdens het bouwen noten tonen en af en toe
     * iets tegen hun baas zeggen.
     */
    static void tickKeet(ServerLevel level, BouwkeetBlockEntity keet, @Nullable Spook s) {
        // No effects unless a project is building and the working level allows bouwguhs.
        if (s == null || s.status() != Spook.Status.BOUWT || !keet.werkNiveau().bouwguhs()) {
            return;
        }
        List<GuhEntity> guhs = hier(level, keet);
        for (GuhEntity g : guhs) {
            // Each present guh has a 1 in 3 chance per tick of a note and is marked busy for 60
            // ticks.
            if (level.getRandom().nextInt(3) == 0) {
                level.sendParticles(
                        ParticleTypes.NOTE,
                        g.getX(),
                        g.getY() + g.getBbHeight() + 0.4,
                        g.getZ(),
                        1,
                        0.2,
                        0.1,
                        0.2,
                        level.getRandom().nextDouble());
                GuhHooks.bezig(g, 60);
            }
        }
        // With at least one guh present, a line is spoken on about 1 in 30 ticks.
        if (guhs.isEmpty() || level.getRandom().nextInt(PRAAT_ELKE) != 0) {
            return;
        }
        GuhEntity prater = guhs.get(level.getRandom().nextInt(guhs.size()));
        ServerPlayer baas = prater.getOwnerUUID() == null
                ? null
                : level.getServer().getPlayerList().getPlayer(prater.getOwnerUUID());
        // The owner must be online, in this level and within 48 blocks of the keet.
        if (baas != null
                && baas.level() == level
                && baas.blockPosition().closerThan(keet.getBlockPos(), 48.0)) {
            // Picks one of the keys praat.0 to praat.3.
            int regel = level.getRandom().nextInt(4);
            baas.sendOverlayMessage(
                    Component.translatable("gui.guhs.bouwguh.praat." + regel, prater.getDisplayName(), s.nogTeGaan()));
        }
    }

    /** Laat de aanwezige bouwguhs juichen. */
    static void juich(ServerLevel level, BouwkeetBlockEntity keet) {
        for (GuhEntity g : hier(level, keet)) {
            level.sendParticles(
                    ParticleTypes.HEART,
                    g.getX(),
                    g.getY() + g.getBbHeight() + 0.3,
                    g.getZ(),
                    4,
                    0.3,
                    0.2,
                    0.3,
                    0.05);
            g.getJumpControl().jump();
            level.playSound(
                    null,
                    g.blockPosition(),
                    BouwGeluid.FLUIT.get(),
                    SoundSource.NEUTRAL,
                    0.6F,
                    0.9F + level.getRandom().nextFloat() * 0.4F);
        }
    }

    /** Eens per 100 ticks: laat de guh los als zijn keet hem niet meer kent. */
    private static void tickGuh(GuhEntity guh) {
        // Adding the entity id spreads the check over the ticks, so not all guhs check on the same
        // tick.
        if ((guh.tickCount + guh.getId()) % 100 != 0 || !(guh.level() instanceof ServerLevel level)) {
            return;
        }
        BlockPos k = keetVan(guh);
        // While the keet's chunk is unloaded nothing can be checked, so the guh stays attached.
        if (k == null || !level.isLoaded(k)) {
            return;
        }
        if (!(level.getBlockEntity(k) instanceof BouwkeetBlockEntity keet)
                || !keet.bouwguhs().contains(guh.getUUID())) {
            laatGaan(guh);
        }
    }

    // -----------------------------------------------------------------------
    // Het doel
    // -----------------------------------------------------------------------

    /**
     * Laat een bouwguh naar een plek lopen die nog gebouwd moet worden en daar zwaaien.
     */
    static final class BouwDoel extends Goal {

        private final GuhEntity guh;
        @Nullable
        private BlockPos doel;
        private int tijd;

        BouwDoel(GuhEntity guh) {
            this.guh = guh;
            this.setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
        }

        @Nullable
        private BouwkeetBlockEntity keet() {
            BlockPos k = keetVan(guh);
            if (k == null || !(guh.level() instanceof ServerLevel level) || !level.isLoaded(k)) {
                return null;
            }
            return level.getBlockEntity(k) instanceof BouwkeetBlockEntity keet
                            && keet.bouwt()
                            && keet.werkNiveau().bouwguhs()
                    ? keet
                    : null;
        }

        @Override
        public boolean canUse() {
            // This is checked only once every 20 ticks of the guh's own tick count.
            if (guh.tickCount % 20 != 0
                    || guh.isOrderedToSit()
                    || guh.isPassenger()
                    || keetVan(guh) == null) {
                return false;
            }
            BouwkeetBlockEntity keet = keet();
            Spook s = keet == null ? null : keet.project();
            if (s == null) {
                return false;
            }
            // The target is a random pick from at most the first 8 open positions.
            List<BlockPos> plekken = s.nogTeDoen(8);
            if (plekken.isEmpty()) {
                return false;
            }
            doel = plekken.get(guh.getRandom().nextInt(plekken.size()));
            return guh.blockPosition().closerThan(keet.getBlockPos(), (double) BEREIK);
        }

        @Override
        public boolean canContinueToUse() {
            // The goal ends when its time runs out, the keet stops building or the guh is told to
            // sit.
            return doel != null && tijd > 0 && keet() != null && !guh.isOrderedToSit();
        }

        @Override
        public void start() {
            // The goal lasts 60 to 119 ticks.
            tijd = 3 * 20 + guh.getRandom().nextInt(3 * 20);
            if (doel != null) {
                guh.getNavigation().moveTo(doel.getX() + 0.5, doel.getY(), doel.getZ() + 0.5, 1.0);
            }
        }

        @Override
        public void tick() {
            tijd--;
            if (doel == null) {
                return;
            }
            guh.getLookControl().setLookAt(doel.getX() + 0.5, doel.getY() + 0.5, doel.getZ() + 0.5);
            // The guh swings every 10 ticks, but only within 3 blocks of the target.
            if (guh.blockPosition().closerThan(doel, 3.0) && tijd % 10 == 0) {
                guh.swing(InteractionHand.MAIN_HAND);
            }
        }

        @Override
        public void stop() {
            doel = null;
            // Without this, the guh would keep walking to a spot that is no longer its target.
            guh.getNavigation().stop();
        }
    }

    private Bouwguhs() {}
}
