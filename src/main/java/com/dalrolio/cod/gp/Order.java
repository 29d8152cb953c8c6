/*
 * One purchase request that GoogleIAB queues and replays after billing setup.
 */
package com.dalrolio.cod.gp;

public final class Order {
    public String productId;
    public String orderId;
    public boolean isSubscription;
}
