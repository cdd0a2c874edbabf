package nl.qualero.guhs.feature.einde2.castschurk;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.Mob;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.registry.ModEntities;
import nl.qualero.guhs.world.TikWacht;

/**
 * Testcommando: zet de hele cast in twee rijen neer (NPC's en wezens) en haalt ze weer weg.
 */
final class E2CastSchurkCommando {

    static final String TAG = "guhs_einde2_cast_schurk_toon";

    static void register(RegisterCommandsEvent event) {
        // Alleen buiten productie
        if (FMLEnvironment.isProduction()) {
            return;
        }
        event.getDispatcher().register(Commands.literal("guhs").then(Commands.literal("einde2")
                .then(Commands.literal("cast_schurk").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .then(Commands.literal("toon").executes(c -> toon(c.getSource())))
                        .then(Commands.literal("weg").executes(c -> weg(c.getSource())))))
        );
    }

    private static int toon(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer p = source.getPlayerOrException();
        int n = zet(source.getLevel(), p.blockPosition(), p.getDirection());
        source.sendSuccess(() -> Component.literal("einde2 cast_schurk: " + n + " in two rows"), false);
        return n;
    }

    /** Twee rijen voor {@code waar}, in de richting {@code kijk}, met het gezicht naar {@code waar}. */
    static int zet(ServerLevel level, BlockPos waar, Direction kijk) {
        Direction zij = kijk.getClockWise();
        // The opposite direction's yaw makes the cast face the player.
        float yaw = kijk.getOpposite().toYRot();
        // Rij 1: vijf blokken vooruit
        BlockPos rij = waar.relative(kijk, 5);
        int n = 0;
        // Rij 1: de NPC's, elke soort zo vaak als zijn mix (minstens één keer)
        java.util.List<GuhNpcEntity.Kind> kinds = new java.util.ArrayList<>();
        for (GuhNpcEntity.Kind kind : CastSchurk.kinds()) {
            // Kinds with a mix of 0 still appear once.
            for (int i = 0; i < Math.max(1, CastSchurk.mix(kind)); i++) {
                kinds.add(kind);
            }
        }
        int tel = 0;
        for (int i = 0; i < kinds.size(); i++) {
            GuhNpcEntity.Kind kind = kinds.get(i);
            // Centred and 3 blocks apart: 5 kinds sit at -6, -3, 0, 3 and 6.
            BlockPos plek = rij.relative(zij, (i - kinds.size() / 2) * 3);
            // Schuif opzij tot de positie-hash de volgende variant van de mix oplevert
            int sets = CastSchurk.mix(kind);
            if (sets > 0) {
                // Shifts at most sets blocks sideways. tel only counts mixed kinds, so each one
                // gets the next variant in turn.
                for (int k = 0; k < sets && Math.floorMod(plek.getX() * 31 + plek.getZ() * 17, sets) != tel % sets; k++) {
                    plek = plek.relative(zij, 1);
                }
                tel++;
            }
            GuhNpcEntity npc = ModEntities.GUH_NPC.get().create(level, EntitySpawnReason.COMMAND);
            // Entities that fail to create are skipped and not counted.
            if (npc == null) {
                continue;
            }
            npc.setKind(kind);
            npc.snapTo(plek.getX() + 0.5, plek.getY(), plek.getZ() + 0.5, yaw, 0);
            npc.setYHeadRot(yaw);
            npc.addTag(TAG);
            level.addFreshEntity(npc);
            n++;
        }
        // Rij 2: alle wezens, elk in al zijn soorten
        java.util.List<CastWezen> wezens = new java.util.ArrayList<>();
        for (Wezens w : Wezens.values()) {
            for (int s = 0; s < Math.max(1, w.soorten); s++) {
                CastWezen wezen = E2CastSchurkFeature.type(w).create(level, EntitySpawnReason.COMMAND);
                if (wezen == null) {
                    continue;
                }
                wezen.zetSoort(s);
                wezens.add(wezen);
            }
        }
        BlockPos rij2 = waar.relative(kijk, 16);
        double breed = 0;
        for (CastWezen w : wezens) {
            breed += ruimte(w);
        }
        // Centres the row on total width. Widths 3, 11 and 3 give 17, so they land at -7, 0 and 7.
        double plek = -breed / 2;
        for (CastWezen w : wezens) {
            double r = ruimte(w);
            BlockPos p = rij2.relative(zij, (int) Math.round(plek + r / 2));
            plek += r;
            // De schildpad zweeft: hoger zetten naar zijn schaal
            double hoog = w.wezens() == Wezens.LEEUWSCHILDPAD_GUH
                    ? Math.round(19.0f * w.getScale())
                    : 0;
            w.snapTo(p.getX() + 0.5, p.getY() + hoog, p.getZ() + 0.5, yaw, 0);
            w.setYHeadRot(yaw);
            // Keeps them in place through magLopen and stops any path.
            w.zetStil(true); // rustig blijven staan waar we ze hebben neergezet
            w.addTag(TAG);
            level.addFreshEntity(w);
            n++;
        }
        return n;
    }

    /** Breedte in blokken van de plek in de rij — een draak krijgt extra ruimte. */
    private static double ruimte(Mob w) {
        if (w instanceof CastWezen c && c.wezens() == Wezens.DRAAKGUH) {
            return 11;
        }
        // Minimaal 3 blokken
        return Math.max(3, Math.ceil(w.getBbWidth()) + 2);
    }

    private static int weg(CommandSourceStack source) {
        int n = weg(source.getLevel());
        source.sendSuccess(() -> Component.literal("einde2 cast_schurk: " + n + " removed"), false);
        return n;
    }

    static int weg(ServerLevel level) {
        // Alle entities met de toon-tag weghalen — zie TikWacht.alle
        List<Entity> weg = new ArrayList<>();
        // Only entities with the toon tag go. They are gathered first and discarded afterwards.
        for (Entity e : TikWacht.alle(level.getAllEntities())) {
            if (e.entityTags().contains(TAG)) {
                weg.add(e);
            }
        }
        weg.forEach(Entity::discard);
        return weg.size();
    }

    private E2CastSchurkCommando() {
    }
}
