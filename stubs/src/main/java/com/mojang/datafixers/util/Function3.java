// Stand-in for the host API com.mojang.datafixers.util.Function3, written from the mod's calls.
package com.mojang.datafixers.util;

@FunctionalInterface
public interface Function3<T1,T2,T3, R> {
    R apply(T1 t1, T2 t2, T3 t3);
}
