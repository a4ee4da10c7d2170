/*
 * Lists codec kinds with numeric ids from -1 to 5, with lookups by constant name or by id and a
 * short display label for each.
 */
package com.seltetec.srv.file;

public enum CodecType {

   CODEC_TYPE_UNKNOWN(-1),
   CODEC_TYPE_VIDEO(0),
   CODEC_TYPE_AUDIO(1),
   CODEC_TYPE_DATA(2),
   CODEC_TYPE_SUBTITLE(3),
   CODEC_TYPE_ATTACHMENT(4),
   CODEC_TYPE_NB(5);

   public final int id;

   private CodecType(int id) {
      this.id = id;
   }

   public String humanString() {
      // CODEC_TYPE_UNKNOWN falls through to the default branch and reads "Unknown".
      switch (this) {
         case CODEC_TYPE_VIDEO:
            return "Video";
         case CODEC_TYPE_AUDIO:
            return "Audio";
         case CODEC_TYPE_SUBTITLE:
            return "Subtitle";
         case CODEC_TYPE_ATTACHMENT:
            return "Attachment";
         case CODEC_TYPE_DATA:
            return "Data";
         case CODEC_TYPE_NB:
            return "NB";
         default:
            return "Unknown";
      }
   }

   /**
    * Only an exact constant name such as "CODEC_TYPE_AUDIO" matches; a null, empty or unknown name
    * gives null rather than CODEC_TYPE_UNKNOWN.
    */
   public static CodecType find(String value) {
      if (value == null || value.length() == 0) {
         return null;
      }
      try {
         return valueOf(value);
      } catch (IllegalArgumentException ex) {
         return null;
      }
   }

   public static CodecType find(int id) {
      // Ids outside 0 to 5, including -1, give CODEC_TYPE_UNKNOWN, so unlike the name lookup this
      // never returns null.
      switch (id) {
         case 0:
            return CODEC_TYPE_VIDEO;
         case 1:
            return CODEC_TYPE_AUDIO;
         case 2:
            return CODEC_TYPE_DATA;
         case 3:
            return CODEC_TYPE_SUBTITLE;
         case 4:
            return CODEC_TYPE_ATTACHMENT;
         case 5:
            return CODEC_TYPE_NB;
         default:
            return CODEC_TYPE_UNKNOWN;
      }
   }
}
