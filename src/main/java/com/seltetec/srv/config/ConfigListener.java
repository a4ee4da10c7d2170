/*
 * Callback that receives the old and new value of a changed setting.
 */
package com.seltetec.srv.config;

/**
 * Told by a ConfigValue after its value was set.
 */
public interface ConfigListener<T> {

   void onValueChange(T oldValue, T newValue);
}
