package nl.qualero.guhs.feature.vadsrijk.puzzels;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.npc.NpcDef;
import nl.qualero.guhs.feature.vadsrijk.npc.Npcs;
import nl.qualero.guhs.feature.vadsrijk.verbind.Verbind;
import nl.qualero.guhs.feature.vadsrijk.wereld.WereldPlekken;
import nl.qualero.guhs.feature.vadsrijk.zone2.wereld.Z2WereldPlekken;
import nl.qualero.guhs.feature.vadsrijk.zone3.wereld.Z3WereldPlekken;
import nl.qualero.guhs.feature.vadsrijk.zone4.wereld.Z4WereldPlekken;

/**
 * @brief Bouwt een puzzelruimte in de wereld — en onthoudt waar die stond.
 *
 * Deze klasse zoekt bij het anker een droge plek, perst de ruimte passend in
 * het terrein en legt vloer / blokken / mechanismen / deur / trappen aan.
 *
 * Welke puzzel waar stond bewaart [PuzzelData]. Zolang de opgeslagen
 * vingerafdruk klopt en de puzzel actief is, wordt er NIET herplaatst. Is de
 * puzzel-bouw zelf gewijzigd (andere maat/blokken), dan wordt oud netjes
 * gewist en op een nieuwe plek neergezet.
 */
public final class PuzzelStempel {

    /** Zoekstraal (blokken) rond het anker. */
    static final int ZOEK = 24;
    /** Max toegestane hoogteverschil (blokken) binnen de puzzel-voetafdruk. */
    static final int MAX_VERSCHIL = 2;
    /** Sentinel: geen droge plek gevonden. */
    static final int GEEN = Integer.MIN_VALUE;

    /** Trede-blok per zone voor de aansluit-trap. */
    private static final Map<Integer, String> TRAP = Map.of(
            1, "minecraft:mossy_stone_brick_stairs",
            2, "minecraft:polished_diorite_stairs",
            3, "minecraft:spruce_stairs");

    private PuzzelStempel() {
    }

    /** @brief Houdt de plekken van de puzzels vers: gewijzigde definitie of geen actieve puzzel? herplaats. */
    static void tick(MinecraftServer server, ServerLevel rijk) {
        if (rijk.players().isEmpty()) return; // niemand in de buurt
        PuzzelData data = PuzzelData.get(server);
        for (PuzzelDef d : Puzzels.defs()) {
            BlockPos anker = d.anker().punt();
            if (anker == null) continue;
            PuzzelData.Plek pl = data.plek(d.id());
            // Herplaats alleen als de puzzel-bouw zelf veranderde, of als er nog geen actieve puzzel is.
            if (pl != null && pl.vingerafdruk() == vingerafdruk(d) && Puzzels.inst(d.id()) != null) continue;
            // Alleen als een speler binnen 72 blokken van het anker is.
            boolean dichtbij = false;
            // Compares squared distances, so no square root is needed; 72 * 72 = 5184 is the limit
            // on distSqr.
            for (ServerPlayer p : rijk.players()) if (p.blockPosition().distSqr(anker) < 72.0 * 72.0) { dichtbij = true; break; }
            if (!dichtbij) continue;
            // Pas herplaatsen als de omgeving GELADEN is.
            if (!geladen(rijk, anker, ZOEK + Math.max(d.breed(), d.diep()) + 10)) continue;
            // Reached only when the stored place is missing, the fingerprint differs or no
            // instance is active, a player is within 72 blocks and the search area is loaded.
            plaats(rijk, d, false);
        }
    }

    /// Is de chunk-omgeving rond een kolom geladen (gecontroleerd op de vier hoekpunten)?
    static boolean geladen(ServerLevel l, BlockPos m, int r) {
        // Only the four corners of the square with half-side r are tested. For the radius passed
        // from tick (ZOEK + larger side + 10), that covers every column the search and the
        // footprint can reach.
        return l.isLoaded(m.offset(-r, 0, -r)) && l.isLoaded(m.offset(r, 0, r))
            && l.isLoaded(m.offset(-r, 0, r)) && l.isLoaded(m.offset(r, 0, -r));
    }

