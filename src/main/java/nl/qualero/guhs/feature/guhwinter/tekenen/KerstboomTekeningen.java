package nl.qualero.guhs.feature.guhwinter.tekenen;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

import nl.qualero.guhs.feature.guhwinter.Guhwinter;
import nl.qualero.guhs.world.ModDimensions;

/**
 * De tekeningen aan de kerstboom.
 *
 * <p>Tekenen mag alleen zolang de kerstboom open is. Aan de boom hangen hoogstens
 * {@link #KAARTJES_MAX} {@link BoomKaartje kaartjes}; zijn er meer tekeningen dan kaartjes,
 * dan schuiven de kaartjes regelmatig door naar de volgende tekeningen.</p>
 */
public final class KerstboomTekeningen {
    /** Of rechtsklikken op de boom de editor opent. */
    public static volatile boolean boomKlik = true;

    /** Kaartjes die tegelijk aan de boom hangen. */
    public static int KAARTJES_MAX = 20;
    /** Standaardpositie van de kaartjes ten opzichte van de boom. */
    public static double KANT = 2.95;
    public static double HOOGTE_VAN = 2.08;
    /**
     * Step sizes are in blocks: rows go up by RIJ_STAP and columns spread sideways by KOLOM_STAP.
     */
    public static double RIJ_STAP = 0.8;
    public static double KOLOM_STAP = 0.8;
    public static int KOLOMMEN = 5;
    /** Aantal rijen aan de westkant; de rest verdeelt zich over noord en zuid. */
    public static int WEST_RIJEN = 2;
    /** Om de zoveel ticks schuiven de kaartjes door. */
    private static final int WISSEL_TICKS = 600;
    /** Om de zoveel ticks worden de kaartjes bijgewerkt. */
    private static final int KIJK_TICKS = 40;
    /** Alleen als er een speler binnen deze afstand van de boom is hangen er kaartjes. */
    private static final int BIJ = 48;

    /**
     * Entry i is the card hanging at plek(i). This list is static and shared by the whole server.
     */
    private static final List<BoomKaartje> KAARTJES = new ArrayList<>();
    private static int ronde;
    private static long tik;

    private KerstboomTekeningen() {
    }

    /** Opent de kerstboom-editor voor deze speler. Geweigerd zolang de kerstboom dicht is. */
    public static void open(ServerPlayer speler) {
        if (!Guhwinter.kerstboomOpen(speler.level().getServer())) {
            speler.sendOverlayMessage(Tekeningen.melding("guhwinter.tekenen.kerstboom.dicht"));
            return;
        }
        Tekeningen.openEditor(speler, Doel.KERSTBOOM, TekeningenData.get(speler.level().getServer()).kerstboomVan(speler.getUUID()));
    }

    /** Alle ingeleverde kerstboomtekeningen. */
    public static List<Tekening> alle(MinecraftServer server) {
        return TekeningenData.get(server).kerstboomTekeningen();
    }

    static void init() {
        Doel.KERSTBOOM.magOpslaan((speler, bestaande) -> Guhwinter.kerstboomOpen(speler.level().getServer())
                ? null
                : "guhwinter.tekenen.kerstboom.dicht");
        Doel.KERSTBOOM.opOpslaan((speler, t) -> speler.sendSystemMessage(Tekeningen.melding(t.versie() > 1
                ? "guhwinter.tekenen.kerstboom.bijgewerkt"
                : "guhwinter.tekenen.kerstboom.opgehangen")));
    }

    // ---- de boom zelf ----

    /** Rechtsklikken met de hoofdhand op de boom in de Guhmension opent de editor. */
    static void klik(PlayerInteractEvent.RightClickBlock e) {
        // With boomKlik off, clicks on the tree fall through to normal block handling.
        if (!boomKlik || e.getLevel().isClientSide()) return;
        if (e.getHand() != InteractionHand.MAIN_HAND) return;
        if (!(e.getEntity() instanceof ServerPlayer sp)) return;
        if (e.getLevel().dimension() != ModDimensions.GUHMENSION) return;
        BlockPos boom = TekenPlek.kerstboom(sp.level().getServer());
        if (boom == null || !isBoom(boom, e.getPos(), e.getLevel().getBlockState(e.getPos()))) return;
        open(sp);
        // Cancelling keeps the clicked leaf or log from also running its own use action.
        e.setCancellationResult(InteractionResult.SUCCESS);
        e.setCanceled(true);
    }

    /**
     * Of dit blok bij de boom hoort: binnen 3 blokken opzij en van 1 onder tot 10 boven het
     * anker, en een blad, een stam of een blok met "kerst" in de naam.
     */
    static boolean isBoom(BlockPos anker, BlockPos pos, BlockState state) {
        int dx = Math.abs(pos.getX() - anker.getX());
        int dz = Math.abs(pos.getZ() - anker.getZ());
        int dy = pos.getY() - anker.getY();
        // Only a box of 7 by 7 blocks counts, from one below to ten above the anchor.
        if (dx > 3 || dz > 3 || dy < -1 || dy > 10) return false;
        return state.is(BlockTags.LEAVES) || state.is(BlockTags.LOGS) || state.typeHolder().getRegisteredName().contains("kerst");
    }

