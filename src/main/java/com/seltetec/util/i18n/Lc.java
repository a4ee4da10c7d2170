/*
 * Turns an annotated interface into the messages of one language through a dynamic proxy: create
 * picks each method's text once, up front, and the handler looks it up on each call.
 */
package com.seltetec.util.i18n;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Builds the messages of one language from an interface whose methods carry their texts as @En
 * and @Ru annotations.
 */
public final class Lc {

	private Lc() {
	}

	/**
	 * An object of the message interface. Each method returns its @Ru text when the locale's
	 * language is Russian, and its @En text otherwise or when it has no @Ru. Arguments fill the
	 * text's {0}, {1}... as MessageFormat does; a method without arguments returns its text as
	 * written. A null locale means the JVM's default.
	 */
	public static <T> T create(Class<T> cls, Locale locale) {
		final Locale loc = locale != null ? locale : Locale.getDefault();
		// Only the language part is compared, so both ru_RU and plain ru select Russian.
		final boolean ru = "ru".equals(loc.getLanguage());
		final Map<Method, String> texts = new HashMap<Method, String>();
		// getMethods includes inherited public methods, so texts declared in a parent interface
		// are found too.
		for (Method m : cls.getMethods()) {
			Ru r = m.getAnnotation(Ru.class);
			En e = m.getAnnotation(En.class);
			if (ru && r != null) {
				texts.put(m, r.value());
			} else if (e != null) {
				texts.put(m, e.value());
			}
		}
		InvocationHandler handler = new InvocationHandler() {
			@Override
			public Object invoke(Object proxy, Method method, Object[] args) {
				// Object's methods reach the handler as well; equals and hashCode use identity,
				// and toString names the interface and locale.
				if (method.getDeclaringClass() == Object.class) {
					switch (method.getName()) {
						case "equals":
							return proxy == args[0];
						case "hashCode":
							return System.identityHashCode(proxy);
						default:
							return cls.getName() + "[" + loc + "]";
					}
				}
				String text = texts.get(method);
				if (text == null) {
					// A method with no text returns its own name instead of throwing.
					return method.getName();
				}
				if (args == null || args.length == 0) {
					return text;
				}
				// A new MessageFormat on each call; numbers are formatted for the locale, so 1234
				// appears as "1,234" in English.
				return new MessageFormat(text, loc).format(args);
			}
		};
		return cls.cast(Proxy.newProxyInstance(cls.getClassLoader(), new Class<?>[] { cls }, handler));
	}
}
