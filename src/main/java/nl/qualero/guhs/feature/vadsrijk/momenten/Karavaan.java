package nl.qualero.guhs.feature.vadsrijk.momenten;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;

import nl.qualero.guhs.entity.GuhClothes;
import nl.qualero.guhs.feature.titels.Titels;
import nl.qualero.guhs.feature.vadsrijk.economie.Cosmetica;
import nl.qualero.guhs.feature.vadsrijk.economie.DecoBlock;
import nl.qualero.guhs.feature.vadsrijk.economie.EcoSpul;
import nl.qualero.guhs.feature.vadsrijk.economie.EcoUtil;
import nl.qualero.guhs.feature.vadsrijk.economie.Winkels;
import nl.qualero.guhs.feature.vadsrijk.kern.Gebieden;
import nl.qualero.guhs.feature.vadsrijk.kern.Haken;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.Affix;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.VadsrijkMob;
import nl.qualero.guhs.feature.vadsrijk.wezens.WezensRegistry;
import nl.qualero.guhs.registry.ModSounds;

/**
 * De handelskaravaan: rijdt over een route, stopt onderweg, heeft een
 * wisselende winkel en wordt af en toe overvallen.
 *
 * <p>De logica staat in [KaravaanRoute] en [KaravaanStaat]; dit bestand brengt
 * hem tot leven: de slak op de baan, de handelaar op zijn rug, de winkel en het
 * overvallen.
 */
public final class Karavaan {

    /** Winkel-id. */
    public static final String WINKEL = "karavaan";
    /** Tag op de overvallers. */
    public static final String TAG = "vr_mom_karavaan";
    /** Titel voor wie de karavaan vaak genoeg hielp. */
    public static final String TITEL = "vr_karavaanvriend";
    /** Na zoveel keer helpen volgt de titel. */
    public static final int TITEL_NA = 3;

    /**
     * One Minecraft day in ticks. The stock rotation number is gameTime / ROTATIE, so game time
     * 50,000 falls in rotation 2.
     */
    static final long ROTATIE = 24_000L;     // een dag
    static final double DICHTBIJ = 40.0;     // binnen deze afstand is een speler dichtbij
    static final double ZICHTBAAR = 112.0;   // binnen deze afstand wordt de karavaan getoond

    /**
     * Shared state for the single caravan. It lives only in these statics and wis() resets all of
     * it.
     */
    @Nullable static KaravaanStaat staat;
    @Nullable static KaravaanSlak slak;
    @Nullable static HandelGuh guh;
    @Nullable static Aanval aanval;

    /**
     * Starts at -1 so the first winkel() call always registers stock. A rotation from non-negative
     * game time is never -1.
     */
    private static long rotatie = -1L;      // nummer van de lopende winkel-rotatie
    /**
     * NaN means there is no damped height yet. The next toon() then puts the snail directly on the
     * target floor.
     */
    private static double vloerY = Double.NaN; // gedempte hoogte van de bodem onder de karavaan

    /**
     * Een lopende overval. Bewaart de overvallers, wie ze geraakt heeft en hoe
     * groot de overval eerst was, zodat de beloning later evenredig is.
     */
    static final class Aanval {
        /**
         * Raiders still standing. A UUID leaves this set when it is reported killed, when it
         * vanishes, or when the raid is cleared.
         */
        final Set<UUID> levend = new HashSet<>();
        // Alle ooit opgeroepen overvallers; wordt nooit gewist.
        final Set<UUID> alle = new HashSet<>();
        /**
         * Player UUID mapped to how many raiders that player helped bring down. Insertion order
         * decides the order of rewards and of their random draws.
         */
        final Map<UUID, Integer> geholpen = new LinkedHashMap<>();
        /**
         * Fixed at the start as the number of raiders actually spawned. verslagen counts only
         * kills reported through the hook, never despawns.
         */
        int totaal;
        int verslagen;
        final boolean woud;
        Aanval(boolean woud) { this.woud = woud; }
    }

    private Karavaan() {}

