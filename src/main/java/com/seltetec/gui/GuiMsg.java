/*
 * Declares every text the GUI shows as a method, with its English wording in @En and its Russian
 * wording in @Ru. Gui builds the single implementation with Lc.create for the configured locale,
 * and the dialogs and panels read their strings from it. Texts inherited from SrvMsg, such as
 * shortName and fullName, are shared with the server side. The {0} and {1} placeholders correspond
 * to the method's parameters, which are all Strings, so callers format numbers themselves, as
 * ServerPanel does with Integer.toString.
 */
package com.seltetec.gui;

import com.seltetec.srv.i18n.SrvMsg;
import com.seltetec.util.i18n.En;
import com.seltetec.util.i18n.Ru;

public interface GuiMsg extends SrvMsg {

   @En("Server")
   @Ru("Сервер")
   String server();

   /**
    * preferences, about, showWindow and quit label the tray pop-up menu that Main builds.
    */
   @En("Preferences")
   @Ru("Настройки")
   String preferences();

   @En("Media Informer")
   @Ru("Медиа-информер")
   String mediaInformer();

   @En("About")
   @Ru("О программе")
   String about();

   @En("Show window")
   @Ru("Показать окно")
   String showWindow();

   @En("Quit")
   @Ru("Выход")
   String quit();

   /**
    * serverStart and serverStop label ServerPanel's single toggle button, which shows Stop while
    * the server is active.
    */
   @En("Start")
   @Ru("Запустить")
   String serverStart();

   @En("Stop")
   @Ru("Остановить")
   String serverStop();

   /**
    * addresses is the comma-separated list ServerPanel builds, with each bind address followed by
    * the active HTTP port.
    */
   @En("Server is running at {0}")
   @Ru("Сервер работает по адресу {0}")
   String serverRunning(String addresses);

   @En("Server is stopped")
   @Ru("Сервер остановлен")
   String serverStopped();

   /**
    * error is the failure's message, or the Throwable's string when it has none. It can also be
    * empty, and this text is still shown.
    */
   @En("Server error: {0}")
   @Ru("Ошибка сервера: {0}")
   String serverError(String error);

   /**
    * renderers titles the group around ServerPanel's player table, and the three texts after it
    * head that table's columns.
    */
   @En("Media players")
   @Ru("Медиа-плееры")
   String renderers();

   /**
    * rendererName and propName share the English "Name" but differ in Russian, so they must stay
    * separate methods.
    */
   @En("Name")
   @Ru("Название")
   String rendererName();

   @En("Manufacturer")
   @Ru("Производитель")
   String rendererManufacturer();

   @En("Playing")
   @Ru("Воспроизводит")
   String rendererPlaying();

   /**
    * Used only when a renderer serves more than one stream. title is the last title started and
    * count is the number of open streams, so count 3 gives "title (3 streams)".
    */
   @En("{0} ({1} streams)")
   @Ru("{0} (потоков: {1})")
   String rendererPlayingCount(String title, String count);

   @En("Media folders")
   @Ru("Медиа-папки")
   String avDirs();

   @En("Folder")
   @Ru("Папка")
   String rootFolder();

   @En("Alias")
   @Ru("Псевдоним")
   String rootAlias();

   @En("Add...")
   @Ru("Добавить...")
   String rootAdd();

   @En("Remove")
   @Ru("Удалить")
   String rootRemove();

   @En("Alias...")
   @Ru("Псевдоним...")
   String rootEditAlias();

   @En("Select a media folder")
   @Ru("Выберите медиа-папку")
   String rootSelect();

   @En("Name shown on the player instead of the folder name:")
   @Ru("Имя, которое плеер покажет вместо имени папки:")
   String rootAliasPrompt();

   @En("Hide")
   @Ru("Скрыть")
   String rootHide();

   @En("Without folders")
   @Ru("Без папок")
   String rootFlat();

   @En("Subtitles")
   @Ru("Субтитры")
   String subCaption();

   @En("Show subtitles")
   @Ru("Показывать субтитры")
   String subEnable();

   @En("Always show a single subtitle track")
   @Ru("Всегда показывать единственные субтитры")
   String subAlways();

   @En("Subtitle code page")
   @Ru("Кодировка субтитров")
   String subCodePage();

   @En("Advanced")
   @Ru("Дополнительно")
   String prefsAdvanced();

