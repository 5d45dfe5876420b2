/*
 * Mutable holder for a picture record with an id, a picture string and a news number. It is filled
 * through the three-argument constructor or the setters and read back through the getters.
 */
package com.lanmenix.entity;

public class AdvicePic {
    private String PicId;
    private String Pic;
    private String NewsNum;

    /**
     * Leaves all three fields null until the setters are called.
     */
    public AdvicePic() {
    }

    public AdvicePic(String picId, String pic, String newsNum) {
        PicId = picId;
        Pic = pic;
        NewsNum = newsNum;
    }

    public String getNewsNum() {
        return NewsNum;
    }

    public String getPic() {
        return Pic;
    }

    public String getPicId() {
        return PicId;
    }

    public void setNewsNum(String newsNum) {
        NewsNum = newsNum;
    }

    public void setPic(String pic) {
        Pic = pic;
    }

    public void setPicId(String picId) {
        PicId = picId;
    }
}
