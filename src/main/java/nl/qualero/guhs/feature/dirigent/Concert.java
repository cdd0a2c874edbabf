/*
 * Runs a conducting minigame at a choir podium. A player starts a concert, up to five blubs are
 * recruited and walked onto an arc, and the player must tap on each beat while looking at the blub
 * that sings that beat. Running concerts live in a static map keyed by podium position; tickAlles
 * must be called once per server tick and drops each concert whose tick returns false. A concert
 * moves through VERZAMELEN, AFTELLEN, SPELEN and KLAAR, and tik is only scored during SPELEN. At
 * the end, points become zero to three stars, a per-player record is kept in saved data, and items
 * are given as rewards.
 */
package nl.qualero.guhs.feature.dirigent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.Minigames;
import nl.qualero.guhs.feature.band.Band;
import nl.qualero.guhs.feature.blub.BlubGeluid;
import nl.qualero.guhs.feature.blub.BlubGuhEntity;
import nl.qualero.guhs.feature.blub.BlubSnoes;
import nl.qualero.guhs.feature.droomblokken.DroomblokkenFeature;
import nl.qualero.guhs.feature.zingendeweide.ZingendeWeideFeature;
import nl.qualero.guhs.quest.GuhAdvancements;
import nl.qualero.guhs.quest.GuhQuests;

/**
 * One concert's state; instances are only created through begin, which also registers them in
 * LOPEND.
 */
public final class Concert {

    /** De wijs: per tel een noot (index in HALVE_TONEN), die ook bepaalt
     * welke blub zingt. */
    static final int[] WIJS = {0, 2, 4, 2, 0, 2, 4, 4, 3, 2, 1, 2, 0, 1, 2, 0};
    /**
     * Sixteen beats per concert.
     */
    public static final int MAAT = WIJS.length;
    /**
     * The maximum score is 32, because a perfect tap scores 2 points on each of the 16 beats.
     */
    public static final int MAX = MAAT * 2;

    /** Ticks per tel. */
    static final int TEL = 14;

    /** Na zoveel ticks begint het aftellen, ook als nog niet iedereen op de
     * boog staat. */
    static final int VERZAMEL_MAX = TEL * 10 + 20;
    /**
     * The countdown spans AFTEL * TEL = 42 ticks, but aftellen switches to SPELEN one beat before
     * beat 0.
     */
    static final int AFTEL = 3; // drie tellen vooraf

    /** Venster rond een tel (in ticks) voor een goede en een perfecte tik. */
    static final int RAAK_GOED = 6;
    /**
     * This is 14 / 7 = 2 ticks. A tap within 2 ticks of a beat is perfect and within 6 ticks is
     * good, so the windows together cover 13 of the 14 ticks of a beat.
     */
    static final int RAAK_PERFECT = TEL / 7;

    static final double VAN_VER = 40.0;   // zoekradius voor wilde blubs
    static final double EIGEN_VER = 16.0; // zoekradius voor je eigen tamme blubs
    /**
     * Radius of the arc in blocks, measured from the podium's bottom centre.
     */
    static final double BOOG = 4.0;

    /**
     * Star thresholds out of MAX = 32 points: 8 for one star, 18 for two, 26 for three.
     */
    static final int STER1 = 8;
    static final int STER2 = 18;
    static final int STER3 = 26;
    /**
     * With three stars this gives 9 droomzand.
     */
    public static final int ZAND_PER_STER = 3;

    /** Halve tonen boven de grondtoon per noot van de wijs, en een kleur per
     * noot. */
    static final int[] HALVE_TONEN = {0, 2, 4, 5, 7};
    /**
     * RGB dust colours. noot takes an index modulo this length, so with five or fewer blubs each
     * blub gets its own colour.
     */
    static final int[] KLEUR = {0xF4A6C8, 0xFFE38A, 0x8FE3E8, 0xC7A6F0, 0x8FB8F4};

