/*
 * Declares the server's user-facing strings, each method carrying its English text in `@En` and
 * its Russian text in `@Ru`. Methods with parameters fill the `{0}`, `{1}` and `{2}` placeholders
 * in parameter order. The singular and plural root names share the same text in both languages.
 */
package com.seltetec.srv.i18n;

import com.seltetec.util.i18n.En;
import com.seltetec.util.i18n.Ru;

public interface SrvMsg {

   @En("selteTec")
   @Ru("selteTec")
   String shortName();

   @En("selteTec Media Server")
   @Ru("selteTec медиа-сервер")
   String fullName();

   @En("Photo")
   @Ru("Фотографии")
   String photoRoot();

   @En("Photo")
   @Ru("Фотографии")
   String photoRoots();

   @En("Music")
   @Ru("Музыка")
   String musicRoot();

   @En("Music")
   @Ru("Музыка")
   String musicRoots();

   @En("Video")
   @Ru("Фильмы")
   String videoRoot();

   @En("Video")
   @Ru("Фильмы")
   String videoRoots();

   @En("Demo version")
   @Ru("Демо-версия")
   String licDemo();

   @En("Expires after 60 minutes of work")
   @Ru("Работает в течении 60 минут")
   String licDemoExpires();

   @En("Personal")
   @Ru("Персональная")
   String licPersonal();

   @En("Multiroom")
   @Ru("Мультирум")
   String licMultiroom();

   @En("Starter")
   @Ru("Стартовая")
   String licStarter();

   /**
    * The `date` argument is inserted as is, so its format is decided by the caller.
    */
   @En("Free upgrade until {0}")
   @Ru("Обновления до {0}")
   String licFreeUpgrade(String date);

   /**
    * `{0}` sits inside an `href` attribute, so the URL argument ends up in HTML markup rather than
    * plain text.
    */
   @En("<a href=\"{0}\">License your copy of selteTec Media Server</a>")
   @Ru("<a href=\"{0}\">Купить лицензию</a>")
   String licenseSeltetecText(String url);

   @En("Audio {0}")
   @Ru("Звук {0}")
   String audioTrack(String audio);

   @En("Audio {0}, Text {1}")
   @Ru("Звук {0}, Титры {1}")
   String audioSubTrack(String audio, String text);

   @En("Video {0}, Audio {1}")
   @Ru("Видео {0}, Звук {1}")
   String audioVideoTrack(String video, String audio);

   /**
    * The placeholders follow the parameter order: video, audio, then text. For example, ("1", "2",
    * "3") reads "Video 1, Audio 2, Text 3".
    */
   @En("Video {0}, Audio {1}, Text {2}")
   @Ru("Видео {0}, Звук {1}, Титры {2}")
   String audioVideoSubTrack(String video, String audio, String text);

   @En("Direct")
   @Ru("Без кодирования")
   String tracksDirect();
}
