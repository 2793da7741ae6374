// Stand-in for the UC game SDK: the order that a pay call made.
package cn.uc.gamesdk.open;

public class OrderInfo {
    private final String orderId;
    private final String orderAmount;

    public OrderInfo(String orderId, String orderAmount) {
        this.orderId = orderId;
        this.orderAmount = orderAmount;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getOrderAmount() {
        return orderAmount;
    }

    /** The stand-in takes no payment, so an order has no pay way. */
    public int getPayWay() {
        return 0;
    }

    public String getPayWayName() {
        return "";
    }

    @Override
    public String toString() {
        return "order " + orderId + " amount " + orderAmount;
    }
}
