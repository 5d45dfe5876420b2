package com.lanmenix.entity;

/**
 * Mutable holder for a card picture. It holds a picture id, the picture string and its version
 * string, supplied by the constructor or the setters.
 */
public class CardPic {
    private String picId;
    private String Pic;
    private String PicVersion;

    /**
     * Leaves id, picture and version null until the setters assign them.
     */
    public CardPic() {
    }

    public CardPic(String picId, String pic, String picVersion) {
        this.picId = picId;
        Pic = pic;
        PicVersion = picVersion;
    }

    public String getPic() {
        return Pic;
    }

    public String getPicId() {
        return picId;
    }

    public String getPicVersion() {
        return PicVersion;
    }

    public void setPic(String pic) {
        Pic = pic;
    }

    public void setPicId(String picId) {
        this.picId = picId;
    }

    public void setPicVersion(String picVersion) {
        PicVersion = picVersion;
    }
}
