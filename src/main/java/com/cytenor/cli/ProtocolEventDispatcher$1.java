/*
 * Builds a table from ProtocolJson.Importance ordinals to the case numbers 1 to 4. Each enum
 * constant, each target array and the enum's values array come from call sites produced by the
 * bootstrap method on q. Every accessor follows the same path: it reads its slot in Linkage.cells,
 * and on first use it bootstraps a CallSite through bootstrapHandle and Linkage.site, stores the
 * site or the LinkageError with Linkage.keep, and then invokes the target with a long token. The
 * field initializer runs before the static block, so slot 0 and the shared bootstrap handle in
 * slot 1 are linked first. A failed link is cached, so later calls on that slot rethrow the same
 * error instead of retrying.
 */
package com.cytenor.cli;

import com.cytenor.expression.q;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Switch map for enum switches over {@code ProtocolJson.Importance}.
 */
class ProtocolEventDispatcher$1 {
    /**
     * The length comes from the array returned by the slot 0 call site. Nothing here catches a
     * failure of that link, so the error escapes class initialization.
     */
    static final int[] $SwitchMap$com$cytenor$cli$ProtocolJson$Importance = new int[importanceValues(26997123994415390L).length];

    static {
        // Each assignment has its own try, so a NoSuchFieldError skips only that entry. The error
        // may be raised directly or rethrown from a cached failed link. A skipped entry keeps its
        // default 0, and the later entries still run.
        try {
            // The array comes from slot 2 and the constant from slot 3. The long tokens are only
            // handed to the bootstrapped targets.
            switchMapFirst(26696348155032568L)[criticalImportance(15745348723939373L).ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            // Case 2 is stored at the ordinal of the slot 5 constant, in the slot 4 array.
            switchMapSecond(26696348155032568L)[highImportance(15798148859311616L).ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            // Case 3 is stored at the ordinal of the slot 7 constant, in the slot 6 array.
            switchMapThird(26696348155032568L)[normalImportance(15884357044872729L).ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            // Case 4 is stored at the ordinal of the slot 9 constant, in the slot 8 array.
            switchMapFourth(26696348155032568L)[lowImportance(15646371666518320L).ordinal()] = 4;
        } catch (NoSuchFieldError e) {
        }
    }

    private static ProtocolJson.Importance[] importanceValues(long token) {
        Linkage cell = Linkage.cells.get(0);
        // A null slot means no link attempt has been stored yet. Two threads may both bootstrap
        // here, but keep stores only the first result and both threads then use it.
        if (cell == null) {
            try {
                // The site is requested with an empty name and the type (long)Importance[].
                // Linkage.site checks the target against that type.
                cell = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                        "", importanceValuesType()), null);
            } catch (LinkageError failure) {
                // A link failure is stored rather than thrown, so cell.get below rethrows it now
                // and on every later call.
                cell = Linkage.keep(0, null, failure);
            }
        }
        try {
            // invokeExact needs the call's type to match the target type exactly, hence the
            // Importance[] cast and the primitive long argument.
            return (ProtocolJson.Importance[]) ((CallSite) cell.get()).getTarget().invokeExact(token);
        } catch (Throwable thrown) {
            // pass rethrows any Throwable unchanged, checked ones included. Its RuntimeException
            // return type lets the call be written as a throw statement.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Finds the static bootstrap method on q once and caches the handle in slot 1, where every
     * accessor in this class shares it.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage cell = Linkage.cells.get(1);
        if (cell == null) {
            try {
                cell = Linkage.keep(1, MethodHandles.lookup().findStatic(
                        q.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException failure) {
                // failure converts the reflective exception into a matching LinkageError, so the
                // slot always records failures as LinkageErrors.
                cell = Linkage.keep(1, null, Linkage.failure(failure));
            } catch (LinkageError failure) {
                cell = Linkage.keep(1, null, failure);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType bootstrapType() {
        // The bootstrap takes a lookup, a name and a requested type, in the order Linkage.site
        // passes them, and returns a CallSite.
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    private static MethodType importanceValuesType() {
        return MethodType.methodType(ProtocolJson.Importance[].class, long.class);
    }

    /**
     * Slots 2, 4, 6 and 8 hold sites typed (long)int[], and slots 3, 5, 7 and 9 hold sites typed
     * (long)Importance. Apart from slot and type, each of these accessors matches
     * importanceValues.
     */
    private static int[] switchMapFirst(long token) {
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

    private static MethodType intArrayType() {
        return MethodType.methodType(int[].class, long.class);
    }

    private static ProtocolJson.Importance criticalImportance(long token) {
        Linkage cell = Linkage.cells.get(3);
        if (cell == null) {
            try {
                cell = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                        "", importanceType()), null);
            } catch (LinkageError failure) {
                cell = Linkage.keep(3, null, failure);
            }
        }
        try {
            return (ProtocolJson.Importance) ((CallSite) cell.get()).getTarget().invokeExact(token);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType importanceType() {
        return MethodType.methodType(ProtocolJson.Importance.class, long.class);
    }

    private static int[] switchMapSecond(long token) {
        Linkage cell = Linkage.cells.get(4);
        if (cell == null) {
            try {
                cell = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                        "", intArrayType()), null);
            } catch (LinkageError failure) {
                cell = Linkage.keep(4, null, failure);
            }
        }
        try {
            return (int[]) ((CallSite) cell.get()).getTarget().invokeExact(token);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static ProtocolJson.Importance highImportance(long token) {
        Linkage cell = Linkage.cells.get(5);
        if (cell == null) {
            try {
                cell = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                        "", importanceType()), null);
            } catch (LinkageError failure) {
                cell = Linkage.keep(5, null, failure);
            }
        }
        try {
            return (ProtocolJson.Importance) ((CallSite) cell.get()).getTarget().invokeExact(token);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static int[] switchMapThird(long token) {
        Linkage cell = Linkage.cells.get(6);
        if (cell == null) {
            try {
                cell = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                        "", intArrayType()), null);
            } catch (LinkageError failure) {
                cell = Linkage.keep(6, null, failure);
            }
        }
        try {
            return (int[]) ((CallSite) cell.get()).getTarget().invokeExact(token);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static ProtocolJson.Importance normalImportance(long token) {
        Linkage cell = Linkage.cells.get(7);
        if (cell == null) {
            try {
                cell = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                        "", importanceType()), null);
            } catch (LinkageError failure) {
                cell = Linkage.keep(7, null, failure);
            }
        }
        try {
            return (ProtocolJson.Importance) ((CallSite) cell.get()).getTarget().invokeExact(token);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static int[] switchMapFourth(long token) {
        Linkage cell = Linkage.cells.get(8);
        if (cell == null) {
            try {
                cell = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                        "", intArrayType()), null);
            } catch (LinkageError failure) {
                cell = Linkage.keep(8, null, failure);
            }
        }
        try {
            return (int[]) ((CallSite) cell.get()).getTarget().invokeExact(token);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static ProtocolJson.Importance lowImportance(long token) {
        Linkage cell = Linkage.cells.get(9);
        if (cell == null) {
            try {
                cell = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                        "", importanceType()), null);
            } catch (LinkageError failure) {
                cell = Linkage.keep(9, null, failure);
            }
        }
        try {
            return (ProtocolJson.Importance) ((CallSite) cell.get()).getTarget().invokeExact(token);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static final class Linkage {
        /**
         * There are ten slots, one per accessor. Once a slot changes from null to a Linkage it is
         * never replaced.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(10);
        /**
         * value holds the CallSite or MethodHandle of a link that succeeded, and error holds the
         * LinkageError of one that failed.
         */
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int id, Object value, LinkageError error) {
            // compareAndSet succeeds only while the slot is null, so the first stored outcome
            // wins. Reading the slot back returns that winner even when this call lost the race.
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
                // A result that is not a CallSite, null included, raises ClassCastException, which
                // the catch below wraps in BootstrapMethodError.
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // boot[2] is the requested MethodType. A target of any other type would make the
                // later invokeExact fail, so the mismatch is reported here at link time instead.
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

        static LinkageError failure(ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError) cause.getCause();
            }
            // IncompatibleClassChangeError is the fallback, and the checks below replace it for
            // three exception kinds. For example, a NoSuchMethodException with no cause becomes a
            // NoSuchMethodError whose cause is that exception.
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
            error.initCause(cause.getCause() == null ? cause : cause.getCause());
            return error;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // T is inferred as RuntimeException at each call, so a checked Throwable is thrown
            // without a throws clause. The method never returns normally.
            throw (T) thrown;
        }
    }
}
