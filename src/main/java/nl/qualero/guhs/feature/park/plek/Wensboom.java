package nl.qualero.guhs.feature.park.plek;

import com.mojang.serialization.MapCodec;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.Vec3i;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CeilingHangingSignBlock;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SignText;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.phys.BlockHitResult;

import nl.qualero.guhs.quest.GuhAdvancements;
import nl.qualero.guhs.registry.ModSounds;
import nl.qualero.guhs.storage.GuhSavedData;

/**
 * Park B — de wensboom. Spelers hangen papier met een naam als wens aan
 * de boom; elke wens wordt een hangend kersenhouten bordje onder een tak.
 * Elke speler mag twee wensen tegelijk; een derde vervangt de oudste.
 */
public final class Wensboom {
    /** Wensen per speler tegelijk. */
    public static final int PER_SPELER = 2;
    /** Maximale lengte van de wens, in codepunten. */
    public static final int MAX_TEKENS = 40;
    /** Tekens per regel op een bordje. */
    public static final int REGEL = 11;
    /** Horizontaal bereik rond de boom waarin plekjes gezocht worden. */
    public static final int STRAAL = 6;
    /** Hoogte boven de voet van de boom waarin plekjes gezocht worden. */
    public static final int HOOG = 8;

    private Wensboom() {}

    /**
     * De stam van de boom. Met papier erop: je hangt het blaadje.
     * Met lege handen: toont hoeveel wensen er hangen; sluipend: haalt
     * je eigen wensen weg.
     */
    public static class Stam extends Block {
        public static final MapCodec<Stam> CODEC = simpleCodec(Stam::new);

        @Override protected MapCodec<? extends Block> codec() { return CODEC; }

        public Stam(Properties props) { super(props); }

        @Override
        protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level,
                                              BlockPos pos, Player player, InteractionHand hand,
                                              BlockHitResult hit) {
            // Anything other than paper falls through to useWithoutItem.
            if (!stack.is(Items.PAPER)) return InteractionResult.TRY_WITH_EMPTY_HAND;
            if (level instanceof ServerLevel server && player instanceof ServerPlayer sp) {
                hang(server, pos, sp, stack);
            }
            // SUCCESS is returned on the client too, while the actual hanging only runs on the
            // server.
            return InteractionResult.SUCCESS;
        }

