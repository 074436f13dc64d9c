/*
 * Realm object for one custom field, holding a variable name, a display name, an int required flag
 * and the entered input text. It has no primary key and is stored through Contract's RealmList,
 * and it implements Serializable for Java serialization.
 */
package galdabex.kuendigung.object;

import io.realm.RealmObject;

import java.io.Serializable;

public class CustomFields extends RealmObject implements Serializable {
    public CustomFields(){
    }
    private String var_name;
    /**
     * Kept as an int, not a boolean; this class gives no meaning to particular values.
     */
    private int required;
    private String name;
    private String input;

    public String getVar_name() {
        return var_name;
    }

    public void setVar_name(String var_name) {
        this.var_name = var_name;
    }

    public int getRequired() {
        return required;
    }

    public void setRequired(int required) {
        this.required = required;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getInput() {
        return input;
    }

    public void setInput(String input) {
        this.input = input;
    }
}
