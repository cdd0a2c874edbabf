package nl.qualero.guhs.feature.vadsrijk.zone2.wereld;

import java.util.function.BiConsumer;
import java.util.function.BiPredicate;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.indeling.VadsrijkZones;
import nl.qualero.guhs.feature.vadsrijk.kern.SpelerData;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.scene.RijkScene;
import nl.qualero.guhs.feature.vadsrijk.kern.scene.RijkScenes;
import nl.qualero.guhs.feature.vadsrijk.npc.Reiskaart;
import nl.qualero.guhs.feature.vadsrijk.wereld.Later;
import nl.qualero.guhs.feature.vadsrijk.wereld.Littekens;
import nl.qualero.guhs.feature.vadsrijk.wereld.WereldPlekken;

/**
 * Twee reizen door de lucht: de aankomst in Kandijkom en de vlucht terug naar de
 * Havenstad.
 */
public final class Z2Reizen {

    /** Minimaal level om naar Kandijkom te mogen. */
    public static final int MIN_LEVEL = 20;

    /**
     * Key in the player's gezien set. Removing it makes the next trip play the opening again.
     */
    public static final String GEZIEN_EERSTE = "vr_z2_aankomst";

    /** Mag je de lucht in? Standaard: littekens klaar en minstens {@link #MIN_LEVEL}. */
    public static BiPredicate<ServerPlayer, Boolean> MAG_NAAR_KANDIJKOM = (p, stil) -> Littekens.klaar(p)
        && Spelers.level(p) >= MIN_LEVEL;

    /**
     * Bij weigeren. {@code zone0nog} false = ze zijn er nog helemaal niet; true
     * = ze hebben wel Zone 1 maar missen level.
     */
    public static BiConsumer<ServerPlayer, Boolean> WEIGER = (p, zone0nog) -> p.sendOverlayMessage(
        Component.translatable(zone0nog
            ? "vadsrijk.wereld.z2.luchtschip.te_laag": "vadsrijk.wereld.z2.luchtschip.nog_niet",
            MIN_LEVEL).withStyle(ChatFormatting.AQUA));

    /** Na de EERSTE aankomst op de berg, in plaats van de standaard openingsscène. */
    @Nullable
    public static Consumer<ServerPlayer> EERSTE_AANKOMST = null;

    private Z2Reizen() {}

    /** Naar de top van de berg (Kandijkom). false als dat niet kan of al bezig is. */
    public static boolean naarKandijkom(ServerPlayer p) {
        if (!(p.level() instanceof ServerLevel sl) || !Vadsrijk.in(sl) || RijkScenes.bezig(p)) return false;

        // In creatief mag het altijd.
        if (!p.getAbilities().instabuild && !MAG_NAAR_KANDIJKOM.test(p, false)) {
            // The flag is Littekens.klaar: true sends the too-low-level message with MIN_LEVEL,
            // false the not-yet one.
            WEIGER.accept(p, Littekens.klaar(p));
            return false;
        }

        Vec3 a = Vec3.atBottomCenterOf(Z2WereldPlekken.DOK_LANDING);
        sl.playSound(null, p.blockPosition(), SoundEvents.BELL_BLOCK, SoundSource.BLOCKS, 1.4F, 0.9F);

        p.teleport(new TeleportTransition(sl, a, Vec3.ZERO, 180, 0, TeleportTransition.DO_NOTHING));
        p.resetFallDistance();

        SpelerData d = Spelers.data(p);
        boolean eerste = !d.gezien.contains(GEZIEN_EERSTE);
        // Holds the player slightly past the scene: 405 for the 400-tick opening, 205 for the
        // 200-tick flight. The 405 also applies when EERSTE_AANKOMST replaces the opening.
        landOp(p, a, eerste ? 405: 205);

        // add is true only the first time, so the key is set before any scene runs and the opening
        // plays once per player.
        if (d.gezien.add(GEZIEN_EERSTE)) {
            if (EERSTE_AANKOMST != null) EERSTE_AANKOMST.accept(p);
            else opening(p, sl, a);
        } else {
            vlucht(p, sl, a, false);
        }
        return true;
    }