   @En("License")
   @Ru("Лицензия")
   String license();

   @En("Restart the server to apply the changes")
   @Ru("Перезапустите сервер, чтобы применить изменения")
   String prefServerRestartRequired();

   @En("Server name")
   @Ru("Имя сервера")
   String cfgServerName();

   @En("Network")
   @Ru("Сеть")
   String advNetwork();

   @En("HTTP port")
   @Ru("HTTP порт")
   String advHttpPort();

   @En("Constant discovery")
   @Ru("Постоянное оповещение")
   String advConstantDiscovery();

   /**
    * advConstantDiscoveryWarn, advBitrateWarn and advVideoUpscaleWarn are worded as warnings to
    * confirm before an option is turned on. This is the kind of text Gui.configCheckBox takes as
    * warn.
    */
   @En("Constant discovery sends announcements to the network all the time. Turn it on only if your player loses the server.")
   @Ru("Постоянное оповещение всё время рассылает сообщения в сеть. Включайте его, только если плеер теряет сервер.")
   String advConstantDiscoveryWarn();

   @En("Transcoding")
   @Ru("Перекодирование")
   String advTranscoding();

   @En("Video quality scale")
   @Ru("Шкала качества видео")
   String advVqscale();

   @En("Force 16:9 aspect ratio")
   @Ru("Всегда соотношение сторон 16:9")
   String advAspectFoce16x9();

   @En("Letterbox")
   @Ru("Добавлять черные полосы")
   String advLetterbox();

   @En("Deinterlace")
   @Ru("Устранять чересстрочность")
   String advDeinterlace();

   @En("Reset")
   @Ru("Сбросить")
   String advReset();

   @En("A lower scale gives better quality and a higher bit rate. Your network must carry it.")
   @Ru("Меньшее значение дает лучшее качество и больший битрейт. Ваша сеть должна его выдержать.")
   String advBitrateWarn();

   @En("Video")
   @Ru("Видео")
   String advVideo();

   @En("Upscale video")
   @Ru("Увеличивать разрешение видео")
   String advVideoUpscale();

   @En("Upscaling needs much more processor time.")
   @Ru("Увеличение разрешения требует гораздо больше процессорного времени.")
   String advVideoUpscaleWarn();

   @En("Start minimized")
   @Ru("Запускать свернутым")
   String startMinimized();

   @En("Start with Windows")
   @Ru("Запускать вместе с Windows")
   String advAutoRun();

   @En("Always show the Dock icon")
   @Ru("Всегда показывать значок в Dock")
   String showDockIconAlways();

   @En("Current license")
   @Ru("Текущая лицензия")
   String currentLicense();

   /**
    * pleaseWait replaces the Media Informer tab title while a file is being read. mediaInformer
    * restores it afterwards and also titles the file dialog.
    */
   @En("Please wait...")
   @Ru("Подождите...")
   String pleaseWait();

   @En("How to register")
   @Ru("Как зарегистрироваться")
   String licHowto();

   @En("Buy a license key, press Register and enter the key. The server checks it over the Internet.")
   @Ru("Купите лицензионный ключ, нажмите Регистрация и введите ключ. Сервер проверит его через Интернет.")
   String licHowtoText();

   @En("Register")
   @Ru("Регистрация")
   String register();

   @En("Unregister")
   @Ru("Отменить регистрацию")
   String unregister();

   @En("Enter your 32-character license key:")
   @Ru("Введите лицензионный ключ из 32 символов:")
   String enterLic();

   @En("Do you want to unregister this copy?")
   @Ru("Отменить регистрацию этой копии?")
   String regConfirmUnregister();

   @En("The license is activated.")
   @Ru("Лицензия активирована.")
   String regActivated();

   @En("The license is deactivated.")
   @Ru("Лицензия деактивирована.")
   String regDeactivated();

   @En("Registration error")
   @Ru("Ошибка регистрации")
   String regError();

   @En("The license key is not valid.")
   @Ru("Неверный лицензионный ключ.")
   String regErrorBadKey();

   @En("The license key is already activated.")
   @Ru("Лицензионный ключ уже активирован.")
   String regErrorAlreadyActivated();

   @En("The license key has expired for this version.")
   @Ru("Срок действия ключа для этой версии истек.")
   String regErrorExpired();

