package nl.qualero.guhs.feature.vadsrijk.kern.klasse;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

import nl.qualero.guhs.feature.vadsrijk.kern.Element;
import nl.qualero.guhs.feature.vadsrijk.kern.Stats;

/**
 * Wat een vaardigheid meekrijgt bij het gebruik.
 *
 * @param speler    de speler die de vaardigheid gebruikt
 * @param stats     zijn stats
 * @param level     zijn level
 * @param doel      het doel, als dat er is
 * @param element   het element van het wapen
 * @param wapenSchade schade van het wapen
 */
public record SkillContext(
    ServerPlayer speler,
    Stats stats,
    int level,
    @Nullable LivingEntity doel,
    Element element,
    double wapenSchade
) {}
