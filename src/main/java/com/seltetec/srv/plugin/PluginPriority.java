/*
 * Three ranks of transcode plugin, declared lowest first, so ordinal and natural order rise toward
 * HIGH.
 */
package com.seltetec.srv.plugin;

/**
 * Order in which PluginManager asks the transcode plugins: HIGH first, LOW last.
 */
public enum PluginPriority {

   LOW,
   NORMAL,
   HIGH
}