    /**
     * De openingsscène bij de eerste aankomst: door de sneeuwstorm naar de naald,
     * die met ijs- en kristalgeluid openbreekt, en dan naar de landing.
     */
    static void opening(ServerPlayer p, ServerLevel sl, Vec3 a) {
        BlockPos np = Z2WereldPlekken.plek("opening_naald");
        // Fallback spot when opening_naald is not among the named places.
        Vec3 naald = Vec3.atBottomCenterOf(np != null ? np: VadsrijkZones.z2(46, 140, -2344));
        Vec3 storm = a.add(-60, 40, 330);
        var s = RijkScene.maak("vr_z2_opening", 400)
            // Door de storm, over de ijsvlakte naar de naald.
            .camera(0, storm, storm.add(30, -6, -120))
            .camera(90, storm.add(30, -8, -120), storm.add(60, -14, -240))
            // Rond de naald.
            .camera(170, naald.add(-60, 10, 50), naald.add(0, 6, 0))
            .camera(230, naald.add(-35, 2, 30), naald.add(0, 8, 0))
            // Naar de landing op de top.
            .camera(300, a.add(10, 40, 90), a.add(0, 5, -60))
            .camera(398, a.add(0, 3, 6), a.add(0, 2, -14))
            .titel("vadsrijk.wereld.z2.opening.titel", "vadsrijk.wereld.z2.opening.onder",
                320, 70, 0xBFE8FF)
            .bouw();
        RijkScenes.speel(p, s);

        // Sneeuw en as die met de camera door de storm meebewegen, met af en toe een tik.
        for (int t = 0; t < 160; t += 10) {
            int tt = t;
            Later.na(t, () -> {
                // Follows the first camera segment, storm to storm + (30, -8, -120) over 90 ticks.
                // At tt = 90 it reaches that key exactly; later bursts, up to 150, keep going
                // along the same line.
                Vec3 c = storm.add(tt * 30 / 90.0, -8 * tt / 90.0, -120 * tt / 90.0);
                // Only this player receives these particles.
                sl.sendParticles(p, ParticleTypes.SNOWFLAKE, true, false,
                    c.x, c.y, c.z - 10, 160, 14, 8, 14, 0.15);
                sl.sendParticles(p, ParticleTypes.WHITE_ASH, true, false,
                    c.x, c.y, c.z - 10, 80, 12, 6, 12, 0.05);
                // Ticks at 0, 30, ... 150, six times in all.
                if (tt % 30 == 0) {
                    geluid(p, SoundEvents.GLASS_HIT, 1.2F, 0.6F);
                    geluid(p, SoundEvents.WOOD_HIT, 1.0F, 0.7F);
                }
            });
        }

        Later.na(120, () -> geluid(p, SoundEvents.BEACON_DEACTIVATE, 1.0F, 0.5F));

        // Het ijs rond de naald begint te barsten.
        Later.na(185, () -> {
            geluid(p, SoundEvents.ELDER_GUARDIAN_CURSE, 1.2F, 0.5F);
            sl.sendParticles(p, ParticleTypes.SNOWFLAKE, true, false,
                naald.x, naald.y + 8, naald.z, 60, 2, 4, 2, 0.1);
        });
        Later.na(235, () -> {
            geluid(p, SoundEvents.GLASS_BREAK, 2.0F, 0.5F);
            geluid(p, SoundEvents.AMETHYST_CLUSTER_BREAK, 2.0F, 0.6F);
            sl.sendParticles(p, ParticleTypes.END_ROD, true, false,
                naald.x, naald.y + 6, naald.z, 120, 3, 6, 3, 0.3);
            sl.sendParticles(p, ParticleTypes.CLOUD, true, false,
                naald.x, naald.y + 4, naald.z, 60, 3, 3, 3, 0.1);
        });

        // De top.
        Later.na(320, () -> {
            geluid(p, SoundEvents.AMETHYST_BLOCK_CHIME, 1.5F, 1.2F);
            geluid(p, SoundEvents.CAMPFIRE_CRACKLE, 1.2F, 1.0F);
        });
        Later.na(400, () -> p.sendSystemMessage(Component.translatable("vadsrijk.wereld.z2.opening.chocomelk")
            .withStyle(ChatFormatting.GOLD)));
    }

