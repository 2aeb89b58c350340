package com.beldetia.util.sizeinfo;

import java.lang.instrument.Instrumentation;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * {@code SizeInfo} implementation using the {@link Instrumentation#getObjectSize(Object)}
 * and the {@code sizeinfo-agent} to get the shallow memory size of objects.
 */
// Not public!
final class InstrumentedSizeInfo extends SizeInfoBase {

    private static final Log LOG = LogFactory.getLog(InstrumentedSizeInfo.class);

    /**
     * Read once per instance, so the constructor check below holds for the object's whole life and
     * shallowSizeOf never sees a null instrumentation.
     */
    private final Instrumentation instr = InstrumentationHolder.getInstrumentation();

    /**
     * Creates a {@code SizeInfo} implementation which uses the {@link InstrumentationHolder}'s
     * {@link Instrumentation} instance to calculate memory sizes.
     *
     * @throws InstrumentationException If the {@code Instrumentation} instance is not available.
     */
    public InstrumentedSizeInfo() throws InstrumentationException {
        if (instr == null) {
            throw new InstrumentationException(
                    "Instrumentation is null."
                        + " Use -javaagent:sizeinfo-agent-<VER>.jar to load sizeinfo agent on JVM startup.");
        }
    }

    @Override
    public long shallowSizeOf(final Object object) {
        // Shallow size only: referenced objects are not followed here; SizeInfoBase adds them in
        // its deep traversal.
        return instr.getObjectSize(object);
    }
}
