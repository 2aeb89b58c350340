package com.beldetia.util.sizeinfo;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field whose referenced value adds nothing to {@link SizeInfo#deepSizeOf(Object)}.
 * The field itself still counts in the shallow size of its holder.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface NoSize {
}
