// Stand-in for Minecraft's StructureTemplate: only the members that the mod calls.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;

public class StructureTemplate {
    private net.minecraft.core.Vec3i size = net.minecraft.core.Vec3i.ZERO;

    public net.minecraft.core.Vec3i getSize() { return size; }

    /** Places the blocks of the first palette (those a loaded template holds), turned and mirrored about the pivot. */
    public boolean placeInWorld(net.minecraft.world.level.ServerLevelAccessor level, BlockPos pos, BlockPos pivot,
            StructurePlaceSettings settings, net.minecraft.util.RandomSource random, int flags) {
        // An empty template counts as placed here, whereas the game's placeInWorld returns false
        // when there is no palette.
        if (palettes.isEmpty()) return true;
        net.minecraft.world.level.levelgen.structure.BoundingBox box = settings.getBoundingBox();
        // Only palette 0 is placed, with no processors, block entity data or liquid handling, and
        // the third argument serves as the pivot; the game picks the palette through
        // settings.getRandomPalette, runs the processors and turns about the settings' rotation
        // pivot.
        for (StructureBlockInfo info : palettes.get(0).blocks()) {
            BlockPos at = transform(info.pos(), settings.getMirror(), settings.getRotation(), pivot).offset(pos);
            if (box != null && !box.isInside(at)) continue;
            level.setBlock(at, info.state().mirror(settings.getMirror()).rotate(settings.getRotation()), flags);
        }
        return true;
    }
    /** Where {@code pos} lands after mirroring and turning about {@code pivot} (x and z only). */
    public static BlockPos transform(BlockPos pos, Mirror mirror, Rotation rotation, BlockPos pivot) {
        int x = pos.getX();
        int y = pos.getY();
        int z = pos.getZ();
        boolean flipped = true;
        switch (mirror) {
            case LEFT_RIGHT -> z = -z;
            case FRONT_BACK -> x = -x;
            default -> flipped = false;
        }
        int px = pivot.getX();
        int pz = pivot.getZ();
        return switch (rotation) {
            case COUNTERCLOCKWISE_90 -> new BlockPos(px - pz + z, y, px + pz - x);
            case CLOCKWISE_90 -> new BlockPos(px + pz - z, y, pz - px + x);
            case CLOCKWISE_180 -> new BlockPos(px + px - x, y, pz + pz - z);
            default -> flipped ? new BlockPos(x, y, z) : pos;
        };
    }

    /** A block of a template: its place in the template, its state and its block entity data. */
    public record StructureBlockInfo(net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState state,
                                     net.minecraft.nbt.CompoundTag nbt) {
    }

    /** A jigsaw block of a template: the block, and the name it joins by. */
    public record JigsawBlockInfo(StructureBlockInfo info, net.minecraft.resources.Identifier name) {
        public static JigsawBlockInfo of(StructureBlockInfo info) {
            String name = info.nbt() == null ? "minecraft:empty" : info.nbt().getStringOr("name", "minecraft:empty");
            return new JigsawBlockInfo(info, net.minecraft.resources.Identifier.parse(name));
        }
    }

    /** One set of the template's blocks. */
    public static final class Palette {
        private final java.util.List<StructureBlockInfo> blocks;

        public Palette(java.util.List<StructureBlockInfo> blocks) {
            this.blocks = blocks;
        }

        public java.util.List<StructureBlockInfo> blocks() { return blocks; }
    }

    private final java.util.List<Palette> palettes = new java.util.ArrayList<>();

    /** Where a template position lands for these settings and this offset. */
    public static net.minecraft.core.BlockPos calculateRelativePosition(StructurePlaceSettings settings, net.minecraft.core.BlockPos pos) {
        return transform(pos, settings.getMirror(), settings.getRotation(), net.minecraft.core.BlockPos.ZERO);
    }

    /** The blocks of the given kind in the first palette, at their place for these settings and offset. */
    public java.util.List<StructureBlockInfo> filterBlocks(net.minecraft.core.BlockPos offset, StructurePlaceSettings settings,
                                                         net.minecraft.world.level.block.Block block) {
        return filterBlocks(offset, settings, block, true);
    }

    /** The blocks of this kind; with relativePosition, turned and moved as placed at offset, else where the template has them. */
    public java.util.List<StructureBlockInfo> filterBlocks(net.minecraft.core.BlockPos offset, StructurePlaceSettings settings,
                                                         net.minecraft.world.level.block.Block block, boolean relativePosition) {
        java.util.List<StructureBlockInfo> uit = new java.util.ArrayList<>();
        if (palettes.isEmpty()) return uit;
        // Reads palette 0 only; the game takes the palette from settings.getRandomPalette.
        for (StructureBlockInfo info : palettes.get(0).blocks()) {
            if (!info.state().is(block)) continue;
            uit.add(new StructureBlockInfo(relativePosition ? calculateRelativePosition(settings, info.pos()).offset(offset) : info.pos(),
                    info.state().mirror(settings.getMirror()).rotate(settings.getRotation()), info.nbt()));
        }
        return uit;
    }

