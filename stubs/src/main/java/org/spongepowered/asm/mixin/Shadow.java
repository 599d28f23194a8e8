// Stand-in for the host API org.spongepowered.asm.mixin.Shadow, written from the mod's calls.
package org.spongepowered.asm.mixin;

import java.lang.annotation.*;

@Target({ElementType.METHOD, ElementType.FIELD})
@Retention(RetentionPolicy.CLASS)
public @interface Shadow {
    String prefix() default "shadow$";
}
