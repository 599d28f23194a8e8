// Stand-in for the host API net.minecraft.world.level.block.DropExperienceBlock, written from the mod's calls.
package net.minecraft.world.level.block;

import net.minecraft.util.valueproviders.UniformInt;

public class DropExperienceBlock extends Block {
    private final UniformInt xpRange;

    public DropExperienceBlock(UniformInt xpRange, Properties properties) { super(properties); this.xpRange = xpRange; }

    public UniformInt getXpRange() { return xpRange; }
}