    /** Vingerafdruk van alles wat de PUZZEL-BOUW bepaalt (anker + maat + blokken), zodat een aanpassing te herkennen is. */
    public static int vingerafdruk(PuzzelDef d) {
        // Covers the anchor point as well, so moving the anchor also counts as a changed build.
        // The list hashes depend on element order, so reordering blokken or elementen also
        // triggers a re-placement.
        return Objects.hash(d.anker().punt(), d.breed(), d.diep(), d.hoogte(), d.blokken(), d.elementen(), d.deur(), d.vloer());
    }

    /**
     * @brief Plaatst de puzzel op een passende plek nabij het anker en legt 'm vast.
     *
     * Zonder {@code opnieuw} wordt een opgeslagen plek met dezelfde vingerafdruk hergebruikt; een verouderde (gewijzigde puzzel-bouw) wordt netjes gewist. Mét {@code opnieuw} wordt een bestaande ruimte eerst gewist.
     *
     * @return waar de puzzel nu staat, of null als het anker geen punt heeft.
     */
    @Nullable
    public static BlockPos plaats(ServerLevel l, PuzzelDef d, boolean opnieuw) {
        BlockPos anker = d.anker().punt();
        if (anker == null) return null;         // anker zonder bekend punt: niets te plaatsen
        PuzzelData data = PuzzelData.get(l.getServer());
        PuzzelData.Plek oud = data.plek(d.id());
        BlockPos origin = null;
        if (oud != null) {
            boolean zelfde = oud.vingerafdruk() == vingerafdruk(d);
            // A re-placement with opnieuw, or a changed fingerprint, always wipes the old room
            // using the old Plek dimensions, not the new definition's.
            if (zelfde && !opnieuw) origin = oud.origin(); // al ergens staan: niet verschuiven
            else wis(l, oud);                              // verouderd (nieuwe bouw) of handmatig herplaatsen: opruimen
        }
        if (origin == null) origin = zoek(l, d, anker);
        // The world is stamped before the place is recorded and the puzzle activated, so activeer
        // and herstel see the finished blocks.
        stempel(l, d, origin);
        data.zet(d.id(), new PuzzelData.Plek(origin, d.breed(), d.diep(), d.hoogte(), vingerafdruk(d)));
        Puzzels.Inst in = Puzzels.activeer(d, l, origin, false);
        Puzzels.herstel(in);
        return origin;
    }

    /** Wis de volledige oude ruimte (voetafdruk, volle hoogte) terug naar lucht. */
    static void wis(ServerLevel l, PuzzelData.Plek p) {
        BlockState lucht = Blocks.AIR.defaultBlockState();
        // Clears y 0 to hoogte-1 only; the floor at y-1 and the fill below it stay.
        for (int x = 0; x < p.breed(); x++)
            for (int z = 0; z < p.diep(); z++)
                for (int y = 0; y < p.hoogte(); y++)
                    l.setBlock(p.origin().offset(x, y, z), lucht, Block.UPDATE_CLIENTS);
    }

    /** Hoogste vaste grond in kolom (x,z) rond {@code ref}, met twee droge vrije blokken erboven. {@link #GEEN} als geen veilige grond. */
    static int grond(ServerLevel l, int x, int z, int ref) {
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        // Scans 21 levels, from ref+8 down to ref-12. For ref = 64 that is y 72 down to 52, and
        // the result is the first free block above the ground.
        for (int y = ref + 8; y >= ref - 12; y--) {
            m.set(x, y - 1, z); BlockState onder = l.getBlockState(m);
            if (!vast(l, m, onder)) continue;            // nog lucht/blad: lager zoeken
            // vast also accepts fluids, so the first water or lava surface met ends the scan
            // without a result.
            if (!onder.getFluidState().isEmpty()) return GEEN; // vloeistof als ondergrond: geen bouwplek
            m.set(x, y, z); BlockState midden = l.getBlockState(m);
            m.set(x, y + 1, z); BlockState boven = l.getBlockState(m);
            if (vrij(midden) && vrij(boven) && midden.getFluidState().isEmpty()) return y;
            // The first solid block found decides the result: without two dry free blocks above
            // it, no lower ground is tried.
            return GEEN;
        }
        return GEEN;
    }

    /** Vaste vloer (geen lucht, geen blad, met botsvorm) of een vloeistof. */
    static boolean vast(ServerLevel l, BlockPos p, BlockState s) {
        return (!s.isAir() && !s.is(BlockTags.LEAVES) && !s.getCollisionShape(l, p).isEmpty()) || !s.getFluidState().isEmpty();
    }

