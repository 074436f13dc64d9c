/*
 * Holds one shipping method as loaded by Api.getShippingOptions and, once its row has been built,
 * that row's stroke and poly views. setActive shows both views for the chosen option and hides
 * them otherwise, while keeping their space in the layout. getSkuId derives the in-app product id
 * from the app's package name and the option's name.
 */
package galdabex.kuendigung.object;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

/**
 * A way of sending the letter (letter, certified letter, fax) with its price. The views of its
 * row mark it while it is the chosen one.
 */
public class ShippingOption {
    private String id;
    private String name;
    private String title;
    private String description;
    private String pricing;
    /**
     * Price as text; Analytics logs it with every coupon and buy event.
     */
    private String pricing_number;
    /**
     * 1 marks a micro-payment option; any other value counts as not one.
     */
    private int micro_payment;
    private View stroke;
    private ImageView poly;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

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

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getPricing() {
        return pricing;
    }

    public void setPricing(String pricing) {
        this.pricing = pricing;
    }

    public String getPricing_number() {
        return pricing_number;
    }

    public void setPricing_number(String pricing_number) {
        this.pricing_number = pricing_number;
    }

    public Boolean isMicroPayment() {
        return micro_payment == 1;
    }

    public void setMicro_payment(int micro_payment) {
        this.micro_payment = micro_payment;
    }

    /**
     * The in-app product of this option, e.g. "galdabex.kuendigung.certified-letter".
     */
    public String getSkuId(Context c) {
        // The result follows the running package name, so a build with a different application id
        // produces different product ids.
        return c.getPackageName() + "." + name;
    }

    public void setStroke(View stroke) {
        this.stroke = stroke;
    }

    public void setPoly(ImageView poly) {
        this.poly = poly;
    }

    public void setActive(Boolean active) {
        // INVISIBLE rather than GONE keeps the views' space, so the rows do not shift when the
        // choice changes.
        int visibility = active ? View.VISIBLE : View.INVISIBLE;
        // Either view may not have been set yet, in which case it is simply skipped.
        if (stroke != null) {
            stroke.setVisibility(visibility);
        }
        if (poly != null) {
            poly.setVisibility(visibility);
        }
    }
}