    /** Vadsrijk start op: registreer de titel, de winkel en de kill-verslagen. */
    static void init() {
        Titels.registreer(new Titels.Titel(TITEL,
                "gui.guhs.titels.naam." + TITEL,
                ChatFormatting.GOLD, "guhs:vr_mom_regenboogdrankje",
                p -> Cosmetica.heeftTitel(p, TITEL)));
        // Voorraad van rotatie 0, zodat de winkel al bestaat voor de eerste tick.
        Winkels.registreerExtra(maakWinkel(0L));

        Haken.VERSLAGEN.add(Karavaan::verslagen);
    }

    /** Alle staat terugzetten. */
    static void wis() {
        staat = null;
        slak = null;
        guh = null;
        aanval = null;
        rotatie = -1L;
        vloerY = Double.NaN;
    }

    /** De staat maken als hij nog niet bestaat. */
    public static KaravaanStaat staat(RandomSource r) {
        if (staat == null) staat = new KaravaanStaat(KaravaanRoute.ZONE1, r);
        return staat;
    }

    /** Eén tel: staat bijwerken, overval leiden en de entiteiten neerzetten. */
    static void tick(MinecraftServer server) {
        ServerLevel sl = Vadsrijk.level(server);
        if (sl == null) return;
        KaravaanStaat st = staat(sl.getRandom());
        // Called every tick so the stock rolls over at the day boundary even when nobody opens the
        // shop.
        winkel(sl.getGameTime()); // dagelijkse voorraad klaarhouden, ook zonder klik

        Vec3 pos = st.route().op(st.s());
        // Both checks use a horizontal radius and a 48-block height limit (see spelerBinnen).
        boolean dichtbij = spelerBinnen(sl, pos, DICHTBIJ);
        boolean zichtbaar = spelerBinnen(sl, pos, ZICHTBAAR);

        // De staat beslist; waar hij iets meldenswaardig vond, doet de wereld het.
        switch (st.tick(dichtbij, magAanval(st, pos), sl.getRandom())) {
            case AANVAL_BEGINT -> startAanval(sl, pos);
            case AANVAL_OPGEGEVEN -> geefOp(sl);
            case AANGEKOMEN -> {
                // A stop can be null, so there is no arrival line to announce.
                if (st.stop() != null && zichtbaar) {
                    zeg(sl, pos, 48, "vadsrijk.momenten.karavaan.aankomst." + st.stop());
                }
            }
            default -> {}
        }

        // Runs before toon() and verberg(), so a raid that ends this tick is already cleared
        // below.
        if (aanval != null) tickAanval(sl);

        // Entities exist only while a player is within 112 blocks and the chunk is loaded.
        // Otherwise they are discarded every tick.
        if (zichtbaar && sl.hasChunkAt(BlockPos.containing(pos))) {
            toon(sl, st, pos);
        } else {
            verberg();
            if (aanval != null) {
                // Niemand in de buurt: overvallers opruimen en de aanval als
                // gewonnen tellen.
                ruimAanvallersOp(sl, false);
                // Cleared only after the cleanup, which reads the static aanval. A raid won this
                // way pays no reward.
                aanval = null;
                st.aanvalGewonnen(sl.getRandom());
            }
        }
    }

    /**
     * Horizontal circle of radius r plus a vertical window of 48 blocks; spectators are ignored. A
     * player 30 blocks east and 10 up counts as within 40.
     */
    private static boolean spelerBinnen(ServerLevel sl, Vec3 pos, double r) {
        for (ServerPlayer p : sl.players()) {
            double dx = p.getX() - pos.x, dz = p.getZ() - pos.z;
            if (!p.isSpectator() && dx * dx + dz * dz < r * r
                    && Math.abs(p.getY() - pos.y) < 48) return true;
        }
        return false;
    }

    /** Overvallen mag onderweg; niet in een stad of binnen 24 blokken van een stop. */
    static boolean magAanval(KaravaanStaat st, Vec3 pos) {
        Gebieden.Gebied g = Gebieden.op(pos.x, pos.y, pos.z);
        if (g != null && g.stad()) return false;
        for (KaravaanRoute.Stop s : st.route().stops()) {
            Vec3 p = st.route().punten().get(s.index());
            // Passing p.y as the y coordinate makes this a horizontal distance check only.
            if (p.distanceToSqr(pos.x, p.y, pos.z) < 24.0 * 24.0) return false;
        }
        return true;
    }

