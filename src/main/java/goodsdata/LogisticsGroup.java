package goodsdata;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * One parcel of an order's logistics: its JSON, the number of goods in it, its route steps and
 * the error message when its route could not be had.
 */
public class LogisticsGroup {
    private JSONObject data;
    private String errorMessage;
    private int goodsCount;
    private List<HashMap<String, Object>> routeItems;

    public JSONObject getData() {
        return data;
    }

    public void setData(JSONObject data) {
        this.data = data;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public void setGoodsCount(int goodsCount) {
        this.goodsCount = goodsCount;
    }

    public List<HashMap<String, Object>> getRouteItems() {
        return routeItems;
    }

    public void setRouteItems(List<HashMap<String, Object>> routeItems) {
        this.routeItems = routeItems;
    }
}
