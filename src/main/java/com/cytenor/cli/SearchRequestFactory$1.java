/*
 * Builds a table from SplitMode ordinals to the case numbers 1 to 3 for NO_TEST, FRACTION and
 * FIXED_TRAINING_ROWS. The enum constants are read directly, but each target array comes from a
 * call site produced by the bootstrap method on q. Each switchMap accessor reads its slot in
 * Linkage.cells and, on first use, bootstraps through bootstrapHandle and Linkage.site. It records
 * the site or the LinkageError with Linkage.keep, then invokes the target with a long token. Slot
 * 1 holds the bootstrap handle shared by all three sites, and failures are cached so repeated
 * calls rethrow them.
 */
package com.cytenor.cli;

import com.cytenor.domain.dataset.SplitMode;
import com.cytenor.expression.q;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Switch map for enum switches over {@link SplitMode}.
 */
class SearchRequestFactory$1 {
    /**
     * The size comes from SplitMode.values() directly, so the length does not depend on any call
     * site.
     */
    static final int[] $SwitchMap$com$cytenor$domain$dataset$SplitMode = new int[SplitMode.values().length];

    static {
        // Separate try blocks keep a NoSuchFieldError for one constant, or one rethrown from a
        // cached failed link, from skipping the other entries. A skipped entry stays 0.
        try {
            // All three calls pass the same token but use different slots (0, 2 and 3), so each
            // one links and caches its own site.
            switchMapFirst(24525747943608005L)[SplitMode.NO_TEST.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            switchMapSecond(24525747943608005L)[SplitMode.FRACTION.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            switchMapThird(24525747943608005L)[SplitMode.FIXED_TRAINING_ROWS.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
    }

    private static int[] switchMapFirst(long token) {
        Linkage cell = Linkage.cells.get(0);
        // Concurrent first calls may each bootstrap, but keep stores only one outcome and returns
        // that one to every caller.
        if (cell == null) {
            try {
                cell = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                        "", intArrayType()), null);
            } catch (LinkageError failure) {
                cell = Linkage.keep(0, null, failure);
            }
        }
        try {
            // The int[] cast and the long argument make the call's type match the (long)int[]
            // target exactly, as invokeExact requires.
            return (int[]) ((CallSite) cell.get()).getTarget().invokeExact(token);
        } catch (Throwable thrown) {
            // pass rethrows the Throwable unchanged, whether it is checked or not.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * The handle is looked up once and cached in slot 1. After a failed lookup, every accessor
     * that still needs to link rethrows that failure.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage cell = Linkage.cells.get(1);
        if (cell == null) {
            try {
                cell = Linkage.keep(1, MethodHandles.lookup().findStatic(
                        q.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException failure) {
                // failure maps the reflective exception to a LinkageError, so it is stored like
                // any other link failure.
                cell = Linkage.keep(1, null, Linkage.failure(failure));
            } catch (LinkageError failure) {
                cell = Linkage.keep(1, null, failure);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    private static MethodType intArrayType() {
        return MethodType.methodType(int[].class, long.class);
    }

    private static int[] switchMapSecond(long token) {
        Linkage cell = Linkage.cells.get(2);
        if (cell == null) {
            try {
                cell = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                        "", intArrayType()), null);
            } catch (LinkageError failure) {
                cell = Linkage.keep(2, null, failure);
            }
        }
        try {
            return (int[]) ((CallSite) cell.get()).getTarget().invokeExact(token);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static int[] switchMapThird(long token) {
        Linkage cell = Linkage.cells.get(3);
        if (cell == null) {
            try {
                cell = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                        "", intArrayType()), null);
            } catch (LinkageError failure) {
                cell = Linkage.keep(3, null, failure);
            }
        }
        try {
            return (int[]) ((CallSite) cell.get()).getTarget().invokeExact(token);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static final class Linkage {
        /**
         * There are four slots: 0, 2 and 3 for the three array sites, and 1 for the bootstrap
         * handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(4);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int id, Object value, LinkageError error) {
            // The first outcome stored in a slot wins. Later keep calls return it and discard
            // their own.
            cells.compareAndSet(id, null, new Linkage(value, error));
            return cells.get(id);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... boot) {
            try {
                Object site = bootstrap.invokeWithArguments(boot);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // A site whose target type differs from the requested (long)int[] is rejected
                // here, before invokeExact could fail on it.
                if (!((CallSite) site).getTarget().type().equals(boot[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... boot) {
            try {
                if (bootstrap.type().parameterCount() < 2 ||
                        bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) boot[2]).invoke(bootstrap.invokeWithArguments(boot));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * An existing LinkageError cause is returned directly. Otherwise an IllegalAccessException
         * becomes an IllegalAccessError, a NoSuchMethodException a NoSuchMethodError, a
         * NoSuchFieldException a NoSuchFieldError, and anything else an
         * IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError) cause.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
                error = new IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(cause.getMessage());
            }
            // The new error's cause is the underlying cause if there is one, otherwise the
            // exception itself.
            error.initCause(cause.getCause() == null ? cause : cause.getCause());
            return error;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // The unchecked cast erases T, so the original Throwable is thrown. The
            // RuntimeException return type lets callers write throw pass(...).
            throw (T) thrown;
        }
    }
}