    /** Ruimte die de bouw mag opeisen (lucht, blad of droog vervangbaar blok). */
    static boolean vrij(BlockState s) {
        return s.isAir() || s.is(BlockTags.LEAVES) || (s.canBeReplaced() && s.getFluidState().isEmpty());
    }

    /** @brief Beste droge plek voor de voetafdruk: zoekt in schillen om het anker naar een plek met de laagste score. */
    static BlockPos zoek(ServerLevel l, PuzzelDef d, BlockPos anker) {
        int w = d.breed(), dp = d.diep();
        BlockPos beste = null;
        double besteScore = Double.MAX_VALUE;
        // Shells of step 2: r = 0, 2, ..., 24 gives 13 shells. For r = 2, the eight offsets with
        // max(|dx|,|dz|) = 2 from {-2, 0, 2} are tried.
        for (int r = 0; r <= ZOEK; r += 2) {
            for (int dx = -r; dx <= r; dx += 2) {
                for (int dz = -r; dz <= r; dz += 2) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue; // alleen de schil
                    // Centres the footprint on anchor+dx. With w = 5 it spans anchor+dx-2 to
                    // anchor+dx+2.
                    int cx = anker.getX() + dx - w / 2;
                    int cz = anker.getZ() + dz - dp / 2;
                    int lo = Integer.MAX_VALUE, hi = Integer.MIN_VALUE;
                    boolean ok = true;
                    // Sized for the border ring too, but only interior heights are stored, so n
                    // never exceeds w*dp.
                    int[] alle = new int[(w + 2) * (dp + 2)];
                    int n = 0;
                    for (int x = -1; ok && x <= w; x++)
                        for (int z = -1; ok && z <= dp; z++) {
                            int g = grond(l, cx + x, cz + z, anker.getY());
                            boolean rand = x < 0 || z < 0 || x >= w || z >= dp;
                            // A missing ground on the border is tolerated; a single interior
                            // column without ground rejects the candidate.
                            if (g == GEEN) { ok = rand; continue; } // alleen de rand mag zonder veilige grond zijn
                            if (rand) continue;                     // rand telt niet mee voor de hoogte
                            lo = Math.min(lo, g); hi = Math.max(hi, g); alle[n++] = g;
                        }
                    // Headroom is checked from the lowest interior ground lo, not from the median
                    // chosen below.
                    if (!ok || n == 0 || hi - lo > MAX_VERSCHIL || !boxVrij(l, cx, cz, w, dp, lo, d.hoogte())) continue;
                    if (raaktBeschermd(l, cx, cz, w, dp, lo, d.hoogte())) continue; // op/naast een kampvuur of NPC
                    Arrays.sort(alle, 0, n);      // middelste = redelijke vloer
                    // Median interior height. Heights {64,64,65,66} give alle[2] = 65.
                    int y = alle[n / 2];
                    // Each block of height spread costs 40, the distance costs 1 per block, and
                    // the height offset from the anchor costs 2 per block. Spread 1, dx = 2, y =
                    // anchor+1 gives 40+2+2 = 44.
                    double score = (hi - lo) * 40.0 + Math.sqrt(dx * dx + dz * dz) + Math.abs(y - anker.getY()) * 2.0;
                    if (score < besteScore) { besteScore = score; beste = new BlockPos(cx, y, cz); }
                }
            }
            // A score under 40 needs zero spread, so only a flat candidate stops the search early.
            if (beste != null && besteScore < 40) break; // goede, nabije plek: niet verder zoeken
        }
        if (beste != null) return beste;
        // Niets gevonden: centreer op het anker, op de grond daar of anders op ankerhoogte.
        int g2 = grond(l, anker.getX(), anker.getZ(), anker.getY());
        // Fallback: the footprint here is neither flat nor checked for headroom or protected
        // places.
        return new BlockPos(anker.getX() - w / 2, g2 == GEEN ? anker.getY() : g2, anker.getZ() - dp / 2);
    }

    /** @brief Beschermde kampvuur-plekken — lazy, uit de gedeclareerde plaatsen. */
    @Nullable
    private static List<BlockPos> beschermd;
    static final int BESCHERM_RAND = 2; // blokken vrij rond beschermde plekken

    /** Beschermde plekken: alle kampvuren plus de huidige NPC-plekken. */
    static List<BlockPos> beschermd() {
        // Campfire lists are fixed and cached once; NPC places are added fresh on every call.
        if (beschermd == null) {
            List<BlockPos> lijst = new ArrayList<>();
            lijst.addAll(WereldPlekken.KAMPVUREN);
            lijst.addAll(Z2WereldPlekken.KAMPVUREN);
            lijst.addAll(Z3WereldPlekken.KAMPVUREN);
            lijst.addAll(Z4WereldPlekken.KAMPVUREN);
            beschermd = List.copyOf(lijst);
        }
        List<BlockPos> uit = new ArrayList<>(beschermd);
        for (NpcDef d : Npcs.alle()) uit.add(d.plek());
        return uit;
    }

    /** @brief Raakt de voetafdruk (met rand) een kampvuur of NPC-plek? Verwerpt de plek tijdens het zoeken. */
    static boolean raaktBeschermd(ServerLevel l, int x0, int z0, int w, int dp, int y0, int h) {
        int r = BESCHERM_RAND;
        for (BlockPos b : beschermd()) {
            // Protected positions count within BESCHERM_RAND horizontally and from 4 below the
            // floor up to hoogte+2 above it.
            if (b.getX() >= x0 - r && b.getX() < x0 + w + r
             && b.getZ() >= z0 - r && b.getZ() < z0 + dp + r
             && b.getY() >= y0 - 4 && b.getY() <= y0 + h + r) return true;
        }
        // Ook elk kampvuur dat nu in de wereld staat.
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        // Reads (w+4)*(dp+4)*(h+3) blocks per candidate. A 5x5x4 room costs 567 reads.
        for (int x = -r; x < w + r; x++) for (int z = -r; z < dp + r; z++) for (int y = -3; y < h; y++) {
            m.set(x0 + x, y0 + y, z0 + z);
            if (l.getBlockState(m).getBlock() instanceof CampfireBlock) return true;
        }
        return false;
    }

    /** Voetafdruk vrij vanaf 3 blokken boven de vloer tot de volle hoogte. */
    static boolean boxVrij(ServerLevel l, int x0, int z0, int w, int dp, int y0, int h) {
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        for (int x = 0; x < w; x++)
            for (int z = 0; z < dp; z++)
                for (int y = 3; y < h; y++) {
                    m.set(x0 + x, y0 + y, z0 + z);
                    if (!vrij(l.getBlockState(m))) return false;
                }
        return true;
    }

    /** Perst gehele puzzel passend in terrein @ origin: lucht, vloer, mechanismes, deur, opvulling tot vaste grond. */
    public static void stempel(ServerLevel l, PuzzelDef d, BlockPos o) {
        BlockState vloer = blok(d.vloer()), vul = blok(d.vul());
        BlockState lucht = Blocks.AIR.defaultBlockState();
        // Optionele afwijkende vloer: lokaal (x,z) krijgt dit blok i.p.v. de standaard-vloer.
        Map<Long, BlockState> anders = new HashMap<>();
        // Keys ignore y, so later entries for the same (x,z) overwrite earlier ones.
        for (var c : d.vloerAnders()) anders.put(BlockPos.asLong(c.x(), 0, c.z()), blok(c.blok()));
        // No neighbour updates, so placed blocks do not react to each other while the room is
        // built.
        int flags = Block.UPDATE_CLIENTS; // alleen naar clients, geen buur-updates
        for (int x = 0; x < d.breed(); x++) {
            for (int z = 0; z < d.diep(); z++) {
                for (int y = 0; y < d.hoogte(); y++) l.setBlock(o.offset(x, y, z), lucht, flags);
                // The floor lies one block below the origin; the origin y is the first air layer.
                l.setBlock(o.offset(x, -1, z), anders.getOrDefault(BlockPos.asLong(x, 0, z), vloer), flags);
                // Opvulling: stop op ECHT vast, droog blok (anders hangt de plek 'in de lucht').
                for (int y = -2; y > -18; y--) {
                    BlockPos b = o.offset(x, y, z);
                    BlockState s = l.getBlockState(b);
                    if (vast(l, b, s) && s.getFluidState().isEmpty()) break;
                    l.setBlock(b, vul, flags);
                }
            }
        }
        // De rand rond de voetafdruk vrijmaken: planten en andere vervangbare blokken tot 3 hoog worden weggehaald.
        for (int x = -1; x <= d.breed(); x++)
            for (int z = -1; z <= d.diep(); z++) {
                if (x >= 0 && z >= 0 && x < d.breed() && z < d.diep()) continue; // niet binnen de voetafdruk
                for (int y = 0; y < 3; y++) {
                    BlockPos b = o.offset(x, y, z);
                    BlockState s = l.getBlockState(b);
                    // Also removes leaves, since vrij accepts them.
                    if (!s.isAir() && vrij(s)) l.setBlock(b, lucht, flags);
                }
            }
        // The order matters: custom blocks overwrite the air, mechanisms overwrite those, and the
        // door comes last.
        for (var b : d.blokken()) l.setBlock(o.offset(b.x(), b.y(), b.z()), blok(b.blok()), flags);
        // Mechanisms alone get UPDATE_ALL, so neighbours are notified of them.
        for (var e : d.elementen()) l.setBlock(o.offset(e.lokaal()), Puzzels.staat(e.blok(), e.stand(), false), Block.UPDATE_ALL);
        BlockState deur = Puzzels.staat("geheimdeur", 0, false);
        for (BlockPos b : d.deur()) l.setBlock(o.offset(b), deur, flags);
        // De ruimte aan de buitenwereld hangen: trappen naar het omliggende terrein, daarna het gebied verbinden.
        aansluiten(l, d, o);
        // The region spans the border ring and reaches down to the fill layer under the floor.
        Verbind.gebied(l, o.offset(-1, -2, -1), o.offset(d.breed(), d.hoogte(), d.diep()));
        // Wie onder de nieuwe vloer terechtkwam: terug naar vloerhoogte.
        for (ServerPlayer p : l.getEntitiesOfClass(ServerPlayer.class,
                new AABB(o.getX() - 1, o.getY() - 4, o.getZ() - 1, o.getX() + d.breed() + 1, o.getY() + d.hoogte(), o.getZ() + d.diep() + 1))) {
            // Lifts only players whose feet are below the origin, keeping their x and z.
            if (p.getY() < o.getY()) p.teleportTo(p.getX(), o.getY(), p.getZ());
        }
    }

    /**
     * @brief Verbindt de ruimte aan de buitenwereld: per kant een trap vanaf de
     * vrije wandplek die het dichtst bij het midden ligt.
     */
    static void aansluiten(ServerLevel l, PuzzelDef d, BlockPos o) {
        int w = d.breed(), dp = d.diep();
        // Plekken op vloerniveau die al bezet zijn door blokken, mechanieken of de deur.
        Set<Long> bezet = new HashSet<>();
        // All keys are flattened to y 0. A custom block at y 0 or 1 blocks a wall spot; a
        // mechanism only blocks one at y 0.
        for (var b : d.blokken()) if (b.y() == 0 || b.y() == 1) bezet.add(BlockPos.asLong(b.x(), 0, b.z()));
        for (var e : d.elementen()) if (e.y() == 0) bezet.add(BlockPos.asLong(e.x(), 0, e.z()));
        for (BlockPos b : d.deur()) bezet.add(BlockPos.asLong(b.getX(), 0, b.getZ()));
        // Local north is -z, as in the world.
        int[][] uit = {{0, -1}, {1, 0}, {0, 1}, {-1, 0}}; // noord/oost/zuid/west (lokaal)
        // Per kant één trap: de vrije wandplek het dichtst bij het midden.
        for (int kant = 0; kant < 4; kant++) {
            // North and south (even kant) run along the width; east and west run along the depth.
            int lengte = (kant % 2 == 0) ? w : dp;
            int beste = -1, besteAfstand = Integer.MAX_VALUE;
            for (int i = 0; i < lengte; i++) {
                int x = kant == 1 ? w - 1 : kant == 3 ? 0 : i;
                int z = kant == 0 ? 0 : kant == 2 ? dp - 1 : i;
                if (bezet.contains(BlockPos.asLong(x, 0, z))) continue;
                // Twice the distance to the middle, which avoids halves. With lengte 4, i = 1 and
                // i = 2 both score 1, and the strict < below keeps i = 1.
                int verschil = Math.abs(2 * i - (lengte - 1)); // dichterbij het midden eerst
                if (verschil < besteAfstand) { besteAfstand = verschil; beste = i; }
            }
            // A side with every wall spot taken gets no stair.
            if (beste < 0) continue;
            int x = kant == 1 ? w - 1 : kant == 3 ? 0 : beste, z = kant == 0 ? 0 : kant == 2 ? dp - 1 : beste;
            trap(l, d.zone(), o.offset(x, 0, z), uit[kant][0], uit[kant][1]);
        }
    }

    /**
     * @brief Legt vanaf {@code rand} naar buiten (max 8 blokken) een trap naar het terrein, met 3 blokken lucht erboven. Stopt zodra het terrein binnen 1 blok van de traphoogte ligt of er geen veilige grond is.
     */
    static void trap(ServerLevel l, int zone, BlockPos rand, int dx, int dz) {
        // dx takes precedence; only one of dx, dz is expected to be nonzero.
        Direction naarBuiten = dx > 0 ? Direction.EAST : dx < 0 ? Direction.WEST : dz > 0 ? Direction.SOUTH : Direction.NORTH;
        BlockState trede = blok(TRAP.getOrDefault(zone, "minecraft:mossy_stone_brick_stairs"));
        BlockState vul = Blocks.DIRT.defaultBlockState(), lucht = Blocks.AIR.defaultBlockState();
        int c = rand.getY(); // huidige traphoogte
        for (int i = 1; i <= 8; i++) {
            int x = rand.getX() + dx * i, z = rand.getZ() + dz * i;
            int g = grond(l, x, z, c);
            if (g == GEEN) return;
            if (Math.abs(g - c) <= 1) return;     // terrein sluit al aan: klaar
            if (g < c) {                          // terrein ligt lager → trap omlaag
                BlockPos t = new BlockPos(x, c - 1, z);
                l.setBlock(t, trede.trySetValue(StairBlock.FACING, naarBuiten.getOpposite()), Block.UPDATE_CLIENTS);
                for (int y = 0; y < 3; y++) l.setBlock(t.above(1 + y), lucht, Block.UPDATE_CLIENTS);
                // Fills from c-2 down to and including g-1. With c = 70 and g = 66, the step goes
                // at 69 and dirt at 68..65.
                for (int y = c - 2; y > g - 2; y--) l.setBlock(new BlockPos(x, y, z), vul, Block.UPDATE_CLIENTS);
                c--;
            } else {                              // terrein ligt hoger → trap omhoog
                BlockPos t = new BlockPos(x, c, z);
                // Going up, the step sits at the current height and faces outward; going down, it
                // sits one lower and faces inward.
                l.setBlock(t, trede.trySetValue(StairBlock.FACING, naarBuiten), Block.UPDATE_CLIENTS);
                for (int y = 1; y <= 3; y++) l.setBlock(t.above(y), lucht, Block.UPDATE_CLIENTS);
                c++;
            }
        }
    }

    /**
     * Parses "ns:name[k=v,...]". The property part assumes a closing ']' as the last character,
     * and a '[' at index 0 is not parsed.
     */
    static BlockState blok(String s){
        String naam=s, props="";
        int k=s.indexOf('[');
        if(k>0){naam=s.substring(0,k);props=s.substring(k+1,s.length()-1);}
        Block b=BuiltInRegistries.BLOCK.getValue(Identifier.parse(naam));
        // The block registry returns air for unknown ids, so air counts only when it is named
        // explicitly; everything else unknown becomes stone.
        if(b==null||(b==Blocks.AIR&&!naam.endsWith(":air")))b=Blocks.STONE;
        BlockState st=b.defaultBlockState();
        // Pairs without exactly one '=' are skipped.
        if(!props.isEmpty())for(String kv:props.split(",")){String[]p=kv.split("=");if(p.length==2)st=metWaarde(st,p[0].trim(),p[1].trim());}
        return st;}
    private static <T extends Comparable<T>> BlockState zet(BlockState s,Property<T>p,String waarde){
        // A value the property cannot parse leaves the state unchanged.
        return p.getValue(waarde).map(v->s.setValue(p,v)).orElse(s);}
    private static BlockState metWaarde(BlockState s,String naam,String waarde){
        Property<?>p=s.getBlock().getStateDefinition().getProperty(naam);
        // An unknown property name is ignored.
        return p==null?s:zet(s,p,waarde);}

    /** @brief Kijkplek net buiten de zuidkant, midden voor de puzzel. */
    public static Vec3 kijkPlek(BlockPos origin, PuzzelDef d){
        // z lies in the middle of the second block past the south edge. With diep = 6 that is
        // oz+7.5, leaving one block between the room and the viewpoint.
        return new Vec3(origin.getX()+d.breed()/2.0+0.5,origin.getY(),origin.getZ()+d.diep()+1.5);}
}