    // Sleutels in de opgeslagen spelersdata.
    public static final String RECORD = "guhs_dirigent_record";
    /**
     * DAG stores the server day of the last clothing prize, and GOUD_OOIT stores whether the
     * golden baton was ever given.
     */
    public static final String DAG = "guhs_dirigent_dag";
    public static final String GOUD_OOIT = "guhs_dirigent_goud";
    /**
     * A 10% roll, made only on a three-star concert that also wins the daily prize.
     */
    static final float GOUD_KANS = 0.10F;

    /** Mogelijke blubkleding-prijzen. */
    static final String[] BLUBKLEDING = {"slaapmutsje", "sjaaltje",
            "sterrenkroontje", "bubbelhelm", "pyjamaatje", "slaapmaskertje",
            "bloemenkransje", "brilletje"};

    /**
     * Prefix for every translation key used in messages.
     */
    static final String T = "gui.guhs.dirigent.";

    public enum Fase { VERZAMELEN, AFTELLEN, SPELEN, KLAAR }

    /**
     * Keyed by immutable podium position only, so the level is compared separately wherever it
     * matters.
     */
    private static final Map<BlockPos, Concert> LOPEND = new HashMap<>();

    final ServerLevel level;
    final BlockPos podium;
    final UUID dirigent;
    /**
     * Index i of this list goes with plekken[i]. zanger and noot also select blubs by index.
     */
    final List<BlubGuhEntity> blubs;
    final Vec3[] plekken;

    /**
     * tick counts ticks since the concert began, and start is the tick on which beat 0 falls.
     * beoordeeld marks beats that are already scored or missed. slot counts down the ticks
     * remaining in KLAAR.
     */
    Fase fase = Fase.VERZAMELEN;
    int tick;
    int start;
    final boolean[] beoordeeld = new boolean[MAAT];
    int punten;
    int combo;
    int besteCombo;
    int perfect;
    int slot;

    private Concert(ServerLevel level, BlockPos podium, ServerPlayer dirigent,
            List<BlubGuhEntity> blubs, Vec3[] plekken) {
        this.level = level;
        // The map key must not change, so a possibly mutable position is copied.
        this.podium = podium.immutable();
        this.dirigent = dirigent.getUUID();
        this.blubs = blubs;
        this.plekken = plekken;
    }

    // --- starten --------------------------------------------------------------

    public static boolean bezig(ServerLevel level, BlockPos podium) {
        Concert c = LOPEND.get(podium);
        // A concert at the same coordinates in another level does not count as busy.
        return c != null && c.level == level;
    }

    public static @Nullable Concert van(ServerPlayer p) {
        for (Concert c : LOPEND.values()) {
            // Linear scan over all running concerts. The first concert matching both the player
            // and the level is returned.
            if (c.dirigent.equals(p.getUUID()) && c.level == p.level()) return c;
        }
        return null;
    }

    /** Het dichtstbijzijnde koorpodium rond deze dirigent, of null als er geen staat. */
    static @Nullable BlockPos podiumBij(ServerPlayer p) {
        // Searches a 13×7×13 box around the player's block and keeps the podium with the smallest
        // squared distance. immutable is needed because betweenClosed reuses one mutable position.
        BlockPos best = null;
        double bestD = Double.MAX_VALUE;
        for (BlockPos b : BlockPos.betweenClosed(
                p.blockPosition().offset(-6, -3, -6), p.blockPosition().offset(6, 3, 6))) {
            if (p.level().getBlockState(b).is(ZingendeWeideFeature.KOORKOM_PODIUM.get())) {
                double d = b.distSqr(p.blockPosition());
                if (d < bestD) { bestD = d; best = b.immutable(); }
            }
        }
        return best;
    }

