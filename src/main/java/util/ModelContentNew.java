/*
 * Holds one shareable item as a link, a title, a text body and a logo; the logo can be set but has
 * no getter here, so nothing reads it back.
 */
package util;

public class ModelContentNew {
    private String jumpURL;
    private String title;
    private String content;
    private String logo;

    public String getJumpURL() {
        return jumpURL;
    }

    public void setJumpURL(String jumpURL) {
        this.jumpURL = jumpURL;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }
}
