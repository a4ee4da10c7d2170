/*
 * Holds the five values of one icon in final fields, set once by the constructor and read directly
 * by package code.
 */
package com.seltetec.srv.service.description;

/**
 * One entry of the device's iconList.
 */
class Icon {

    final String mime;
    final int width;
    final int height;
    final int depth;
    final String url;

    Icon(String mime, int width, int height, int depth, String url) {
        this.mime = mime;
        this.width = width;
        this.height = height;
        this.depth = depth;
        this.url = url;
    }
}