    /** Start het concert, of zegt waarom niet. Geeft het gelukte concert
     * terug, of null. */
    public static @Nullable Concert begin(ServerPlayer p, BlockPos podium) {
        ServerLevel level = p.level();
        // Checks run in order: podium busy, then blubsnoes or dream, then available blubs. Each
        // failure sends its own overlay message and returns null.
        if (bezig(level, podium)) {
            p.sendOverlayMessage(Component.translatable(T + "al_bezig").withStyle(ChatFormatting.GRAY));
            return null;
        }
        // Alleen met blubsnoes, of in de droom.
        if (!BlubSnoes.heeft(p) && !BlubSnoes.inDroom(level)) {
            p.sendOverlayMessage(Component.translatable(T + "snoes_eerst").withStyle(ChatFormatting.LIGHT_PURPLE));
            return null;
        }
        List<BlubGuhEntity> blubs = kies(level, podium, p);
        if (blubs.isEmpty()) {
            p.sendOverlayMessage(Component.translatable(T + "geen_blubs").withStyle(ChatFormatting.GRAY));
            return null;
        }
        // The arc is computed once, for exactly as many places as blubs were chosen.
        Concert c = new Concert(level, podium, p, blubs, boog(level, podium, p, blubs.size()));
        LOPEND.put(c.podium, c);
        for (BlubGuhEntity b : blubs) {
            // Wakes each recruited blub so it can walk to its place.
            b.setSlaapt(false);
            b.emotie(2, 60);
        }
        p.sendSystemMessage(Component.translatable(T + "begin", blubs.size())
                .withStyle(ChatFormatting.LIGHT_PURPLE));
        level.playSound(null, podium, SoundEvents.NOTE_BLOCK_CHIME.value(), SoundSource.PLAYERS, 0.8F, 1.2F);
        return c;
    }

    /** Tot vijf blubs die nog niet meedoen: eerst de dichtstbijzijnde wilde,
     * dan tamme blubs van jezelf. */
    static List<BlubGuhEntity> kies(ServerLevel level, BlockPos podium, ServerPlayer p) {
        List<BlubGuhEntity> uit = new ArrayList<>();
        Vec3 m = Vec3.atBottomCenterOf(podium);
        // Wild candidates must be alive, untamed, not riding, have AI, not be in another concert,
        // and carry no entity tag starting with "guhs.".
        List<BlubGuhEntity> wild = level.getEntitiesOfClass(BlubGuhEntity.class,
                new AABB(podium).inflate(VAN_VER),
                b -> b.isAlive() && !b.isTame() && !b.isPassenger() && !b.isNoAi()
                        && !bezet(b) && b.entityTags().stream().noneMatch(t -> t.startsWith("guhs.")));
        // Nearest to the podium's bottom centre comes first, so the five closest wild blubs are
        // taken.
        wild.sort((a, b) -> Double.compare(a.distanceToSqr(m), b.distanceToSqr(m)));
        for (BlubGuhEntity b : wild) if (uit.size() < 5) uit.add(b);
        if (uit.size() < 5) {
            // Tame blubs owned by the player only fill the remaining slots, from the smaller
            // 16-block radius, and are not sorted by distance.
            for (BlubGuhEntity b : level.getEntitiesOfClass(BlubGuhEntity.class,
                    new AABB(podium).inflate(EIGEN_VER),
                    b -> b.isAlive() && b.isTame() && b.isOwnedBy(p) && !b.isPassenger()
                            && !b.isNoAi() && !bezet(b))) {
                if (uit.size() < 5) uit.add(b);
            }
        }
        return uit;
    }

    private static boolean bezet(BlubGuhEntity b) {
        // Checks every running concert, so a blub is in at most one concert.
        for (Concert c : LOPEND.values()) if (c.blubs.contains(b)) return true;
        return false;
    }

