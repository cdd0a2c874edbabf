/*
 * Keeps a single storyteller NPC at the stored verteller spot, only during the evening window, and
 * runs her dialogue. A periodic server tick acts only when the spot's chunk and its entities are
 * loaded. It discards surplus storytellers, or all of them by day, with a poof. It spawns one when
 * she is missing and sets or blanks the floating name label. Talking reads and bumps per-player
 * daily counters to pick the story and to hand out marshmallows once a day, and the "nog" answer
 * loops back into talking.
 */
package nl.qualero.guhs.feature.safari.lobby;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.feature.Minigames;
import nl.qualero.guhs.feature.NpcRole;
import nl.qualero.guhs.feature.guhpixel.Klok;
import nl.qualero.guhs.feature.safari.ParkBouwer;
import nl.qualero.guhs.feature.safari.Safari;
import nl.qualero.guhs.feature.safari.kern.SafariSpeler;
import nl.qualero.guhs.feature.verhaal.Praat;
import nl.qualero.guhs.quest.Scorebord;
import nl.qualero.guhs.registry.ModEntities;
import nl.qualero.guhs.world.GuhTime;

/**
 * 's Avonds om het kampvuur. Alleen 's avonds staat de verteller er, met haar naam erboven;
 * overdags wordt ze weggeblazen en is het bord leeg.
 *
 * Het verhaal hangt af van de dag en van hoe vaak je vandaag al luisterde. Eenmaal per dag
 * krijg je er drie marshmallows bij.
 */
public final class Kampvuur {

    /**
     * The evening window is in day ticks, with the start included and the end excluded, so 11500
     * to 14499.
     */
    public static final int VAN = 11500;
    public static final int TOT = 14500;
    public static final int VERHALEN = 9;
    public static final int PER_DAG = 3;
    static final String TAG = "guhs_safari_verteller";
    private static final double KOP_Y = 2.35;

    public static boolean avond(long tijdVanDeDag) {
        // floorMod keeps t in 0 to 23999 for any time, negative included; for example 35500 gives
        // 11500, which is evening.
        long t = Math.floorMod(tijdVanDeDag, 24000);
        return t >= VAN && t < TOT;
    }

    /** Welk verhaal vertelt de verteller vandaag? Drie verhalen per dag. */
    public static int verhaal(long dag, int n) {
        // Each day maps to a block of three consecutive stories out of nine, and n picks within it
        // by its remainder. For example, day 4 with n 5 gives 4*3 + 2 = 14, and 14 mod 9 = 5. Days
        // three apart get the same block.
        return Math.floorMod(dag * PER_DAG + Math.floorMod(n, PER_DAG), VERHALEN);
    }