        @Override
        protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                                   Player player, BlockHitResult hit) {
            if (level instanceof ServerLevel server && player instanceof ServerPlayer sp) {
                // Sneaking removes the player's own wishes; otherwise the overlay shows the
                // current count.
                if (sp.isSecondaryUseActive()) {
                    haalWeg(server, pos, sp);
                } else {
                    int geel = tel(server, pos);
                    sp.sendOverlayMessage(Component.translatable("gui.guhs.parkb.wens.info", geel)
                            .withStyle(ChatFormatting.LIGHT_PURPLE));
                }
            }
            return InteractionResult.SUCCESS;
        }
    }

    /** Het ankerpunt van de boom: het onderste stamblok, en daarvan de
     *  stamkolom met de kleinste x en daarna de kleinste z. */
    public static BlockPos boom(Level level, BlockPos stam) {
        BlockPos p = stam;
        while (level.getBlockState(p.below()).getBlock() instanceof Stam) p = p.below();
        BlockPos best = p;
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
            BlockPos q = p.offset(dx, 0, dz);
            if (level.getBlockState(q).getBlock() instanceof Stam
                    && (q.getX() < best.getX()
                        || (q.getX() == best.getX() && q.getZ() < best.getZ()))) best = q;
        }
        return best.immutable();
    }

    /** Plekjes voor wensen: onder een liggende tak binnen het bereik van
     *  de boom, waar lucht is of al een hangend bordje. */
    public static List<BlockPos> plekjes(Level level, BlockPos boom) {
        List<BlockPos> out = new ArrayList<>();
        // The box runs one further on the positive side because the anchor is the trunk's minimum
        // corner. With STRAAL 6 that covers x from boom-6 to boom+7: 14 × 14 columns over 8
        // heights, 1568 positions.
        for (BlockPos p : BlockPos.betweenClosed(boom.offset(-STRAAL, 1, -STRAAL),
                boom.offset(STRAAL + 1, HOOG, STRAAL + 1))) {
            // Een tak: erboven een liggend blok met as X of Z.
            BlockState boven = level.getBlockState(p.above());
            if (!boven.hasProperty(BlockStateProperties.AXIS)
                    || boven.getValue(BlockStateProperties.AXIS) == Direction.Axis.Y) continue;
            BlockState hier = level.getBlockState(p);
            if (!hier.isAir() && !(hier.getBlock() instanceof CeilingHangingSignBlock)) continue;
            out.add(p.immutable());
        }
        // Vaste volgorde: van laag naar hoog, dan op x en z.
        out.sort(Comparator.comparingInt((BlockPos q) -> q.getY())
                .thenComparingInt(Vec3i::getX)
                .thenComparingInt(Vec3i::getZ));
        return out;
    }

    /**
     * Counts every hanging sign in the tree's spots, whether or not it is a recorded wish.
     */
    public static int tel(ServerLevel level, BlockPos stam) {
        int n = 0;
        for (BlockPos p : plekjes(level, boom(level, stam)))
            if (level.getBlockState(p).getBlock() instanceof CeilingHangingSignBlock) n++;
        return n;
    }

    /**
     * Maakt een wens schoon: kleurcodes, stuur- en onzichtbare tekens
     * eruit, witruimte samengevoegd tot één spatie, hoogstens
     * {@link #MAX_TEKENS} codepunten. Codepunten, want een emoji is er één.
     */
    public static String schoon(String naam) {
        StringBuilder sb = new StringBuilder();
        boolean spatie = false;
        int i = 0;
        while (i < naam.length()) {
            int c = naam.codePointAt(i);
            i += Character.charCount(c);
            // A section sign and the one code point after it are skipped together, so a colour
            // code leaves no stray letter behind.
            if (c == '§') { // kleurcode plus het teken erna eruit
                if (i < naam.length()) i += Character.charCount(naam.codePointAt(i));
                continue;
            }
            int type = Character.getType(c);
            if (Character.isISOControl(c)        // regeleindes en beheertekens
                    || type == Character.PRIVATE_USE
                    || type == Character.SURROGATE
                    || type == Character.FORMAT
                    || type == Character.UNASSIGNED)
                continue;
            // A pending space is only written before the next visible character, so leading and
            // trailing whitespace never appear and runs collapse to one space.
            if (Character.isWhitespace(c) || Character.isSpaceChar(c)) {
                spatie = sb.length() > 0;
                continue;
            }
            if (spatie) { sb.append(' '); spatie = false; }
            sb.appendCodePoint(c);
            // The limit counts the appended spaces too. Breaking here caps the result at
            // MAX_TEKENS code points before trim.
            if (sb.codePointCount(0, sb.length()) >= MAX_TEKENS) break;
        }
        return sb.toString().trim();
    }

    /** De wens opgesplitst in regels van hoogstens {@link #REGEL} tekens,
     *  woord voor woord. Een te lang woord wordt geknipt; meer dan vier
     *  regels worden afgekapt, de vierde eindigt dan op een weglatingsteken. */
    public static List<String> regels(String tekst) {
        List<String> out = new ArrayList<>();
        StringBuilder regel = new StringBuilder();
        // Splitting on one space relies on schoon having collapsed whitespace. An empty text
        // yields no lines.
        for (String woord : tekst.split(" ")) {
            // te lang voor een regel? dan met harde hand knippen.
            while (woord.codePointCount(0, woord.length()) > REGEL) {
                if (regel.length() > 0) { out.add(regel.toString()); regel.setLength(0); }
                int knip = woord.offsetByCodePoints(0, REGEL);
                out.add(woord.substring(0, knip));
                woord = woord.substring(knip);
            }
            if (woord.isEmpty()) continue;
            int lengte = regel.codePointCount(0, regel.length());
            if (lengte > 0 && lengte + 1 + woord.codePointCount(0, woord.length()) > REGEL) {
                out.add(regel.toString());
                regel.setLength(0);
            }
            if (regel.length() > 0) regel.append(' ');
            regel.append(woord);
        }
        if (regel.length() > 0) out.add(regel.toString());
        // Forty code points can still need more than four lines when short words cannot share a
        // line. A full fourth line is cut to REGEL - 1 code points so the ellipsis keeps it at
        // REGEL.
        if (out.size() > 4) { // te lang: hou vier regels, de laatste eindigt op …
            List<String> kort = new ArrayList<>(out.subList(0, 4));
            String laatste = kort.get(3);
            kort.set(3, (laatste.codePointCount(0, laatste.length()) >= REGEL
                    ? laatste.substring(0, laatste.offsetByCodePoints(0, REGEL - 1)) : laatste) + "…");
            return kort;
        }
        return out;
    }

    public static void hang(ServerLevel level, BlockPos stam, ServerPlayer p, ItemStack papier) {
        Component naam = papier.get(DataComponents.CUSTOM_NAME);
        String tekst = naam == null ? "" : schoon(naam.getString());
        if (tekst.isEmpty()) {
            p.sendOverlayMessage(Component.translatable("gui.guhs.parkb.wens.geen_naam")
                    .withStyle(ChatFormatting.GOLD));
            return;
        }
        BlockPos boom = boom(level, stam);
        Wensen data = Wensen.get(level);
        List<BlockPos> plekjes = plekjes(level, boom);
        List<Wens> wensen = data.van(boom, level);

        // Waar komt deze wens? Heeft de speler er al genoeg, dan vervangt hij
        // zijn oudste; anders het eerste lege plekje, dan een plekje zonder
        // bekende wens, en tot slot de oudste wens van de boom.
        BlockPos plek = null;
        boolean vervangen = false;
        List<Wens> mijn = wensen.stream().filter(w -> w.speler().equals(p.getUUID()))
                .sorted(Comparator.comparingLong(Wens::tijd)).toList();
        if (mijn.size() >= PER_SPELER) {
            plek = mijn.get(0).plek();
            vervangen = true;
        }
        if (plek == null) for (BlockPos q : plekjes) if (level.getBlockState(q).isAir()) { plek = q; break; }
        if (plek == null) {
            for (BlockPos q : plekjes) {
                if (wensen.stream().noneMatch(w -> w.plek().equals(q))) { plek = q; break; }
            }
        }
        if (plek == null && !wensen.isEmpty())
            plek = wensen.stream().min(Comparator.comparingLong(Wens::tijd)).orElseThrow().plek();
        if (plek == null) {
            p.sendOverlayMessage(Component.translatable("gui.guhs.parkb.wens.vol")
                    .withStyle(ChatFormatting.GOLD));
            return;
        }
        // The sign is placed before the wish is recorded and before the paper is used up. When
        // placement fails, neither data nor inventory changes.
        if (!zetBordje(level, plek, tekst, p.getGameProfile().name())) {
            p.sendOverlayMessage(Component.translatable("gui.guhs.parkb.wens.vol")
                    .withStyle(ChatFormatting.GOLD));
            return;
        }
        BlockPos waar = plek;
        // zet drops any earlier wish on this spot, so taking over another player's oldest wish
        // removes it from their count. Game time orders wishes; two wishes in the same tick tie.
        data.zet(boom, new Wens(waar, p.getUUID(), p.getGameProfile().name(), tekst, level.getGameTime()));

        papier.consume(1, p);
        level.playSound(null, waar, SoundEvents.BOOK_PAGE_TURN, SoundSource.BLOCKS, 1F, 1.1F);
        level.playSound(null, waar, ModSounds.GUH_HAPPY.get(), SoundSource.NEUTRAL, 0.6F, 1.3F);
        level.sendParticles(ParticleTypes.HEART, waar.getX() + 0.5, waar.getY() + 0.3, waar.getZ() + 0.5,
                4, 0.3, 0.2, 0.3, 0.0);
        level.sendParticles(ParticleTypes.END_ROD, waar.getX() + 0.5, waar.getY() + 0.5, waar.getZ() + 0.5,
                6, 0.3, 0.3, 0.3, 0.02);
        if (vervangen)
            p.sendSystemMessage(Component.translatable("gui.guhs.parkb.wens.vervangen", PER_SPELER)
                    .withStyle(ChatFormatting.GRAY));
        p.sendOverlayMessage(Component.translatable("gui.guhs.parkb.wens.gehangen", tekst)
                .withStyle(ChatFormatting.LIGHT_PURPLE));
        GuhAdvancements.grant(p, "parkb_wens");
    }

    /**
     * Hangt de wens als kersenhouten hangbordje op het plekje, gedraaid
     * langs de tak erboven. Voorkant: de wens; achterkant: van wie.
     * Geeft false als het bordje daar niet kan hangen.
     */
    static boolean zetBordje(ServerLevel level, BlockPos plek, String tekst, String van) {
        // Een tak langs de z-as draait het bordje een kwartslag.
        BlockState boven = level.getBlockState(plek.above());
        // ROTATION is in sixteenths of a turn, so 4 is a quarter turn to follow a branch along z.
        int draai = boven.hasProperty(BlockStateProperties.AXIS)
                && boven.getValue(BlockStateProperties.AXIS) == Direction.Axis.Z ? 4 : 0;
        BlockState bordje = Blocks.CHERRY_HANGING_SIGN.defaultBlockState()
                .setValue(CeilingHangingSignBlock.ROTATION, draai)
                .setValue(CeilingHangingSignBlock.ATTACHED, false);
        // Checking survival before setBlock keeps a sign from being placed and then dropping.
        if (!bordje.canSurvive(level, plek)) return false; // geen tak — geen wens
        level.setBlock(plek, bordje, Block.UPDATE_ALL);
        if (!(level.getBlockEntity(plek) instanceof SignBlockEntity sign)) return false;
        List<String> regels = regels(tekst);
        Component[] voor = new Component[4];
        for (int i = 0; i < 4; i++) voor[i] = Component.literal(i < regels.size() ? regels.get(i) : "");
        Component[] achter = new Component[]{Component.translatable("gui.guhs.parkb.wens.van"),
                Component.literal(van), Component.empty(), Component.empty()};
        // Filtered and unfiltered messages get the same lines. true writes the front, false the
        // back.
        sign.setText(new SignText(voor, voor, DyeColor.BLACK, false), true);
        sign.setText(new SignText(achter, achter, DyeColor.GRAY, false), false);
        sign.setWaxed(true); // niemand kan de tekst nog aanpassen
        sign.setChanged();
        // Without this block update, clients would not see the new text.
        level.sendBlockUpdated(plek, bordje, bordje, Block.UPDATE_ALL);
        return true;
    }

    /** Haalt alle wensen van deze speler uit de boom, met hun bordjes. */
    public static int haalWeg(ServerLevel level, BlockPos stam, ServerPlayer p) {
        BlockPos boom = boom(level, stam);
        int n = Wensen.get(level).haalWeg(level, boom, w -> w.speler().equals(p.getUUID()));
        p.sendOverlayMessage(Component.translatable("gui.guhs.parkb.wens.weg")
                .withStyle(ChatFormatting.GRAY));
        return n;
    }

    public record Wens(BlockPos plek, UUID speler, String naam, String tekst, long tijd) {}

    /** Alle wensen, per boom opgeslagen. */
    public static class Wensen extends SavedData {
        public static final SavedDataType<Wensen> TYPE = GuhSavedData.tagType(
                "parkb_wensen", Wensen::new, Wensen::load, Wensen::save);

        private final Map<Long, List<Wens>> bomen = new HashMap<>();

        public static Wensen get(ServerLevel level) {
            return level.getDataStorage().computeIfAbsent(TYPE);
        }

        /** De wensen in deze boom; wensen waarvan het bordje in een geladen
         *  gebied weg is, vallen af. */
        public List<Wens> van(BlockPos boom, Level level) {
            List<Wens> lijst = bomen.getOrDefault(boom.asLong(), List.of());
            List<Wens> nog = new ArrayList<>();
            // Wishes in unloaded chunks are kept, since their sign cannot be checked. The stored
            // list is only replaced and marked dirty when something actually fell off.
            for (Wens w : lijst) if (level.isLoaded(w.plek())
                    ? level.getBlockState(w.plek()).getBlock() instanceof CeilingHangingSignBlock
                    : true) nog.add(w);
            if (nog.size() != lijst.size()) { bomen.put(boom.asLong(), nog); setDirty(); }
            return List.copyOf(nog);
        }

        void zet(BlockPos boom, Wens wens) {
            // The default List.of() cannot be modified, so the list is always copied before
            // editing.
            List<Wens> lijst = new ArrayList<>(bomen.getOrDefault(boom.asLong(), List.of()));
            lijst.removeIf(w -> w.plek().equals(wens.plek()));
            lijst.add(wens);
            bomen.put(boom.asLong(), lijst);
            setDirty();
        }

        /** Haalt de wensen weg die {@code welke} selecteert — en hun bordje. */
        public int haalWeg(ServerLevel level, BlockPos boom, Predicate<Wens> welke) {
            List<Wens> lijst = new ArrayList<>(bomen.getOrDefault(boom.asLong(), List.of()));
            int n = 0;
            // Iterating over a copy allows removal from lijst inside the loop.
            for (Wens w : List.copyOf(lijst)) if (welke.test(w)) {
                // Only a hanging sign is removed, so a block that has since replaced it stays.
                if (level.getBlockState(w.plek()).getBlock() instanceof CeilingHangingSignBlock)
                    level.setBlock(w.plek(), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                lijst.remove(w);
                n++;
            }
            if (n > 0) { bomen.put(boom.asLong(), lijst); setDirty(); }
            return n;
        }

        public List<BlockPos> bomen() { return bomen.keySet().stream().map(BlockPos::of).toList(); }

        /**
         * Wishes are saved as one flat list, each entry carrying its tree key. load regroups them
         * by that key.
         */
        private CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            ListTag lijst = new ListTag();
            bomen.forEach((boom, wensen) -> {
                for (Wens w : wensen) {
                    CompoundTag t = new CompoundTag();
                    t.putLong("Boom", boom);
                    t.putLong("Plek", w.plek().asLong());
                    t.store("Speler", UUIDUtil.CODEC, w.speler());
                    t.putString("Naam", w.naam());
                    t.putString("Tekst", w.tekst());
                    t.putLong("Tijd", w.tijd());
                    lijst.add(t);
                }
            });
            tag.put("Wensen", lijst);
            return tag;
        }

        private static Wensen load(CompoundTag tag) {
            Wensen d = new Wensen();
            for (Tag t : tag.getListOrEmpty("Wensen")) if (t instanceof CompoundTag c) {
                var speler = c.read("Speler", UUIDUtil.CODEC).orElse(null);
                // Entries without a readable player UUID are skipped. Stored text goes through
                // schoon again, so loaded wishes obey the same rules as new ones.
                if (speler == null) continue;
                d.bomen.computeIfAbsent(c.getLongOr("Boom", 0L), k -> new ArrayList<>())
                        .add(new Wens(BlockPos.of(c.getLongOr("Plek", 0L)), speler,
                                c.getStringOr("Naam", ""), schoon(c.getStringOr("Tekst", "")),
                                c.getLongOr("Tijd", 0L)));
            }
            return d;
        }
    }

    /** De tekst op de voorkant van een bordje, niet-lege regels met een
     *  spatie ertussen; null als er geen bordje staat. */
    @Nullable
    public static String bordTekst(Level level, BlockPos plek) {
        if (!(level.getBlockEntity(plek) instanceof SignBlockEntity sign)) return null;
        StringBuilder sb = new StringBuilder();
        for (Component c : sign.getFrontText().getMessages(false))
            if (!c.getString().isEmpty()) sb.append(sb.length() > 0 ? " " : "").append(c.getString());
        return sb.toString();
    }
}