    /** Een boog van 110 graden rond het podium, in de kijkrichting van de dirigent. */
    static Vec3[] boog(ServerLevel level, BlockPos podium, ServerPlayer p, int n) {
        Vec3 m = Vec3.atBottomCenterOf(podium);
        // The look direction is flattened to the horizontal plane. If the player looks almost
        // straight up or down, it falls back to +z.
        Vec3 kijk = p.getLookAngle().multiply(1, 0, 1);
        if (kijk.lengthSqr() < 1.0E-4) kijk = new Vec3(0, 0, 1);
        double basis = Math.atan2(kijk.z, kijk.x);
        Vec3[] uit = new Vec3[n];
        for (int i = 0; i < n; i++) {
            // Spreads n places evenly over -55° to +55° from the look direction. With n = 5 the
            // offsets are -55, -27.5, 0, 27.5 and 55 degrees; with n = 1 the single place is
            // straight ahead.
            double hoek = basis + Math.toRadians(n == 1 ? 0 : -55.0 + 110.0 * i / (n - 1));
            double x = m.x + Math.cos(hoek) * BOOG, z = m.z + Math.sin(hoek) * BOOG;
            uit[i] = new Vec3(x, grond(level, BlockPos.containing(x, m.y, z)), z);
        }
        return uit;
    }

    private static double grond(ServerLevel level, BlockPos b) {
        // Scans from 3 blocks above down to 4 below for the first air block standing on a non-air
        // block. If none is found, the arc's own height is kept.
        for (int dy = 3; dy >= -4; dy--) {
            BlockPos p = b.offset(0, dy, 0);
            if (level.getBlockState(p).isAir() && !level.getBlockState(p.below()).isAir()) return p.getY();
        }
        return b.getY();
    }

    // --- de ticks -------------------------------------------------------------

    static void tickAlles() {
        // removeIf on the values view removes the entries from LOPEND itself.
        LOPEND.values().removeIf(c -> !c.tick());
    }

    /**
     * Returns false when the concert should be removed from LOPEND.
     */
    boolean tick() {
        tick++;
        ServerPlayer p = level.getServer().getPlayerList().getPlayer(dirigent);
        // Dead blubs and blubs that changed level drop out before the stop checks.
        blubs.removeIf(b -> !b.isAlive() || b.level() != level);
        // Stops if the conductor is offline, in another level, more than 16 blocks from the podium
        // centre (256 squared), or has no blubs left. The gestopt message is skipped once the
        // concert is already KLAAR.
        if (p == null || p.level() != level || p.distanceToSqr(Vec3.atCenterOf(podium)) > 256.0
                || blubs.isEmpty()) {
            if (p != null && fase != Fase.KLAAR) {
                p.sendOverlayMessage(Component.translatable(T + "gestopt").withStyle(ChatFormatting.GRAY));
            }
            return false;
        }
        switch (fase) {
            case VERZAMELEN -> verzamel(p);
            case AFTELLEN -> aftellen(p);
            case SPELEN -> speel(p);
            case KLAAR -> {
                // In KLAAR, slot counts down to removal, and on every tenth tick note particles
                // show the earned stars.
                if (--slot <= 0) return false;
                if (slot % 10 == 0) zingDeeltjes(sterren(punten));
            }
        }
        // Blubs are kept on their places in every phase except KLAAR.
        if (fase != Fase.KLAAR) houdOpPlek(p);
        return true;
    }

    private void verzamel(ServerPlayer p) {
        boolean klaar = true;
        for (int i = 0; i < blubs.size(); i++) {
            // A blub counts as arrived within √2.5 ≈ 1.58 blocks of its place.
            if (blubs.get(i).distanceToSqr(plekken[i]) > 2.5) klaar = false;
        }
        if (tick % 20 == 0) {
            p.sendOverlayMessage(Component.translatable(T + "verzamelen").withStyle(ChatFormatting.LIGHT_PURPLE));
        }
        // Countdown starts when every blub has arrived, or at the latest after 160 ticks.
        if (klaar || tick >= VERZAMEL_MAX) {
            fase = Fase.AFTELLEN;
            start = tick + AFTEL * TEL;
        }
    }

