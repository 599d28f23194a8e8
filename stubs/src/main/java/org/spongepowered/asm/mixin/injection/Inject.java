// Stand-in for the host API org.spongepowered.asm.mixin.injection.Inject, written from the mod's calls.
package org.spongepowered.asm.mixin.injection;

import java.lang.annotation.*;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.CLASS)
public @interface Inject {
    String[] method() default {};
    At[] at();
    boolean cancellable() default false;
}
