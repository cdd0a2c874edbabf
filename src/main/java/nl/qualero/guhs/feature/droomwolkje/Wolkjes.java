package nl.qualero.guhs.feature.droomwolkje;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

import nl.qualero.guhs.storage.GuhSavedData;

/**
 * De droom-wolkjes: kleine, persoonlijke eilandjes in de droom.
 *
 * <p>Elk wolkje staat op een vast raster van {@value #RASTER} blokken, op hoogte {@value #Y}. Wie nog
 * geen eigen wolkje heeft, krijgt bij het eerste bezoek een vrij nummer toegewezen. Tot
 * {@value #HALF} blokken vanaf het midden hoort een plek bij dat wolkje; alleen de eigenaar en zijn
 * vrienden mogen er bouwen.
 *
 * <p>Een vers wolkje wordt bij de eerste aankomst opgebouwd, met een huisje en een steiger.
 */
public final class Wolkjes {

    private Wolkjes() {}

    // ---- het raster: hoe en waar de wolkjes staan ----

    /** Waar de wolkjes-regio begint, ver van de andere gebieden. */
    public static final int START = 1024;
    /** Afstand tussen twee wolkjes in, over en weer. */
    public static final int RASTER = 64;
    /** Een rij is zó breed — zoveel eilandjes naast elkaar, daarna schuift Z (zie {@link #nummerBij}). */
    public static final int KOLOMMEN = 32;
    /** Op deze hoogte hangt de wolk. */
    public static final int Y = 96;
    /** Zoveel blokken vanaf het midden hoort bij het wolkje. */
    public static final int HALF = 24;
    /** Onder deze hoogte hoort een plek bij geen wolkje. */
    public static final int ONDER = Y - 56;
    /** Boven deze hoogte hoort een plek bij geen wolkje. */
    public static final int BOVEN = Y + 104;

    /** Straal van de wolkplak. */
    static final int STRAAL = 12;

    /** De steiger, relatief aan het midden. */
    static final BlockPos STEIGER = new BlockPos(0, 1, 11);
    /** Waar je landt als je arriveert, relatief aan het midden. */
    static final BlockPos AANKOMST = new BlockPos(0, 1, 7);

    /**
     * Van wélke wolkjesnummer een blokpositie is — of niet in een wolkje zit.
     */
    public static int nummerBij(BlockPos pos) {
        // Both limits are inclusive, so y runs from 40 to 200 around the cloud at 96.
        if (pos.getY() < ONDER || pos.getY() > BOVEN) {
            return -1;
        }
        // Adding RASTER / 2 rounds to the nearest centre instead of flooring. For example, x =
        // START + 31 gives column 0, and x = START + 32 gives column 1.
        int kol = Math.floorDiv(pos.getX() - START + RASTER / 2, RASTER);
        int rij = Math.floorDiv(pos.getZ() - START + RASTER / 2, RASTER);
        // Rows have no upper limit. Positions west of or north of the region, or past the last
        // column, belong to no wolkje.
        if (kol < 0 || kol >= KOLOMMEN || rij < 0) {
            return -1;
        }
        // For example, column 3 and row 2 give number 67, whose centre is (1216, 96, 1152).
        int nummer = rij * KOLOMMEN + kol;
        BlockPos m = midden(nummer);
        // Centres are 64 apart but only 24 either side counts, so an 8-block strip between two
        // wolkjes belongs to neither. For example, x = START + 30 falls in column 0 but is 30 from
        // its centre, so it returns -1.
        return Math.abs(pos.getX() - m.getX()) <= HALF && Math.abs(pos.getZ() - m.getZ()) <= HALF
                ? nummer : -1;
    }

    /** Het midden van wolkje N, daar hangt de bovenkant van de wolk. */
    public static BlockPos midden(int nummer) {
        // This is the inverse of nummerBij. It expects a non-negative number, because % and / on a
        // negative number would not map back to the same column and row.
        return new BlockPos(START + (nummer % KOLOMMEN) * RASTER, Y,
                START + (nummer / KOLOMMEN) * RASTER);
    }

    /** Wereldpositie van een plek die relatief aan het midden staat. */
    static net.minecraft.world.phys.Vec3 wereld(int nummer, BlockPos rel) {
        // The result is the middle of the block horizontally, standing on its bottom face.
        return net.minecraft.world.phys.Vec3.atBottomCenterOf(midden(nummer).offset(rel));
    }

