/*
 * Runs the workshop door of one named sky-temple area each tick for a player: it sends the door
 * state to the client only when that state changes, sets up six practice buildings in the level
 * once the player comes within 64 blocks, and plays the workshop cutscene once they are within 7
 * blocks and the line has not been begun. The cutscene is played with begin as its follow-up, and
 * begin is called directly when the scene cannot or need not play, so the line still starts.
 * Shared static state tracks the last sent door state per player and the levels already set up;
 * vergeet and vergeetInrichting clear them.
 */
package nl.qualero.guhs.feature.einde2.trap5;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.feature.einde2.Plekken;
import nl.qualero.guhs.feature.gids.GidsFeature;
import nl.qualero.guhs.feature.guheinde.GuheindeFeature;
import nl.qualero.guhs.feature.techbron.BronBlock;
import nl.qualero.guhs.feature.techmachine.KnutselmachineBlock;
import nl.qualero.guhs.feature.techmachine.TechmachineFeature;
import nl.qualero.guhs.feature.vadskracht.MachineBlock;
import nl.qualero.guhs.feature.vadskracht.TestbronBlock;
import nl.qualero.guhs.feature.vadskracht.VadskrachtFeature;
import nl.qualero.guhs.feature.verhaal.Cutscene;
import nl.qualero.guhs.feature.verhaal.Cutscenes;
import nl.qualero.guhs.network.ModNetworking;

/**
 * De werkplaats-deur in de zuidelijke luchttempel: stuurt de deur-stand naar
 * de speler, speelt de werktuigguh-cutscene bij de deur en richt de
 * oefen-gebouwen eenmalig in zodra een speler in de buurt komt.
 */
public final class Werkplaats {

    /**
     * Used both to register the cutscene and to look it up and check whether the player has
     * already seen it.
     */
    public static final String SCENE = "einde2_trap5_machines_werkplaats";
    /**
     * Area key passed to Plekken to find the door and the six practice-building positions.
     */
    public static final String S = "zuidelijke_luchttempel";

    /** Laatst gestuurde deur-stand per speler. */
    private static final Map<UUID, Boolean> VERTELD = new ConcurrentHashMap<>();
    /** Werelden die al ingericht zijn. */
    private static final Set<ServerLevel> INGERICHT = ConcurrentHashMap.newKeySet();

    private Werkplaats() {
    }

    // ---- cutscene ----

    static Cutscene scene() {
        // buiten lies four blocks west of deur on x; the player starts 1.5 further west facing one
        // way, and the werktuigguh starts east of the door facing the other.
        Vec3 buiten = new Vec3(-3.5, 0, 0.5);
        Vec3 deur = new Vec3(0.5, 0, 0.5);

        // Time marks in order: door effects from 10 to 55, the werktuigguh walks out from 60 to
        // 110, four lines start at 120, 180, 240 and 300 each lasting 60, it walks back from 340
        // to 375, and the last camera key at 380 matches duur.
        return Cutscene.maak(SCENE)
                .duur(380)
                .bij("werktuigguh")
                .cameraOntwijkt()
                .speler(buiten.add(-1.5, 0, 0), -90f)
                .npc("werktuigguh", GuhNpcEntity.Kind.WERKTUIGGUH, new Vec3(1.5, 0, 0.5), 90f)
                // De deur gaat open.
                .camera(0, new Vec3(-7.5, 2.2, 4.5), deur.add(0, 1.2, 0))
                .camera(70, new Vec3(-6.0, 1.9, 3.2), deur.add(0, 1.2, 0))
                .deeltjes(10, ParticleTypes.END_ROD, deur.add(0, 1.5, 0), 30, 0.6)
                .geluid(10, () -> SoundEvents.BEACON_POWER_SELECT, 0.6f, 1.6f)
                .geluid(30, () -> SoundEvents.CHAIN_PLACE, 0.8f, 0.7f)
                .geluid(45, () -> SoundEvents.PISTON_CONTRACT, 0.7f, 0.8f)
                .deeltjes(55, ParticleTypes.CLOUD, deur.add(0, 1.0, 0), 20, 0.5)
                // De werktuigguh loopt naar buiten.
                .loop("werktuigguh", 60, 110, buiten.add(1.8, 0, 0))
                .cameraKnip(112, new Vec3(-5.2, 1.6, 2.3), buiten.add(1.2, 1.0, 0))
                .kijk("werktuigguh", 112, buiten.add(-1.5, 1.0, 0))
                .animatie("werktuigguh", 115, "eureka")
                .zeg(120, "werktuigguh", "zin1", 60)
                .zeg(180, "werktuigguh", "zin2", 60)
                .animatie("werktuigguh", 235, "nog_niet_af")
                .zeg(240, "werktuigguh", "zin3", 60)
                .camera(240, new Vec3(-4.6, 1.7, 1.8), buiten.add(1.2, 1.0, 0))
                .animatie("werktuigguh", 295, "knutsel")
                .zeg(300, "werktuigguh", "zin4", 60)
                // Terug naar binnen.
                .loop("werktuigguh", 340, 375, new Vec3(1.5, 0, 0.5))
                .camera(380, new Vec3(-6.5, 2.4, 3.5), deur.add(0, 1.2, 0))
                .verbergEcht(10.0)
                .registreer();
    }