    static void tick(MinecraftServer server) {
        // Runs once every 40 server ticks, at offset 23.
        if (server.getTickCount() % 40 != 23) {
            return;
        }
        ServerLevel level = Safari.level(server);
        Beleving b = Beleving.get();
        if (level == null || b.verteller == null || level.players().isEmpty() || !ParkBouwer.klaar(server)) {
            return;
        }
        BlockPos plek = b.verteller;
        // Without loaded entities, the search below would find nobody and would spawn a second
        // storyteller next to the unloaded one.
        if (!level.hasChunk(plek.getX() >> 4, plek.getZ() >> 4)
                || !level.areEntitiesLoaded(ChunkPos.pack(plek))) {
            return;
        }

        Vec3 pos = Vec3.atBottomCenterOf(plek);
        // Only storytellers within 3 blocks of the spot are found, so one standing further away is
        // neither removed nor counted.
        List<GuhNpcEntity> er = level.getEntitiesOfClass(GuhNpcEntity.class,
                new AABB(pos, pos).inflate(3), e -> e.getKind() == GuhNpcEntity.Kind.SAFARI_VERTELLER);
        boolean avond = avond(GuhTime.timeOfDay(level));

        // wegblazen wat te veel is — overdags allemaal, 's avonds op één na
        for (int i = avond ? 1 : 0; i < er.size(); i++) {
            GuhNpcEntity e = er.get(i);
            level.sendParticles(ParticleTypes.POOF, e.getX(), e.getY() + 0.5, e.getZ(), 8, 0.3, 0.3, 0.3, 0.02);
            e.discard();
        }

        if (!avond) {
            // An empty component blanks the name label during the day.
            Scorebord.show(level, pos.add(0, KOP_Y, 0), "safari_npc_verteller", Component.empty());
            return;
        }
        // er still lists discarded entities after index 0, so it is empty only if no storyteller
        // was found at all.
        if (er.isEmpty()) {
            GuhNpcEntity npc = ModEntities.GUH_NPC.get().create(level, EntitySpawnReason.TRIGGERED);
            if (npc == null) {
                return;
            }
            npc.setKind(GuhNpcEntity.Kind.SAFARI_VERTELLER);
            npc.snapTo(pos.x, pos.y, pos.z, b.vertellerYaw, 0);
            npc.setYHeadRot(b.vertellerYaw);
            npc.setYBodyRot(b.vertellerYaw);
            npc.addTag(TAG);
            level.addFreshEntity(npc);
            level.sendParticles(ParticleTypes.POOF, pos.x, pos.y + 0.5, pos.z, 8, 0.3, 0.3, 0.3, 0.02);
        }
        Scorebord.show(level, pos.add(0, KOP_Y, 0), "safari_npc_verteller",
                Component.translatable("entity.guhs.guh_npc.safari_verteller").withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));
        // en de vlam danst
        if (level.getRandom().nextInt(3) == 0 && Beleving.get().kampvuur != null) {
            BlockPos v = Beleving.get().kampvuur;
            level.sendParticles(ParticleTypes.FLAME, v.getX() + 0.5, v.getY() + 0.6, v.getZ() + 0.5,
                    2, 0.15, 0.1, 0.15, 0.01);
        }
    }

    /** Het verhaal, en eenmaal per dag de marshmallows. */
    static final NpcRole VERTELLER = new NpcRole() {
        @Override
        public void talk(GuhNpcEntity npc, ServerPlayer p) {
            MinecraftServer server = p.level().getServer();
            // hoe vaak je vandaag al luisterde bepaalt welk verhaal volgt
            int n = SafariSpeler.vandaag(server, p.getUUID(), "kampvuur:verhaal");
            SafariSpeler.telDag(server, p.getUUID(), "kampvuur:verhaal", 1, 1000);
            String verhaal = "gui.guhs.safari.verteller.verhaal." + Kampvuur.verhaal(Klok.dag(), n);
            // marshmallows maar eenmaal per dag
            if (SafariSpeler.telDag(server, p.getUUID(), "kampvuur:marshmallow", 1, 1) > 0) {
                Minigames.give(p, new ItemStack(LobbyItems.MARSHMALLOW.get(), 3));
                Praat.open(p, npc, null, "gui.guhs.safari.verteller.welkom",
                        new Object[]{ Component.translatable(verhaal) },
                        new Praat.Optie(1, "gui.guhs.safari.verteller.optie.nog"),
                        new Praat.Optie(3, "gui.guhs.safari.optie.dank"));
            } else {
                Praat.open(p, npc, null, verhaal, new Object[0],
                        new Praat.Optie(1, "gui.guhs.safari.verteller.optie.nog"),
                        new Praat.Optie(3, "gui.guhs.safari.optie.dank"));
            }
        }

        @Override
        public void antwoord(GuhNpcEntity npc, ServerPlayer p, int optie) {
            // Option 1 runs talk again, which advances the count and so the story. Option 3, or
            // any other option, does nothing here.
            if (optie == 1) {
                talk(npc, p);
            }
        }
    };

    private Kampvuur() {
    }
}
