package nl.qualero.guhs.feature.vadsrijk.voltooiing;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.dungeon.DungeonRij;
import nl.qualero.guhs.feature.vadsrijk.indeling.GrauweNevel;
import nl.qualero.guhs.feature.vadsrijk.karakter.Karakters;
import nl.qualero.guhs.feature.vadsrijk.kern.Gevecht;
import nl.qualero.guhs.feature.vadsrijk.kern.Kampvuren;
import nl.qualero.guhs.feature.vadsrijk.kern.SpelerData;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.Arenas;
import nl.qualero.guhs.feature.vadsrijk.kern.scene.RijkScenes;
import nl.qualero.guhs.feature.vadsrijk.npc.Escortes;
import nl.qualero.guhs.feature.vadsrijk.npc.Verhaal;
import nl.qualero.guhs.feature.vadsrijk.zonepoort.ZonePoort;

/**
 * Kampvuurreizen. Klikken op een vrij kampvuur opent een gids met alle
 * aangestoken vuren in vrije zones; kiezen zet de speler naast het gekozen
 * vuur neer en maakt daar zijn checkpoint.
 */
public final class KampvuurReizen {
    private KampvuurReizen() {}

    public static final String K = "vadsrijk.voltooiing.reis.";

    /** Ticks tussen twee reizen, zodat je niet van het ene naar het andere zapt. */
    public static final int WACHT = 60;
    /** Zo lang (ticks) blijft een geopende gids geldig. */
    static final long GELDIG = 2400L;
    /** Zo dicht bij het vuur moet je staan om te kiezen. */
    static final double BIJ = 8.0;
    /** Toast-waarde voor een vrijgekomen reiszone. */
    public static final int TOAST_VRIJ = -1;

    /** Testmodus; TEST_ZONES vervangt dan de echte zones. */
    public static boolean TEST = false;
    @Nullable
    static List<Voltooiing.ZoneBoek> TEST_ZONES = null;

    /** Een reisbestemming: een vrij vuur met zone, naam en plek. */
    public record Vuur(String id, int zone, Voltooiing.ZoneBoek boek, String naamKey, String naamArg, BlockPos plek) {}

    private record Open(BlockPos vuur, long tijd) {}
    /**
     * Per player: the fire the guide was opened at and the tick it opened. vergeet clears this map
     * and LAATST.
     */
    private static final Map<UUID, Open> OPEN = new ConcurrentHashMap<>();
    private static final Map<UUID, Long> LAATST = new ConcurrentHashMap<>();

    static List<Voltooiing.ZoneBoek> zones() {
        return TEST_ZONES != null ? TEST_ZONES : Voltooiing.zones();
    }

    /** Hoofdstuknummer van een zone; het paradijs krijgt PARADIJS. */
    public static int zoneNr(Voltooiing.ZoneBoek z) {
        String id = z.id();
        // Test ids carry TEST_PREFIX, so "kampreistest_zone03" numbers as 3.
        if (TEST_ZONES != null && id.startsWith(TEST_PREFIX)) id = id.substring(TEST_PREFIX.length());
        // Any other id that nr cannot read gives 0, and lijst, bij, vrij and meldVrij all skip
        // zone 0.
        return id.equals("zone_piep") ? PARADIJS : BoekIndeling.nr(id);
    }
    public static final int PARADIJS = 99;

    /** De kampvuren met een plek in deze zone. */
    static List<Voltooiing.Ding> vuren(Voltooiing.ZoneBoek z) {
        List<Voltooiing.Ding> l = new ArrayList<>();
        for (Voltooiing.Categorie c : Voltooiing.categorieen(z)) {
            if (!c.id().equals("kampvuur")) continue;
            for (Voltooiing.Ding d : c.dingen()) if (d.plek() != null) l.add(d);
        }
        return l;
    }

    /** Een zone is vrij als zijn telling vol is; het paradijs als het open en zichtbaar is. */
    public static boolean vrij(ServerPlayer p, Voltooiing.ZoneBoek z) {
        if (zoneNr(z) <= 0 || vuren(z).isEmpty()) return false;
        if (zoneNr(z) == PARADIJS) return GrauweNevel.paradijsOpen && Voltooiing.zichtbaar(p, z);
        Voltooiing.Telling t = Voltooiing.tel(p, z);
        // totaal() > 0 keeps a zone with nothing to count from passing as full.
        return t.totaal() > 0 && t.vol();
    }