    // ---- wat tikt ----

    /** Deur-stand bijhouden, de oefen-gebouwen inrichten en de scene starten bij de deur. */
    static void tik(ServerPlayer p) {
        boolean open = E2Trap5.deurOpen(p);
        // put returns the previous value, so the state is sent on a player's first tick (null) and
        // afterwards only when it flips; the Boolean is unboxed for the comparison.
        Boolean was = VERTELD.put(p.getUUID(), open);
        if (was == null || was != open) {
            ModNetworking.sendTo(p, new T5Payloads.Open(open));
        }
        // The door state above is sent in any level; setup and the cutscene below need a server
        // level in the Guheinde dimension, E2Trap5.open(p) true and a non-null line.
        if (!(p.level() instanceof ServerLevel level)) {
            return;
        }
        if (level.dimension() != GuheindeFeature.GUHEINDE || !E2Trap5.open(p) || E2Trap5.lijn() == null) {
            return;
        }
        // bekend is checked first so wereld is only asked for an area Plekken knows; without a
        // door position nothing further happens this tick.
        BlockPos deur = Plekken.bekend(level, S)
                ? Plekken.wereld(level, S, "werkplaatsdeur") : null;
        if (deur == null) {
            return;
        }
        // Distance is measured to the bottom centre of the door block.
        double d = p.position().distanceTo(Vec3.atBottomCenterOf(deur));
        // Checking INGERICHT first makes richtIn run only until one attempt succeeds for this
        // level.
        if (d < 64 && !INGERICHT.contains(level)) {
            richtIn(level);
        }
        // The begun and cutscene-running checks keep the scene from restarting on every tick while
        // the player stands near the door.
        if (d <= 7 && !E2Trap5.lijn().begonnen(p) && !Cutscenes.bezig(p)) {
            speelScene(p, deur);
        }
    }

    static void speelScene(ServerPlayer p, @Nullable BlockPos deur) {
        Cutscene s = Cutscene.van(SCENE);
        // With no registered scene, no door, or the scene already seen, the player goes straight
        // to begin, so the line still starts without the cutscene.
        if (s == null || deur == null || Cutscenes.gezien(p, SCENE)) {
            begin(p);
            return;
        }
        Cutscenes.speel(p, s, deur, Rotation.NONE, Werkplaats::begin);
    }

    static void begin(ServerPlayer p) {
        // The guide entry and gold message come only when begin(p) reports true; vooruit runs in
        // every case.
        if (E2Trap5.lijn() != null && E2Trap5.lijn().begin(p)) {
            GidsFeature.grant(p, "guheinde/einde2_trap5_machines_werkplaats");
            p.sendSystemMessage(Component.translatable("gui.guhs.einde2_trap5_machines.deur_open")
                    .withStyle(ChatFormatting.GOLD));
        }
        E2Trap5.vooruit(p);
    }

    /** Vergeet de gestuurde deur-stand van de speler. */
    static void vergeet(ServerPlayer p) {
        // With the entry gone, the next tik sees null and sends the door state again.
        VERTELD.remove(p.getUUID());
    }

    // ---- de oefen-gebouwen ----

