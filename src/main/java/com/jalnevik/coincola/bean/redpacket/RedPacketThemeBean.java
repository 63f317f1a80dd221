/*
 * Holds a red packet theme: its name, title and description, plus two Theme layouts. Each Theme is
 * a set of ViewParams that places the background, the QR image and three text blocks.
 */
package com.jalnevik.coincola.bean.redpacket;

public class RedPacketThemeBean {

    public String description;
    public String name;
    public Theme shareTheme;
    public Theme thumbnailTheme;
    public String title;

    public static class Theme {
        public ViewParams fromTextParams;
        public ViewParams qrImageParams;
        public ViewParams scanTextParams;
        public ViewParams themeParams;
        public ViewParams wishesTextParams;
    }
}
