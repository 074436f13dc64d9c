/*
 * Holds one payment method as the server lists it, plus a price text and the view that displays
 * it. The two setPrice overloads can arrive in either order. Whichever of them comes second writes
 * the text into the view, so a row can be bound before or after its price is known.
 */
package galdabex.kuendigung.object;

import android.widget.TextView;

/**
 * A way of paying (paypal, creditcard, inapp, facebook). Its row's price view shows the price of
 * the chosen shipping option.
 */
public class PaymentOption {
    private String name;
    private String title;
    private String payment_method_id;
    private String price;
    /**
     * Kept so that a later price change reaches the row already on screen.
     */
    private TextView priceView;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getPayment_method_id() {
        return payment_method_id;
    }

    public void setPayment_method_id(String payment_method_id) {
        this.payment_method_id = payment_method_id;
    }

    public void setPrice(TextView priceView) {
        this.priceView = priceView;
        if (price != null) {
            priceView.setText(price);
        }
    }

    public void setPrice(String price) {
        this.price = price;
        if (priceView != null) {
            priceView.setText(price);
        }
    }
}