    /**
     * Zes oefen-gebouwen: zender/ontvanger (1), terminal (2), bestelbalie (3),
     * poortbuizen (4), thuispoort-paar (5), elementmachines (6). Lukt het niet
     * omdat een plek onbekend of niet geladen is, dan wordt het later opnieuw
     * geprobeerd.
     */
    static void richtIn(ServerLevel level) {
        // The level is marked first and unmarked on failure, so a later tik retries when a
        // position is unknown or the first or last building is not loaded; only o1 and o6 are
        // checked for loading.
        INGERICHT.add(level);
        BlockPos o1 = Plekken.wereld(level, S, "oefen_1");
        BlockPos o2 = Plekken.wereld(level, S, "oefen_2");
        BlockPos o3 = Plekken.wereld(level, S, "oefen_3");
        BlockPos o4 = Plekken.wereld(level, S, "oefen_4");
        BlockPos o5 = Plekken.wereld(level, S, "oefen_5");
        BlockPos o6 = Plekken.wereld(level, S, "oefen_6");
        if (o1 == null || o2 == null || o3 == null || o4 == null || o5 == null || o6 == null
                || !level.isLoaded(o1) || !level.isLoaded(o6)) {
            INGERICHT.remove(level);
            return;
        }

        // OEFEN 1 - Zender, ontvanger en vuurkorf.
        bron(level, o1.offset(-2, -1, -1), 2);
        // Each machine stands directly on a test source one block below it, with the source's
        // power set by the last argument.
        machine(level, o1.offset(-2, 0, -1), E2Trap5Feature.ZENDER.get().defaultBlockState(), Direction.SOUTH);
        // The receiver goes through bron2 because its facing is BronBlock.FACING rather than
        // MachineBlock.FACING.
        bron2(level, o1.offset(2, 0, 1), E2Trap5Feature.ONTVANGER.get().defaultBlockState(), Direction.SOUTH);
        machine(level, o1.offset(2, 1, 1), E2Trap5Feature.VUURKORF.get().defaultBlockState(), Direction.SOUTH);

        // OEFEN 2 - Terminal.
        bron(level, o2.offset(0, -1, 1), 1);
        machine(level, o2.offset(0, 0, 1), E2Trap5Feature.TERMINAL.get().defaultBlockState(), Direction.SOUTH);

        // OEFEN 3 - Bestelbalie en knutselmachine.
        bron(level, o3.offset(-1, -1, 1), 2);
        machine(level, o3.offset(-1, 0, 1), E2Trap5Feature.BESTELBALIE.get().defaultBlockState(), Direction.SOUTH);
        bron(level, o3.offset(1, -1, 1), 1);
        machine(level, o3.offset(1, 0, 1), TechmachineFeature.KNUTSELMACHINE.get().defaultBlockState(), Direction.SOUTH);

        // OEFEN 4 - Twee poortbuizen, naar elkaar gericht.
        bron(level, o4.offset(-2, -1, 1), 1);
        bron(level, o4.offset(2, -1, 1), 1);
        // The two tubes face each other, east and west, along the same row.
        machine(level, o4.offset(-2, 0, 1), E2Trap5Feature.POORTBUIS.get().defaultBlockState(), Direction.EAST);
        machine(level, o4.offset(2, 0, 1), E2Trap5Feature.POORTBUIS.get().defaultBlockState(), Direction.WEST);

        // OEFEN 5 - Twee thuispoorten.
        bron(level, o5.offset(0, -1, -2), 1);
        bron(level, o5.offset(0, -1, 2), 1);
        machine(level, o5.offset(0, 0, -2), E2Trap5Feature.THUISPOORT.get().defaultBlockState(), Direction.WEST);
        machine(level, o5.offset(0, 0, 2), E2Trap5Feature.THUISPOORT.get().defaultBlockState(), Direction.WEST);

        // OEFEN 6 - Luchtblazer, waterdrager, korstduwer en vuurkorf; de middelste plek blijft leeg.
        for (int i = 0; i < 4; i++) {
            // For i = 0..3 the z offsets are -2, -1, 1, 2: the extra step once i reaches 2 skips
            // offset 0, the empty middle spot.
            bron(level, o6.offset(0, -1, -2 + i + (i >= 2 ? 1 : 0)), 2);
        }
        // The air blower is placed with OMHOOG already set to true.
        machine(level, o6.offset(0, 0, -2),
                E2Trap5Feature.LUCHTBLAZER.get().defaultBlockState().setValue(Elementmachines.LuchtblazerBlock.OMHOOG, true),
                Direction.WEST);
        machine(level, o6.offset(0, 0, -1), E2Trap5Feature.WATERDRAGER.get().defaultBlockState(), Direction.WEST);
        machine(level, o6.offset(0, 0, 1), E2Trap5Feature.KORSTDUWER.get().defaultBlockState(), Direction.WEST);
        machine(level, o6.offset(0, 0, 2), E2Trap5Feature.VUURKORF.get().defaultBlockState(), Direction.WEST);

        // Oefen-modus aan voor alle machines in de gebouwen.
        for (BlockPos o : new BlockPos[]{o1, o2, o3, o4, o5, o6}) {
            // The 5×3×5 box around each building origin, y 0 to 2, covers every machine placed
            // above, and immutable() is needed because betweenClosed reuses one mutable position.
            for (BlockPos p : BlockPos.betweenClosed(o.offset(-2, 0, -2), o.offset(2, 2, 2))) {
                oefen(level, p.immutable());
            }
        }

        // De poortbuizen en de thuispoorten onderling koppelen.
        if (level.getBlockEntity(o4.offset(-2, 0, 1)) instanceof Poortbuis.BlockEntityImpl a
                && level.getBlockEntity(o4.offset(2, 0, 1)) instanceof Poortbuis.BlockEntityImpl b) {
            // Coupled both ways, each tube pointing to the other's position in this same level.
            a.koppel(GlobalPos.of(level.dimension(), b.getBlockPos()));
            b.koppel(GlobalPos.of(level.dimension(), a.getBlockPos()));
        }
        if (level.getBlockEntity(o5.offset(0, 0, -2)) instanceof Thuispoort.BlockEntityImpl a
                && level.getBlockEntity(o5.offset(0, 0, 2)) instanceof Thuispoort.BlockEntityImpl b) {
            // The two home gates point at each other through plain block positions, and setChanged
            // makes the link part of their saved data.
            a.oefenTwee = b.getBlockPos();
            b.oefenTwee = a.getBlockPos();
            a.setChanged();
            b.setChanged();
        }
    }

