// Stand-in for Forge's net.minecraftforge.common.capabilities.CapabilityToken (plain host replacement, not the game's code).
package net.minecraftforge.common.capabilities;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/** Made as an anonymous subclass {@code new CapabilityToken<X>(){}} so the type argument is kept. */
public abstract class CapabilityToken<T> {
    protected final String getType() {
        Type t = getClass().getGenericSuperclass();
        if (t instanceof ParameterizedType pt) {
            Type arg = pt.getActualTypeArguments()[0];
            if (arg instanceof ParameterizedType p) arg = p.getRawType();
            if (arg instanceof Class<?> c) return c.getName();
            return arg.getTypeName();
        }
        throw new IllegalStateException("CapabilityToken must be created as an anonymous subclass with a type argument");
    }
}
