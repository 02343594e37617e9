// Stand-in for the Umeng social SDK: the content of one share (title, text, link, image).
package com.umeng.socialize.media;

public class BaseShareContent {
    private String title;
    private String text;
    private String targetUrl;
    private UMImage image;

    public void setTitle(String title) {
        this.title = title;
    }

    public void setShareContent(String text) {
        this.text = text;
    }

    public void setTargetUrl(String targetUrl) {
        this.targetUrl = targetUrl;
    }

    public void setShareImage(UMImage image) {
        this.image = image;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{title=" + title + ", text=" + text + ", url="
                + targetUrl + ", image=" + image + "}";
    }
}