    // ---- wat er op zo'n plek mag gebeuren ----

    /** Stand van de wolkjes-regio: welke speler welk wolkje heeft, en met welke vrienden. */
    public static final class Stand extends SavedData {
        public static final SavedDataType<Stand> TYPE = GuhSavedData.tagType("dromen_wolkjes",
                Stand::new, Stand::load, Stand::save);

        final Map<UUID, Wolkje> wolkjes = new HashMap<>();
        final Map<Integer, UUID> eigenaars = new HashMap<>();
        int volgende;
        @Nullable BlockPos bus; // plek van de wolkbus, als die er staat

        private static Stand load(CompoundTag tag) {
            Stand s = new Stand();
            s.volgende = tag.getIntOr("Volgende", 0);
            CompoundTag w = tag.getCompoundOrEmpty("Wolkjes");
            for (String k : w.keySet()) {
                CompoundTag t = w.getCompoundOrEmpty(k);
                UUID id;
                try {
                    id = UUID.fromString(k);
                } catch (IllegalArgumentException e) {
                    // An entry whose key is not a valid UUID is dropped, together with its
                    // friends.
                    continue;
                }
                Wolkje wolkje = new Wolkje(t.getIntOr("Nummer", 0));
                wolkje.gebouwd = t.getBooleanOr("Gebouwd", false);
                for (net.minecraft.nbt.Tag v : t.getListOrEmpty("Vrienden")) {
                    v.asString().ifPresent(tekst -> {
                        try {
                            wolkje.vrienden.add(UUID.fromString(tekst));
                        } catch (IllegalArgumentException fout) {
                            // kapot id — overslaan
                        }
                    });
                }
                s.wolkjes.put(id, wolkje);
                s.eigenaars.put(wolkje.nummer, id);
                // The counter is raised past every loaded number, so maak never hands out a number
                // that is already stored, even if the saved "Volgende" lags behind.
                s.volgende = Math.max(s.volgende, wolkje.nummer + 1);
            }
            if (tag.contains("Bus")) {
                s.bus = BlockPos.of(tag.getLongOr("Bus", 0L));
            }
            return s;
        }

        private CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.putInt("Volgende", volgende);
            CompoundTag w = new CompoundTag();
            wolkjes.forEach((id, wolkje) -> {
                CompoundTag t = new CompoundTag();
                t.putInt("Nummer", wolkje.nummer);
                t.putBoolean("Gebouwd", wolkje.gebouwd);
                ListTag v = new ListTag();
                wolkje.vrienden.forEach(u -> v.add(StringTag.valueOf(u.toString())));
                t.put("Vrienden", v);
                w.put(id.toString(), t);
            });
            tag.put("Wolkjes", w);
            if (bus != null) {
                tag.putLong("Bus", bus.asLong());
            }
            return tag;
        }

        /** Wolkje van deze speler, als die er al een heeft. */
        @Nullable
        public Wolkje van(UUID eigenaar) {
            return wolkjes.get(eigenaar);
        }

        /** Geef deze speler een nieuw wolkje met het eerste vrije nummer, of zijn bestaande. */
        public Wolkje maak(UUID eigenaar) {
            Wolkje w = wolkjes.get(eigenaar);
            if (w == null) {
                // This skips numbers that already have an owner, so two players never share a
                // wolkje.
                while (eigenaars.containsKey(volgende)) {
                    volgende++;
                }
                w = new Wolkje(volgende++);
                wolkjes.put(eigenaar, w);
                eigenaars.put(w.nummer, eigenaar);
                // Without setDirty the new wolkje would not be written to the save.
                setDirty();
            }
            return w;
        }

        /** Eigenaar van het wolkje op deze plek, of null als het geen wolkje is. */
        @Nullable
        public UUID eigenaarVan(BlockPos pos) {
            int nummer = nummerBij(pos);
            return nummer < 0 ? null : eigenaars.get(nummer);
        }

        /** Mag deze speler hier blokken plaatsen of stukslaan? */
        public boolean mag(UUID speler, BlockPos pos) {
            UUID eigenaar = eigenaarVan(pos);
            if (eigenaar == null) {
                return false;
            }
            Wolkje w = wolkjes.get(eigenaar);
            // && binds tighter than ||, so the owner is always allowed and friends are checked
            // only for other players.
            return eigenaar.equals(speler) || w != null && w.vrienden.contains(speler);
        }

