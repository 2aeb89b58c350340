package com.beldetia.util.sizeinfo.plugins;

/**
 * An abstract base class to solve cases where the target class cannot be
 * referenced directly due to a different Java version or because a dependency
 * is only optional.
 */
public abstract class AbstractNameBasedSizeInfoPlugin<T> extends AbstractSizeInfoPlugin<T> {

    private final Class<?> type;

    /**
     * The class is resolved once, at construction, so a missing class surfaces as an
     * IllegalArgumentException when the plugin is created rather than when it is first used.
     */
    protected AbstractNameBasedSizeInfoPlugin(String className) {
        try {
            this.type = Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("The required class " + className + " cannot be found. "
                    + "Maybe the type is no longer on the classpath due to a Java version update "
                    + "or a dependency update.", e);
        }
    }

    @Override
    public final Class<?> targetType() {
        return type;
    }
}
