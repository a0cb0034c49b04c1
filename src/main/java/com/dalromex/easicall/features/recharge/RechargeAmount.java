/*
 * Holds one purchasable recharge option or a plain description row, together with the billing
 * product id derived from it.
 */
package com.dalromex.easicall.features.recharge;

import com.dalromex.easicall.VippieApplication;

public class RechargeAmount {

    private String productId;
    private Double amount;
    private String description;

    public RechargeAmount(Double amount, String desc) {

        if (amount != null) {
            this.amount = amount;
            description = desc;
            String packageName = VippieApplication.getVippiePackageName();
            // The amount is truncated to an int: with package name P, 9.99 yields "P.recharge.9".
            productId = String.format("%s.recharge.%d", packageName, amount.intValue());
        } else {
            // Without an amount, the description doubles as the product id.
            description = desc;
            productId = desc;
        }
    }

    public String getProductId() {
        return productId;
    }

    @Override
    public String toString() {
        return String.format("Amounts: %f|Description: %s", amount, description);
    }

    public Double getAmount() {
        return amount;
    }

    public String getDescription() {
        return description;
    }
}
