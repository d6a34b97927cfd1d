/*
 * Plain data holder for one topic block of the home feed, filled through its setters and read back
 * through its getters. It does no checking or computing of its own, so ids, text, the three time
 * values and the goods list come back exactly as they were set.
 */
package model;

import java.util.List;

/**
 * One special (topic) block of the home feed: its banner, title, time window (seconds) and the
 * goods it previews.
 */
public class SpecialBlockData {
    private String id;
    private String title;
    private String imageUrl;
    /**
     * Held as text rather than a boolean, so it is null until set.
     */
    private String showTime;
    private long beginTime;
    private long endTime;
    /**
     * A third time value kept next to the block's window, stored and returned unchanged like the
     * other two.
     */
    private long systemTime;
    /**
     * The list reference is stored and handed back as given, so a change made through either
     * reference is seen through the other.
     */
    private List<SpecialGoodData> goods;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    /** "true" when the block shows its remaining time. */
    public String getShowTime() {
        return showTime;
    }

    public void setShowTime(String showTime) {
        this.showTime = showTime;
    }

    public long getBeginTime() {
        return beginTime;
    }

    public void setBeginTime(long beginTime) {
        this.beginTime = beginTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public long getSystemTime() {
        return systemTime;
    }

    public void setSystemTime(long systemTime) {
        this.systemTime = systemTime;
    }

    public List<SpecialGoodData> getGoods() {
        return goods;
    }

    public void setGoods(List<SpecialGoodData> goods) {
        this.goods = goods;
    }
}
