// Stand-in for the host API org.spongepowered.asm.mixin.injection.Redirect, written from the mod's calls.
package org.spongepowered.asm.mixin.injection;

import java.lang.annotation.*;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.CLASS)
public @interface Redirect {
    String[] method() default {};
    At at();
}
