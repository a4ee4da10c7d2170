/*
 * Mutable bean that setters fill while a renderer's icon list is read. compareTo lets a list of
 * icons be sorted, and toString shows mime, size, depth and URL for logs.
 */
package com.seltetec.srv.renderer;

/**
 * One icon from a renderer's description, with its bytes. Icons sort by width plus height, the
 * measure Renderer.findIcon picks by, smallest first.
 */
public class RendererIcon implements Comparable<RendererIcon> {

   private String mime;
   private int width;
   private int height;
   /**
    * Depth and url have setters but no getters; only toString reads them.
    */
   private int depth;
   private String url;
   /**
    * The icon's fetched bytes, null until setData is called.
    */
   private byte[] data;

   public String getMime() {
      return mime;
   }

   public void setMime(String mime) {
      this.mime = mime;
   }

   public int getWidth() {
      return width;
   }

   public void setWidth(int width) {
      this.width = width;
   }

   public int getHeight() {
      return height;
   }

   public void setHeight(int height) {
      this.height = height;
   }

   public void setDepth(int depth) {
      this.depth = depth;
   }

   public void setUrl(String url) {
      this.url = url;
   }

   public byte[] getData() {
      return data;
   }

   public void setData(byte[] data) {
      this.data = data;
   }

   @Override
   public int compareTo(RendererIcon o) {
      // Compares sums, not areas: a 48x48 icon (96) sorts before a 120x32 one (152), and two icons
      // whose sums are equal compare as equal.
      return Integer.compare(width + height, o.width + o.height);
   }

   @Override
   public String toString() {
      return mime + " " + width + "x" + height + "x" + depth + " " + url;
   }
}