    // --- entiteiten -----------------------------------------------------------

    private static void toon(ServerLevel sl, KaravaanStaat st, Vec3 pos) {
        Vec3 dir = st.route().richting(st.s(), st.richting());
        // Yaw from the direction vector. (0,0,1) gives 0°, and (1,0,0) gives atan2(-1,0) = -90°.
        float doelYaw = (float) Math.toDegrees(Math.atan2(-dir.x, dir.z));
        double doelY = vloer(sl, pos);

        // Recreated when the entity is gone or sits in another level.
        if (slak == null || slak.isRemoved() || slak.level() != sl) {
            slak = MomentenRegistry.KARAVAAN.get().create(sl, EntitySpawnReason.EVENT);
            // If creation fails, nothing is shown this tick. The code below needs a non-null slak.
            if (slak == null) return;
            // A new snail starts exactly on the floor, with no damping from an old height.
            vloerY = doelY;
            slak.snapTo(pos.x, doelY, pos.z, doelYaw, 0.0f);
            sl.addFreshEntity(slak);
        }
        if (guh == null || guh.isRemoved() || guh.level() != sl) {
            guh = MomentenRegistry.HANDELAAR.get().create(sl, EntitySpawnReason.EVENT);
            // If the trader cannot be created, the snail drives alone.
            if (guh != null) {
                guh.kleed();
                guh.snapTo(pos.x, doelY + 1.0, pos.z, doelYaw, 0.0f);
                sl.addFreshEntity(guh);
            }
        }
        // Mounts again every tick whenever the trader is off the snail.
        if (guh != null && guh.getVehicle() != slak) {
            guh.startRiding(slak, true, false);
        }

        // De bodemhoogte gedempt volgen (hooguit 0.15 per tick), zodat de slak
        // niet schokt bij elke oneffenheid.
        vloerY = Double.isNaN(vloerY) ? doelY : vloerY + Mth.clamp(doelY - vloerY, -0.15, 0.15);
        // Turns at most 4° per tick. The height damping above moves 0.15 per tick, so a 2-block
        // step (64 → 66) takes 14 ticks.
        float yaw = Mth.approachDegrees(slak.getYRot(), doelYaw, 4.0f);
        slak.setPos(pos.x, vloerY, pos.z);
        slak.setYRot(yaw);
        slak.zet(st.fase() == KaravaanStaat.Fase.RIJDEN, st.fase() == KaravaanStaat.Fase.AANVAL);
    }

    private static void verberg() {
        if (guh != null) { guh.discard(); guh = null; }
        if (slak != null) { slak.discard(); slak = null; }
        // NaN so the next toon() snaps to the floor instead of easing from a stale height.
        vloerY = Double.NaN;
    }

    /**
     * Waar de karavaan staat: de bodemhoogte onder dit punt. Zoekt tot vijf
     * blokken boven en onder het punt de eerste plek om op te staan, eerst
     * omhoog; vindt hij niets, dan blijft de hoogte van het punt zelf.
     */
    static double vloer(ServerLevel sl, Vec3 pos) {
        BlockPos basis = BlockPos.containing(pos);
        // Checks the base first, then +1, -1, +2, -2 and so on up to ±5. It returns the
        // whole-block y of the first standable spot.
        for (int d = 0; d <= 5; d++) {
            for (int s : new int[]{1, -1}) {
                BlockPos b = basis.above(s * d);
                if (staanOp(sl, b)) return b.getY();
                // Offsets +0 and -0 are the same block, so the base is checked only once.
                if (d == 0) break; // op de basis geen verschil
            }
        }
        // Fallback keeps the unrounded route height.
        return pos.y;
    }

    /** Kun je op deze blokpositie staan: solide onder je, lucht waar je staat en erboven, geen vloeistof. */
    private static boolean staanOp(ServerLevel sl, BlockPos b) {
        BlockState onder = sl.getBlockState(b.below());
        return !onder.getCollisionShape(sl, b.below()).isEmpty()
                && sl.getBlockState(b).getCollisionShape(sl, b).isEmpty()
                && sl.getFluidState(b).isEmpty()
                && sl.getBlockState(b.above()).getCollisionShape(sl, b.above()).isEmpty();
    }