    /** Alle vrije vuren die de speler nu bereikt. */
    public static List<Vuur> lijst(ServerPlayer p) {
        List<Vuur> l = new ArrayList<>();
        for (Voltooiing.ZoneBoek z : zones()) {
            int n = zoneNr(z);
            if (n <= 0) continue;
            // Een gesloten zone sluit ook zijn reisgids; het paradijs valt
            // buiten de zonepoorten.
            if (n != PARADIJS && ZonePoort.dicht(p, n)) continue;
            if (!vrij(p, z)) continue;
            for (Voltooiing.Ding d : vuren(z)) {
                if (!Voltooiing.vuurAan(p, d.plek())) continue;
                l.add(new Vuur(d.id(), n, z, d.naamKey(), d.naamArg(), d.plek()));
            }
        }
        return l;
    }

    /** Het dichtstbijzijnde vuur binnen ruim vijf blokken van dit blok. */
    @Nullable
    public static Vuur bij(BlockPos pos) {
        Vuur beste = null;
        // 27 is 3²+3²+3², about 5.2 blocks. This finds fires in every zone, lit or not, and
        // callers check vrij and vuurAan themselves.
        double best = 27.01;
        for (Voltooiing.ZoneBoek z : zones()) {
            int n = zoneNr(z);
            if (n <= 0) continue;
            for (Voltooiing.Ding d : vuren(z)) {
                double a = d.plek().distSqr(pos);
                if (a < best) { best = a; beste = new Vuur(d.id(), n, z, d.naamKey(), d.naamArg(), d.plek()); }
            }
        }
        return beste;
    }

    // ---------- Openen ----------

    /** Waarom je nú niet kunt reizen, als reden voor de gids. */
    @Nullable
    public static String weiger(ServerPlayer p) {
        if (Gevecht.in(p)) return "gevecht";
        if (p.isPassenger()) return "rijden";
        if (DungeonRij.dungeonVan(p.getUUID()) != null || DungeonRij.inRaid(p)) return "kerker";
        if (Vadsrijk.in(p) && Arenas.op(p.getX(), p.getY(), p.getZ()) != null) return "arena";
        for (Escortes.Escorte e : Escortes.alle())
            if (!e.aangekomen() && Escortes.hoort(p, e)) return "escorte";
        if (RijkScenes.bezig(p) || Verhaal.bezig(p) || Karakters.bezig(p)) return "scene";
        Long t = LAATST.get(p.getUUID());
        long nu = p.level().getGameTime();
        // If game time is earlier than the last trip, the cooldown is skipped. WACHT is 60 ticks,
        // 3 seconds at 20 ticks per second.
        if (t != null && nu - t < WACHT && nu >= t) return "wacht";
        return null;
    }

    /** Klikken op een vrij vuur opent de gids. Shift-klik doet niets. */
    static void klik(ServerPlayer p, BlockPos pos) {
        if (p.isShiftKeyDown()) return;
        Vuur hier = bij(pos);
        if (hier == null || !vrij(p, hier.boek())) return;
        List<Vuur> l = lijst(p);
        // Alleen openen als er een andere bestemming is dan dit vuur.
        if (l.stream().noneMatch(v -> !v.id().equals(hier.id()))) return;
        open(p, hier, l, null);
    }

    static void open(ServerPlayer p, Vuur hier, List<Vuur> l, @Nullable String melding) {
        // kies accepts choices for GELDIG ticks after this: 2400 ticks is 2 minutes.
        OPEN.put(p.getUUID(), new Open(hier.plek(), p.level().getGameTime()));
        VoltooiingPayloads.stuur(p, new VoltooiingPayloads.Reis(schermData(hier, l, melding)));
    }

    /** Gegevens voor het reisscherm, per zone gegroepeerd. */
    static CompoundTag schermData(Vuur hier, List<Vuur> l, @Nullable String melding) {
        CompoundTag uit = new CompoundTag();
        uit.putString("hier", hier.id());
        uit.putString("hn", hier.naamKey());
        uit.putString("hna", hier.naamArg());
        ListTag zl = new ListTag();
        CompoundTag zt = null; ListTag vl = null; int zone = -1;
        for (Vuur v : l) {
            // Grouping needs fires of one zone to be next to each other, as lijst adds them zone
            // by zone. A zone that came up again later would get a second group.
            if (v.zone() != zone) {
                zone = v.zone();
                zt = new CompoundTag();
                zt.putString("naam", v.boek().naamKey());
                vl = new ListTag();
                zt.put("v", vl);
                zl.add(zt);
            }
            CompoundTag vt = new CompoundTag();
            vt.putString("id", v.id());
            vt.putString("n", v.naamKey());
            vt.putString("na", v.naamArg());
            vl.add(vt);
        }
        uit.put("zones", zl);
        // This is sent as a translation key, e.g. "vadsrijk.voltooiing.reis.weiger.wacht".
        if (melding != null) uit.putString("melding", K + "weiger." + melding);
        return uit;
    }

