package model;

/**
 * A brand option of the goods-list filter, with its logo and whether the member follows it.
 */
public class BrandItem extends FilterItem {
    private String logo;
    private boolean favorite;

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }
}