    private void aftellen(ServerPlayer p) {
        // The phase is entered on the same tick start is set, so the first call sees rest = 41.
        // The announcements fall at rest 28 ("2") and rest 14 ("1"), and on that last tick the
        // phase also switches to SPELEN.
        int rest = start - tick;
        if (rest > 0 && rest % TEL == 0) {
            level.playSound(null, podium, SoundEvents.NOTE_BLOCK_HAT.value(), SoundSource.PLAYERS, 0.9F, 1.4F);
            p.sendOverlayMessage(Component.translatable(T + "aftellen", rest / TEL)
                    .withStyle(ChatFormatting.GOLD));
        }
        if (tick >= start - TEL) fase = Fase.SPELEN;
    }

    private void speel(ServerPlayer p) {
        int na = tick - start;
        // de blub die de komende slag zingt licht op
        int volgende = Math.floorDiv(na + TEL / 2, TEL);
        if (volgende >= 0 && volgende < MAAT && !beoordeeld[volgende]) {
            BlubGuhEntity b = zanger(volgende);
            if (tick % 3 == 0) {
                level.sendParticles(ParticleTypes.END_ROD, b.getX(), b.getY() + b.getBbHeight() + 0.5,
                        b.getZ(), 1, 0.15, 0.05, 0.15, 0.01);
            }
            b.emotie(2, 10);
            b.getLookControl().setLookAt(p, 30.0F, 30.0F);
        }
        // een tik op elke slag
        if (na >= 0 && na % TEL == 0 && na / TEL < MAAT) {
            level.playSound(null, podium, SoundEvents.NOTE_BLOCK_HAT.value(), SoundSource.PLAYERS, 0.25F, 1.8F);
        }
        // het venster van een slag net voorbij: niet getikt = gemist
        for (int i = 0; i < MAAT; i++) {
            // A beat is missed once its good window has passed. For example, beat 2 is missed at
            // na = 35, which is 2 × 14 + 6 + 1.
            if (!beoordeeld[i] && na > i * TEL + RAAK_GOED) {
                beoordeeld[i] = true;
                combo = 0;
                BlubGuhEntity b = zanger(i);
                level.playSound(null, b.blockPosition(), SoundEvents.NOTE_BLOCK_BASS.value(), SoundSource.NEUTRAL, 0.5F, 0.6F);
                level.sendParticles(ParticleTypes.SMOKE, b.getX(), b.getY() + b.getBbHeight(),
                        b.getZ(), 3, 0.1, 0.1, 0.1, 0.01);
                toon(p);
            }
        }
        // Ends when na exceeds 15 × 14 + 6 = 216. On that same tick the loop above has already
        // marked beat 15 if it was not tapped.
        if (na > (MAAT - 1) * TEL + RAAK_GOED) einde(p);
        // de zingende lichtbollen, elk in hun eigen toon
        if (tick % 10 == 0) {
            for (int i = 0; i < blubs.size(); i++) {
                BlubGuhEntity b = blubs.get(i);
                level.sendParticles(new DustParticleOptions(KLEUR[noot(i)], 1.0F),
                        b.getX(), b.getY() + b.getBbHeight() + 0.3, b.getZ(), 1, 0.05, 0.05, 0.05, 0.0);
            }
        }
    }