    /** Klik op de karavaan: winkel open, of tijdens een aanval eerst om hulp vragen. */
    static void klik(ServerPlayer p) {
        // The shop stays closed while a raid runs.
        if (aanval != null) {
            p.sendSystemMessage(regel("vadsrijk.momenten.karavaan.help_eerst"));
            return;
        }
        // Refreshed here too, so a click after the day boundary but before the next tick still
        // sees the new stock.
        winkel(p.level().getGameTime());
        Winkels.open(p, WINKEL);
    }

    // --- winkel ---------------------------------------------------------------

    /** Zorg dat de voorraad klopt met de huidige rotatie-dag. */
    private static void winkel(long gameTime) {
        long r = gameTime / ROTATIE;
        if (r != rotatie) {
            rotatie = r;
            Winkels.registreerExtra(maakWinkel(r));
        }
    }

    /** Voorraad voor een rotatie-dag: vaste waar plus wat nieuws om de dag. */
    static Winkels.Winkel maakWinkel(long rotatie) {
        // The seed depends only on the rotation, so a given day always has the same stock.
        // Rotation 2 gives seed 2·7919+31 = 15869.
        RandomSource rnd = RandomSource.create(rotatie * 7919L + 31L);
        List<Winkels.Waar> w = new ArrayList<>();
        // Vaste waar.
        w.add(item("regenboogdrankje", 250,
                () -> new ItemStack(MomentenRegistry.REGENBOOGDRANKJE.get())));
        w.add(item("herrolknabbel", 450,
                () -> new ItemStack(EcoSpul.HERROLKNABBEL.get())));
        // Wat nieuws: twee kledingstukken en een sierstuk of verbetersteentje,
        // per rotatie-dag anders.
        List<GuhClothes> kleren = new ArrayList<>(Cosmetica.KLEDING);
        for (int i = 0; i < 2 && !kleren.isEmpty(); i++) {
            // Removing the pick prevents the same piece twice. There are fewer than two pieces if
            // the list is shorter.
            GuhClothes c = kleren.remove(rnd.nextInt(kleren.size()));
            w.add(new Winkels.Waar(c.id(), Winkels.Soort.POST, 250, () -> Cosmetica.kledingItem(c), ""));
        }
        // The boolean is always drawn, even when DECO is empty, which then falls back to the
        // steentje. Reordering these draws changes each day's stock.
        if (rnd.nextBoolean() && !EcoSpul.DECO.isEmpty()) {
            DeferredBlock<DecoBlock> b = EcoSpul.DECO.get(rnd.nextInt(EcoSpul.DECO.size()));
            w.add(new Winkels.Waar(b.getId().getPath(), Winkels.Soort.POST, 600, () -> new ItemStack(b.get()), ""));
        } else {
            w.add(item("verbetersteentje", 40,
                    () -> new ItemStack(EcoSpul.VERBETERSTEENTJE.get())));
        }
        return new Winkels.Winkel(WINKEL, false, List.copyOf(w));
    }

    private static Winkels.Waar item(String id, long prijs, Supplier<ItemStack> s) {
        return new Winkels.Waar(id, Winkels.Soort.ITEM, prijs, s, "");
    }

    // --- overvallen -----------------------------------------------------------

