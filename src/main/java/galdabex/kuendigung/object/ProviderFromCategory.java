/*
 * Realm-persisted provider record with the same fields, keys and indexes as Provider but held in
 * its own Realm table, so objects of the two classes are stored and queried separately. It also
 * implements Serializable, which allows Java serialization of instances. The accessors only read
 * and write the fields.
 */
package galdabex.kuendigung.object;

import io.realm.RealmObject;
import io.realm.annotations.Index;
import io.realm.annotations.PrimaryKey;

import java.io.Serializable;

public class ProviderFromCategory extends RealmObject implements Serializable {
    public ProviderFromCategory() {
    }

    /**
     * Realm primary key, unique only within this class's table, so an id here may also appear in
     * Provider.
     */
    @PrimaryKey
    private int id;
    private int country_id;
    /**
     * Indexed so that Realm queries filtering by category id can use the index.
     */
    @Index
    private int category_id;
    /**
     * Text identifier kept apart from the int id; this class does not keep the two in step.
     */
    private String id_string;
    /**
     * Indexed so that Realm equality queries on name can use the index.
     */
    @Index
    private String name;
    private String contract_name;
    private String cancellation_term;
    private String cancellation_form_company;
    private String cancel_contract_sentence;
    /**
     * Kept as an int, not a boolean; this class gives no meaning to particular values.
     */
    private int send_button_enabled;
    /**
     * Plain int with no index; any sort by it happens in the query that uses it.
     */
    private int order_id;
    /**
     * The category's name is stored next to category_id, so renaming a Category does not change
     * this copy.
     */
    private String category_name;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getCountry_id() {
        return country_id;
    }

    public void setCountry_id(int country_id) {
        this.country_id = country_id;
    }

    public int getCategory_id() {
        return category_id;
    }

    public void setCategory_id(int category_id) {
        this.category_id = category_id;
    }

    public String getId_string() {
        return id_string;
    }

    public void setId_string(String id_string) {
        this.id_string = id_string;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getContract_name() {
        return contract_name;
    }

    public void setContract_name(String contract_name) {
        this.contract_name = contract_name;
    }

    public String getCancellation_term() {
        return cancellation_term;
    }

    public void setCancellation_term(String cancellation_term) {
        this.cancellation_term = cancellation_term;
    }

    public String getCancellation_form_company() {
        return cancellation_form_company;
    }

    public void setCancellation_form_company(String cancellation_form_company) {
        this.cancellation_form_company = cancellation_form_company;
    }

    public String getCancel_contract_sentence() {
        return cancel_contract_sentence;
    }

    public void setCancel_contract_sentence(String cancel_contract_sentence) {
        this.cancel_contract_sentence = cancel_contract_sentence;
    }

    public int getSend_button_enabled() {
        return send_button_enabled;
    }

    public void setSend_button_enabled(int send_button_enabled) {
        this.send_button_enabled = send_button_enabled;
    }

    public int getOrder_id() {
        return order_id;
    }

    public void setOrder_id(int order_id) {
        this.order_id = order_id;
    }

    public String getCategory_name() {
        return category_name;
    }

    public void setCategory_name(String category_name) {
        this.category_name = category_name;
    }
}