        /** Verwijder een wolkje uit de stand; de blokken blijven staan. */
        public void vergeet(UUID eigenaar) {
            Wolkje w = wolkjes.remove(eigenaar);
            if (w != null) {
                eigenaars.remove(w.nummer, eigenaar);
                setDirty();
            }
        }
    }

    /**
     * Each level gets its own Stand, created empty on first use.
     */
    public static Stand stand(net.minecraft.server.level.ServerLevel droom) {
        return droom.getDataStorage().computeIfAbsent(Stand.TYPE);
    }

    /** Mag deze speler op deze plek bouwen of slopen (eigenaar of vriend, alleen in de droom)? */
    static boolean magBouwen(net.minecraft.world.entity.player.Player p, BlockPos pos) {
        // Outside the dream level nobody may build here, not even the owner.
        if (p.level() instanceof net.minecraft.server.level.ServerLevel level
                && nl.qualero.guhs.feature.dromen.DromenFeature.isDroom(level)) {
            return stand(level).mag(p.getUUID(), pos);
        }
        return false;
    }

    /** Waar de speler staat, als het in een wolkje is: "wolkje:" gevolgd door de eigenaar. */
    @Nullable
    static String plek(net.minecraft.server.level.ServerPlayer p) {
        if (p.level() instanceof net.minecraft.server.level.ServerLevel level) {
            // The block under the feet decides the place, so standing on the cloud top counts.
            UUID eigenaar = stand(level).eigenaarVan(p.blockPosition().below());
            return eigenaar == null ? null : "wolkje:" + eigenaar;
        }
        return null;
    }

    /** Zoom terug naar het wolkje van de eigenaar. */
    static boolean terug(net.minecraft.server.level.ServerPlayer p, String plek) {
        // Only strings of the form made by plek are accepted: "wolkje:" followed by a UUID.
        if (!plek.startsWith("wolkje:") || !(p.level() instanceof net.minecraft.server.level.ServerLevel level)) {
            return false;
        }
        UUID eigenaar;
        try {
            eigenaar = UUID.fromString(plek.substring("wolkje:".length()));
        } catch (IllegalArgumentException e) {
            return false;
        }
        Wolkje w = stand(level).van(eigenaar);
        if (w == null) {
            return false;
        }
        level.sendParticles(net.minecraft.core.particles.ParticleTypes.BUBBLE, p.getX(), p.getY() + 1.0,
                p.getZ(), 40, 0.6, 0.8, 0.6, 0.1);
        level.playSound(null, p.blockPosition(), net.minecraft.sounds.SoundEvents.BUBBLE_COLUMN_BUBBLE_POP,
                net.minecraft.sounds.SoundSource.PLAYERS, 1.0f, 1.4f);
        zetOp(p, level, w);
        p.sendOverlayMessage(Component.translatable("gui.guhs.dromen.regels.bubbel")
                .withStyle(ChatFormatting.AQUA));
        return true;
    }

    // ---- het reizen zelf ----

    /** Mag deze speler een eigen wolkje hebben (de finale geklaard, of creatief)? */
    public static boolean magEenWolkje(ServerPlayer p) {
        return nl.qualero.guhs.feature.dromen.DroomVoortgang.finaleKlaar(p) || p.getAbilities().instabuild;
    }

    /** Zoef naar je eigen wolkje, als je er een mag hebben. */
    public static boolean naarEigen(ServerPlayer p) {
        if (!magEenWolkje(p)) {
            p.sendOverlayMessage(Component.translatable("gui.guhs.droomwolkje.nog_niet")
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
            return false;
        }
        return naar(p, p.getUUID());
    }

    /** Zoef naar het wolkje van deze eigenaar. Geen droom? Dan ga je er eerst via het plein heen. */
    public static boolean naar(ServerPlayer p, UUID eigenaar) {
        // This may move the player into the dream, so the level must be read afterwards.
        if (!nl.qualero.guhs.feature.dromen.DroomReis.inDroom(p)
                && !nl.qualero.guhs.feature.dromen.DroomReis.naarDroom(p, "plein")) {
            return false;
        }
        var level = p.level();
        Stand s = stand(level);
        // Only your own wolkje is created on demand. Visiting someone else's needs one that
        // already exists.
        Wolkje w = eigenaar.equals(p.getUUID()) ? s.maak(eigenaar) : s.van(eigenaar);
        if (w == null) {
            p.sendOverlayMessage(Component.translatable("gui.guhs.droomwolkje.geen_wolkje")
                    .withStyle(ChatFormatting.GRAY));
            return false;
        }
        // The wolkje is built before the teleport, so the player lands on blocks and not in the
        // air.
        zorg(level, s, w);
        // woef, in je zeepbel de lucht in
        level.sendParticles(net.minecraft.core.particles.ParticleTypes.BUBBLE_POP, p.getX(),
                p.getY() + 1.0, p.getZ(), 30, 0.6, 0.8, 0.6, 0.05);
        nl.qualero.guhs.feature.droomsfeer.DroomsfeerFeature.fade(p,
                nl.qualero.guhs.feature.droomsfeer.DroomsfeerFeature.Soort.ZWEEF, "wolkje");
        zetOp(p, level, w);
        level.playSound(null, p.blockPosition(), net.minecraft.sounds.SoundEvents.BUBBLE_POP,
                net.minecraft.sounds.SoundSource.PLAYERS, 1.0f, 1.1f);
        if (!eigenaar.equals(p.getUUID())) {
            p.sendOverlayMessage(Component.translatable("gui.guhs.droomwolkje.bezoeker")
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
        }
        return true;
    }

    private static void zetOp(ServerPlayer p, net.minecraft.server.level.ServerLevel level, Wolkje w) {
        var plek = wereld(w.nummer, AANKOMST);
        // Riding is stopped first so the mount does not stay behind or pull the player back.
        p.stopRiding();
        // A yaw of 180 faces north, from the landing spot at z + 7 toward the house at z - 3.
        p.teleportTo(level, plek.x, plek.y, plek.z, java.util.Set.of(), 180f, 0f, true);
        // Motion and fall distance are cleared so the trip cannot carry momentum or fall damage.
        p.setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
        p.resetFallDistance();
        // aankomsttijd onthouden
        p.getPersistentData().putLong("guhs_droomwolkje_aangekomen", level.getGameTime());
    }

    /** Bouw het wolkje bij eerste aankomst op. */
    static void zorg(net.minecraft.server.level.ServerLevel level, Stand s, Wolkje w) {
        // The gebouwd flag makes this build happen once per wolkje, also across restarts.
        if (!w.gebouwd) {
            bouwStart(level, midden(w.nummer));
            w.gebouwd = true;
            s.setDirty();
        }
    }

    /**
     * If the id is not registered, the given vanilla block is used instead.
     */
    private static BlockState blok(String id, net.minecraft.world.level.block.Block anders) {
        return net.minecraft.core.registries.BuiltInRegistries.BLOCK
                .getOptional(net.minecraft.resources.Identifier.parse(id))
                .orElse(anders)
                .defaultBlockState();
    }

    /** Bouwt een vers wolkje: de wolkplak, een huisje, bloemetjes en de steiger met een zeepbel. */
    static void bouwStart(net.minecraft.server.level.ServerLevel level, BlockPos m) {
        BlockState top = blok("guhs:pluiswolblok", net.minecraft.world.level.block.Blocks.PINK_WOOL);
        BlockState onder = blok("guhs:wolkenblok_roze", net.minecraft.world.level.block.Blocks.PINK_WOOL);
        BlockState wit = blok("guhs:wolkenblok_wit", net.minecraft.world.level.block.Blocks.WHITE_WOOL);
        BlockState muur = blok("guhs:wolkenblok_wit", net.minecraft.world.level.block.Blocks.WHITE_WOOL);
        BlockState raam = blok("guhs:zeepbelglas", net.minecraft.world.level.block.Blocks.GLASS);
        BlockState dak = blok("guhs:pluisdak", net.minecraft.world.level.block.Blocks.PINK_WOOL);
        BlockState vloer = blok("guhs:droomzandblok", net.minecraft.world.level.block.Blocks.WHITE_WOOL);
        BlockState nest = blok("guhs:guhnestje", net.minecraft.world.level.block.Blocks.HAY_BLOCK);
        BlockState lamp = blok("guhs:maanlampje_maan",
                net.minecraft.world.level.block.Blocks.LANTERN);
        BlockState bel = blok("guhs:zeepbel",
                net.minecraft.world.level.block.Blocks.LIGHT_BLUE_STAINED_GLASS);
        BlockState bloem = blok("guhs:maanbloemetje", net.minecraft.world.level.block.Blocks.ALLIUM);

        for (int dx = -STRAAL; dx <= STRAAL; dx++) {
            for (int dz = -STRAAL; dz <= STRAAL; dz++) {
                double d = Math.sqrt(dx * dx + dz * dz);
                // The extra 0.3 rounds the disc a little outward at radius 12.
                if (d > STRAAL + 0.3) {
                    continue;
                }
                // de plak is dik in het midden en dun aan de randen
                int diepte = 1 + (int) Math.round((1.0 - d / (STRAAL + 0.5)) * 6.0);
                for (int dy = -diepte; dy <= 0; dy++) {
                    // The cloud top is at dy 0, white is at the bottom layer and pink fills
                    // between. With depth 1 there is only top and white.
                    BlockState s = dy == 0 ? top : dy == -diepte ? wit : onder;
                    // Flag 18 is UPDATE_CLIENTS plus UPDATE_KNOWN_SHAPE: clients see the block,
                    // and neighbours are not reshaped.
                    level.setBlock(m.offset(dx, dy, dz), s, 18);
                }
            }
        }
        // een klein huisje met ramen, een nest en een lampje
        BlockPos h = m.offset(0, 0, -3);
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                level.setBlock(h.offset(dx, 0, dz), vloer, 18);
                boolean rand = Math.abs(dx) == 2 || Math.abs(dz) == 2;
                for (int dy = 1; dy <= 3; dy++) {
                    // Inner cells are set to air explicitly, which clears anything in the house
                    // interior.
                    BlockState s = net.minecraft.world.level.block.Blocks.AIR.defaultBlockState();
                    if (rand) {
                        boolean hoek = Math.abs(dx) == 2 && Math.abs(dz) == 2;
                        // Corners are solid wall. Other wall cells get a window in the middle
                        // layer.
                        s = hoek ? muur : dy == 2 ? raam : muur;
                        // The door is two blocks high in the south wall, facing the landing spot.
                        if (dz == 2 && dx == 0 && dy <= 2) {
                            s = net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(); // de deur
                        }
                    }
                    level.setBlock(h.offset(dx, dy, dz), s, 18);
                }
                level.setBlock(h.offset(dx, 4, dz), dak, 18);
            }
        }
        // de nok bovenop het dak
        level.setBlock(h.offset(0, 5, 0), dak, 18);
        level.setBlock(h.offset(-1, 1, -1), nest, 18);
        level.setBlock(h.offset(1, 1, -1), lamp, 18);

        // een paar maanbloemetjes op de wolk
        for (int[] b : new int[][]{ {-6, 3}, {6, 2}, {-4, 8}, {5, 7}, {-8, -2}, {8, -4} }) {
            level.setBlock(m.offset(b[0], 1, b[1]), bloem, 18);
        }

        // de steiger, met een zeepbel erboven
        BlockPos s = m.offset(STEIGER).below();
        for (net.minecraft.core.Direction d : net.minecraft.core.Direction.Plane.HORIZONTAL) {
            level.setBlock(s.relative(d), wit, 18);
        }
        level.setBlock(s, wit, 18);
        level.setBlock(s.above(4), bel, 18);
    }

    /** Staat deze speler op de steiger van het wolkje waar hij is? */
    static boolean opSteiger(ServerPlayer p) {
        int nummer = nummerBij(p.blockPosition().below());
        if (nummer < 0) {
            return false;
        }
        var w = wereld(nummer, STEIGER);
        double dx = p.getX() - w.x;
        double dz = p.getZ() - w.z;
        // This means within 1.3 blocks horizontally of the dock centre and within 2 vertically of
        // one above the cloud top.
        return dx * dx + dz * dz < 1.3 * 1.3 && Math.abs(p.getY() - w.y) < 2;
    }

    /** De wolkbus-blokstand, kijkend in de gegeven richting. */
    static BlockState bus(net.minecraft.core.Direction kijkt) {
        return nl.qualero.guhs.feature.droomwolkje.DroomwolkjeFeature.BUS.get()
                .defaultBlockState()
                .setValue(net.minecraft.world.level.block.HorizontalDirectionalBlock.FACING, kijkt);
    }

    /**
     * Number, friends and built state of one wolkje. vrienden() returns the set itself, and
     * changing it does not mark the Stand dirty.
     */
    public static final class Wolkje {
        final int nummer;
        final Set<UUID> vrienden = new HashSet<>();
        boolean gebouwd;

        Wolkje(int nummer) {
            this.nummer = nummer;
        }

        public int nummer() {
            return nummer;
        }

        public Set<UUID> vrienden() {
            return vrienden;
        }
    }
}