    /** Begin een overval: vier tot acht aanvallers rond de stoet. */
    static void startAanval(ServerLevel sl, Vec3 pos) {
        RandomSource r = sl.getRandom();
        // Region and strength depend only on x: west of -60 means forest raiders at levels 6–9,
        // otherwise meadow raiders at levels 2–5.
        boolean woud = pos.x < -60; // ten westen van x = -60 ligt het woud
        List<DeferredHolder<EntityType<?>, ? extends EntityType<? extends VadsrijkMob>>> soorten =
                woud ? List.of(WezensRegistry.HOEDJESBOL, WezensRegistry.SPORENPUFFER, WezensRegistry.MOSGEEST)
                     : List.of(WezensRegistry.KLODDER, WezensRegistry.STUITERKLODDER, WezensRegistry.BUBBELKLODDER);
        int minLvl = woud ? 6 : 2;
        int maxLvl = woud ? 9 : 5;
        // Uses a 3D distance, unlike spelerBinnen.
        int spelers = 0;
        for (ServerPlayer p : sl.players()) {
            if (!p.isSpectator() && p.distanceToSqr(pos) < 40.0 * 40.0) spelers++;
        }
        // 3 + nearby players + 0..2, clamped to 4..8. No players with a roll of 0 gives 4; four
        // players with a roll of 2 gives 9, clamped to 8.
        int n = Mth.clamp(3 + spelers + r.nextInt(3), 4, 8);

        Aanval a = new Aanval(woud);
        aanval = a;
        double y0 = vloer(sl, pos); // bodemhoogte rond de stoet, eentje voor allemaal
        for (int i = 0; i < n; i++) {
            // Each raider gets its own slice of the circle, offset by up to 0.6 of a slice. With
            // n=4 each lands in the first 54° of its 90°.
            double hoek = (i + r.nextDouble() * 0.6) / n * Math.PI * 2.0;
            // Spawned 7 to 11 blocks from the caravan.
            double d = 7.0 + r.nextDouble() * 4.0;
            Vec3 plek = new Vec3(pos.x + Math.cos(hoek) * d, y0, pos.z + Math.sin(hoek) * d);
            // Spots in unloaded chunks are skipped, which makes totaal smaller than n.
            if (!sl.hasChunkAt(BlockPos.containing(plek))) continue;
            VadsrijkMob m = soorten.get(r.nextInt(soorten.size())).get().create(sl, EntitySpawnReason.EVENT);
            if (m == null) continue;
            // Op de bodem van deze plek zelf, niet die van de stoet.
            double y = vloer(sl, plek);
            // Faces the raider toward the caravan.
            m.snapTo(plek.x, y, plek.z, (float) Math.toDegrees(Math.atan2(plek.x - pos.x, pos.z - plek.z)), 0.0f);
            // Inclusive range: nextInt(max-min+1) can reach maxLvl.
            m.stelIn(minLvl + r.nextInt(maxLvl - minLvl + 1), null, false, EnumSet.noneOf(Affix.class));
            m.addTag(TAG);
            a.levend.add(m.getUUID());
            a.alle.add(m.getUUID()); // blijft staan, ook als hij verslagen is
            sl.addFreshEntity(m);
            sl.sendParticles(ParticleTypes.POOF, plek.x, y + 0.5, plek.z, 8, 0.3, 0.3, 0.3, 0.02);
        }
        a.totaal = a.alle.size();
        // Nothing spawned: the raid counts as won at once, with no announcement and no reward.
        if (a.totaal == 0) { aanval = null; staat(r).aanvalGewonnen(r); return; }

        zeg(sl, pos, 64, woud ? "vadsrijk.momenten.karavaan.aanval.woud"
                              : "vadsrijk.momenten.karavaan.aanval.weide");
        sl.playSound(null, BlockPos.containing(pos), ModSounds.GUH_HURT.get(), SoundSource.NEUTRAL, 1.2f, 1.4f);
        sl.playSound(null, BlockPos.containing(pos), SoundEvents.BELL_BLOCK, SoundSource.NEUTRAL, 1.5f, 1.2f);
    }

    /** Een overvaller is neergehaald: onthoud wie hielp en tel hem af. */
    static void verslagen(Haken.Verslagen v) {
        Aanval a = aanval;
        // remove() fails for unknown or already counted mobs, so each raider is counted once and
        // other kills are ignored.
        if (a == null || !a.levend.remove(v.mob().getUUID())) return;
        a.verslagen++;
        // Every helper gets +1 for this raider.
        for (ServerPlayer p : v.helpers()) a.geholpen.merge(p.getUUID(), 1, Integer::sum);
    }

    /** Verdwenen overvallers afvoeren en de rest naar de stoet sturen. */
    private static void tickAanval(ServerLevel sl) {
        Aanval a = aanval;
        if (a == null) return;
        // Without a visible snail, the route position stands in. staat(...) makes the static staat
        // non-null first.
        Vec3 kar = slak != null ? slak.position() : staat(sl.getRandom()).route().op(staat.s());

        // Vanished or exploded raiders leave without raising verslagen, which lowers the reward
        // share.
        a.levend.removeIf(id -> {
            Entity e = sl.getEntity(id);
            return e == null || e.isRemoved()
                    || (e instanceof VadsrijkMob m && m.geplofd());
        });
        if (a.levend.isEmpty()) { einde(sl, kar); return; }

        // Overvallers zonder doelwit lopen elke 40 ticks naar de stoet.
        if (sl.getGameTime() % 40 == 0) {
            for (UUID id : a.levend) {
                if (sl.getEntity(id) instanceof VadsrijkMob m && m.getTarget() == null
                        && m.distanceToSqr(kar) > 9.0) {
                    m.getNavigation().moveTo(kar.x, kar.y, kar.z, 1.0);
                }
            }
        }
    }

