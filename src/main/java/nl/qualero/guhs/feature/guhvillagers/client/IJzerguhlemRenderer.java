/*
 * Renders the iron guhlem with the game's iron golem model and render state, baked from the
 * IJZERGUHLEM layer, and swaps in a single texture of its own.
 */
package nl.qualero.guhs.feature.guhvillagers.client;

import net.minecraft.client.model.animal.golem.IronGolemModel;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.state.IronGolemRenderState;
import net.minecraft.resources.Identifier;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.guhvillagers.IJzerguhlem;

/** Tekent de ijzerguhlem: het golem-model uit {@link GuhVillagerModellen#IJZERGUHLEM} met een eigen textuur. */
public class IJzerguhlemRenderer extends MobRenderer<IJzerguhlem, IronGolemRenderState, IronGolemModel> {

    public static final Identifier TEXTURE = Guhs.id("textures/entity/ijzerguhlem.png");

    public IJzerguhlemRenderer(EntityRendererProvider.Context context) {
        // 0.7 is the shadow radius, about half the golem's width.
        super(context, new IronGolemModel(context.bakeLayer(GuhVillagerModellen.IJZERGUHLEM)), 0.7F);
    }

    @Override
    public Identifier getTextureLocation(IronGolemRenderState state) {
        // The state is not read: every guhlem gets this one texture.
        return TEXTURE;
    }

    @Override
    public IronGolemRenderState createRenderState() {
        // A fresh, empty state object; the renderer fills it from the entity before drawing.
        return new IronGolemRenderState();
    }
}