    /** De dirigent tikt. Binnen een venster telt het; ernaast breekt de
     * combo. */
    public void tik(ServerPlayer p) {
        if (fase != Fase.SPELEN) return;
        int na = tick - start;
        // Math.round picks the nearest beat. na = 20 gives 1.43, so beat 1 with an offset of 6,
        // which is good. na = 21 gives 1.5, so beat 2 with an offset of 7, which is outside the
        // window.
        int i = Math.round((float) na / TEL);
        // A tap before the first window, after the last, on an already judged beat, or outside the
        // 6-tick window only breaks the combo. The beat stays open, so a later tap inside its
        // window still counts.
        if (i < 0 || i >= MAAT || beoordeeld[i] || Math.abs(na - i * TEL) > RAAK_GOED) {
            combo = 0;
            p.sendOverlayMessage(Component.translatable(T + "naast").withStyle(ChatFormatting.GRAY));
            return;
        }
        // The beat is consumed before the gaze check, so looking at the wrong blub, or at none,
        // loses that beat's points.
        beoordeeld[i] = true;
        BlubGuhEntity gezien = gekeken(p);
        BlubGuhEntity moet = zanger(i);
        if (gezien != moet) {
            combo = 0;
            if (gezien != null) {
                gezien.emotie(1, 30);
                BlubGeluid.SCHRIK.speel(gezien);
            }
            p.sendOverlayMessage(Component.translatable(T + "verkeerd").withStyle(ChatFormatting.GRAY));
            return;
        }
        int af = Math.abs(na - i * TEL);
        // An offset of at most 2 ticks scores 2 points; 3 to 6 ticks scores 1.
        int pt = af <= RAAK_PERFECT ? 2 : 1;
        raak(i, pt);
        toon(p);
    }

    void raak(int i, int pt) {
        punten += pt;
        combo++;
        besteCombo = Math.max(besteCombo, combo);
        if (pt == 2) perfect++;
        BlubGuhEntity b = zanger(i);
        // Pitch is 0.75 × 2^(semitones/12). Note index 4 has 7 semitones, giving about 0.75 ×
        // 1.498 ≈ 1.12.
        float toon = 0.75F * (float) Math.pow(2.0, HALVE_TONEN[WIJS[i]] / 12.0);
        level.playSound(null, b.blockPosition(), SoundEvents.NOTE_BLOCK_BELL.value(), SoundSource.NEUTRAL, 0.9F, toon);
        BlubGeluid.BLIJ.speel(b, 0.9F + WIJS[i] * 0.08F);
        // With a count of 0, the first offset is passed as a value rather than a spread; for note
        // particles it sets the colour, so higher notes get a later colour.
        level.sendParticles(ParticleTypes.NOTE, b.getX(), b.getY() + b.getBbHeight() + 0.5, b.getZ(),
                0, WIJS[i] / 24.0 * 4.0, 0.0, 0.0, 1.0);
        if (pt == 2) {
            level.sendParticles(ParticleTypes.END_ROD, b.getX(), b.getY() + b.getBbHeight() + 0.3,
                    b.getZ(), 4, 0.2, 0.2, 0.2, 0.03);
        }
        b.emotie(0, 20);
    }

    private void toon(ServerPlayer p) {
        int gedaan = 0;
        // Counts judged beats, whether hit or missed, for the "done of 16" display.
        for (boolean b : beoordeeld) gedaan += b ? 1 : 0;
        p.sendOverlayMessage(Component.translatable(T + "stand", gedaan, MAAT, combo, sterrenTekst(sterren(punten)))
                .withStyle(ChatFormatting.LIGHT_PURPLE));
    }

    private void einde(ServerPlayer p) {
        fase = Fase.KLAAR;
        int sterren = sterren(punten);
        // The KLAAR phase lasts 480 ticks with at least one star and 40 ticks without.
        slot = sterren > 0 ? 480 : 40;
        if (sterren > 0) {
            // Volume rises with stars: 1.1, 1.4 or 1.7.
            level.playSound(null, podium, BlubGeluid.LIEDJE.get(), SoundSource.NEUTRAL, 0.8F + 0.3F * sterren, 1.0F);
            for (BlubGuhEntity b : blubs) b.squish(null); // blijdschaps-springetje
            GuhAdvancements.grant(p, "dirigent_concert");
            if (sterren == 3) GuhAdvancements.grant(p, "dirigent_drie_sterren");
        } else {
            for (BlubGuhEntity b : blubs) b.emotie(1, 60);
        }
        p.sendSystemMessage(Component.translatable(T + "einde." + sterren, punten, MAX, perfect, besteCombo)
                .withStyle(sterren > 0 ? ChatFormatting.GOLD : ChatFormatting.GRAY));
        // A missing record reads as 0. The new-record message is only sent when a previous
        // positive record existed, so the first score is saved silently.
        int record = GuhQuests.saved(p).getIntOr(RECORD, 0);
        if (punten > record) {
            GuhQuests.saved(p).putInt(RECORD, punten);
            if (record > 0) {
                p.sendSystemMessage(Component.translatable(T + "record", punten, record)
                        .withStyle(ChatFormatting.LIGHT_PURPLE));
            }
        }
        beloon(p, sterren, level.getRandom());
    }