   @En("The license server cannot be reached. Please try again later.")
   @Ru("Сервер лицензий недоступен. Попробуйте позже.")
   String regErrorServer();

   /**
    * MediaInformer appends the ':' to infoFile, so the text itself carries none.
    */
   @En("Media file")
   @Ru("Медиа-файл")
   String infoFile();

   @En("Browse...")
   @Ru("Обзор...")
   String infoBrowse();

   /**
    * infoNone is the single row shown when the plugins cannot read the picked file.
    */
   @En("No media information")
   @Ru("Нет информации о файле")
   String infoNone();

   @En("Format")
   @Ru("Формат")
   String infoFormat();

   @En("Duration")
   @Ru("Длительность")
   String infoDuration();

   @En("Bit rate")
   @Ru("Битрейт")
   String infoBitRate();

   /**
    * index is the stream's index as text, and type is the lower-cased codec type that
    * MediaInformer.type returns.
    */
   @En("Stream {0}: {1}")
   @Ru("Поток {0}: {1}")
   String infoStream(String index, String type);

   @En("Codec")
   @Ru("Кодек")
   String infoCodec();

   @En("Resolution")
   @Ru("Разрешение")
   String infoResolution();

   @En("Frame rate")
   @Ru("Частота кадров")
   String infoFrameRate();

   @En("Language")
   @Ru("Язык")
   String infoLanguage();

   @En("Channels")
   @Ru("Каналы")
   String infoChannels();

   @En("Sample rate")
   @Ru("Частота дискретизации")
   String infoSampleRate();

   @En("Metadata")
   @Ru("Метаданные")
   String infoMetadata();

   /**
    * The <a> markup suits a Link widget, whose href Gui.EXTERNAL_URL opens. {0} takes the version
    * text.
    */
   @En("Version {0}, <a href=\"https://www.seltetec.example/\">www.seltetec.example</a>")
   @Ru("Версия {0}, <a href=\"https://www.seltetec.example/\">www.seltetec.example</a>")
   String version(String version);

   @En("Copyright \u00a9 2010 <a href=\"https://www.seltetec.example/\">selteTec</a>")
   @Ru("Copyright \u00a9 2010 <a href=\"https://www.seltetec.example/\">selteTec</a>")
   String copyright();

   @En("Feedback")
   @Ru("Обратная связь")
   String feedbackGeneral();

   @En("Your message:")
   @Ru("Ваше сообщение:")
   String feedbackText();

   @En("Your e-mail:")
   @Ru("Ваш e-mail:")
   String feedbackMail();

   @En("Sent with the message:")
   @Ru("Отправляется вместе с сообщением:")
   String feedbackData();

   @En("Thank you! Your message has been sent.")
   @Ru("Спасибо! Ваше сообщение отправлено.")
   String feedbackSent();

   /**
    * error is the failure text placed inside the parentheses.
    */
   @En("The message could not be sent ({0}).")
   @Ru("Не удалось отправить сообщение ({0}).")
   String feedbackError(String error);

   @En("Log")
   @Ru("Журнал")
   String logTitle();

   /**
    * mediaFormats titles FormatsDialog, and formatName and formatDescription head its two columns.
    */
   @En("Media formats")
   @Ru("Медиа-форматы")
   String mediaFormats();

   /**
    * formatName and infoFormat have identical wording in both languages but are separate keys, so
    * either one can change alone.
    */
   @En("Format")
   @Ru("Формат")
   String formatName();

   @En("Description")
   @Ru("Описание")
   String formatDescription();

   @En("System properties")
   @Ru("Системные свойства")
   String systemProperties();

   /**
    * propName and propValue head the two columns of the Media Informer tree.
    */
   @En("Name")
   @Ru("Имя")
   String propName();

   @En("Value")
   @Ru("Значение")
   String propValue();

   @En("Environment")
   @Ru("Окружение")
   String envTitle();

   @En("Network addresses")
   @Ru("Сетевые адреса")
   String bindInetAddresses();

   @En("Legal")
   @Ru("Правовая информация")
   String legalButton();

   /**
    * Describes the case where LegalDialog.open throws because no Browser can be created.
    */
   @En("The legal text cannot be shown: no web browser component is available.")
   @Ru("Невозможно показать правовую информацию: нет компонента веб-браузера.")
   String noBrowserErr();

   @En("Copy")
   @Ru("Копировать")
   String copy();
}