    /** Alle overvallers weg: de stoet mag door, de helpers worden beloond. */
    private static void einde(ServerLevel sl, Vec3 kar) {
        Aanval a = aanval;
        // Cleared before the state and the rewards are updated, so no second end can start from
        // this raid.
        aanval = null;
        RandomSource r = sl.getRandom();
        staat(r).aanvalGewonnen(r);
        if (a == null) return;
        beloon(sl, a, kar);
    }

    /** De overval is opgegeven: de overvallers verdwijnen; wie al hielp wordt beloond. */
    static void geefOp(ServerLevel sl) {
        Aanval a = aanval;
        if (a == null) return;
        Vec3 kar = slak != null ? slak.position() : staat(sl.getRandom()).route().op(staat.s());
        // Must run before aanval is cleared, because it reads the static.
        ruimAanvallersOp(sl, true);
        aanval = null;
        // With no kills there is nothing to share, so only the give-up line is said.
        if (a.verslagen > 0) beloon(sl, a, kar);
        else zeg(sl, kar, 64, "vadsrijk.momenten.karavaan.opgegeven");
    }

    /** Verwijder de overvallers die nog staan. */
    private static void ruimAanvallersOp(ServerLevel sl, boolean poef) {
        Aanval a = aanval;
        if (a == null) return;
        for (UUID id : a.levend) {
            Entity e = sl.getEntity(id);
            if (e != null) {
                if (poef) sl.sendParticles(ParticleTypes.POOF, e.getX(), e.getY() + 0.5, e.getZ(), 10, 0.3, 0.3, 0.3, 0.03);
                e.discard();
            }
        }
        a.levend.clear();
    }

    private static void beloon(ServerLevel sl, Aanval a, Vec3 kar) {
        Map<UUID, KaravaanBeloning.Beloning> uit =
                KaravaanBeloning.verdeel(a.geholpen, a.totaal, a.verslagen, sl.getRandom());
        boolean iemand = false;
        for (var e : uit.entrySet()) {
            // Helpers who are offline or in another level get nothing.
            if (!(sl.getEntity(e.getKey()) instanceof ServerPlayer p)) continue;
            // Alleen spelers binnen 96 blokken van de stoet.
            if (p.distanceToSqr(kar) > 96.0 * 96.0) continue;
            iemand = true;
            geef(p, e.getValue());
        }
        if (iemand) {
            sl.playSound(null, BlockPos.containing(kar), ModSounds.GUH_HAPPY.get(), SoundSource.NEUTRAL, 1.2f, 1.1f);
            sl.sendParticles(ParticleTypes.HEART, kar.x, kar.y + 2.2, kar.z, 8, 0.6, 0.3, 0.6, 0.02);
        } else {
            // Niemand in de buurt om te belonen.
            zeg(sl, kar, 64, "vadsrijk.momenten.karavaan.opgegeven");
        }
    }