    private static void bron(ServerLevel level, BlockPos pos, int kracht) {
        BlockState s = VadskrachtFeature.TESTBRON.get().defaultBlockState()
                .setValue(TestbronBlock.KRACHT, kracht);
        // A position that already holds a test source is left alone, so its existing power is kept
        // and a rerun does not reset it.
        if (!level.getBlockState(pos).is(VadskrachtFeature.TESTBRON.get())) {
            level.setBlock(pos, s, Block.UPDATE_ALL);
        }
    }

    private static void machine(ServerLevel level, BlockPos pos, BlockState state, Direction facing) {
        // Only the block type is compared, so an existing machine of the right type keeps its
        // current facing and state.
        if (!level.getBlockState(pos).is(state.getBlock())) {
            level.setBlock(pos, state.setValue(MachineBlock.FACING, facing), Block.UPDATE_ALL);
        }
    }

    /** Als machine(), maar met de richting van BronBlock. */
    private static void bron2(ServerLevel level, BlockPos pos, BlockState state, Direction facing) {
        if (!level.getBlockState(pos).is(state.getBlock())) {
            level.setBlock(pos, state.setValue(BronBlock.FACING, facing), Block.UPDATE_ALL);
        }
    }

    private static void oefen(ServerLevel level, BlockPos p) {
        // Only the listed block entities get practice mode; null or any other block entity returns
        // early, so setChanged runs only for a match.
        switch (level.getBlockEntity(p)) {
            case Zender.BlockEntityImpl z -> z.oefen = true;
            case Ontvanger.BlockEntityImpl o -> o.oefen = true;
            case Terminal.BlockEntityImpl t -> t.oefen = true;
            case Bestelbalie.BlockEntityImpl b -> b.oefen = true;
            case Poortbuis.BlockEntityImpl b -> b.oefen = true;
            case Thuispoort.BlockEntityImpl t -> t.oefen = true;
            case Elementmachines.Luchtblazer m -> m.oefen = true;
            case Elementmachines.Waterdrager m -> m.oefen = true;
            case Elementmachines.Korstduwer m -> m.oefen = true;
            case Elementmachines.Vuurkorf m -> m.oefen = true;
            case null, default -> {
                return;
            }
        }
        // Marks the changed block entity so its practice flag is saved.
        level.getBlockEntity(p).setChanged();
    }

    static void vergeetInrichting() {
        // Clearing the set lets richtIn run again in any level the next time a player comes within
        // range.
        INGERICHT.clear();
    }
}
