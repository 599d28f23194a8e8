// Stand-in for the host API org.spongepowered.asm.mixin.gen.Accessor, written from the mod's calls.
package org.spongepowered.asm.mixin.gen;

import java.lang.annotation.*;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.CLASS)
public @interface Accessor {
    String value() default "";
}