    static void geef(ServerPlayer p, KaravaanBeloning.Beloning b) {
        Spelers.geefMunten(p, b.munten());
        // Een van drie dankregels.
        int n = p.getRandom().nextInt(3);
        p.sendSystemMessage(regel("vadsrijk.momenten.karavaan.dank." + n, p.getDisplayName()));
        p.sendSystemMessage(Component.translatable("vadsrijk.momenten.karavaan.beloning",
                Spelers.munten(b.munten())).withStyle(ChatFormatting.GOLD));
        if (b.zeldzaam() != null) {
            ItemStack s = zeldzaam(b.zeldzaam());
            if (!s.isEmpty()) {
                // Geven, of bewaren als dat niet lukt.
                EcoUtil.geefOfBewaar(p, s.copy());
                p.sendSystemMessage(Component.translatable("vadsrijk.momenten.karavaan.zeldzaam",
                        s.getHoverName()).withStyle(ChatFormatting.LIGHT_PURPLE));
            }
        }
        // Bijhouden voor de titel van de karavaan.
        CompoundTag d = Spelers.data(p).extra("momenten");
        // Per-player counter kept in the "momenten" data. Each reward counts as one help, whatever
        // its size.
        int keer = d.getIntOr("karavaan_geholpen", 0) + 1;
        d.putInt("karavaan_geholpen", keer);
        Spelers.opgeslagen(p);
        if (keer >= TITEL_NA
                && Cosmetica.geefTitel(p, TITEL)) {
            p.sendSystemMessage(Component.translatable("vadsrijk.momenten.karavaan.titel")
                    .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));
        }
    }

    static ItemStack zeldzaam(String id) {
        // Ids must match KaravaanBeloning.ZELDZAAM. An unknown id yields EMPTY, which geef()
        // skips; "verbetersteentjes" gives three.
        return switch (id) {
            case "regenboogdrankje" -> new ItemStack(MomentenRegistry.REGENBOOGDRANKJE.get());
            case "herrolknabbel" -> new ItemStack(EcoSpul.HERROLKNABBEL.get());
            case "verbetersteentjes" -> new ItemStack(EcoSpul.VERBETERSTEENTJE.get(), 3);
            default -> ItemStack.EMPTY;
        };
    }

    /** Is dit wezen een overvaller van de lopende aanval? */
    static boolean hoortBij(Entity e) {
        Aanval a = aanval;
        // alle is never cleared, so killed raiders still count while this raid runs. Without a
        // raid the answer is false.
        return a != null && a.alle.contains(e.getUUID());
    }

    // --- tekst ----------------------------------------------------------------

    /** Een regel "de handelaar zegt: ...". */
    static Component regel(String key, Object... args) {
        return Component.translatable("vadsrijk.momenten.karavaan.zegt",
                Component.translatable("vadsrijk.momenten.karavaan.handelaar"),
                Component.translatable(key, args)).withStyle(ChatFormatting.LIGHT_PURPLE);
    }

    private static void zeg(ServerLevel sl, Vec3 pos, double r, String key) {
        Component c = regel(key);
        for (ServerPlayer p : sl.players()) if (p.distanceToSqr(pos) < r * r) p.sendSystemMessage(c);
    }

    // --- beheer ---------------------------------------------------------------

    /** Zet de karavaan op het routepunt het dichtst bij de speler. */
    static void hier(ServerPlayer p) {
        KaravaanStaat st = staat(p.getRandom());
        // The running raid is dropped without reward before the caravan moves.
        if (aanval != null && p.level() instanceof ServerLevel sl) { ruimAanvallersOp(sl, false); aanval = null; }
        st.zet(st.route().dichtstbij(p.getX(), p.getZ()), st.richting());
        // Discarded so the next visible tick spawns it fresh at the new spot.
        verberg();
    }

    /** Laat de karavaan nu overvallen worden. */
    static boolean aanvalNu(ServerPlayer p) {
        if (!(p.level() instanceof ServerLevel sl)) return false;
        if (!Vadsrijk.in(p) || aanval != null) return false;
        KaravaanStaat st = staat(sl.getRandom());
        st.zet(st.s(), st.richting());
        st.aanvalNu();
        st.forceerAanval();
        return true;
    }

    /** Statusregel: fase, positie, stop, timers en de lopende aanval. */
    static String info() {
        KaravaanStaat st = staat;
        if (st == null) return "karavaan: nog niet gestart";
        Vec3 p = st.route().op(st.s());
        // aanvalPauze is in ticks; dividing by 20 gives seconds.
        return String.format("karavaan: %s s=%.0f/%.0f richting=%d pos=(%.0f %.0f %.0f) stop=%s timer=%d aanvalPauze=%ds aanval=%s",
                st.fase(), st.s(), st.route().lengte(), st.richting(),
                p.x, p.y, p.z, st.stop(), st.timer(), st.aanvalPauze() / 20,
                aanval == null ? "-" : aanval.verslagen + "/" + aanval.totaal);
    }
}
