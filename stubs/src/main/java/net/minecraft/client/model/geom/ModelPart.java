// Stand-in for the host API net.minecraft.client.model.geom.ModelPart, written from the mod's calls.
package net.minecraft.client.model.geom;

import java.util.HashMap;
import java.util.Map;

/**
 * getChild makes an empty part for unknown names; Minecraft's ModelPart throws instead.
 */
public final class ModelPart {
    public float x, y, z, xRot, yRot, zRot;
    public float xScale = 1, yScale = 1, zScale = 1;
    public boolean visible = true;
    private final Map<String, ModelPart> children;

    public ModelPart(Map<String, ModelPart> children) { this.children = new HashMap<>(children); }

    public ModelPart getChild(String name) {
        return children.computeIfAbsent(name, k -> new ModelPart(Map.of()));
    }

    public void copyFrom(ModelPart other) {
        x = other.x; y = other.y; z = other.z;
        xRot = other.xRot; yRot = other.yRot; zRot = other.zRot;
        xScale = other.xScale; yScale = other.yScale; zScale = other.zScale;
    }
}
