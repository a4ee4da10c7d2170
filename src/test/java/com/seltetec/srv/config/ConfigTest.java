/*
 * Exercises each config value type on a throwaway Preferences node that is removed after every
 * test. Every set writes through to Preferences, so a fresh instance on the same node and key
 * shows what was stored. The tests cover listener calls, removal of a key by null, the list
 * encodings with awkward entries, root folders with their parallel alias list, choosing messages
 * by the stored locale, and Encoder with DataConfig.
 */
package com.seltetec.srv.config;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.seltetec.srv.i18n.SrvMsg;
import com.seltetec.util.Encoder;
import com.seltetec.util.i18n.Lc;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.prefs.Preferences;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ConfigTest {

	private final Preferences prefs = Preferences.userRoot().node("seltetec-test/config");

	@AfterEach
	void clear() throws Exception {
		// Removing the node also removes its children, including the "global" node made in
		// encodedValueNeedsTheSamePassword.
		prefs.removeNode();
	}

	@Test
	void valuesAreKeptAndListenersTold() {
		IntConfig port = new IntConfig(prefs, "httpPort", 8081);
		List<String> told = new ArrayList<>();
		ConfigListener<Integer> l = (o, n) -> told.add(o + ">" + n);
		port.addListener(l);
		// set(8082) reports 8081>8082, and reset() goes back to the default and reports 8082>8081;
		// after removeListener, set(9000) adds nothing, so exactly two entries remain.
		port.set(port.get() + 1);
		assertEquals(8082, new IntConfig(prefs, "httpPort", 8081).get());
		port.reset();
		port.removeListener(l);
		port.set(9000);
		assertEquals(Arrays.asList("8081>8082", "8082>8081"), told);

		BoolConfig flag = new BoolConfig(prefs, "flag", true);
		flag.set(false);
		assertFalse(new BoolConfig(prefs, "flag", true).get());

		// A null value removes the key, so the next load sees the default again.
		StringConfig name = new StringConfig(prefs, "name", null);
		assertTrue(name.isEmpty());
		name.set("box");
		assertEquals("box", new StringConfig(prefs, "name").get());
		name.set(null);
		assertNull(prefs.get("name", null));
		assertEquals("x", new StringConfig(prefs, "name", "x").get());

		new FileConfig(prefs, "dir").set(new File("/a b/c"));
		assertEquals(new File("/a b/c"), new FileConfig(prefs, "dir").get());
	}

	@Test
	void appLocaleChoosesTheMessages() {
		// With nothing stored and a null default, get falls back to the JVM's default locale.
		assertEquals(Locale.getDefault(), new AppLocale(prefs, "locale", null).get());
		new AppLocale(prefs, "locale", null).set(new Locale("ru", "RU"));
		AppLocale locale = new AppLocale(prefs, "locale", null);
		assertEquals(new Locale("ru", "RU"), locale.get());
		assertEquals("Музыка", Lc.create(SrvMsg.class, locale.get()).musicRoot());
	}

	@Test
	void listsSplitAndJoinBackTheSame() {
		// The cases cover an empty last entry, a single empty entry, empties at both ends and an
		// entry holding "|"; each must come back equal after a round trip through a new instance.
		for (List<String> list : Arrays.asList(Arrays.asList("a", ""), Arrays.asList(""),
				Arrays.asList("", "b", ""), Arrays.asList("x|y"))) {
			new StringsConfig(prefs, "s").set(new ArrayList<>(list));
			assertEquals(list, new StringsConfig(prefs, "s").get());
		}
		for (List<File> list : Arrays.asList(Arrays.asList(new File("/m")),
				Arrays.asList(new File("/m"), new File("/v w")))) {
			new FilesConfig(prefs, "f").set(new ArrayList<>(list));
			assertEquals(list, new FilesConfig(prefs, "f").get());
		}
	}

	@Test
	void rootFoldersKeepOneAliasPerFile() {
		RootFolders roots = new RootFolders(prefs, "music");
		// A new root with nothing stored reports itself empty.
		assertTrue(roots.empty.get());
		roots.addFile(new File("/m1"), "");
		roots.addFile(new File("/m2"), "");
		roots.setAlias(1, "Two");
		RootFolders back = new RootFolders(prefs, "music");
		assertFalse(back.empty.get());
		assertEquals(Arrays.asList(new File("/m1"), new File("/m2")), back.files.get());
		assertEquals(Arrays.asList("", "Two"), back.aliases.get());

		// Aliases out of step with the files are reset to blanks.
		prefs.put("musicAliases", "A\n");
		assertEquals(Arrays.asList("", ""), new RootFolders(prefs, "music").aliases.get());
		back.removeFile(0);
		// removeFile is stored at once, so a fresh instance sees one file left.
		assertEquals(1, new RootFolders(prefs, "music").size());
	}

	@Test
	void encodedValueNeedsTheSamePassword() throws Exception {
		Object[] data = { "text", 2.5 };
		// Text encoded with one password must decode to an equal array with that password and must
		// throw with another.
		String text = new Encoder("one".toCharArray()).encode(data);
		assertArrayEquals(data, (Object[]) new Encoder("one".toCharArray()).decode(text));
		assertThrows(Exception.class, () -> new Encoder("two".toCharArray()).decode(text));

		// DataConfig reads a value it cannot decode as no value, and keeps nothing.
		Preferences global = prefs.node("global");
		// The global node is a child of prefs, so clear() removes it as well.
		DataConfig data2 = new DataConfig(global, prefs, "lic", new File("."), new AppLocale(prefs, "locale", null));
		data2.set(text);
		assertEquals(DataConfig.Type.DEMO, data2.getType());
		assertEquals("invalid", data2.getExpire());
		assertNull(prefs.get("lic", null));
	}
}
