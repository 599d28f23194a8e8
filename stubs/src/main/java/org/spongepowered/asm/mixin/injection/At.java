// Stand-in for the host API org.spongepowered.asm.mixin.injection.At, written from the mod's calls.
package org.spongepowered.asm.mixin.injection;

import java.lang.annotation.*;

@Target({})
@Retention(RetentionPolicy.CLASS)
public @interface At {
    String value();
    String target() default "";
    int ordinal() default -1;
}