    /** Verwerkt een keuze; lukt de reis niet, dan opent de gids opnieuw met de reden. */
    static void opKies(ServerPlayer p, String id) {
        Open o = OPEN.get(p.getUUID());
        String r = kies(p, id);
        // null means the trip happened. "dicht" means there is no valid guide to reopen.
        if (r == null || r.equals("dicht") || o == null) return;
        Vuur hier = bij(o.vuur());
        if (hier != null) open(p, hier, lijst(p), r);
    }

    /** Reist naar de gekozen bestemming. Geeft de reden als de reis niet
     *  doorgaat, anders null. */
    @Nullable
    public static String kies(ServerPlayer p, String id) {
        Open o = OPEN.get(p.getUUID());
        long nu = p.level().getGameTime();
        // A guide with a start tick in the future is also treated as closed.
        if (o == null || nu - o.tijd() > GELDIG || nu < o.tijd()
                || (!TEST && !Vadsrijk.in(p))
                || !(p.level() instanceof ServerLevel sl)) return "dicht";
        // BIJ is measured from the centre of the fire the guide opened at, so squared 8 * 8 = 64.
        if (p.distanceToSqr(Vec3.atCenterOf(o.vuur())) > BIJ * BIJ) return "ver";
        Vuur hier = bij(o.vuur());
        // Checked again, because the zone or fire may have changed since the guide opened.
        if (hier == null || !vrij(p, hier.boek()) || !Voltooiing.vuurAan(p, hier.plek())) return "niet_vrij";
        String w = weiger(p); if (w != null) return w;
        Vuur doel = null;
        for (Vuur v : lijst(p)) if (v.id().equals(id)) doel = v;
        if (doel == null) return "onbekend";
        // Naar het vuur waar je staat reis je niet.
        if (doel.id().equals(hier.id())) return "hier";
        // No fire found at the destination, or no standable spot next to it, both give
        // "geen_plek".
        BlockPos vuur = Kampvuren.zoekVuur(sl, doel.plek());
        BlockPos plek = vuur == null ? null : veiligePlek(sl, vuur);
        if (plek == null) return "geen_plek";
        reis(p, sl, vuur, plek, doel);
        return null;
    }

    // ---------- Reizen ----------

    private static void reis(ServerPlayer p, ServerLevel sl, BlockPos vuur, BlockPos plek, Vuur doel) {
        // Removing the open guide stops it from being used for a second trip. LAATST starts the
        // cooldown that weiger checks.
        OPEN.remove(p.getUUID());
        LAATST.put(p.getUUID(), sl.getGameTime());
        Vec3 van = p.position();
        sl.sendParticles(ParticleTypes.CHERRY_LEAVES, van.x, van.y + 1, van.z, 30, 0.5, 0.8, 0.5, 0.02);
        sl.sendParticles(ParticleTypes.FLAME, van.x, van.y + 0.6, van.z, 12, 0.3, 0.5, 0.3, 0.01);
        sl.playSound(null, BlockPos.containing(van), SoundEvents.FIRECHARGE_USE, SoundSource.PLAYERS, 0.6f, 1.5f);
        // Kijk na aankomst naar het vuur.
        double dx = vuur.getX() - plek.getX(), dz = vuur.getZ() - plek.getZ();
        // atan2 measures from +X, while yaw 0 faces +Z. For a fire 2 blocks toward +Z, atan2 gives
        // 90°, so yaw is 0.
        float yaw = (float) (Mth.atan2(dz, dx) * Mth.RAD_TO_DEG) - 90;
        p.teleportTo(sl, plek.getX() + 0.5, plek.getY(), plek.getZ() + 0.5, Set.of(), yaw, 10, true);
        // Clears fall distance built up before the teleport so it does not count on arrival.
        p.fallDistance = 0;
        sl.sendParticles(ParticleTypes.CHERRY_LEAVES, plek.getX() + 0.5, plek.getY() + 1, plek.getZ() + 0.5, 40, 0.6, 0.8, 0.6, 0.02);
        sl.sendParticles(ParticleTypes.HEART, vuur.getX() + 0.5, vuur.getY() + 1.4, vuur.getZ() + 0.5, 3, 0.4, 0.2, 0.4, 0.0);
        sl.playSound(null, plek, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 1, 1.3f);
        // De aankomstplek wordt ook het checkpoint.
        SpelerData d = Spelers.data(p); d.checkpoint = plek; Spelers.sync(p);
        p.sendOverlayMessage(Component.translatable(K + "onderweg", Component.translatable(doel.naamKey(), naamArgs(doel.naamArg()))).withStyle(ChatFormatting.GOLD));
        VoltooiingPayloads.stuur(p, new VoltooiingPayloads.ReisKlaar(14));
    }

