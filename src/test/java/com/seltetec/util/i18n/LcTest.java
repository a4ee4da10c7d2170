/*
 * Builds message objects with Lc.create for an interface and a locale and checks their texts. A
 * Russian locale gets Russian, and any other locale gets English, as does a message with no
 * Russian text. The same holds for messages a sub-interface inherits.
 */
package com.seltetec.util.i18n;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.seltetec.srv.i18n.SrvMsg;

import java.util.Locale;

import org.junit.jupiter.api.Test;

class LcTest {

	/** A message interface built on SrvMsg, the way the GUI's messages are. */
	interface SubMsg extends SrvMsg {
		@En("It''s {0}")
		String onlyEn(String arg);

		@En("Don't")
		String noArgs();
	}

	@Test
	void serverMessagesFollowTheLocaleLanguage() {
		SrvMsg ru = Lc.create(SrvMsg.class, new Locale("ru", "RU"));
		assertEquals("selteTec медиа-сервер", ru.fullName());
		assertEquals("Видео v, Звук a, Титры s", ru.audioVideoSubTrack("v", "a", "s"));

		SrvMsg en = Lc.create(SrvMsg.class, Locale.ENGLISH);
		assertEquals("Free upgrade until 1 May", en.licFreeUpgrade("1 May"));
		// Any other language gets the English text.
		assertEquals("Video", Lc.create(SrvMsg.class, Locale.GERMAN).videoRoots());
		// Markup around an argument stays as written.
		assertEquals("<a href=\"http://x/\">Купить лицензию</a>", ru.licenseSeltetecText("http://x/"));
	}

	@Test
	void inheritedAndEnglishOnlyMessages() {
		// A locale with only the language still gets Russian, and SubMsg answers with the messages
		// it inherits from SrvMsg.
		SubMsg ru = Lc.create(SubMsg.class, new Locale("ru"));
		assertEquals("Фильмы", ru.videoRoot());
		// Without @Ru the English text is used; with arguments a quote is written twice, as in
		// MessageFormat.
		assertEquals("It's x", ru.onlyEn("x"));
		// A text without arguments is returned as written.
		assertEquals("Don't", ru.noArgs());
	}
}