    // ---- de kaartjes ----

    static void tick(MinecraftServer server) {
        // Work happens only once every KIJK_TICKS (40) calls.
        if (++tik % KIJK_TICKS != 0) return;
        ServerLevel level = server.getLevel(ModDimensions.GUHMENSION);
        BlockPos boom = level == null ? null : TekenPlek.kerstboom(server);
        // Verwijderde kaartjes achteraan worden vergeten; de rest houdt zijn plek.
        while (!KAARTJES.isEmpty() && KAARTJES.get(KAARTJES.size() - 1).isRemoved()) KAARTJES.remove(KAARTJES.size() - 1);
        // If the dimension, tree, event, loaded chunk or a nearby player is missing, every card is
        // discarded.
        if (level == null || boom == null || !Guhwinter.bezig(server)
                || !level.isLoaded(boom) || !iemandBij(level, boom)) {
            weg();
            return;
        }
        List<Tekening> alle = alle(server);
        int n = Math.min(KAARTJES_MAX, alle.size());
        while (KAARTJES.size() > n) KAARTJES.remove(KAARTJES.size() - 1).discard();
        if (n == 0) return;
        // Checks only happen at multiples of 40, and 600 is one too, so this holds once per 600
        // ticks. The rotation only moves on when drawings outnumber cards.
        if (tik % WISSEL_TICKS < KIJK_TICKS && alle.size() > n) ronde++;
        for (int i = 0; i < n; i++) {
            BoomKaartje k = i < KAARTJES.size() ? KAARTJES.get(i) : null;
            // A card that is missing, removed or in another level is replaced by a new one at its spot.
            if (k == null || k.isRemoved() || k.level() != level) {
                k = TekenenFeature.BOOMKAARTJE.get().create(level, EntitySpawnReason.EVENT);
                // If creation fails, this pass stops here and the remaining spots are tried again
                // 40 ticks later.
                if (k == null) return; // kon niet gemaakt worden
                double[] plek = plek(i);
                // The +0.5 measures the offsets from the centre of the anchor block.
                k.snapTo(boom.getX() + 0.5 + plek[0], boom.getY() + plek[1], boom.getZ() + 0.5 + plek[2], (float) plek[3], 0f);
                level.addFreshEntity(k);
                if (i < KAARTJES.size()) KAARTJES.set(i, k);
                else KAARTJES.add(k);
            }
            // With 25 drawings, 20 cards and ronde 1, card i shows drawing (20+i) % 25, so cards
            // 0-4 show 20-24 and cards 5-19 show 0-14.
            k.zetTekening(alle.get((ronde * n + i) % alle.size()).id());
        }
    }

    /**
     * Waar kaartje {@code i} hangt: {dx, hoogte, dz, draaiing}. Eerst de westkant
     * ({@link #WEST_RIJEN} rijen), daarna afwisselend noord en zuid.
     */
    public static double[] plek(int i) {
        // With the defaults, indices 0-9 are the west side: two rows of five.
        int west = WEST_RIJEN * KOLOMMEN;
        char kant;
        int kolom;
        int rij;
        if (i < west) {
            kant = 'W';
            kolom = i % KOLOMMEN;
            rij = i / KOLOMMEN;
        } else {
            // After the west side, even j goes north and odd j goes south. So i=10 is north column
            // 0, i=11 is south column 0, and i=12 is north column 1.
            int j = i - west;
            kant = j % 2 == 0 ? 'N' : 'Z';
            kolom = (j / 2) % KOLOMMEN;
            rij = (j / 2) / KOLOMMEN;
        }
        // 0, dan +1, -1, +2, -2 — naar beide kanten.
        double zij = (kolom == 0 ? 0 : ((kolom + 1) / 2) * (kolom % 2 == 1 ? 1 : -1)) * KOLOM_STAP;
        // Row 1 hangs at 2.08 + 0.8 = 2.88 above the anchor. Column 4 is offset -2 × 0.8 = -1.6
        // sideways.
        double y = HOOGTE_VAN + rij * RIJ_STAP;
        return switch (kant) {
            case 'W' -> new double[]{-KANT, y, zij, -90};
            case 'N' -> new double[]{zij, y, -KANT, 0};
            default -> new double[]{zij, y, KANT, 180};
        };
    }

    private static boolean iemandBij(ServerLevel level, BlockPos boom) {
        // The block distance has to be strictly below 48, and only players in this level count.
        for (ServerPlayer p : level.players()) if (p.blockPosition().closerThan(boom, BIJ)) return true;
        return false;
    }

    static void weg() {
        for (BoomKaartje k : KAARTJES) k.discard();
        KAARTJES.clear();
    }

    @Nullable
    static BlockPos anker(MinecraftServer server) {
        return TekenPlek.kerstboom(server);
    }
}
