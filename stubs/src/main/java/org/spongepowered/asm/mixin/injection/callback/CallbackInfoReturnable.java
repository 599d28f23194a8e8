// Stand-in for the host API org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable, written from the mod's calls.
package org.spongepowered.asm.mixin.injection.callback;

public class CallbackInfoReturnable<R> extends CallbackInfo {
    private R returnValue;

    public CallbackInfoReturnable(String name, boolean cancellable) { super(name, cancellable); }
    public CallbackInfoReturnable(String name, boolean cancellable, R returnValue) { super(name, cancellable); this.returnValue = returnValue; }

    public void setReturnValue(R returnValue) { cancel(); this.returnValue = returnValue; }
    public R getReturnValue() { return returnValue; }
}
