/*
 * Holds one cancellation through all its steps. Api.startProviderDetails fills in the provider
 * fields and the custom fields from the server, and the user's inputs, signature and date are set
 * through the setters. Api.getCancellationAsJSONObject then turns the whole object into the
 * request document. Being Serializable, it can go into an Intent extra or a Bundle as one value,
 * and serializing it also serializes each CustomFields in its list.
 */
package galdabex.kuendigung.object;

import android.content.Context;

import galdabex.kuendigung.R;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * A cancellation letter being written: the provider's details as loaded from the server, the
 * user's inputs and the created document.
 */
public class Cancellation implements Serializable {
    /**
     * 0 until details have loaded; this is the server's numeric id, sent as provider_id.
     */
    private int providerId;
    private String providerName;
    /**
     * The textual id that Api puts, URL-encoded, into the provider details address.
     */
    private String providerIdString;
    private String providerAddress;
    /**
     * A boxed Boolean that starts false, so it is null only if someone sets it to null.
     */
    private Boolean providerHasAddress = false;
    /**
     * Starts empty rather than null, so MySingletonClass.shippingOptionsArrayListSize can call
     * length() on it before details load; an empty value leaves the fax option out.
     */
    private String providerFax = "";
    private String text;
    private String cancel_contract_sentence = "";
    /**
     * Only assigned here and filled in place (Api clears it and adds to it), so every holder of
     * this list sees the same one.
     */
    private ArrayList<CustomFields> customFields = new ArrayList<>();
    /**
     * Defaults to the moment the object was created; it is sent as the document's date.
     */
    private Calendar date = Calendar.getInstance();
    private String documentId;
    private String documentPath;
    /**
     * Path to the signature image file, which is read and Base64-encoded into the request; a null
     * path or a missing file sends an empty image.
     */
    private String subscriptionPath;
    /**
     * Sent, together with subscriptionInput, as the signature's type and input.
     */
    private String subscriptionType;
    private String subscriptionInput;

    public int getProviderId() {
        return providerId;
    }

    public void setProviderId(int providerId) {
        this.providerId = providerId;
    }

    public String getProviderName() {
        return providerName;
    }

    public void setProviderName(String providerName) {
        this.providerName = providerName;
    }

    public String getProviderIdString() {
        return providerIdString;
    }

    public void setProviderIdString(String providerIdString) {
        this.providerIdString = providerIdString;
    }

    public String getProviderAddress() {
        return providerAddress;
    }

    public void setProviderAddress(String providerAddress) {
        this.providerAddress = providerAddress;
    }

    public Boolean getProviderHasAddress() {
        return providerHasAddress;
    }

    public void setProviderHasAddress(Boolean providerHasAddress) {
        this.providerHasAddress = providerHasAddress;
    }

    public String getProviderFax() {
        return providerFax;
    }

    public void setProviderFax(String providerFax) {
        this.providerFax = providerFax;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getCancel_contract_sentence() {
        return cancel_contract_sentence;
    }

    public void setCancel_contract_sentence(String cancel_contract_sentence) {
        this.cancel_contract_sentence = cancel_contract_sentence;
    }

    public ArrayList<CustomFields> getCustomFields() {
        // Returns the live list, not a copy, so any change the caller makes changes this
        // Cancellation.
        return customFields;
    }

    public Calendar getDate() {
        return date;
    }

    public void setDate(Calendar date) {
        this.date = date;
    }

    public String getDateAsString(Context c) {
        // Builds a new SimpleDateFormat on each call, using the generell_sdf pattern and the
        // device's default locale; for example, the pattern dd.MM.yyyy gives the day, the month
        // and the four-digit year separated by dots.
        return new SimpleDateFormat(c.getString(R.string.generell_sdf)).format(date.getTime());
    }

    public String getDocumentId() {
        return documentId;
    }

    public void setDocumentId(String documentId) {
        this.documentId = documentId;
    }

    public String getDocumentPath() {
        return documentPath;
    }

    public void setDocumentPath(String documentPath) {
        this.documentPath = documentPath;
    }

    public String getSubscriptionPath() {
        return subscriptionPath;
    }

    public void setSubscriptionPath(String subscriptionPath) {
        this.subscriptionPath = subscriptionPath;
    }

    public String getSubscriptionType() {
        return subscriptionType;
    }

    public void setSubscriptionType(String subscriptionType) {
        this.subscriptionType = subscriptionType;
    }

    public String getSubscriptionInput() {
        return subscriptionInput;
    }

    public void setSubscriptionInput(String subscriptionInput) {
        this.subscriptionInput = subscriptionInput;
    }
}
