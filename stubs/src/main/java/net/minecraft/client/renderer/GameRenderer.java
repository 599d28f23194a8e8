// Stand-in for the host API net.minecraft.client.renderer.GameRenderer, written from the mod's calls.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;

public class GameRenderer {
    private static final ShaderInstance ENTITY_TRANSLUCENT_EMISSIVE = new ShaderInstance("rendertype_entity_translucent_emissive");
    private final Camera mainCamera = new Camera();

    public Camera getMainCamera() { return mainCamera; }

    public static ShaderInstance getRendertypeEntityTranslucentEmissiveShader() { return ENTITY_TRANSLUCENT_EMISSIVE; }
}