    /**
     * Droomzand per ster. Vanaf twee sterren eenmaal per dag ook een
     * blubkleedje.
     */
    static void beloon(ServerPlayer p, int sterren, RandomSource r) {
        // Zero stars earn nothing.
        if (sterren <= 0) return;
        Minigames.give(p, new ItemStack(DroomblokkenFeature.DROOMZAND.get(), sterren * ZAND_PER_STER));
        // The day value comes from Band.dag for this server.
        long dag = Band.dag(p.level().getServer());
        // A missing day key reads as Long.MIN_VALUE, so the first two-star concert always
        // qualifies. The day is stored before the prize is chosen.
        if (sterren >= 2 && GuhQuests.saved(p).getLongOr(DAG, Long.MIN_VALUE) != dag) {
            GuhQuests.saved(p).putLong(DAG, dag);
            ItemStack prijs = blubKleding(r);
            // Geen blubkleding beschikbaar: dan extra zand en maanbloemetjes.
            if (prijs.isEmpty()) {
                Minigames.give(p, new ItemStack(DroomblokkenFeature.DROOMZAND.get(), ZAND_PER_STER));
                prijs = new ItemStack(DroomblokkenFeature.MAANBLOEMETJE.get(), 2);
            }
            Minigames.give(p,prijs);
            p.sendSystemMessage(Component.translatable(T + "prijs", prijs.getHoverName()).withStyle(ChatFormatting.GOLD));
            // Eenmalig, met kleine kans bij drie sterren: het gouden stokje.
            if (sterren == 3 && !GuhQuests.saved(p).getBooleanOr(GOUD_OOIT, false) && r.nextFloat() < GOUD_KANS) {
                GuhQuests.saved(p).putBoolean(GOUD_OOIT, true);
                Minigames.give(p, new ItemStack(DirigentFeature.GOUDEN_STOKJE.get()));
                p.sendSystemMessage(Component.translatable(T + "goud").withStyle(ChatFormatting.GOLD));
            }
        }
    }

    /** Een willekeurig geregistreerd blubkleding-item, of leeg. */
    static ItemStack blubKleding(RandomSource r) {
        List<Item> er = new ArrayList<>();
        // Only names that resolve to registered "blubkleding_" items are kept. The pick among them
        // is uniform.
        for (String id : BLUBKLEDING) {
            BuiltInRegistries.ITEM.getOptional(Guhs.id("blubkleding_" + id)).ifPresent(er::add);
        }
        return er.isEmpty() ? ItemStack.EMPTY : new ItemStack(er.get(r.nextInt(er.size())));
    }

    private void zingDeeltjes(int sterren) {
        for (BlubGuhEntity b : blubs) {
            // One note per star, stacked 0.2 blocks apart, each with a random colour out of 24. At
            // three stars there is also a 1-in-4 chance of a heart per blub.
            for (int k = 0; k < sterren; k++) {
                level.sendParticles(ParticleTypes.NOTE, b.getX(), b.getY() + b.getBbHeight() + 0.4 + k * 0.2,
                        b.getZ(), 0, level.getRandom().nextInt(24) / 24.0, 0.0, 0, 1.0);
            }
            if (sterren == 3 && level.getRandom().nextInt(4) == 0) {
                level.sendParticles(ParticleTypes.HEART, b.getX(), b.getY() + b.getBbHeight() + 0.2,
                        b.getZ(), 1, 0.2, 0.1, 0.2, 0.0);
            }
        }
    }