    /** The template as the game saves it: size, palette, blocks and (no) entities. */
    public net.minecraft.nbt.CompoundTag save(net.minecraft.nbt.CompoundTag tag) {
        net.minecraft.nbt.ListTag sizeTag = new net.minecraft.nbt.ListTag();
        sizeTag.add(net.minecraft.nbt.IntTag.valueOf(size.getX()));
        sizeTag.add(net.minecraft.nbt.IntTag.valueOf(size.getY()));
        sizeTag.add(net.minecraft.nbt.IntTag.valueOf(size.getZ()));
        tag.put("size", sizeTag);
        java.util.List<net.minecraft.world.level.block.state.BlockState> states = new java.util.ArrayList<>();
        net.minecraft.nbt.ListTag blocks = new net.minecraft.nbt.ListTag();
        if (!palettes.isEmpty()) {
            for (StructureBlockInfo info : palettes.get(0).blocks()) {
                int i = states.indexOf(info.state());
                if (i < 0) { states.add(info.state()); i = states.size() - 1; }
                net.minecraft.nbt.CompoundTag b = new net.minecraft.nbt.CompoundTag();
                net.minecraft.nbt.ListTag p = new net.minecraft.nbt.ListTag();
                p.add(net.minecraft.nbt.IntTag.valueOf(info.pos().getX()));
                p.add(net.minecraft.nbt.IntTag.valueOf(info.pos().getY()));
                p.add(net.minecraft.nbt.IntTag.valueOf(info.pos().getZ()));
                b.put("pos", p);
                b.putInt("state", i);
                if (info.nbt() != null) b.put("nbt", info.nbt());
                blocks.add(b);
            }
        }
        net.minecraft.nbt.ListTag palette = new net.minecraft.nbt.ListTag();
        for (net.minecraft.world.level.block.state.BlockState s : states) palette.add(net.minecraft.nbt.NbtUtils.writeBlockState(s));
        tag.put("palette", palette);
        tag.put("blocks", blocks);
        // The entity list is always empty and no DataVersion is written; the game saves the
        // captured entities and stamps the current data version.
        tag.put("entities", new net.minecraft.nbt.ListTag());
        return tag;
    }

    /** Reads a saved template back: its size and its blocks. */
    public void load(net.minecraft.core.HolderGetter<net.minecraft.world.level.block.Block> blockLookup, net.minecraft.nbt.CompoundTag tag) {
        palettes.clear();
        net.minecraft.nbt.ListTag s = tag.getListOrEmpty("size");
        size = s.size() == 3 ? new net.minecraft.core.Vec3i(s.getIntOr(0, 0), s.getIntOr(1, 0), s.getIntOr(2, 0)) : net.minecraft.core.Vec3i.ZERO;
        // Only the single palette key is read; the game also reads templates saved with several
        // palettes under palettes, which load here with no states and so, through the index check
        // below, with no blocks.
        net.minecraft.nbt.ListTag pal = tag.getListOrEmpty("palette");
        java.util.List<net.minecraft.world.level.block.state.BlockState> states = new java.util.ArrayList<>();
        for (int i = 0; i < pal.size(); i++) states.add(net.minecraft.nbt.NbtUtils.readBlockState(blockLookup, pal.getCompoundOrEmpty(i)));
        java.util.List<StructureBlockInfo> infos = new java.util.ArrayList<>();
        net.minecraft.nbt.ListTag blocks = tag.getListOrEmpty("blocks");
        for (int i = 0; i < blocks.size(); i++) {
            net.minecraft.nbt.CompoundTag b = blocks.getCompoundOrEmpty(i);
            net.minecraft.nbt.ListTag p = b.getListOrEmpty("pos");
            int st = b.getIntOr("state", 0);
            if (st < 0 || st >= states.size()) continue;
            infos.add(new StructureBlockInfo(new net.minecraft.core.BlockPos(p.getIntOr(0, 0), p.getIntOr(1, 0), p.getIntOr(2, 0)),
                    states.get(st), b.getCompound("nbt").orElse(null)));
        }
        palettes.add(new Palette(infos));
    }

    /** Copies the blocks (with their block entity data) of the box at {@code corner} of {@code size}; entities are not kept here. */
    public void fillFromWorld(net.minecraft.world.level.Level level, BlockPos corner, net.minecraft.core.Vec3i size, boolean withEntities,
            java.util.List<net.minecraft.world.level.block.Block> toIgnore) {
        if (size.getX() < 1 || size.getY() < 1 || size.getZ() < 1) return;
        // withEntities is ignored and blocks keep scan order (y, then x, then z); the game
        // captures entities when asked and orders the blocks by kind.
        java.util.List<StructureBlockInfo> blocks = new java.util.ArrayList<>();
        for (int y = 0; y < size.getY(); y++) {
            for (int x = 0; x < size.getX(); x++) {
                for (int z = 0; z < size.getZ(); z++) {
                    BlockPos w = corner.offset(x, y, z);
                    net.minecraft.world.level.block.state.BlockState s = level.getBlockState(w);
                    if (toIgnore.contains(s.getBlock())) continue;
                    net.minecraft.world.level.block.entity.BlockEntity be = level.getBlockEntity(w);
                    blocks.add(new StructureBlockInfo(new BlockPos(x, y, z), s,
                            be == null ? null : be.saveWithoutMetadata(level.registryAccess())));
                }
            }
        }
        palettes.clear();
        palettes.add(new Palette(blocks));
        this.size = size;
    }

    /** The box the template fills when placed at {@code pos} with these settings. */
    public net.minecraft.world.level.levelgen.structure.BoundingBox getBoundingBox(StructurePlaceSettings settings, BlockPos pos) {
        BlockPos a = calculateRelativePosition(settings, BlockPos.ZERO).offset(pos);
        BlockPos b = calculateRelativePosition(settings, new BlockPos(size.getX() - 1, size.getY() - 1, size.getZ() - 1)).offset(pos);
        return net.minecraft.world.level.levelgen.structure.BoundingBox.fromCorners(a, b);
    }
}
