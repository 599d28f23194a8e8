// Stand-in for the host API net.minecraft.world.level.block.BaseFireBlock, written from the mod's calls.
package net.minecraft.world.level.block;

public abstract class BaseFireBlock extends Block {
    private final float fireDamage;

    protected BaseFireBlock(Properties properties, float fireDamage) { super(properties); this.fireDamage = fireDamage; }

    public float getFireDamage() { return fireDamage; }
}
