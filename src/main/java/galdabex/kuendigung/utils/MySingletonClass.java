package galdabex.kuendigung.utils;

import galdabex.kuendigung.object.Cancellation;
import galdabex.kuendigung.object.PaymentOption;
import galdabex.kuendigung.object.ShippingOption;

import java.util.ArrayList;

/**
 * Keeps the payment and shipping options loaded from the server for the whole app.
 */
public class MySingletonClass {
    private static MySingletonClass instance;

    private ArrayList<PaymentOption> paymentOptionArrayList;
    private ArrayList<ShippingOption> shippingOptionArrayList;

    public static synchronized MySingletonClass getInstance() {
        if (instance == null) {
            instance = new MySingletonClass();
        }
        return instance;
    }

    /**
     * A copy, so a screen's own additions (the payment screen's PDF download option) stay on it.
     */
    public ArrayList<PaymentOption> getPaymentOptionArrayList() {
        return paymentOptionArrayList == null ? null : new ArrayList<>(paymentOptionArrayList);
    }

    public void setPaymentOptionArrayList(ArrayList<PaymentOption> paymentOptionArrayList) {
        this.paymentOptionArrayList = paymentOptionArrayList;
    }

    public ArrayList<ShippingOption> getShippingOptionArrayList() {
        return shippingOptionArrayList;
    }

    public void setShippingOptionArrayList(ArrayList<ShippingOption> shippingOptionArrayList) {
        this.shippingOptionArrayList = shippingOptionArrayList;
    }

    /**
     * The number of shipping options offered for the cancellation: fax only where the provider
     * has a fax number.
     */
    public int shippingOptionsArrayListSize(Cancellation cancellation) {
        int size = 0;
        for (ShippingOption so : shippingOptionArrayList) {
            if (!so.getName().equalsIgnoreCase("fax") || cancellation.getProviderFax().length() > 0) {
                size++;
            }
        }
        return size;
    }
}
