package com.cytenor.expression;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.Objects;

/**
 * Links the product's dynamic call sites. Every call through a site passes a token as its
 * last argument; on the first call the token names the member to reach, which is found
 * through the caller's own lookup, and the site is relinked to that member with the token
 * dropped.
 */
public final class q {

    /** The member that a token stands for: its class and its name. */
    private record Member(String owner, String name) {
    }

    private static final String PROTOCOL_JSON = "com.cytenor.cli.ProtocolJson";
    private static final String NOTIFICATION = "com.cytenor.cli.ProtocolJson$Notification";
    private static final String IMPORTANCE = "com.cytenor.cli.ProtocolJson$Importance";
    private static final String JSON_REPORTER = "com.cytenor.cli.JsonReporter";

    private static final Map<Long, Member> MEMBERS = Map.ofEntries(
            Map.entry(8852821403080410L, new Member(PROTOCOL_JSON, "objectNode")),
            Map.entry(12835511558852743L, new Member(PROTOCOL_JSON, "MAPPER")),
            Map.entry(21933837554914858L, new Member(PROTOCOL_JSON, "notification")),
            Map.entry(22004734404748685L, new Member(NOTIFICATION, "method")),
            Map.entry(22086622901049712L, new Member(NOTIFICATION, "params")),
            Map.entry(22308310673421644L, new Member(JSON_REPORTER, "emit")),
            Map.entry(22378735419593355L, new Member(JSON_REPORTER, "emitOrFail")),
            Map.entry(18363081402497118L, new Member(JSON_REPORTER, "report")),
            Map.entry(22497847102268461L, new Member(JSON_REPORTER, "logEvent")),
            Map.entry(22581139903939637L, new Member(JSON_REPORTER, "out")),
            Map.entry(26997123994415390L, new Member(IMPORTANCE, "values")),
            Map.entry(15745348723939373L, new Member(IMPORTANCE, "CRITICAL")),
            Map.entry(15798148859311616L, new Member(IMPORTANCE, "HIGH")),
            Map.entry(15884357044872729L, new Member(IMPORTANCE, "NORMAL")),
            Map.entry(15646371666518320L, new Member(IMPORTANCE, "LOW")),
            Map.entry(26696348155032568L, new Member("com.cytenor.cli.ProtocolEventDispatcher$1",
                    "$SwitchMap$com$cytenor$cli$ProtocolJson$Importance")),
            Map.entry(24525747943608005L, new Member("com.cytenor.cli.SearchRequestFactory$1",
                    "$SwitchMap$com$cytenor$domain$dataset$SplitMode")));

    private static final MethodHandle LINK;

    static {
        try {
            LINK = MethodHandles.lookup().findStatic(q.class, "link", MethodType.methodType(Object.class,
                    MutableCallSite.class, MethodHandles.Lookup.class, Object[].class));
        } catch (ReflectiveOperationException failure) {
            throw new ExceptionInInitializerError(failure);
        }
    }

    private q() {
    }

    /** Makes a site of the given type that links itself on its first call. */
    public static CallSite bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
        Objects.requireNonNull(caller, "caller");
        MutableCallSite site = new MutableCallSite(type);
        site.setTarget(MethodHandles.insertArguments(LINK, 0, site, caller)
                .asCollector(Object[].class, type.parameterCount())
                .asType(type));
        return site;
    }

    private static Object link(MutableCallSite site, MethodHandles.Lookup caller, Object[] arguments)
            throws Throwable {
        long token = (Long) arguments[arguments.length - 1];
        MethodHandle member = resolve(caller, token, arguments.length - 1);
        MethodHandle target = MethodHandles.dropArguments(member, member.type().parameterCount(), long.class)
                .asType(site.type());
        site.setTarget(target);
        return target.invokeWithArguments(arguments);
    }

    /**
     * Finds the token's member: the method of that name taking {@code arity} arguments, the
     * receiver counted, or else the field of that name, read.
     */
    private static MethodHandle resolve(MethodHandles.Lookup caller, long token, int arity)
            throws ReflectiveOperationException {
        Member member = MEMBERS.get(token);
        if (member == null) {
            throw new NoSuchMethodException("No member for call-site token " + token);
        }
        Class<?> owner = caller.findClass(member.owner());
        for (Method method : owner.getDeclaredMethods()) {
            int receiver = Modifier.isStatic(method.getModifiers()) ? 0 : 1;
            if (method.getName().equals(member.name()) && method.getParameterCount() + receiver == arity) {
                return caller.unreflect(method);
            }
        }
        return caller.unreflectGetter(owner.getDeclaredField(member.name()));
    }
}