    /** Naar de Havenstad. false als dat niet kan. */
    public static boolean naarHaven(ServerPlayer p) {
        if (!(p.level() instanceof ServerLevel sl) || !Vadsrijk.in(sl) || RijkScenes.bezig(p)) return false;

        BlockPos h = WereldPlekken.HAVEN_LANDING;
        Vec3 a = Vec3.atBottomCenterOf(h);
        sl.playSound(null, p.blockPosition(), SoundEvents.BELL_BLOCK, SoundSource.BLOCKS, 1.4F, 1.1F);

        p.teleport(new TeleportTransition(sl, a, Vec3.ZERO, 0, 0, TeleportTransition.DO_NOTHING));
        p.resetFallDistance();

        // Deze vlucht ziet de haven: van ver en hoog naar de landing toe.
        Vec3 ver = a.add(0, 50, -130);
        var s = RijkScene.maak("vr_z2_luchtschip_haven", 180)
            .camera(0, ver, ver.add(0, -10, 40))
            .camera(100, a.add(-20, 22, -50), a.add(0, 4, 0))
            .camera(178, a.add(0, 3, -7), a.add(0, 1, 10))
            .titel("vadsrijk.wereld.luchtschip.titel.haven", "vadsrijk.wereld.z2.luchtschip.onder_haven",
                110, 60, 0xFFC6E0)
            .bouw();
        RijkScenes.speel(p, s);
        // 185 runs just past the 180-tick scene.
        landOp(p, a, 185);
        // Played after the teleport, so it sounds at the harbour landing.
        sl.playSound(null, p.blockPosition(), SoundEvents.ELYTRA_FLYING, SoundSource.AMBIENT, 0.5F, 1.1F);
        return true;
    }

    /** De vlucht naar de berg voor elke aankomst na de eerste. */
    static void vlucht(ServerPlayer p, ServerLevel sl, Vec3 a, boolean lang) {
        var s = RijkScene.maak("vr_z2_luchtschip", 200)
            .camera(0, a.add(-30, 60, 190), a.add(0, 30, -120))    // vanuit de lucht, ver boven
            .camera(110, a.add(25, 26, 70), a.add(0, 10, -60))      // dichterbij
            .camera(198, a.add(0, 3, 7), a.add(0, 2, -12))      // bij de landing
            .titel("vadsrijk.wereld.z2.luchtschip.titel", "vadsrijk.wereld.z2.luchtschip.onder",
                120, 60, 0xBFE8FF)
            .bouw();
        RijkScenes.speel(p, s);
        // Plays at the landing, since the caller has already teleported the player.
        sl.playSound(null, p.blockPosition(), SoundEvents.ELYTRA_FLYING, SoundSource.AMBIENT, 0.5F, 0.9F);
    }

    /**
     * Een klik bij een bel? De dokbel opent de reiskaart, sluipend de havenbel
     * aanklikken vliegt naar Kandijkom. True als de klik bij een bel hoorde.
     */
    static boolean klik(ServerPlayer p, BlockPos pos) {
        if (Z2WereldPlekken.DOK_BEL.distManhattan(pos) <= 1) {
            p.level().playSound(null, pos, SoundEvents.BELL_BLOCK, SoundSource.BLOCKS, 1, 0.9F);
            Reiskaart.open(p);
            return true;
        }
        // The harbour bell needs sneaking; the dock bell opens the map on any click.
        if (p.isShiftKeyDown() && WereldPlekken.HAVEN_BEL.distManhattan(pos) <= 1) {
            naarKandijkom(p);
            return true;
        }
        return false;
    }

    /** Zet de speler tijdens een scène regelmatig terug op de landing. */
    static void landOp(ServerPlayer p, Vec3 a, int ticks) {
        // Resets at tick 20 and every 40 ticks after, plus once at the end. For 205 that is 20,
        // 60, 100, 140, 180 and 205.
        for (int t = 20; t <= ticks; t += 40) {
            Later.na(Math.min(t, ticks), () -> zet(p, a));
        }
        Later.na(ticks, () -> zet(p, a));
    }

    private static void zet(ServerPlayer p, Vec3 a) {
        // The task runs later, so a removed player is skipped.
        if (p.isRemoved() || !(p.level() instanceof ServerLevel sl)) return;
        // Within about 0.7 blocks (squared distance 0.5) no teleport is done, so a player already
        // standing there isn't jerked.
        if (p.position().distanceToSqr(a) < 0.5) return;
        // Keeps the player's own view angles; only the position is reset.
        p.teleport(new TeleportTransition(sl, a, Vec3.ZERO, p.getYRot(), p.getXRot(), TeleportTransition.DO_NOTHING));
        p.resetFallDistance();
    }

    static void geluid(ServerPlayer p, SoundEvent s, float vol, float pitch) {
        // A null player as source means everyone nearby hears it, this player included.
        p.level().playSound(null, p.getX(), p.getY(), p.getZ(), s, SoundSource.AMBIENT, vol, pitch);
    }
}