    /** Vertaalargumenten voor een naam: "key" of "key#tekst". */
    static Object[] naamArgs(String arg) {
        // "" gives no arguments. "a#b" gives translatable a and the literal text b. "a" gives
        // translatable a.
        if (arg.isEmpty()) return new Object[0];
        int h = arg.indexOf('#');
        if (h >= 0) return new Object[]{Component.translatable(arg.substring(0, h)), arg.substring(h + 1)};
        return new Object[]{Component.translatable(arg)};
    }

    /** Waarop je veilig kunt staan, vlak naast het vuur: niet ín het vuur,
     *  geen kampvuur onder je voeten, niet op cactus of magma. Voet en hoofd
     *  vrij, vloer vast en ongevaarlijk. */
    @Nullable
    public static BlockPos veiligePlek(ServerLevel sl, BlockPos vuur) {
        // Order is priority: two blocks out on the axes, then diagonals, then adjacent, then the
        // outer corners and edges. The same level is tried first, then one up, then one down, at
        // most 72 checks.
        int[][] ring = {{0, 2}, {0, -2}, {2, 0}, {-2, 0}, {1, 1}, {-1, 1}, {1, -1}, {-1, -1}, {0, 1}, {0, -1}, {1, 0},
                {-1, 0}, {2, 2}, {-2, 2}, {2, -2}, {-2, -2}, {1, 2}, {-1, 2}, {1, -2}, {-1, -2}, {2, 1}, {2, -1},
                {-2, 1}, {-2, -1}};
        for (int dy : new int[]{0, 1, -1}) {
            for (int[] r : ring) {
                BlockPos b = vuur.offset(r[0], dy, r[1]);
                if (staanbaar(sl, b)) return b.immutable();
            }
        }
        return null;
    }

    static boolean staanbaar(ServerLevel sl, BlockPos b) {
        BlockState voet = sl.getBlockState(b);
        BlockState hoofd = sl.getBlockState(b.above());
        BlockState vloer = sl.getBlockState(b.below());
        // Feet and head must have no collision shape, each checked at its own position.
        if (!voet.getCollisionShape(sl, b).isEmpty() || !hoofd.getCollisionShape(sl, b.above()).isEmpty()) return false;
        if (!voet.getFluidState().isEmpty() || !hoofd.getFluidState().isEmpty()) return false;
        // These blocks have no collision box but still harm or trap the player.
        if (voet.is(BlockTags.FIRE) || voet.getBlock() instanceof CampfireBlock
                || voet.is(Blocks.SWEET_BERRY_BUSH) || voet.is(Blocks.POWDER_SNOW) || voet.is(Blocks.COBWEB)) return false;
        // The floor must be solid and not hazardous. Fluid in it, such as a waterlogged block,
        // also rules it out.
        return !vloer.getCollisionShape(sl, b.below()).isEmpty()
                && !(vloer.getBlock() instanceof CampfireBlock) && !vloer.is(Blocks.MAGMA_BLOCK)
                && !vloer.is(BlockTags.FIRE) && !vloer.is(Blocks.CACTUS) && vloer.getFluidState().isEmpty();
    }

    /** Meldt eenmalig dat de reizen van deze zone vrij zijn. */
    static void meldVrij(ServerPlayer p, Voltooiing.ZoneBoek z) {
        // Paradise and unnumbered zones are never announced.
        if (zoneNr(z) <= 0 || zoneNr(z) == PARADIJS || vuren(z).isEmpty()) return;
        CompoundTag m = Voltooiing.map(p, "reis");
        // One flag per zone id in the "reis" map makes this a one-time message. The player is
        // saved after the flag is set.
        if (m.getBooleanOr(z.id(), false)) return;
        m.putBoolean(z.id(), true);
        p.sendSystemMessage(Component.translatable(K + "vrij.chat", Component.translatable(z.naamKey())).withStyle(ChatFormatting.GOLD));
        VoltooiingPayloads.stuur(p, new VoltooiingPayloads.Toast(z.naamKey(), TOAST_VRIJ));
        Spelers.opgeslagen(p);
    }

    /** Is deze zone al eens aangemeld? */
    static boolean gemeld(ServerPlayer p, String zone) {
        return Voltooiing.map(p, "reis").getBooleanOr(zone, false);
    }

    static final String TEST_PREFIX = "kampreistest_";

    static void vergeet(UUID id) {
        OPEN.remove(id); LAATST.remove(id);
    }

    /** Test: doe alsof de speler dit vuur aan heeft geklikt. */
    static void openVoorTest(ServerPlayer p, BlockPos vuur) {
        // Only records the open guide. No screen data is sent.
        OPEN.put(p.getUUID(), new Open(vuur, p.level().getGameTime()));
    }
}
