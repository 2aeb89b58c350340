package com.beldetia.util.sizeinfo;

import com.beldetia.util.sizeinfo.plugins.SizeInfoPlugin;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * Container of {@link Object} size calculations, which can be extended with custom plugins.
 * <p>
 * Contrary to other Java APIs ({@link java.lang.instrument.Instrumentation#getObjectSize(Object)},
 * {@link org.openjdk.jol.vm.VM#sizeOf(Object)}, etc.),
 * it does not require special JVM argument, or any implicit environment.
 * <p>
 * However for {@link #deepSizeOf(Object)} calculations, it does require {@link Object} fields to be accessible:
 * the implementation use {@link Field#trySetAccessible()} to unveil object hierarchy structure.
 * For such cases, 3rd party package can {@link #addPlugin(SizeInfoPlugin)},
 * which can handle certain {@link Object}s which require illegal reflexive access by default.
 * <p>
 * Furthermore, {@link #shallowSizeOf(Object)} calculations do not require illegal access,
 * as it only calculates the size contribution of an individual object:
 * <ul>
 *     <li>statically declared obj fields are treated with respect to {@link SizeConstants#REFERENCE_SIZE}, and not by their referenced size
 *     <li>statically declared array fields are treated the same way, ie. as references,
 *     no matter how their inner structure looks like</li>
 * </ul>
 * All calculations are approximations:
 * <ul>
 *     <li>Generic sizing heuristics based on <a href="https://wiki.openjdk.org/display/HotSpot/Compressed+Oops">Compressed Oops</a></li>
 *     <li>An object reachable from multiple references is counted only once within a deep size calculation</li>
 * </ul>
 */
public interface SizeInfo {

    /**
     * Creates a size info instance with initialized plugins.
     *
     * @return a fresh size info instance
     */
    static SizeInfo newInstance() {
        return new SizeInfoImpl();
    }

    /**
     * Measure the shallow size of the given object.
     * <p>
     * The implementation roughly follows the specification of JVMs size calculations, with the following changes:
     * <ul>
     *     <li>Statically declared obj fields are treated with respect to {@link SizeConstants#REFERENCE_SIZE}, and not by their referenced size
     *     <li>Statically declared array fields are treated the same way, ie. as references,
     *     no matter how their inner structure looks like </li>
     *     <li>For runtime arrays, only the component type and the length are considered</li>
     * </ul>
     *
     * @param object the object whose size should be calculated
     * @return the shallow size of the given object
     */
    long shallowSizeOf(Object object);

    /**
     * Measure the recursive deep size of the given object.
     * <p>
     * This method traverses the object's all referenced members via reflection,
     * so it can only calculate the contribution of a given instance
     * if {@link Field} access is allowed.
     * <p>
     * Sometimes, plugins are available to support a given {@link Object} type, see {@link #addPlugin(SizeInfoPlugin)}.
     * But if a sub-object cannot be traversed, a {@link SizeCalculationRequiresIllegalAccessException}
     * is thrown.
     *
     * @param object          the object whose size should be calculated
     * @return the deep size of the given object
     * @throws SizeCalculationRequiresIllegalAccessException if a sub-objects cannot be traversed
     *  because of {@link Field} access not being allowed and the object type is not supported by any provided plugin.
     */
    long deepSizeOf(Object object);

    /**
     * Value types whose structure is invisible for {@link #deepSizeOf(Object)} calculations
     * won't count into the traversal.
     * <p>
     * Consider a UUID type which is implemented as two longs
     * so at shallow sizing its size is already calculated as two longs,
     * and for deep size we don't want get deeper as it may possible require illegal access.
     * <p>
     * {@link SizeInfo} implementations by default doesn't skip any values,
     * and skipping cannot be revoked.
     *
     * @param skipValue {@link Predicate} to be invoked on every traversed value
     * @throws IllegalStateException if the predicate was already defined
     * @throws NullPointerException  if {@code skipValue} is null
     */
    void skipValueTraversal(Predicate<Object> skipValue) throws IllegalStateException, NullPointerException;

    /**
     * Add a plugin to calculator, if it was not added before.
     * <p>
     * Plugins specify their {@link SizeInfoPlugin#priorityAmongEquals()}, which is also used
     * to determine which one is applicable.
     * If plugins having the same priority support the same {@link Object}-s, any of them
     * can be applied.
     * <p>
     * It is recommended to use plugins only if their effect is strictly necessary, and avoid them otherwise.
     * More specifically, if object does not contain any sub-objects (like String),
     * then shallow sizing mode is more preferable (and safer).
     *
     * @param plugin new plugin
     * @return {@code true} if given plugin was not registered before.
     * @throws NullPointerException if plugin is {@code null}
     */
    boolean addPlugin(SizeInfoPlugin plugin);

    /**
     * Error type thrown if the object to be sized requires illegal access,
     * but plugins are not sufficient to perform calculations.
     */
    final class SizeCalculationRequiresIllegalAccessException extends RuntimeException {

        /**
         * Grows from the failing object outward, one entry per enclosing field.
         */
        private final List<String> chain = new ArrayList<>();
        private String message = null;

        SizeCalculationRequiresIllegalAccessException(Object object) {
            chain.add("Object of type " + object.getClass().getName()
                    + " cannot be parsed with reflection and no plugin supports it. Object: " + object);
        }

        void registerParent(Field field, Object parent) {
            chain.add("At: " + parent.getClass().getName() + "." + field.getName());
            // Invalidates the cached message so the next getMessage rebuilds it with the new
            // entry.
            message = null;
        }

        @Override
        public String getMessage() {
            // Built lazily, so repeated parents added while the exception propagates cost only
            // list appends.
            if (message == null) {
                message = String.join("\n\t", chain);
            }
            return message;
        }
    }
}
