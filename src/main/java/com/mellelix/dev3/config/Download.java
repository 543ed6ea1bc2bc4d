/*
 * Holds the url of one DOWNLOAD row; tok must have at least two fields.
 */
package com.mellelix.dev3.config;

/**
 * A DOWNLOAD row: DOWNLOAD, url. ContentUpdater fetches the url on update and stores it under its
 * last path segment.
 */
public class Download {
    public String url;

    public static Download parse(String[] tok) {
        Download download = new Download();
        download.url = tok[1];
        return download;
    }
}
