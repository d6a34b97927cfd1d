package goodsdata;

/**
 * A brand of the brand index: id, name, logo and the letter of the index section it sorts under
 * ("A"-"Z", or "#" for names that do not start with a letter).
 */
public class Brand {
    private String brandId;
    private String name;
    private String logo;
    private String sortLetters;

    public String getBrandId() {
        return brandId;
    }

    public void setBrandId(String brandId) {
        this.brandId = brandId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public String getSortLetters() {
        return sortLetters;
    }

    public void setSortLetters(String sortLetters) {
        this.sortLetters = sortLetters;
    }
}