    private void houdOpPlek(ServerPlayer p) {
        for (int i = 0; i < blubs.size(); i++) {
            BlubGuhEntity b = blubs.get(i);
            Vec3 plek = plekken[i];
            // Beyond about 1.1 blocks a blub is sent back to its place. tick % 10 == i spreads
            // these path requests so each blub repaths on its own tick, once every 10 ticks.
            if (b.distanceToSqr(plek) > 1.2) {
                if (tick % 10 == i) b.getNavigation().moveTo(plek.x, plek.y, plek.z, 1.1);
            } else {
                // A blub near its place stops walking and faces the conductor.
                b.getNavigation().stop();
                b.getLookControl().setLookAt(p, 20.0F, 20.0F);
            }
        }
    }

    /** De toon waarin een blub zingt, volgens zijn plek in de boog. */
    int noot(int blub) {
        // With at most five blubs, each index maps to its own colour.
        return blub % KLEUR.length;
    }

    BlubGuhEntity zanger(int maat) {
        // Maps the beat's note to a blub by its index modulo the blub count. With 3 blubs, note 4
        // goes to blub 1; with 5 blubs, the note index is the blub index.
        return blubs.get(WIJS[maat] % blubs.size());
    }

    /** De blub waar de dirigent naar kijkt, of null. */
    @Nullable BlubGuhEntity gekeken(ServerPlayer p) {
        Vec3 oog = p.getEyePosition();
        Vec3 kijk = p.getLookAngle();
        BlubGuhEntity best = null;
        // A dot product above 0.9 means within about 25.8° of the look direction. The blub with
        // the largest dot, the most centred one, wins.
        double bestDot = 0.9; // binnen een kegeltje van ongeveer 25 graden
        for (BlubGuhEntity b : blubs) {
            // Aims at the middle of the blub's bounding box height.
            Vec3 naar = b.position().add(0, b.getBbHeight() / 2.0F, 0).subtract(oog);
            double d = naar.length();
            // Skips blubs closer than 0.1 block, to avoid dividing by almost zero, and blubs more
            // than 24 blocks away.
            if (d < 0.1 || d > 24.0) continue;
            double dot = naar.scale(1.0 / d).dot(kijk);
            if (dot > bestDot) { bestDot = dot; best = b; }
        }
        return best;
    }

    public static int sterren(int punten) {
        // For example, 20 points reaches STER2 but not STER3, which gives 2 stars.
        return punten >= STER3 ? 3 : punten >= STER2 ? 2 : punten >= STER1 ? 1 : 0;
    }

    static String sterrenTekst(int s) {
        // s must be 0 to 3, otherwise repeat gets a negative count. For example, 2 gives "★★☆".
        return "★".repeat(s) + "☆".repeat(3 - s);
    }

    // --- gamemasteren ---------------------------------------------------------

    public Fase fase() { return fase; }
    /**
     * Read-only accessors for outside code.
     */
    public int punten() { return punten; }

    /**
     * Skips gathering and countdown; beat 0 falls one beat from now.
     */
    void speelNu() { fase = Fase.SPELEN; start = tick + TEL; }
    /**
     * The tick on which beat i falls.
     */
    int beatTick(int i) { return start + i * TEL; }
    /**
     * Moves the clock. All beat timing is derived from tick - start, so this shifts every window.
     */
    void zetTick(int t) { tick = t; }
    void eindeNu(ServerPlayer p) { einde(p); }
    /**
     * Forgets every running concert without stop messages or rewards.
     */
    static void wisAlles() { LOPEND.clear(); }
}
