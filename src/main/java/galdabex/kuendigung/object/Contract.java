/*
 * Realm-persisted contract that a user tracks, with provider identity, costs, a reminder flag and
 * date, an end date, a type and a list of CustomFields. The constructor fills every field except
 * the provider id string with a default, so a new instance can be shown and edited before anything
 * is set. Display helpers turn dates into text using format patterns and labels from Android
 * string resources. isSaveable reports whether a provider id string has been set.
 */
package galdabex.kuendigung.object;

import android.content.Context;

import galdabex.kuendigung.R;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Contract extends RealmObject {
    /**
     * Values for type; the constructor sets TYPE_NORMAL. These are static but not final, so they
     * can be reassigned.
     */
    public static int TYPE_NORMAL = 0;
    public static int TYPE_HEAD = 1;

    public Contract() {
        // Empty rather than null, so getProviderName(Context) falls back to the hint string until
        // a name is set.
        providerName = "";

        costSum = 0.0;
        contractCount = 0;
        cost = 0.0;
        type = TYPE_NORMAL;
        remind = false;
        // endsAt and remindsAt are two separate Date objects, both holding the moment of
        // construction.
        endsAt = new Date();
        remindsAt = new Date();
        // The default id is endsAt in epoch milliseconds, so a contract built at time t ms gets id
        // t until setId replaces it.
        id = endsAt.getTime();
        // Starts as an empty unmanaged list so that addCustomFields can append without first
        // calling setCustomFields.
        customFields = new RealmList<>();

    }

    /**
     * Realm primary key; two stored contracts cannot share an id.
     */
    @PrimaryKey
    private long id;
    private String providerName;
    private String providerIdString;
    private int providerId;
    private int contractCount;
    private Double costSum;
    private String costsString;
    private Double cost;
    private Boolean remind;
    private int type;
    private Date remindsAt;
    private Date endsAt;
    private RealmList<CustomFields> customFields;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getProviderName() {
        return providerName;
    }

    /**
     * Returns the stored name when it is non-null and non-empty; otherwise returns the provider
     * hint from resources, so both null and "" give the hint.
     */
    public String getProviderName(Context c) {
        if(providerName != null && providerName.length() > 0){
            return providerName;
        } else {
            return c.getString(R.string.add_contract_provier_hint);
        }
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

    public Double getCost() {
        return cost;
    }

    public void setCost(Double cost) {
        this.cost = cost;
    }

    public Boolean getRemind() {
        return remind;
    }

    public void setRemind(Boolean remind) {
        this.remind = remind;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getContractCount() {
        return contractCount;
    }

    public void setContractCount(int contractCount) {
        this.contractCount = contractCount;
    }

    public Double getCostSum() {
        return costSum;
    }

    public void setCostSum(Double costSum) {
        this.costSum = costSum;
    }

    public String getCostsString() {
        return costsString;
    }

    public void setCostsString(String costsString) {
        this.costsString = costsString;
    }

    /**
     * Builds a new SimpleDateFormat from the pattern resource on each call, so no formatter is
     * shared between calls.
     */
    public String getDateAsString(Context c, Date d) {
        return new SimpleDateFormat(c.getString(R.string.generell_sdf)).format(d);
    }

    /**
     * Same format as getDateAsString, with the contract-end label and one space put in front.
     */
    public String getDateAsStringForAdapter(Context c, Date d) {
        SimpleDateFormat sdf = new SimpleDateFormat(c.getString(R.string.generell_sdf));
        return c.getString(R.string.my_contracts_contractend) + " " + sdf.format(d);
    }

    public Date getRemindsAt() {
        return remindsAt;
    }

    public void setRemindsAt(Date remindsAt) {
        this.remindsAt = remindsAt;
    }

    public Date getEndsAt() {
        return endsAt;
    }

    public void setEndsAt(Date endsAt) {
        this.endsAt = endsAt;
    }

    /**
     * Checks only that providerIdString is non-null; an empty string still counts as saveable, and
     * no other field is checked.
     */
    public Boolean isSaveable() {
        if (providerIdString == null) {
            return false;
        }
        return true;
    }

    public int getProviderId() {
        return providerId;
    }

    public void setProviderId(int providerId) {
        this.providerId = providerId;
    }

    public RealmList<CustomFields> getCustomFields() {
        return customFields;
    }

    public void setCustomFields(RealmList<CustomFields> customFields) {
        this.customFields = customFields;
    }
    /**
     * Appends to the list held in customFields; on a managed Contract, Realm requires this to run
     * inside a write transaction.
     */
    public void addCustomFields(CustomFields customFields){
        this.customFields.add(customFields);
    }
}
